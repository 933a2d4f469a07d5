/*
 * Talks to a separate feeds API for browsing, recommendations and comment threads. Browse and
 * Recommendation are unauthenticated GETs limited by their arguments. The comment methods first
 * get an integration token from TokenServices and, only when it is non-empty, POST it together
 * with the device id and the id and bearer token of PublicParams.CurrentAccount. Every method
 * returns an empty string instead of null on failure, so callers test for "".
 */
package com.solnoza.services;

import android.app.Activity;
import android.net.Uri;

import com.solnoza.database.DeviceInfo;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationServices {

    /**
     * Page and limit go into the path as given; for example, page 2 with limit 20 ends the path in
     * /browse/2/20/.
     */
    public static String Browse(Activity context, int page, int limit) {
        String url = "https://feeds.example:4000/api/feeds/app/browse/" + page + "/" + limit + "/";
        String response = Services.do_get_connection(url, context);
        if (response != null) {
            return response;
        } else {
            return "";
        }
    }

    public static String Recommendation(Activity context, String email, int limit) {
        // The email is percent-encoded with Uri.encode, because characters such as @ or + are not
        // path-safe.
        String url = "https://feeds.example:4000/api/feeds/app/recommendation/" + Uri.encode(email) + "/" + limit + "/";
        String response = Services.do_get_connection(url, context);
        if (response != null) {
            return response;
        } else {
            return "";
        }
    }

    public static String getComments(Activity context, String post_id, int page, int limit) {
        // A null or empty integration token skips the request entirely and returns "".
        String publicToken = TokenServices.getIntegrationToken(context);

        if (publicToken != null) {
            if (publicToken.length() > 0) {
                DeviceInfo deviceInfo = Utility.getDeviceData(context);
                // The post id goes into the path unencoded, while the credentials travel in the
                // JSON body of a POST even though this call reads data.
                String url = "https://feeds.example:4000/api/comments/comment/post/" + post_id + "/" + page + "/" + limit + "/";
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("token", publicToken);
                    jsonData.put("device_id", deviceInfo.getDeviceID());
                    jsonData.put("user_id", PublicParams.CurrentAccount.getID());
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
                    String response = Services.do_post_connection(url, headers, jsonData, context);
                    if (response != null) {
                        return response;
                    } else {
                        return "";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }

        return "";

    }

    public static String Comments(Activity context, String post_id, String comments, String replyTo) {
        String publicToken = TokenServices.getIntegrationToken(context);

        if (publicToken != null) {
            if (publicToken.length() > 0) {
                DeviceInfo deviceInfo = Utility.getDeviceData(context);
                String url = "https://feeds.example:4000/api/comments/comment/";
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("token", publicToken);
                    jsonData.put("device_id", deviceInfo.getDeviceID());
                    jsonData.put("user_id", PublicParams.CurrentAccount.getID());
                    jsonData.put("post_id", post_id);
                    jsonData.put("comments", comments);
                    // A missing replyTo is sent as the number 0 rather than being omitted.
                    if (replyTo != null) {
                        jsonData.put("reply_to", replyTo);
                    } else {
                        jsonData.put("reply_to", 0);
                    }

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());

                    String response = Services.do_post_connection(url, headers, jsonData, context);
                    if (response != null) {
                        // Only the new comment's id is returned from the reply; a reply without
                        // "id" throws JSONException, which yields "".
                        return new JSONObject(response).getString("id");
                    } else {
                        return "";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }

        return "";

    }

    /**
     * Same request shape as getComments, but the path is keyed on the parent comment id, so it
     * pages through replies to that comment.
     */
    public static String getReplies(Activity context, String parent_id, int page, int limit) {
        String publicToken = TokenServices.getIntegrationToken(context);

        if (publicToken != null) {
            if (publicToken.length() > 0) {
                DeviceInfo deviceInfo = Utility.getDeviceData(context);
                String url = "https://feeds.example:4000/api/comments/comment/reply/" + parent_id + "/" + page + "/" + limit + "/";
                JSONObject jsonData = new JSONObject();
                try {
                    jsonData.put("token", publicToken);
                    jsonData.put("device_id", deviceInfo.getDeviceID());
                    jsonData.put("user_id", PublicParams.CurrentAccount.getID());
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
                    String response = Services.do_post_connection(url, headers, jsonData, context);
                    if (response != null) {
                        return response;
                    } else {
                        return "";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }

        return "";

    }
}
