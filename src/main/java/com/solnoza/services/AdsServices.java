/*
 * Fetches an account's ad queue over HTTP and turns the JSON array reply into Ads objects; callers
 * pass the raw string from get into ParseStringToAds. Both methods return null instead of throwing
 * when the request yields nothing or the JSON cannot be parsed.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.entity.Account;
import com.solnoza.entity.Ads;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsServices {

    /**
     * The ad id and the account token are appended to the query string without encoding, so both
     * must already be URL-safe.
     */
    public static String get(String Ads_id, Account account, Activity context) {
        String url = "https://service.example/api/ads/getQueueAfter?ads_id=" + Ads_id;
        url = url + "&access_token=" + account.getToken();
        String response = Services.do_get_connection(url, context);
        if (response != null) {
            return response;
        } else {
            return null;
        }
    }


    public static List<Ads> ParseStringToAds(String response) {
        try {
            if (response != null) {
                List<Ads> adses = new ArrayList<Ads>();
                JSONArray root = new JSONArray(response);
                // Each element must carry id, url, image, image_height and image_width; a single
                // missing or mistyped key throws, and the whole list is discarded in favour of
                // null.
                for (int i = 0; i < root.length(); i++) {
                    JSONObject dataAdsJsonObject = root.getJSONObject(i);
                    Ads item = new Ads();
                    item.setID(dataAdsJsonObject.getString("id"));
                    item.setUrl(dataAdsJsonObject.getString("url"));
                    item.setImage(dataAdsJsonObject.getString("image"));
                    item.setImageHeight(dataAdsJsonObject.getInt("image_height"));
                    item.setImageWidth(dataAdsJsonObject.getInt("image_width"));
                    adses.add(item);
                }
                return adses;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
