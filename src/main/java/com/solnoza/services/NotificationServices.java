/*
 * Fetches, decodes and manages a user's notifications, keyed by device id and account id and sent
 * with the account's bearer token. get returns the raw response. ParseStringNotification decodes
 * it by unwrapping an AES key from the first array element with the device private key, then
 * decrypting each field of the items in the second element. IsExistNotifUnread and mark_read use
 * the same path scheme for an unread check and a mark-all-read request. When device data is
 * missing, each method returns null or false or does nothing.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.Utility;
import com.solnoza.model.NotificationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationServices {

    /**
     * Offset and limit are strings inserted into the path as given.
     */
    public static String get(Account account, String offset, String limit, Activity context) {
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            String url = "https://service.example/api/notifications/get/" + deviceInfo.getDeviceID() + "/" +
                    account.getID() + "/" + offset + "/" + limit + "/";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + account.getToken());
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
     * Returns null on missing device data or on any JSONException, discarding entries already
     * parsed, whereas CommentServices.parseStringComment keeps them.
     */
    public static List<NotificationItem> ParseStringNotification(String response, Activity context) {
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            try {

                JSONArray root = new JSONArray(response);
                JSONObject jsonRoot = root.getJSONObject(0);
                String secretKey = ClientDataEncryptionManager.RSADecrypt(jsonRoot.getString("private"), deviceInfo.getPrivateKey(), context);
                AESEncryption aesEncryption = new AESEncryption(secretKey);
                JSONArray jsonData = root.getJSONArray(1);
                List<NotificationItem> notifications = new ArrayList<NotificationItem>();
                for (int i = 0; i < jsonData.length(); i++) {

                    JSONObject data = jsonData.getJSONObject(i);
                    NotificationItem item = new NotificationItem();
                    // The decrypted id has to be an integer string for Integer.valueOf; otherwise
                    // a NumberFormatException propagates out of this method.
                    item.setID(Integer.valueOf(aesEncryption.Decrypt(data.getString("id"))));
                    try {
                        // The message falls back to raw text when decryption throws, mirroring how
                        // comment descriptions are handled.
                        item.setMessage(aesEncryption.Decrypt(data.getString("message")));
                    } catch (Exception ex) {
                        item.setMessage(data.getString("message"));
                    }

                    item.setPostId(aesEncryption.Decrypt(data.getString("post_id")));
                    // Boolean.valueOf is true only for "true", ignoring case; any other decrypted
                    // status, such as "1", sets isRead to 0.
                    Boolean isRead = Boolean.valueOf(aesEncryption.Decrypt(data.getString("status")));
                    if (isRead == true) {
                        item.setIsRead(1);
                    } else {
                        item.setIsRead(0);
                    }

                    // post_id is decrypted a second time here for the attached Post, so the item
                    // and its Post carry the same id.
                    Post dataPost = new Post();
                    dataPost.setId(aesEncryption.Decrypt(data.getString("post_id")));
                    dataPost.setFileName(aesEncryption.Decrypt(data.getString("image")));
                    item.setDataPost(dataPost);

                    // The sender is a bare Account carrying only a profile picture string and a
                    // username.
                    Account account = new Account();
                    account.setPpString(aesEncryption.Decrypt(data.getString("profile_picture")));
                    account.setUsername(aesEncryption.Decrypt(data.getString("username")));
                    item.setDataUserFrom(account);

                    notifications.add(item);
                }

                return notifications;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Returns true only when the second element of the reply array is non-empty; missing device
     * data, no response or malformed JSON all give false. The key in the first element is never
     * decrypted, because only the length matters here.
     */
    public static Boolean IsExistNotifUnread(Account account, Activity context) {
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            String url = "https://service.example/api/notifications/unread/" + deviceInfo.getDeviceID() + "/" +
                    account.getID() + "/";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + account.getToken());
            String response = Services.do_get_connection(url, headers, context);
            if (response != null) {
                try {
                    JSONArray root = new JSONArray(response);
                    JSONArray dataPost = root.getJSONArray(1);
                    if (dataPost.length() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * The response is ignored, so callers get no signal of whether marking succeeded.
     */
    public static void mark_read(Account account, Activity context) {
        DeviceInfo deviceInfo = Utility.getDeviceData(context);
        if (deviceInfo != null) {
            String url = "https://service.example/api/notifications/markallread/" + deviceInfo.getDeviceID() + "/" +
                    account.getID() + "/";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Authorization", "Bearer " + account.getToken());
            Services.do_get_connection(url, headers, context);
        }
    }

}
