/*
 * Manages image containers and uploads on a separate media API. create tries to create a container
 * named after the account's username and, when that POST yields nothing, fetches the existing
 * container by the same name; both paths fill a Containers from name, size and ctime. upload_file
 * sends a file with the account's id, token and a title, then builds a Post pointing at the
 * username-named container. get_image_container downloads a stored file from a container into a
 * Drawable.
 */
package com.solnoza.services;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solnoza.database.DeviceInfo;
import com.solnoza.entity.Account;
import com.solnoza.entity.Containers;
import com.solnoza.entity.Post;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerServices {

    /**
     * Always returns a Containers object, never null; when both requests fail or JSON parsing
     * throws, it comes back with only the fields set before the failure.
     */
    public static Containers create(Account account, Activity context) {
        Containers result = new Containers();
        JSONObject data = new JSONObject();
        try {
            data.put("name", account.getUsername());
            String response = Services.do_post_connection("https://www.media.example/image-api/containers", data, context);
            if (response != null) {
                JSONObject resObj = new JSONObject(response);
                result.setName(resObj.getString("name"));
                result.setSize(resObj.getInt("size"));
                result.setCtime(resObj.getString("ctime"));

            } else {
                // A null POST response is treated as a cue to look the container up by username.
                String url = "https://www.media.example/image-api/containers/" + account.getUsername();
                response = Services.do_get_connection(url, context);
                if (response != null) {
                    JSONObject resObj = new JSONObject(response);
                    result.setName(resObj.getString("name"));
                    result.setSize(resObj.getInt("size"));
                    result.setCtime(resObj.getString("ctime"));
                } else {
                    Log.e("Error", "Error getting containers");
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the upload yields nothing or the reply lacks "image"; a JSONException
     * while building the request also leaves the result null.
     */
    public static Post upload_file(DeviceInfo deviceInfo, Account account, String description, File fp) {
        Post result = null;
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("user_id", account.getID());
            jsonData.put("title", description);
            jsonData.put("auth", account.getToken());
            String response = Services.do_upload_file("https://media.example/image-api/api/image/", deviceInfo.getDeviceID(), fp, jsonData);
            if (response != null) {
                try {
                    JSONObject resObj = new JSONObject(response);
                    result = new Post();
                    Containers containers = new Containers(account.getUsername());
                    result.setContainer(containers);
                    result.setFileName(resObj.getString("image"));
                    // The type is fixed to image/jpg, and the size comes from the local file's
                    // length rather than from the server reply.
                    result.setType("image/jpg");
                    result.setSize(Long.toString(fp.length()));
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Drawable get_image_container(Containers container, String filename) {
        try {
            // The container name and filename are concatenated into the path without encoding.
            String url = "https://www.media.example/image-api/containers/" + container.getName() + "/download/";
            url = url + filename;
            // Opens a blocking network stream, so this must run off Android's main thread; an
            // IOException from fetching or closing returns null.
            InputStream content = (InputStream) new URL(url).getContent();
            Drawable d = Drawable.createFromStream(content, "MediaImages");
            content.close();
            return d;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
