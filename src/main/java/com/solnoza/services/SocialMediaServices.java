/*
 * Creates, looks up and updates social media records on the backend. Three calls authenticate with
 * PublicParams.CurrentAccount's token, either as a query parameter or as a Bearer header.
 * UpdateUsername uses the passed account's token instead. Methods returning a String give the
 * record id, or null on failure or no match; the others return whether the call succeeded.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.entity.Account;
import com.solnoza.infrastructure.PublicParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaServices {

    /**
     * Returns the new record's "id" from the response, or null when the request returns null or
     * the response lacks a string "id".
     */
    public static String CreateFB(String fb_uid, String access_token, String fullname, Account user, Activity activity){
        String social_media_id = null;
        try {
            String url = "https://app-backend.example/api/social-media?access_token=" + PublicParams.CurrentAccount.getToken();

            JSONObject json_obj = new JSONObject();

            json_obj.put("UID", fb_uid);
            json_obj.put("fullname", fullname);
            json_obj.put("access_token", access_token);
            json_obj.put("account_id", user.getID());
            json_obj.put("username", user.getUsername());
            // The supported-media id is always sent as 0 from this method.
            json_obj.put("suported_socmed_id", 0);

            String return_json = Services.do_post_connection(url, json_obj, activity);
            if (return_json != null) {
                JSONObject sm_data = new JSONObject(return_json);
                social_media_id = sm_data.getString("id");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        return social_media_id;
    }

    public static String is_uid_exists(String uid, Activity activity){
        String social_media_id = null;
        // uid is spliced as given between fixed, already percent-encoded parts of the filter.
        String url = "https://app-backend.example/api/social-media?filter=%7B%20%22where%22%20%3A%20%7B%20%22UID%22%3A%22"+uid+"%22%7D%2C%20%22limit%22%20%3A%201%7D";
        String return_json = Services.do_get_connection(url, activity);
        if (return_json != null) {
            try {
                JSONArray sm_array = new JSONArray(return_json);
                // An empty result array makes getJSONObject(0) throw JSONException, so "no match"
                // and a malformed response both return null.
                JSONObject sm_data = sm_array.getJSONObject(0);
                social_media_id = sm_data.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return social_media_id;
    }

    /**
     * Sends a PUT with the record id, UID and new access token, and returns true for any non-null
     * response.
     */
    public static boolean UpdateToken(String sm_id, String access_token, String uid, Activity activity){
        JSONObject json_obj = new JSONObject();
        try {
            json_obj.put("access_token", access_token);
            json_obj.put("id", sm_id);
            json_obj.put("UID", uid);
            String return_json = null;
            Map<String, String> v_headers = new HashMap<>();
            v_headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
            return_json = Services.do_put_connection("https://app-backend.example/api/social-media", v_headers, json_obj, activity);
            if (return_json != null) {
                return true;
            } else {
                return false;
            }
        }catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Changes the username through a path built from the account id, sending a form-style body
     * string rather than JSON.
     */
    public static boolean UpdateUsername(Account acct, String username, Activity activity){
        String URL = "https://app-backend.example/api/accounts/username/change/" + acct.getID() + "/";
        // username is concatenated as given, with no encoding applied in this method.
        String parameters = "username="+username;
        Map<String, String> v_headers = new HashMap<String, String>();
        v_headers.put("Authorization", "Bearer "+ acct.getToken());
        String return_json = Services.do_post_connection(URL, v_headers, parameters, activity);
        try {
            if (return_json != null) {
                JSONObject responseJSON = new JSONObject(return_json);
                // The backend can answer with an "error" key instead of failing; that case returns
                // false. A non-JSON body also ends in false through the catch.
                if(responseJSON.has("error")) {
                    return false;
                }else {
                    return true;
                }
            } else {
                return false;
            }
        }catch(JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}
