/*
 * Opens the app's local Realm database and restores the signed-in account from it into the shared
 * PublicParams.CurrentAccount. The first stored AccountInfo record becomes the current user if it
 * has an ID. Otherwise the stored table is emptied and the in-memory account's identity fields are
 * cleared.
 */
package com.solnoza.database;

import android.content.Context;

import com.solnoza.infrastructure.PublicParams;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class DagelanRealm {
    public static final String DB_NAME = "dagelan.1.0.realm";
    /**
     * Builds the configuration for the named database file on each call and also makes it the
     * default, so Realm.getDefaultInstance elsewhere opens the same file.
     */
    public static Realm getRealmInstance(Context context){
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(DB_NAME)
                .build();

        // Use the config
        Realm.setDefaultConfiguration(config);
        return Realm.getInstance(config);
    }

    public static void GetCurrentUser(Context context){
        Realm localRealmInstance = DagelanRealm.getRealmInstance(context);
        AccountInfo accountInfo = localRealmInstance.where(AccountInfo.class).findFirst();
        if (accountInfo != null && accountInfo.getID() != null) {
            PublicParams.CurrentAccount.setID(accountInfo.getID());
            PublicParams.CurrentAccount.setDescription(accountInfo.getShortBio());
            PublicParams.CurrentAccount.setPpString(accountInfo.getProfilePicture());
            PublicParams.CurrentAccount.setLine(accountInfo.getLine());
            PublicParams.CurrentAccount.setInstagram(accountInfo.getInstagram());
            PublicParams.CurrentAccount.setEmail(accountInfo.getEmail());
            PublicParams.CurrentAccount.setMaritalStatus(accountInfo.getMaritalStatus());
            PublicParams.CurrentAccount.setToken(accountInfo.getToken());
            PublicParams.CurrentAccount.setUsername(accountInfo.getUsername());
            PublicParams.CurrentAccount.setRefreshToken(accountInfo.getRefreshToken());

        }
        else {
            // A missing record or a record with no ID counts as logged out. All AccountInfo rows
            // are removed inside one write transaction, but only ID, email and username are reset
            // in memory.
            localRealmInstance.beginTransaction();
            localRealmInstance.delete(AccountInfo.class);
            localRealmInstance.commitTransaction();
            PublicParams.CurrentAccount.setID(null);
            PublicParams.CurrentAccount.setEmail(null);
            PublicParams.CurrentAccount.setUsername(null);
        }
    }

}
