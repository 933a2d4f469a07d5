package com.solnoza.services;

import android.app.Activity;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.encryption.ServerDataEncryptionManager;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenServices {

    /**
     * Obtains an access token using hybrid encryption both ways. The request carries the device id
     * under a fresh AES key, and that key is RSA-encrypted for the server. The response's
     * "private" is RSA-decrypted with the device's private key into an AES key, which then
     * decrypts "access_token". Any JSON failure, null response or missing device data yields "".
     */
    public static String getToken(Activity activity){
        String access_token = "";
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data != null) {
            JSONObject json = new JSONObject();
            try {
                AESEncryption aes = new AESEncryption();
                ServerDataEncryptionManager RSAServer = new ServerDataEncryptionManager();

                json.put("device_id", aes.Encrypt(device_data.getDeviceID()));
                json.put("private", RSAServer.Encrypt(aes.getKey()));
                // Uses the overload without headers; no bearer token is needed to get this token.
                String return_json = Services.do_post_connection("https://app-backend.example/api/tokens/", json, activity);
                if (return_json != null) {
                    try {
                        JSONObject token_data = new JSONObject(return_json);
                        // The response's AES key can only be recovered with this device's stored
                        // private key.
                        String private_key = ClientDataEncryptionManager.RSADecrypt(token_data.getString("private"), device_data.getPrivateKey(), activity);
                        AESEncryption DecryptAES = new AESEncryption(private_key);
                        access_token = DecryptAES.Decrypt(token_data.getString("access_token"));
                    } catch (JSONException e) {
                        access_token = "";
                        e.printStackTrace();
                    }
                } else {
                    access_token = "";
                }

            } catch (JSONException e) {
                access_token = "";
                e.printStackTrace();
            }
        }
        return access_token;
    }

    /**
     * Gets a token from a separate comments service. The device and user ids are sent in plain
     * form with CurrentAccount's bearer token. The reply is decrypted the same way as in getToken,
     * but the token is read from "token" instead of "access_token".
     */
    public static String getIntegrationToken(Activity activity){
        String access_token = "";
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("device_id", device_data.getDeviceID());
                // Requires PublicParams.CurrentAccount to be set; otherwise this throws
                // NullPointerException, which is not caught.
                json.put("user_id", PublicParams.CurrentAccount.getID());
                Map<String, String> v_headers = new HashMap<>();
                v_headers.put("Authorization", "Bearer "+ PublicParams.CurrentAccount.getToken());
                String return_json = Services.do_post_connection("https://comments-backend.example:4000/api/comments/tokens/", v_headers, json, activity);
                if (return_json != null) {
                    try {
                        JSONObject token_data = new JSONObject(return_json);
                        String private_key = ClientDataEncryptionManager.RSADecrypt(token_data.getString("private"), device_data.getPrivateKey(), activity);
                        AESEncryption DecryptAES = new AESEncryption(private_key);
                        access_token = DecryptAES.Decrypt(token_data.getString("token"));
                    } catch (JSONException e) {
                        access_token = "";
                        e.printStackTrace();
                    }
                } else {
                    access_token = "";
                }
            } catch (JSONException e) {
                access_token = "";
                e.printStackTrace();
            }
        }
        return access_token;
    }
}
