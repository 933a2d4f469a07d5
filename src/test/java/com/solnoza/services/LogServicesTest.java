/*
 * Checks that the account's activity list holds a post entry with that post's id and title, and
 * leaves out a recorded login.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;
import com.solnoza.entity.AccountLog;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogServicesTest extends ServerTestBase {
    @Test
    public void aPostShowsInTheAccountsActivityAndALoginDoesNot() {
        Account ann = signUp("ann");
        // The back end accepts the login entry, yet it must not appear in the list read below.
        assertTrue(LogServices.createLoginActivity(ann, "2.3.3", activity));
        String post = postPicture("My cat").getId();

        List<AccountLog> log = LogServices.getActivityUser(ann, activity);
        assertEquals(1, log.size()); // the list holds the entries about a post
        assertEquals("post", log.get(0).getActivity());
        assertEquals(post, log.get(0).getPost().getId());
        assertEquals("My cat", log.get(0).getPost().getTitle());
    }
}
