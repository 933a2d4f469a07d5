/*
 * Registers the device with the service by sending its id and its public key modulus and exponent,
 * each encrypted with a fresh AES key. That key is itself encrypted by ServerDataEncryptionManager
 * and sent under "private". Returns the parsed JSON reply, or null when the request yields nothing
 * or JSON handling fails.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ServerDataEncryptionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceServices {
    public static JSONObject Create(String deviceId, String pubkeyMod, String pubkeyExp, Activity context) {
        JSONObject jsonData = new JSONObject();
        ServerDataEncryptionManager edm = new ServerDataEncryptionManager();
        try {
            AESEncryption aesEncryption = new AESEncryption();
            jsonData.put("device_id", aesEncryption.Encrypt(deviceId));
            jsonData.put("pubkey_mod", aesEncryption.Encrypt(pubkeyMod));
            jsonData.put("pubkey_exp", aesEncryption.Encrypt(pubkeyExp));
            // The same AES instance encrypted the three fields above, so this is the key the
            // server needs to decrypt them.
            jsonData.put("private", edm.Encrypt(aesEncryption.getKey()));
            String response = Services.do_post_connection("https://service.example/api/devices/", jsonData, context);
            if (response != null) {
                return new JSONObject(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
