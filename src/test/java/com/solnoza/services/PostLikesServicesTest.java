/*
 * Checks that a reaction shows up in getById's reaction type and like count, and that both clear
 * once the reaction is removed.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PostLikesServicesTest extends ServerTestBase {
    @Test
    public void aReactionShowsOnThePostUntilItIsRemoved() {
        signUp("ann");
        String id = postPicture("My cat").getId();
        Account bob = signUp("bob");

        assertTrue(PostLikesServices.create(bob, id, "SAD", activity));
        Post seen = PostServices.getById(id, activity);
        // getIsLiked reports the current account's reaction, which here is the second account's
        // SAD.
        assertEquals("SAD", seen.getIsLiked());
        assertEquals(1, seen.getLikes());

        assertTrue(PostLikesServices.delete(bob, id, activity));
        seen = PostServices.getById(id, activity);
        assertNull(seen.getIsLiked());
        assertEquals(0, seen.getLikes());
        // With no signed-in account, the lookup must still succeed and report no reaction.
        PublicParams.CurrentAccount = new Account();
        assertNull(PostServices.getById(id, activity).getIsLiked());
    }
}
