/*
 * Posts as one account and comments as a second, then checks the listed comment, the post's
 * comment count, and deletion.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;
import com.solnoza.model.Comment;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommentServicesTest extends ServerTestBase {
    @Test
    public void aCommentIsListedUnderItsPostUntilDeleted() {
        signUp("ann");
        String post = postPicture("My cat").getId();
        // signUp makes the second account current, so the comment below belongs to it.
        Account bob = signUp("bob");

        String id = CommentServices.create(bob, post, "so fluffy", activity);
        List<Comment> comments = CommentServices.parseStringComment(CommentServices.get(post, activity), activity);
        assertEquals(1, comments.size());
        assertEquals(id, comments.get(0).getId());
        assertEquals("so fluffy", comments.get(0).getComment());
        assertEquals("bob", comments.get(0).getUsername());
        // Posting time is shown relative to now, so a fresh comment reads "just now".
        assertEquals("just now", comments.get(0).getPostingTime());
        // The count from getById follows the comment list, which here holds one comment.
        assertEquals(1, PostServices.getById(post, activity).getComments());

        assertTrue(CommentServices.delete(id, activity));
        assertEquals(0, CommentServices.parseStringComment(CommentServices.get(post, activity), activity).size());
    }
}
