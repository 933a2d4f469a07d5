/*
 * Posts a problem report with title, detail and user id as plain JSON, authenticated by a
 * query-string token, and returns whether a non-null response came back.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.infrastructure.PublicParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportProblemServices {

    public static boolean create(String user_id, String title, String detail, Activity activity){
        try {
            // The token comes from PublicParams.CurrentAccount, not from the parameters, so that
            // account must already be set or this line throws NullPointerException.
            String url = "https://app-backend.example/api/reports?access_token=" + PublicParams.CurrentAccount.getToken();

            JSONObject json_obj = new JSONObject();
            json_obj.put("title", title);
            json_obj.put("detail", detail);
            json_obj.put("user_id", user_id);

            // Uses the overload without extra headers; the token travels only in the URL.
            String return_json = Services.do_post_connection(url, json_obj, activity);
            if (return_json != null) {
                return true;
            } else {
                return false;
            }
        }catch(JSONException e){
            e.printStackTrace();
            return false;
        }
    }
}
