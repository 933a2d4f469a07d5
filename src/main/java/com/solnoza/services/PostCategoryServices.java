/*
 * Fetches the device's category list from the server and turns the encrypted response into
 * Category objects. getCategory returns the raw response body, which is meant to be passed to
 * parseCategory. Both methods look up the stored device record first and give up when there is
 * none. parseCategory expects a JSON array whose first element carries the wrapped AES key and
 * whose second element is the list of encrypted category objects.
 */
package com.solnoza.services;

import android.app.Activity;
import android.util.Log;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.entity.Category;
import com.solnoza.infrastructure.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostCategoryServices {
    public static String getCategory(Account acc, Activity act)
    {
        DeviceInfo device = Utility.getDeviceData(act);
        if(device != null)
        {
            // The device ID is the only parameter, placed in the path, and an empty header map is
            // sent.
            String api = "https://social-app.example/api/categories/list/" + device.getDeviceID() +"/";
            String res = Services.do_get_connection(api, new HashMap<String, String>(), act);
            if(res != null)
            {
                return res;
            }
            else Log.e("Error","Error getting containers");
        }
        // An empty string, not null, signals a missing device or a failed request; parseCategory
        // then hits a JSONException on it and returns null.
        return "";
    }

    public static List<Category> parseCategory(String jsonText, Activity act)
    {
        DeviceInfo device = Utility.getDeviceData(act);
        if(device != null)
        {
            List<Category> categories = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(jsonText);
                // An array with fewer than two elements lacks either the key or the list, so
                // parsing falls through to return null.
                if(array.length() > 1)
                {
                    // first element holds the RSA-encrypted AES key, second the encrypted categories
                    String private_key = array.getJSONObject(0).getString("private");
                    // The AES key is unwrapped with the device's own private key, and every
                    // category field below is decrypted with it.
                    private_key = ClientDataEncryptionManager.RSADecrypt(private_key, device.getPrivateKey(), act);
                    AESEncryption aes = new AESEncryption(private_key);
                    JSONArray list = array.getJSONArray(1);
                    for(int i=0; i< list.length(); i++)
                    {
                        JSONObject item = list.getJSONObject(i);
                        Category category = new Category();
                        // The id is decrypted to text and then parsed; a non-numeric result throws
                        // NumberFormatException, which this catch block does not handle.
                        category.setID(Integer.parseInt(aes.Decrypt(item.getString("id"))));
                        category.setName(aes.Decrypt(item.getString("name")));
                        category.setDescription(aes.Decrypt(item.getString("description")));
                        category.setColor(aes.Decrypt(item.getString("color")));
                        category.setIcons(aes.Decrypt(item.getString("icon")));

                        categories.add(category);

                    }

                    return categories;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Null covers a missing device, a short array and malformed JSON, while an empty second
        // list yields an empty list instead.
        return null;
    }
}
