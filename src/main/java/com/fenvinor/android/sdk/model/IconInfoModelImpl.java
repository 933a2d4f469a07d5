package com.fenvinor.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An icon ad: its image, its title and the click fields it shares with wall ads.
 */
public class IconInfoModelImpl extends WallInfoModelImpl {

	public String creative_url = null;

	public String title = null;

	/**
	 * Reads the reply of GET /ad?ad_type=2: {"ads": [{"ad_id": ..., "creative_url": ..., "title": ...}]}.
	 */
	public static List<ADVSClickURLInfoModel> parseJson(String json) throws JSONException {
		JSONArray ads = new JSONObject(json).getJSONArray("ads");
		List<ADVSClickURLInfoModel> list = new ArrayList<ADVSClickURLInfoModel>();
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			IconInfoModelImpl model = new IconInfoModelImpl();
			readClickInfo(model, ad);
			model.creative_url = ad.getString("creative_url");
			model.title = ad.getString("title");
			list.add(model);
		}
		return list;
	}

	/**
	 * The seven click fields every ad of the reply carries, under the names of the query parameters.
	 */
	static void readClickInfo(ADVSClickURLInfoModel model, JSONObject ad) throws JSONException {
		model.setAdId(ad.getString("ad_id"));
		model.setAdvertiserId(ad.getString("advertiser_id"));
		model.setDat(ad.getString("dat"));
		model.setUrlScheme(ad.getString("url_scheme"));
		model.setConvType(ad.getString("conv_type"));
		model.setRedirectUrl(ad.getString("redirect_url"));
		model.setSessionId(ad.getString("session_id"));
	}
}
