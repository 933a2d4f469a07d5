/*
 * Subscribes, unsubscribes and reads subscription status for a device and account against the
 * backend, each time using the account's token as a Bearer header. All three first need device
 * data from Utility.getDeviceData and return false or "" without it.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ServerDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeServices {

    /**
     * Returns true for any non-null response; a JSONException while building the body returns
     * false.
     */
    public static boolean doSubscribe(Account account, String subscriber_id, String user_id, Activity activity){
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data != null) {
            Map<String, String> v_headers = new HashMap<>();
            v_headers.put("Authorization", "Bearer "+ account.getToken());

            AESEncryption aes = new AESEncryption();
            ServerDataEncryptionManager RSAServer = new ServerDataEncryptionManager();
            JSONObject json_obj = new JSONObject();
            try {
                // Same scheme as the other requests: a per-request AES key, wrapped for the server
                // under "private", encrypts every identifying field.
                json_obj.put("private", RSAServer.Encrypt(aes.getKey()));
                json_obj.put("device_id", aes.Encrypt(device_data.getDeviceID()));
                // subscriber_id goes into "user_id" and user_id into "subscribe_to", so callers
                // must pass them in that order.
                json_obj.put("user_id", aes.Encrypt(subscriber_id));
                json_obj.put("subscribe_to", aes.Encrypt(user_id));
                String return_json = Services.do_post_connection("https://app-backend.example/api/subscribes/", v_headers, json_obj, activity);
                if (return_json != null) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }else{
            return false;
        }
    }

    public static boolean doUnSubscribe(Account account, String user_id, String subscribe_to, Activity activity){
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data != null) {
            // Device id, user id and target go into the URL path in plain form, with no body.
            String URL = "https://app-backend.example/api/accounts/unsubscribe/" + device_data.getDeviceID() + "/" + user_id + "/" + subscribe_to + "/";
            Map<String, String> v_headers = new HashMap<>();
            v_headers.put("Authorization", "Bearer "+ account.getToken());
            String return_json = Services.do_delete_connection(URL, v_headers, activity);
            if (return_json != null) {
                return true;
            } else {
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Returns the raw response body. "" means either that device data was missing or that the
     * request returned null.
     */
    public static String getUserSubscribe(Account account, String user_id, Activity activity){
        String return_json = "";
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data != null) {
            String URL = "https://app-backend.example/api/accounts/subscription/" + device_data.getDeviceID() + "/" + account.getID() + "/" + user_id + "/";
            Map<String, String> v_headers = new HashMap<>();
            v_headers.put("Authorization", "Bearer "+ account.getToken());
            return_json = Services.do_get_connection(URL, v_headers, activity);
            if (return_json != null) {
                return return_json;
            } else {
                return "";
            }
        }else{
            return return_json;
        }
    }
}
