/*
 * Checks sign-up, login, profile edits and renames, and the requests the back end refuses, each
 * against a fresh server from ServerTestBase.
 */
package com.solnoza.services;

import com.solnoza.entity.Account;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountServicesTest extends ServerTestBase {
    @Test
    public void signedUpAccountLogsInAndItsEditsShowInItsProfile() throws Exception {
        // signUp repeats this create with the same email and name, which is refused as taken, so
        // its login returns this same account.
        Account created = AccountServices.create("ann@example.com", "secret", "ann", activity);
        Account ann = signUp("ann");
        assertEquals(created.getID(), ann.getID());
        assertNotNull(ann.getToken());

        Account edited = new Account();
        edited.setDescription("I draw cats");
        // The picture string is copied across so that the edit changes only the description.
        edited.setPpString(ann.getPpString());
        assertEquals("I draw cats", AccountServices.EditAccount(ann, edited, null, activity).getDescription());
        assertTrue(AccountServices.ChangeUname(ann, "annie", activity));

        String profile = AccountServices.GetProfile("annie", activity);
        // field decrypts the value with the key carried in the reply's first element.
        assertEquals(ann.getID(), field(profile, 0, "id"));
        assertEquals("I draw cats", field(profile, 0, "short_bio"));
        // After the rename, the old name finds no profile.
        assertEquals(0, items(AccountServices.GetProfile("ann", activity)));
    }

    @Test
    public void takenNamesWrongPasswordsAndDeletedAccountsAreRefused() {
        Account ann = signUp("ann");
        signUp("bob");
        // A duplicate email, and then a duplicate username, each get the ID "unavailable" instead
        // of a new account.
        assertEquals("unavailable", AccountServices.create("ann@example.com", "other", "ann2", activity).getID());
        assertEquals("unavailable", AccountServices.create("new@example.com", "other", "ann", activity).getID());
        assertFalse(AccountServices.ChangeUname(ann, "bob", activity));
        assertNull(AccountServices.do_login("ann@example.com", "wrong", activity));
        assertFalse(AccountServices.ChangePassword(ann, "wrong", "better", activity));

        // Once the account is marked deleted, login fails even with the right password.
        assertTrue(AccountServices.MarkDelete(ann, activity));
        assertNull(AccountServices.do_login("ann@example.com", "secret", activity));
    }
}
