/*
 * Reports a post to the backend. The device id, user id, type, post id and version fields are
 * AES-encrypted with a freshly created AESEncryption. Its key is encrypted with
 * ServerDataEncryptionManager and sent under "private" so the server can recover it. Success means
 * only that the POST returned a non-null response.
 */
package com.solnoza.services;

import android.app.Activity;
import android.os.Build;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ServerDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPostServices {
    public static boolean create(Account account, String post_id, String type, String description, Activity activity) {
        DeviceInfo device_data = Utility.getDeviceData(activity);
        // Without device data no request is made and false is returned.
        if (device_data != null) {
            // An extra network call runs before the report. getToken returns "" on failure, and
            // that empty value is still encrypted and sent.
            String token = TokenServices.getToken(activity);
            try {
                AESEncryption aes = new AESEncryption();

                ServerDataEncryptionManager RSAServer = new ServerDataEncryptionManager();

                JSONObject json_obj = new JSONObject();
                // Wraps the per-request AES key so the other encrypted fields can be read with it.
                json_obj.put("private", RSAServer.Encrypt(aes.getKey()));
                json_obj.put("token", aes.Encrypt(token));
                json_obj.put("device_id", aes.Encrypt(device_data.getDeviceID()));
                json_obj.put("user_id", aes.Encrypt(account.getID()));
                json_obj.put("type", aes.Encrypt(type));
                // description is put in as given, without the AES step used for the other fields.
                json_obj.put("description", description);
                // post_id is left out when it is empty; a null post_id throws NullPointerException
                // here.
                if(post_id.length() > 0){
                    json_obj.put("post_id", aes.Encrypt(post_id));
                }
                // The app version sent is a fixed string literal, not read from the package.
                json_obj.put("app_version", aes.Encrypt("2.3.3"));
                json_obj.put("phone_version", aes.Encrypt(Build.MODEL));
                Map<String,String> v_headers = new HashMap<>();
                // The Authorization header uses the account's own token, which is separate from
                // the fetched token placed in the body.
                v_headers.put("Authorization", "Bearer "+ account.getToken());
                String return_json = Services.do_post_connection("https://app-backend.example/api/reports/", v_headers, json_obj, activity);
                // The response body is not inspected; any non-null result counts as success.
                if (return_json != null) {
                    return true;
                } else {
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }
}
