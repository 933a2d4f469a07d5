/*
 * Fetches the version list and returns the "android" value of its first entry, or null when the
 * request returns null or the body cannot be read that way.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.entity.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionServices {

    public static String get(Account account, Activity activity){
        // Every path below overwrites this "", so the method returns either the version string or
        // null.
        String last_version = "";
        String return_json = Services.do_get_connection("https://app-backend.example/api/versions/", activity);
        if (return_json != null) {
            try {
                JSONArray arr = new JSONArray(return_json);
                // An empty array throws JSONException here, which also leads to null.
                JSONObject version_obj = arr.getJSONObject(0);
                last_version = version_obj.getString("android");
            }catch(JSONException e){
                e.printStackTrace();
                last_version = null;
            }
        } else {
            last_version = null;
        }
        return last_version;
    }
}
