package com.solnoza.services;

import android.app.Activity;
import android.graphics.Bitmap;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.encryption.ServerDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountServices {
    private static final String URL = "https://app-backend.example/api/accounts/";

    /**
     * Returns the new account; its ID is "unavailable" when the email or username is taken.
     * Null when the device is not registered or the request fails.
     */
    public static Account create(String email, String password, String username, Activity activity) {
        return toAccount(post("", null, activity, "email", email, "password", password, "username", username), activity);
    }

    public static Account do_login(String email, String password, Activity activity) {
        return toAccount(post("login/", null, activity, "email", email, "password", password), activity);
    }

    /**
     * Returns the Facebook user's account, made here when the email is new; it keeps the Facebook
     * token for do_login_socmed.
     */
    public static Account SocmedRegistration(String email, String name, String tokenFB, Activity activity) {
        Account account = toAccount(post("socmed/", null, activity, "email", email, "name", name, "token_fb", tokenFB), activity);
        if (account != null)
            account.setTokenFB(tokenFB);
        return account;
    }

    /**
     * isNew() of the returned account is true until the user has picked a username.
     */
    public static Account do_login_socmed(Account account, Activity activity) {
        return toAccount(post("socmed/login/", null, activity, "email", account.getEmail(), "token_fb", account.getTokenFB()), activity);
    }

    public static boolean ForgotPassword(String email, Activity activity) {
        return post("password/forgot/", null, activity, "email", email) != null;
    }

    public static boolean Invite(Account account, String email, Activity activity) {
        return post("invite/", account, activity, "user_id", account.getID(), "email", email) != null;
    }

    public static boolean MarkDelete(Account account, Activity activity) {
        return post("markdelete/", account, activity, "user_id", account.getID()) != null;
    }

    /**
     * False when currentPass is wrong or the request fails.
     */
    public static boolean ChangePassword(Account account, String currentPass, String newPass, Activity activity) {
        return post("password/change/", account, activity, "user_id", account.getID(),
                "current_password", currentPass, "new_password", newPass) != null;
    }

    /**
     * False when the username is taken or the request fails.
     */
    public static boolean ChangeUname(Account account, String username, Activity activity) {
        return SocialMediaServices.UpdateUsername(account, username, activity);
    }

    /**
     * Saves the profile fields of edited; a non-null avatar is uploaded first and becomes the
     * profile picture. Returns the saved account, or null on failure.
     */
    public static Account EditAccount(Account current, Account edited, Bitmap avatar, Activity activity) {
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data == null)
            return null;
        String profpict = edited.getPpString();
        if (avatar != null) {
            File photo = Utility.savePhoto(avatar);
            Post uploaded = ContainerServices.upload_file(device_data, current, "Profile Picture", photo);
            photo.delete();
            if (uploaded == null)
                return null;
            profpict = uploaded.getFileName();
        }
        return toAccount(post("edit/", current, activity, "user_id", current.getID(),
                "short_bio", edited.getDescription(), "marriage_status", edited.getMaritalStatus(),
                "line_id", edited.getLine(), "instagram_id", edited.getInstagram(),
                "location", edited.getLocation(), "profpict", profpict), activity);
    }

    /**
     * The raw profile envelope of username as the current account sees it, or "" on failure.
     */
    public static String GetProfile(String username, Activity activity) {
        return get("profile/", PublicParams.CurrentAccount.getID() + "/" + username + "/", PublicParams.CurrentAccount, activity);
    }

    public static String getTopContributors(int limit, Activity activity) {
        return get("top-contributors/", limit + "/", PublicParams.CurrentAccount, activity);
    }

    public static String getMostActive(int limit, Activity activity) {
        return get("most-active/", limit + "/", PublicParams.CurrentAccount, activity);
    }

    public static String searchUser(String key, int limit, int offset, Activity activity) {
        return get("search/", PublicParams.CurrentAccount.getID() + "/" + key.replaceAll(" ", "%20") + "/" + limit + "/" + offset + "/",
                PublicParams.CurrentAccount, activity);
    }

    /**
     * A plain JSON array of {"username"}, or "" on failure.
     */
    public static String getAllAccount(Account account, Activity activity) {
        return get("all/", "", account, activity);
    }

    /**
     * GET URL + path + deviceID/ + rest, with a bearer header when the account is signed in.
     */
    private static String get(String path, String rest, Account account, Activity activity) {
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data == null)
            return "";
        Map<String, String> v_headers = new HashMap<>();
        if (account.getID() != null)
            v_headers.put("Authorization", "Bearer " + account.getToken());
        String return_json = Services.do_get_connection(URL + path + device_data.getDeviceID() + "/" + rest, v_headers, activity);
        if (return_json != null) {
            return return_json;
        } else {
            return "";
        }
    }

    /**
     * POSTs the fields (name, value, name, value...) AES-encrypted under a fresh key that goes
     * along RSA-encrypted for the server, with a bearer header when an account is given.
     */
    private static String post(String path, Account account, Activity activity, String... fields) {
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (device_data == null)
            return null;
        AESEncryption aes = new AESEncryption();
        ServerDataEncryptionManager RSAServer = new ServerDataEncryptionManager();
        try {
            JSONObject json_obj = new JSONObject();
            json_obj.put("private", RSAServer.Encrypt(aes.getKey()));
            json_obj.put("device_id", aes.Encrypt(device_data.getDeviceID()));
            for (int i = 0; i < fields.length; i += 2)
                json_obj.put(fields[i], aes.Encrypt(fields[i + 1]));
            Map<String, String> v_headers = new HashMap<>();
            if (account != null)
                v_headers.put("Authorization", "Bearer " + account.getToken());
            return Services.do_post_connection(URL + path, v_headers, json_obj, activity);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads an account reply: its AES key under "private", RSA-encrypted for this device.
     */
    private static Account toAccount(String response, Activity activity) {
        DeviceInfo device_data = Utility.getDeviceData(activity);
        if (response == null || device_data == null)
            return null;
        try {
            JSONObject reply = new JSONObject(response);
            AESEncryption aes = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(reply.getString("private"), device_data.getPrivateKey(), activity));
            Account account = new Account();
            account.setID(aes.Decrypt(reply.getString("id")));
            account.setToken(value(reply, aes, "token"));
            account.setRefreshToken(value(reply, aes, "refresh_token"));
            account.setEmail(value(reply, aes, "email"));
            account.setUsername(value(reply, aes, "username"));
            account.setJoinDate(value(reply, aes, "join_date"));
            account.setDescription(value(reply, aes, "short_bio"));
            account.setMaritalStatus(value(reply, aes, "marriage_status"));
            account.setLine(value(reply, aes, "line_id"));
            account.setInstagram(value(reply, aes, "instagram_id"));
            account.setLocation(value(reply, aes, "location"));
            account.setPpString(value(reply, aes, "profpict"));
            account.setIsActive(isTrue(value(reply, aes, "is_active")));
            account.setIsBlocked(isTrue(value(reply, aes, "is_blocked")));
            account.setPostCount(number(value(reply, aes, "posts")));
            account.setSubscriber(number(value(reply, aes, "subscriber")));
            account.setSubscribeTo(number(value(reply, aes, "subscribe_to")));
            account.setIsNew(isTrue(value(reply, aes, "is_new")));
            return account;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String value(JSONObject reply, AESEncryption aes, String key) {
        return reply.has(key) ? aes.Decrypt(reply.optString(key)) : null;
    }

    private static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
