/*
 * Checks that a report from a signed-in account reaches the back end with its post id, type and
 * description, and that a report from an empty account is refused.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReportPostServicesTest extends ServerTestBase {
    @Test
    public void aReportReachesTheBackEndOnlyFromASignedInAccount() {
        Account ann = signUp("ann");
        String post = postPicture("My cat").getId();

        assertTrue(ReportPostServices.create(ann, post, "SPAM", "posted twice", activity));
        // server.reports records each report's fields as the back end received them.
        assertEquals(1, server.reports.size());
        assertEquals(post, server.reports.get(0).get("post_id"));
        assertEquals("SPAM", server.reports.get(0).get("type"));
        assertEquals("posted twice", server.reports.get(0).get("description"));
        // An empty Account, with an empty post id, gets false.
        assertFalse(ReportPostServices.create(new Account(), "", "SOMETHING IS NOT WORKING", "crash", activity));
    }
}
