/*
 * Follows one subscription from start to end against the server set up by ServerTestBase. ann
 * signs up and posts a picture, and bob signs up and subscribes to her. Then bob's subscription
 * list, his subscription feed and ann's profile must all reflect it. After bob unsubscribes, the
 * list and the feed must both be empty.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SubscribeServicesTest extends ServerTestBase {
    @Test
    public void aSubscriptionListsTheAccountAndBringsItsPostsUntilCancelled() throws Exception {
        Account ann = signUp("ann");
        String post = postPicture("My cat").getId();
        Account bob = signUp("bob");

        assertTrue(SubscribeServices.doSubscribe(bob, bob.getID(), ann.getID(), activity));
        String list = SubscribeServices.getUserSubscribe(bob, bob.getID(), activity);
        assertEquals("ann", field(list, 0, "username"));
        assertEquals("1", field(list, 0, "follower"));
        assertEquals(post, PostServices.ParseStringToListPost(PostServices.getSubscription(bob.getID(), 30, activity), activity).get(0).getId());
        String profile = AccountServices.GetProfile("ann", activity);
        assertEquals("1", field(profile, 0, "subscriber"));
        assertEquals("1", field(profile, 0, "is_subscribe"));

        // Unsubscribing must undo both the list entry and the feed, so the two checks below repeat
        // earlier ones with a count of zero.
        assertTrue(SubscribeServices.doUnSubscribe(bob, bob.getID(), ann.getID(), activity));
        assertEquals(0, items(SubscribeServices.getUserSubscribe(bob, bob.getID(), activity)));
        assertEquals(0, PostServices.ParseStringToListPost(PostServices.getSubscription(bob.getID(), 30, activity), activity).size());
    }
}
