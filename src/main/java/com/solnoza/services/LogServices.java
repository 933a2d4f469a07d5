/*
 * Records and reads account activity logs. createLoginActivity posts a fixed login entry with the
 * app version. getActivityUser fetches entries for the account and maps each one into an
 * AccountLog that wraps a minimal Post and a relative age label. Both methods pass the account
 * token as an access_token query parameter rather than as a header.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.entity.Account;
import com.solnoza.entity.AccountLog;
import com.solnoza.entity.Post;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogServices {

    /**
     * Returns true for any non-null response, and false when there is no response or a
     * JSONException occurs while building the body.
     */
    public static boolean createLoginActivity(Account account, String app_version, Activity context) {

        try {
            String url = "https://service.example/api/log-activity?access_token=" + account.getToken();
            JSONObject parameter = new JSONObject();
            parameter.put("user_id", account.getID());
            // A login entry has no post, so post_id is 0, and both perihal and message are the
            // fixed string login.
            parameter.put("post_id", 0);
            parameter.put("perihal", "login");
            parameter.put("message", "login");
            parameter.put("phone_type", "android");
            parameter.put("app_version", app_version);
            String response = Services.do_post_connection(url, parameter, context);
            if (response == null) {
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static List<AccountLog> getActivityUser(Account account, Activity context) {
        // The query is fixed to log_id 0, offset 0 and limit 100; this method fetches no further
        // pages.
        String url = "https://service.example/api/log-activity/getActivity?log_id=0&user_id=" + account.getID() + "&limit=100&offset=0&access_token=" + account.getToken();
        String response = Services.do_get_connection(url, context);
        if (response == null) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(response);
            List<AccountLog> accountLogs = new ArrayList<AccountLog>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AccountLog accountLog = new AccountLog();
                accountLog.setAccount(account);
                accountLog.setActivity(jsonObject.getString("perihal"));
                Post post = new Post();
                post.setId(jsonObject.getString("post_id"));
                // The poster is represented only by username, with an empty string as the first
                // Account constructor argument.
                post.setUserPost(new Account("", jsonObject.getString("username")));
                post.setTitle(jsonObject.getString("title"));
                post.setFileName(jsonObject.getString("image"));
                accountLog.setPost(post);
                String age = "just now";
                // The server sends the age already split into units, and the first key present
                // from years down to minutes wins; for example, {"days":3,"hours":5} gives "3 days
                // ago", while an object with none of these keys leaves "just now".
                JSONObject ageJsonObject = jsonObject.getJSONObject("age");
                if (ageJsonObject.has("years")) {
                    age = ageJsonObject.getString("years") + " years ago";
                } else if (ageJsonObject.has("months")) {
                    age = ageJsonObject.getString("months") + " months ago";
                } else if (ageJsonObject.has("days")) {
                    age = ageJsonObject.getString("days") + " days ago";
                } else if (ageJsonObject.has("hours")) {
                    age = ageJsonObject.getString("hours") + " hours ago";
                } else if (ageJsonObject.has("minutes")) {
                    age = ageJsonObject.getString("minutes") + " minutes ago";
                }
                accountLog.setAge(age);
                accountLogs.add(accountLog);
            }
            return accountLogs;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
