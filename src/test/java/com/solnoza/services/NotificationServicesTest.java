/*
 * Checks that a reaction on someone else's post notifies the owner, that a reaction on one's own
 * post does not, and that mark_read clears the unread state only for the owner.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;
import com.solnoza.model.NotificationItem;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NotificationServicesTest extends ServerTestBase {
    @Test
    public void aReactionOnSomeonesPostTellsItsOwnerUntilRead() {
        Account ann = signUp("ann");
        String post = postPicture("My cat").getId();
        PostLikesServices.create(ann, post, "LAUGH", activity); // her own: no notification
        assertFalse(NotificationServices.IsExistNotifUnread(ann, activity));
        Account bob = signUp("bob");
        // The second account is now current, and its reaction is the one that should notify the
        // post's owner.
        PostLikesServices.create(bob, post, "LAUGH", activity);

        // Notifications are read for the post owner; the list must hold exactly one item, which
        // names the reacting account.
        List<NotificationItem> items = NotificationServices.ParseStringNotification(NotificationServices.get(ann, "30", "0", activity), activity);
        assertEquals(1, items.size());
        assertEquals(post, items.get(0).getPostId());
        assertEquals("bob", items.get(0).getDataUserFrom().getUsername());
        assertTrue(items.get(0).getMessage().startsWith("bob "));
        // getIsRead stays 0 until mark_read is called.
        assertEquals(0, items.get(0).getIsRead());
        assertTrue(NotificationServices.IsExistNotifUnread(ann, activity));

        NotificationServices.mark_read(ann, activity);
        assertFalse(NotificationServices.IsExistNotifUnread(ann, activity));
        assertFalse(NotificationServices.IsExistNotifUnread(bob, activity));
    }
}
