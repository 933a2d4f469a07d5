/*
 * Sends like and unlike requests for posts and reads a user's like count. Both create overloads
 * build the same POST body: a fresh AES key wrapped by ServerDataEncryptionManager under
 * "private", then each field AES-encrypted with that key, plus a bearer header from the account
 * token; the four-argument form adds a type field. delete instead puts its identifiers unencrypted
 * in the URL path. For the boolean methods, success means only that the connection helper returned
 * a non-null body; the response content is never inspected.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ServerDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.Utility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostLikesServices {
    public static boolean create(Account acc, String post, Activity act)
    {
        DeviceInfo device = Utility.getDeviceData(act);
        if(device != null)
        {
            // This token comes from TokenServices and travels inside the body, separate from the
            // account token used in the Authorization header.
            String token = TokenServices.getToken(act);
            String api = "https://social-app.example/api/post-likes/";
            try {
                JSONObject data = new JSONObject();
                // A new key is made per request, and the server can read the fields only by
                // unwrapping the "private" value, so that entry and the field encryption must use
                // the same aes instance.
                AESEncryption aes = new AESEncryption();
                data.put("private", new ServerDataEncryptionManager().Encrypt(aes.getKey()));
                data.put("user_id", aes.Encrypt(acc.getID()));
                data.put("post_id", aes.Encrypt(post));
                data.put("token",aes.Encrypt(token));
                data.put("device_id", aes.Encrypt(device.getDeviceID()));

                HashMap<String,String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + acc.getToken());

                String res = Services.do_post_connection(api, headers, data, act);
                if(res != null)
                {
                    return true;
                }
            } catch (JSONException e) {
                // A failure while building the JSON is printed and reported as false.
                e.printStackTrace();
            }


        }
        return false;
    }


    public static boolean create(Account acc, String post, String type, Activity act)
    {
        DeviceInfo device = Utility.getDeviceData(act);
        if(device != null)
        {
            String token = TokenServices.getToken(act);
            String api = "https://social-app.example/api/post-likes/";
            try {
                JSONObject data = new JSONObject();
                AESEncryption aes = new AESEncryption();
                data.put("private", new ServerDataEncryptionManager().Encrypt(aes.getKey()));
                data.put("user_id", aes.Encrypt(acc.getID()));
                data.put("post_id", aes.Encrypt(post));
                // This is the only field that differs from the three-argument overload, and it is
                // encrypted like the others.
                data.put("type", aes.Encrypt(type));
                data.put("token",aes.Encrypt(token));
                data.put("device_id", aes.Encrypt(device.getDeviceID()));

                HashMap<String,String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + acc.getToken());

                String res = Services.do_post_connection(api, headers, data, act);
                if(res != null)
                {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        return false;
    }

    public static boolean delete(Account acc, String postID, Activity act)
    {
        DeviceInfo device = Utility.getDeviceData(act);
        if(device != null)
        {
            String token = TokenServices.getToken(act);
            // The path order is device, user, post, then token, each followed by a slash; the
            // values are inserted without escaping.
            String api = "https://social-app.example/api/posts/like/remove/"+ device.getDeviceID() + "/" + acc.getID() + "/" + postID + "/" + token + "/";
            HashMap<String,String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + acc.getToken());
            String res = Services.do_delete_connection(api, headers, act);
            if(res != null)
            {
                return true;
            }
        }
        return false;
    }

    public static int get_count(Account acc, Activity act)
    {
        // The where parameter is a percent-encoded JSON filter on user_id, and the account token
        // goes in the query string rather than a header.
        String api = "https://social-app.example/api/post-likes/count?where=%7B%22user_id%22%3A%22" + acc.getID() + "%22%7D&access_token=" + acc.getToken();
        // This uses the two-argument do_get_connection overload, so no header map is passed.
        String res = Services.do_get_connection(api, act);
        if(res != null) {
            try {
                // Expects an object with an integer count field; 0 is returned both for a failed
                // request and for a body lacking it, so a real zero cannot be told apart from an
                // error.
                return new JSONObject(res).getInt("count");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
