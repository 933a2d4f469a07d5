/*
 * Stores this device's ID, key pair strings and a change code as a Realm record, with a helper
 * that persists a new change code.
 */
package com.solnoza.database;

import android.app.Activity;

import io.realm.Realm;
import io.realm.RealmObject;

public class DeviceInfo extends RealmObject {

    private String DeviceID;
    private String PublicKey;
    private String PrivateKey;
    private String ChangeCode;

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public String getPublicKey() {
        return PublicKey;
    }

    public void setPublicKey(String publicKey) {
        PublicKey = publicKey;
    }

    public String getPrivateKey() {
        return PrivateKey;
    }

    public void setPrivateKey(String privateKey) {
        PrivateKey = privateKey;
    }

    public String getChangeCode() {
        return ChangeCode;
    }

    public void setChangeCode(String changeCode) {
        ChangeCode = changeCode;
    }

    /**
     * Wraps the setter in a write transaction because a field of a Realm-managed object may only
     * change inside one.
     */
    public void UpdateChangeCode(Activity context,String newChange) {
        Realm instance = DagelanRealm.getRealmInstance(context);
        instance.beginTransaction();
        this.setChangeCode(newChange);
        instance.commitTransaction();
    }
}
