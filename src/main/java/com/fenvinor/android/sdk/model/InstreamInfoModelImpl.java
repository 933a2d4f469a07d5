package com.fenvinor.android.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-stream ad: its list position, its visual format (the name of its layout) and what the
 * view binder shows.
 */
public class InstreamInfoModelImpl extends WallInfoModelImpl implements ADVSInstreamInfoModel {

	public int position = 0;

	public String visual_format = null;

	public String advertiser_name = null;

	public String text = null;

	public String icon_url = null;

	public String image_url = null;

	/**
	 * The "web" format shows this HTML at width x height (mdpi) instead of the views above.
	 */
	public String html = null;

	public int width = 0;

	public int height = 0;

	/**
	 * Reads the reply of GET /ad?ad_type=5: {"ads": [{"ad_id": ..., "position": 2, "visual_format": ...}]}.
	 */
	public static List<InstreamInfoModelImpl> parseJson(String json) throws JSONException {
		JSONArray ads = new JSONObject(json).getJSONArray("ads");
		List<InstreamInfoModelImpl> list = new ArrayList<InstreamInfoModelImpl>();
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			InstreamInfoModelImpl model = new InstreamInfoModelImpl();
			IconInfoModelImpl.readClickInfo(model, ad);
			model.position = ad.getInt("position");
			model.visual_format = ad.getString("visual_format");
			model.advertiser_name = ad.optString("advertiser_name", null);
			model.text = ad.optString("text", null);
			model.icon_url = ad.optString("icon_url", null);
			model.image_url = ad.optString("image_url", null);
			model.html = ad.optString("html", null);
			model.width = ad.optInt("width");
			model.height = ad.optInt("height");
			list.add(model);
		}
		return list;
	}

	@Override
	public int position() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String visualFormat() {
		return visual_format;
	}
}
