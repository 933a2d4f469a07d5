/*
 * Posts, fetches, decodes and deletes comments on posts. create encrypts most fields with a fresh
 * AES key, sends that key encrypted by ServerDataEncryptionManager, and reads back the new
 * comment's uid by unwrapping the reply's own key with the device private key. The get variants
 * return raw response strings that parseStringComment later turns into Comment objects using the
 * same key-unwrapping scheme, while also converting each age in seconds into a relative label.
 * Most methods read device data and PublicParams.CurrentAccount from shared static state, and
 * return null, an empty string or an empty list instead of throwing.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.encryption.ServerDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.model.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentServices {

    /**
     * Returns null when device data is absent, when the request returns nothing, or when any JSON
     * or decryption step fails.
     */
    public static String create(Account account, String post_id, String comment, Activity context) {
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            String publicToken = TokenServices.getToken(context);
            AESEncryption aesEncryption = new AESEncryption();
            ServerDataEncryptionManager edm = new ServerDataEncryptionManager();
            try {
                JSONObject params = new JSONObject();
                // The fresh AES key is sent encrypted by edm under "private" so the server can
                // decrypt the other encrypted fields.
                params.put("private", edm.Encrypt(aesEncryption.getKey()));
                params.put("token", aesEncryption.Encrypt(publicToken));
                params.put("device_id", aesEncryption.Encrypt(deviceInfo.getDeviceID()));
                params.put("user_id", aesEncryption.Encrypt(account.getID()));
                params.put("post_id", aesEncryption.Encrypt(post_id));
                // The description is the only field sent as plain text, which is why
                // parseStringComment accepts a description that fails to decrypt.
                params.put("description", comment);
                String url = "https://service.example/api/comments/";
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + account.getToken());
                String response = Services.do_post_connection(url, headers, params, context);
                if (response != null) {
                    JSONObject jsonRoot = new JSONObject(response);
                    try {
                        // The reply carries its own key in "private", decrypted with this device's
                        // private key; that key replaces the request key before "uid" is
                        // decrypted.
                        String privateEncryption = ClientDataEncryptionManager.RSADecrypt(jsonRoot.getString("private"), deviceInfo.getPrivateKey(), context);
                        aesEncryption = new AESEncryption(privateEncryption);
                        return aesEncryption.Decrypt(jsonRoot.getString("uid"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the no-auth endpoint unless the current account has an id; in that case the account id
     * is added to the path and a bearer header is sent. The raw response is meant for
     * parseStringComment.
     */
    public static String get(String post_id, Activity context) {
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            Account account = PublicParams.CurrentAccount;
            String url = "https://service.example/api/posts/no-auth/get-comments/" + post_id + "/" + deviceInfo.getDeviceID() + "/";
            HashMap<String, String> headers = new HashMap<String, String>();
            if (account.getID() != null) {
                url = "https://service.example/api/posts/get-comments/" + post_id + "/" + deviceInfo.getDeviceID() + "/" + account.getID() + "/";
                headers.put("Authorization", "Bearer " + account.getToken());
            }
            String response = Services.do_get_connection(url, headers, context);
            if (response != null) {
                return response;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Same as the two-argument get, but appends image height and width to the path; here the
     * authenticated endpoint is chosen whenever CurrentAccount is non-null, whatever its id.
     */
    public static String get(String post_id, String imageHeight, String imageWidth, Activity context) {
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            Account account = PublicParams.CurrentAccount;
            String url = "https://service.example/api/posts/no-auth/get-comments/" + post_id + "/" + deviceInfo.getDeviceID() +
                    "/" + imageHeight + "/" + imageWidth + "/";
            HashMap<String, String> headers = new HashMap<String, String>();
            if (account != null) {
                url = "https://service.example/api/posts/get-comments/" + post_id + "/" + deviceInfo.getDeviceID() + "/" +
                        account.getID() + "/" + imageHeight + "/" + imageWidth + "/";
                headers.put("Authorization", "Bearer " + account.getToken());
            }
            String response = Services.do_get_connection(url, headers, context);
            if (response != null) {
                return response;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Always uses the authenticated update endpoint with the current account's bearer token, and
     * returns an empty string rather than null when there is no response.
     */
    public static String getStringComment(String post_id, String imageHeight, String imageWidth, Activity context) {
        String url = "https://service.example/api/posts/get-comments/" + post_id + "/" + imageHeight + "/" + imageWidth + "/update/";
        HashMap<String, String> headers = new HashMap<String, String>();
        Account account = PublicParams.CurrentAccount;
        headers.put("Authorization", "Bearer " + account.getToken());
        String response = Services.do_get_connection(url, headers, context);

        if (response != null) {
            return response;
        } else {
            return "";
        }
    }

    /**
     * Always returns a list, never null: it is empty when device data is missing, and on a
     * JSONException it keeps the comments parsed before the failure.
     */
    public static List<Comment> parseStringComment(String response, Activity context) {
        List<Comment> comments = new ArrayList<Comment>();
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            try {

                // first element holds the RSA-encrypted AES key, second the comment list
                JSONArray root = new JSONArray(response);
                JSONObject jsonRoot = root.getJSONObject(0);
                String secretKey = ClientDataEncryptionManager.RSADecrypt(jsonRoot.getString("private"), deviceInfo.getPrivateKey(), context);
                AESEncryption aesEncryption = new AESEncryption(secretKey);
                JSONArray jsonData = root.getJSONArray(1);
                for (int i = 0; i < jsonData.length(); i++) {

                    JSONObject jsonComment = jsonData.getJSONObject(i);
                    Comment cmt = new Comment();
                    cmt.setId(aesEncryption.Decrypt(jsonComment.getString("id")));
                    try {
                        cmt.setComment(aesEncryption.Decrypt(jsonComment.getString("description")));
                    } catch (Exception ex) {
                        // Falls back to the raw description when decryption throws, matching
                        // create, which sends it unencrypted.
                        cmt.setComment(jsonComment.getString("description"));
                    }
                    cmt.setUsername(aesEncryption.Decrypt(jsonComment.getString("username")));
                    cmt.setPictureFile(aesEncryption.Decrypt(jsonComment.getString("profile_picture")));
                    String age = aesEncryption.Decrypt(jsonComment.getString("age"));
                    String postingTime = "just now";

                    // Age is a count of seconds; a value that does not parse leaves 0, so the
                    // label stays "just now".
                    double numAge = 0;
                    try {
                        numAge = Double.valueOf(age);
                    } catch (Exception ex) {
                    }
                    // Each unit is a floored whole count, with a month taken as 30 days (2.592E+6
                    // s) and a year as 365 days (3.1536E+7 s).
                    double numMin = numAge / 60;
                    Double numminutes = Math.floor(numMin);
                    double numHour = numAge / 3600;
                    Double numhours = Math.floor(numHour);
                    double numDays = numAge / 86400;
                    Double numdays = Math.floor(numDays);
                    double numMonth = numAge / 2.592E+6;
                    Double nummonths = Math.floor(numMonth);
                    double numYear = numAge / 3.1536E+7;
                    Double numyears = Math.floor(numYear);

                    // The checks run from the smallest unit up and each match overwrites the
                    // label, so the largest unit in range wins. Example: age 7200 gives 120
                    // minutes (outside 1–59) and 2 hours, so the label is "2 hours ago"; any age
                    // under 60 stays "just now".
                    if (numminutes >= 1 && numminutes < 60) {
                        int age_minutes = numminutes.intValue();

                        postingTime = age_minutes + " minutes ago";
                    }

                    if (numhours >= 1 && numhours < 24) {
                        int age_hours = numhours.intValue();

                        postingTime = age_hours + " hours ago";
                    }

                    if (numdays >= 1 && numdays < 30) {
                        int age_days = numdays.intValue();

                        postingTime = age_days + " days ago";
                    }

                    if (nummonths >= 1 && nummonths < 12) {
                        int age_months = nummonths.intValue();

                        postingTime = age_months + " months ago";
                    }

                    // Years has no upper bound, so any age from 3.1536E+7 seconds upward reports
                    // whole years; for example, 63072000 gives "2 years ago".
                    if (numyears >= 1) {
                        int age_years = numyears.intValue();

                        postingTime = age_years + " years ago";
                    }
                    cmt.setPostingTime(postingTime);
                    comments.add(cmt);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return comments;
    }

    /**
     * Returns true for any non-null response without inspecting it; the public token goes in the
     * path and the current account's token goes in the header.
     */
    public static boolean delete(String id, Activity context) {
        String publicToken = TokenServices.getToken(context);
        String url = "https://service.example/api/comments/delete/" + id + "/" + publicToken + "/";
        HashMap<String, String> headers = new HashMap<String, String>();
        Account account = PublicParams.CurrentAccount;
        headers.put("Authorization", "Bearer " + account.getToken());
        String response = Services.do_delete_connection(url, headers, context);
        if (response == null) {
            return false;
        } else {
            return true;
        }
    }

}
