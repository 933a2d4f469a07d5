/*
 * Builds requests for the posts backend, sends them through the Services connection helpers and
 * returns either the raw response text or Post objects decoded from it. Most feed, search and
 * lookup methods choose between two routes: a no-auth route keyed by the device ID, or an
 * authenticated route, used when PublicParams.CurrentAccount has an ID, that adds that ID to the
 * path and sends a bearer header. Create sends fields encrypted under a fresh AES key, with that
 * key wrapped by ServerDataEncryptionManager. Replies from Create, getById and
 * ParseStringToListPost are decoded with a second AES key, which is RSA-decrypted with the
 * device's private key from Utility.getDeviceData.
 */
package com.solnoza.services;

import android.app.Activity;
import android.util.Log;

import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.encryption.ServerDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.entity.Containers;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostServices {
	/**
	 * Returns the same Post instance with its id filled from the server reply. Returns null when
	 * device data is missing, the connection yields null or JSON handling throws.
	 */
	public static Post Create(final Account acc, final Post p, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;
		
		String token = TokenServices.getToken(activity);
		
        String url = "https://social.example/api/posts/";
	    HashMap<String, String> headers = new HashMap<String, String>();
	    headers.put("Authorization", "Bearer " + acc.getToken());
        
        JSONObject posts = new JSONObject();
        // A new AESEncryption is made per call, so each request's fields are encrypted under their
        // own key, which is sent alongside them.
        AESEncryption enc = new AESEncryption(); 
        ServerDataEncryptionManager sedm = new ServerDataEncryptionManager();
        
        try 
        {
        	// The AES key goes out under "private", wrapped by the server-side manager, so the
        	// receiver can recover it before reading the other encrypted fields.
        	posts.put("private", sedm.Encrypt(enc.getKey()));
        	posts.put("token", enc.Encrypt(token));
			posts.put("device_id", enc.Encrypt(deviceInfo.getDeviceID()));
			posts.put("user_id", enc.Encrypt(acc.getID()));
						
			// The title is the one post field sent as plain text; the readers below accept a title
			// that fails to decrypt by falling back to the raw string.
			posts.put("title", p.getTitle());
			posts.put("image", enc.Encrypt(p.getFileName()));
			// Integers are sent as decimal text before encryption, e.g. a height of 480 is
			// encrypted as the string "480".
			posts.put("image_height", enc.Encrypt(Integer.toString(p.getHeight())));
			posts.put("image_width", enc.Encrypt(Integer.toString(p.getWidth())));
			posts.put("category_id",  enc.Encrypt(Integer.toString(p.getCategory())));

	        String results = Services.do_post_connection(url, headers, posts, activity);
	        if (results != null)
	        {
				JSONObject reply = new JSONObject(results);
	            // The reply carries its own key under "private", RSA-decrypted with the device's
	            // private key; the request key is not reused to read the response.
	            AESEncryption senc = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(reply.getString("private"), deviceInfo.getPrivateKey(), activity));

	        	// Only "uid" is read from the reply; every other field of p keeps the value the
	        	// caller set.
	        	p.setId(senc.Decrypt(reply.getString("uid")));
				
				return p;
	        }
		} 
        catch (JSONException e) 
		{
			// JSON failures are printed and fall through to the null return below.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * First page of the hot feed. Returns the raw response text for the caller to parse, or null
	 * after logging when the connection yields null.
	 */
	public static String getHot(int offset, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		Account acc = PublicParams.CurrentAccount;

		String url = "https://social.example/api/posts/no-auth/hot/" + deviceInfo.getDeviceID() + "/" + offset + "/";
		HashMap<String, String> headers = new HashMap<String, String>();
		// A non-null account ID switches to the authenticated route, which inserts the account ID
		// after the device ID and adds the bearer header. Anonymous requests go out with an empty
		// header map.
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/hot/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + offset + "/";
			headers.put("Authorization", "Bearer " + acc.getToken());
		}
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * Later pages of the hot feed, using a date value as the paging cursor in the path.
	 */
	public static String getHot(int offset, String date, boolean isUpdate, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;
		
		Account acc = PublicParams.CurrentAccount;

		// Only spaces are escaped because the date becomes a path segment; a value with a space
		// between its parts becomes those parts joined by %20. Other characters pass through
		// unchanged.
		String prmDateStr = date.replaceAll(" ", "%20");
		String url = "https://social.example/api/posts/no-auth/hot/" + deviceInfo.getDeviceID() + "/" + offset + "/" + prmDateStr + "/";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
		{
			headers.put("Authorization", "Bearer " + acc.getToken());
			url = "https://social.example/api/posts/hot/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + offset + "/" + prmDateStr + "/";
		}

		// The suffix is appended after the trailing slash, so the URL ends in ".../update/".
		if (isUpdate)
			url += "update/";
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * Sends the post ID and the account token as query parameters. The result is only checked for
	 * null, which is logged, and nothing is returned to the caller.
	 */
	public static void SetSharePoint(String postID, Account account, Activity activity)
	{
		String url = "https://social.example/api/posts/sharePost?post_id=" + postID + "&access_token=" + account.getToken();
		String result = Services.do_get_connection(url, activity);
		if (result == null)
			Log.e("Error","Error updating post point on share post");
	}

	/**
	 * First page of the grass feed. The post-ID segment is fixed at "0" and the URL always ends in
	 * "update/", unlike the paged overload where the suffix is optional.
	 */
	public static String GetGrass(int offset, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		Account acc = PublicParams.CurrentAccount;

		String url = "https://social.example/api/posts/no-auth/grass/" + deviceInfo.getDeviceID() + "/0/" + offset + "/update/";
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/grass/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/0/" + offset +  "/update/";
			headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
		}
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}


	/**
	 * Grass pages use the last seen post ID as the cursor instead of a date.
	 */
	public static String GetGrass(int offset, String postID, boolean isUpdate, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;
		
		Account acc = PublicParams.CurrentAccount;

		String url = "https://social.example/api/posts/no-auth/grass/" + deviceInfo.getDeviceID() + "/" + postID + "/" + offset + "/";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/grass/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + postID + "/" + offset + "/";
			headers.put("Authorization", "Bearer " + acc.getToken());
		}

		if (isUpdate)
			url += "update/";
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * First page of the featured feed, following the same route choice and null handling as
	 * getHot.
	 */
	public static String getFeatured(int offset, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		Account acc = PublicParams.CurrentAccount;

		String url = "https://social.example/api/posts/no-auth/featured/"+ deviceInfo.getDeviceID() + "/" + offset + "/";
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/featured/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + offset + "/";
			headers.put("Authorization", "Bearer " + acc.getToken());
		}
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * Featured pages use the featured date as a cursor, escaped the same way as the hot date.
	 */
	public static String getFeatured(int offset, String date, boolean isUpdate, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		Account acc = PublicParams.CurrentAccount;

		String prmDateStr = date.replaceAll(" ", "%20");
		String url = "https://social.example/api/posts/no-auth/featured/" + deviceInfo.getDeviceID() + "/" + offset + "/" + prmDateStr + "/";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/featured/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + offset + "/" + prmDateStr + "/";
			headers.put("Authorization", "Bearer " + acc.getToken());
		}
		
		if (isUpdate)
			url += "update/";
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * Dispatches by category ID: "0" goes to hot, "1" to grass, "2" to featured and "99" to
	 * subscription, and any other ID uses the generic category route. A non-null lastPost selects
	 * the cursor overloads with isUpdate false, and null selects the first-page overloads. For
	 * example, catID "2" with a lastPost calls getFeatured(offset, lastPost.getFeaturedDate(),
	 * false, activity).
	 */
	public static String getByCategory(String catID, Post lastPost, int currentLastID, int offset, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		Account acc = PublicParams.CurrentAccount;
		
		if (deviceInfo == null)
			return null;

		String url = "";
		HashMap<String, String> headers = new HashMap<String, String>();
		if (lastPost != null)
		{
			// catID is compared with equals, so a null catID throws here.
			if (catID.equals("0"))
			{
				return getHot(offset, lastPost.getHotDate(), false, activity);
			}
			else if (catID.equals("1"))
			{
				return GetGrass(offset, lastPost.getId(), false, activity);
			}
			else if (catID.equals("2"))
			{
				return getFeatured(offset, lastPost.getFeaturedDate(), false, activity);
			}
			else if (catID.equals("99"))
			{
				// The subscription feed is requested for the current account's ID and uses the
				// last post ID as its cursor.
				return getSubscription(acc.getID(), offset, lastPost.getId(), false, activity);
			}

			// Other categories page by the last post's ID placed in the path between the category
			// and the offset.
			String pID = lastPost.getId();
			url = "https://social.example/api/posts/no-auth/category/" + deviceInfo.getDeviceID() + "/" + catID + "/" + pID + "/" + offset + "/";
			if (acc.getID() != null)
			{
				url = "https://social.example/api/posts/category/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + catID + "/" + pID + "/" + offset + "/";
				headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
			}
		}
		else
		{
			if (catID.equals("0"))
			{
				return getHot(offset, activity);
			}
			else if (catID.equals("1"))
			{
				return GetGrass(offset, activity);
			}
			else if (catID.equals("2"))
			{
				return getFeatured(offset, activity);
			}
			else if (catID.equals("99"))
			{
				return getSubscription(acc.getID(), offset, activity);
			}

			// Without a last post, "0" fills the post-ID slot to request the first page.
			url = "https://social.example/api/posts/no-auth/category/" + deviceInfo.getDeviceID() + "/" + catID + "/0/" + offset + "/";
			if (acc.getID() != null)
			{
				url = "https://social.example/api/posts/category/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + catID + "/0/" + offset + "/";
				headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
			}
		}

		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * Category paging by an explicit post ID. The URL and the header are both chosen by the same
	 * account-ID check, so the authenticated route is always sent with a bearer header and the
	 * anonymous route never is.
	 */
	public static String getByCategory(String catID, String postID, int limit, boolean isUpdate, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		Account acc = PublicParams.CurrentAccount;

		String url = "https://social.example/api/posts/no-auth/category/" + deviceInfo.getDeviceID() + "/" + catID + "/" + postID + "/" + limit + "/";
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/category/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + catID + "/" + postID + "/" + limit + "/";
		}

		if (isUpdate)
			url += "update/";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
			headers.put("Authorization", "Bearer " + acc.getToken());

		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * Always uses the authenticated category route with the given userID in the account slot, "0"
	 * as the post ID and the "update/" suffix. The bearer token comes from the current account
	 * whatever userID is passed.
	 */
	public static String getByCategory(String catID, String userID, int offset, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		String url = "https://social.example/api/posts/category/" + deviceInfo.getDeviceID() + "/" + userID + "/" + catID + "/0/" + offset + "/update/";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());

		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
            Log.e("Error", "Error getting containers");
        }
		else {
			return results;
		}
		return null;
	}

	/**
	 * Fetches one post and decodes it into a Post. Returns null when device data is missing, the
	 * response is null or JSON parsing fails.
	 */
	public static Post getById(String postID, Activity activity)
	{
		Account acc = PublicParams.CurrentAccount;
		
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;
		
		String url = "https://social.example/api/posts/no-auth/retrieve/" + deviceInfo.getDeviceID() + "/" + postID + "/";
		HashMap<String, String> headers = new HashMap<String, String>();

		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/retrieve/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + postID + "/";
			headers.put("Authorization", "Bearer " + acc.getToken());
		}
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null)
		{
			return null;
		}
		else 
		{
			// parsing JSON
			try 
			{
				// The response is an array: element 0 holds the RSA-wrapped AES key under
				// "private", and element 1 is an array of encrypted post objects, of which only
				// the first is read here.
				JSONArray Jarray = new JSONArray(results);
				String RSAencryptedKeystr = Jarray.getJSONObject(0).getString("private");
				AESEncryption enc = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(RSAencryptedKeystr, deviceInfo.getPrivateKey(), activity));

				JSONArray posts = Jarray.getJSONArray(1);
				JSONObject jobj = posts.getJSONObject(0);
				Post p = new Post();
				p.setId(enc.Decrypt(jobj.getString("id")));
				// A title that fails to decrypt is kept as the raw string, which covers titles
				// stored in plain text as Create sends them.
				try
				{
					p.setTitle(enc.Decrypt(jobj.getString("title")));
				}
				catch(Exception e)
				{
					p.setTitle(jobj.getString("title"));
				}
				p.setFileName(enc.Decrypt(jobj.getString("image")));
				// Numeric fields are decrypted to text and parsed with Integer.valueOf; a
				// non-numeric value throws NumberFormatException, which the JSONException handler
				// below does not catch.
				p.setHeight(Integer.valueOf(enc.Decrypt(jobj.getString("image_height"))));
				p.setWidth(Integer.valueOf(enc.Decrypt(jobj.getString("image_width"))));
				p.setLikes(Integer.valueOf(enc.Decrypt(jobj.getString("likes_count"))));
				p.setComments(Integer.valueOf(enc.Decrypt(jobj.getString("comment_count"))));
				p.setCreateDate(enc.Decrypt(jobj.getString("created_at")));
				p.setHotDate(enc.Decrypt(jobj.getString("hot_date")));
				p.setFeaturedDate(enc.Decrypt(jobj.getString("feature_date")));
				// Top comments start as an empty list rather than null.
				p.setTop_comments(new ArrayList<>());
				// The decrypted username is used both to build the container and as the poster's
				// account name.
				p.setContainer(new Containers(enc.Decrypt(jobj.getString("username"))));
				p.setUserPost(new Account(enc.Decrypt(jobj.getString("user_id")), "", enc.Decrypt(jobj.getString("username")), ""));
				p.getUserPost().setPpString(enc.Decrypt(jobj.getString("profpict")));

				// Reaction defaults to "None" when the key is absent. "null" or "None" in any
				// letter case, and the empty string, all leave isLiked null; any other text is
				// stored as it is. For example, "NONE" gives null.
				String reaction = "None";
				if (jobj.has("reaction"))
				{
					reaction = enc.Decrypt(jobj.getString("reaction"));
				}

				if (reaction.equalsIgnoreCase("null") || reaction.equalsIgnoreCase("None")) {
					p.setIsLiked(null);
				} else {
					try {
						if (reaction.length() > 0) 
							p.setIsLiked(reaction);
						else
							p.setIsLiked(null);
					} catch (Exception ex) {
						p.setIsLiked(null);
					}
				}

				return p;

			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				return null;
			}
		} 
		
	}
	/**
	 * Requests hot posts after a date through the query-string route, with the token as a query
	 * parameter. A null response reaches ParseStringToListPost, which returns null.
	 */
	public static List<Post> UpdateHotPost(String date, String userID, int limit, int offset, Activity activity)
	{
		String url = "https://social.example/api/posts/hotupdate?hot_date=" + date  + "&user_id=" + userID + "&offset=" + offset + "&limit="+ limit + "&access_token=" + PublicParams.CurrentAccount.getToken();
		String results = Services.do_get_connection(url, activity);
		return ParseStringToListPost(results, activity);
	}
	/**
	 * Maps category "0" to the hot update endpoint, "1" to grass and "2" to featured. Any other
	 * value goes to the category update endpoint with the category passed as category_id.
	 */
	public static List<Post> UpdatePost(String category, String userID, String postID, int offset, int limit, Activity activity)
	{
		String url = "";
		if(category.equals("0")){
			url = "https://social.example/api/posts/hotupdate?post_id=" + postID + "&user_id=" + userID + "&offset=" + offset + "&limit="+ limit + "&access_token=" + PublicParams.CurrentAccount.getToken();
		}else if(category.equals("1")){
			url = "https://social.example/api/posts/grassupdate?post_id=" + postID + "&user_id=" + userID + "&offset=" + offset + "&limit="+ limit + "&access_token=" + PublicParams.CurrentAccount.getToken();
		} else if(category.equals("2")){
			url = "https://social.example/api/posts/featuredupdate?post_id=" + postID + "&user_id=" + userID + "&offset=" + offset + "&limit="+ limit + "&access_token=" + PublicParams.CurrentAccount.getToken();
		} else {
			url = "https://social.example/api/posts/categoryupdate/?category_id=" + category + "&post_id=" + postID + "&user_id=" + userID + "&offset=" + offset + "&limit="+ limit + "&access_token=" + PublicParams.CurrentAccount.getToken();
    	}
		
		String results = Services.do_get_connection(url, activity);
		return ParseStringToListPost(results, activity);
	}
	/**
	 * Requests a user's posts through the query-string route; the response is decoded by
	 * ParseStringToListPost.
	 */
	public static List<Post> GetUserPost(String userID, int postID, int offset, int userLimit, Activity activity)
	{
		String url = "https://social.example/api/posts/byUserId?&post_id=" + postID + "&user_id=" + userID + "&offset=" + offset + "&limit="+ userLimit + "&access_token=" + PublicParams.CurrentAccount.getToken();
		String results = Services.do_get_connection(url, activity);
		return ParseStringToListPost(results, activity);
	}

	/**
	 * Returns "" when device data is missing but passes a null connection result straight through,
	 * so callers must handle both. isUpdate is tested only for length: any non-empty text,
	 * whatever it says, appends "update/".
	 */
	public static String GetUserPostString(String userID, String postID, int userLimit, String isUpdate, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return "";

		Account acc = PublicParams.CurrentAccount;

		String url = "https://social.example/api/posts/no-auth/user/" + userID + "/" + deviceInfo.getDeviceID() + "/" + postID + "/" + userLimit + "/";
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/user/" + userID + "/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + postID + "/" + userLimit + "/";
			headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
		}

		if (isUpdate.length() > 0)
			url += "update/";

		return Services.do_get_connection(url, headers, activity);
	}

	/**
	 * Search results are returned as raw text. Spaces in the keyword become %20 in the path, and
	 * ID and number fill the two trailing segments.
	 */
	public static String searchPost(String keyword, int ID, int number, Activity activity)
	{
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;
		
		Account acc = PublicParams.CurrentAccount;

		String url = "https://social.example/api/posts/no-auth/search/" + deviceInfo.getDeviceID() + "/" + keyword.replace(" ", "%20") + "/" + ID +"/" + number +"/";
		HashMap<String, String> headers = new HashMap<String, String>();
		if (acc.getID() != null)
		{
			url = "https://social.example/api/posts/search/" + deviceInfo.getDeviceID() + "/" + acc.getID() + "/" + keyword.replace(" ", "%20") + "/" + ID +"/" + number +"/";
			headers.put("Authorization", "Bearer " + acc.getToken());
		}
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results != null)
		{
			return results;
		}
		else
			return null;
	}
	
	/**
	 * Search paging through the query-string route. Returns null without parsing when the
	 * connection yields null.
	 */
	public static List<Post> UpdateSearchPost(String keyword, String userID, int postID, int offset, int limit, Activity activity)
	{
		String url = "https://social.example/api/posts/searchupdate?key=" + keyword + "&post_id=" + postID  + "&user_id=" + userID + "&offset=" + offset + "&limit="+ limit + "&access_token=" + PublicParams.CurrentAccount.getToken();
		String results = Services.do_get_connection(url, activity);
		if(results != null)
		{
			return ParseStringToListPost(results, activity);
		}
		else
			return null;
	}
	
	/**
	 * Decodes the same two-element response layout as getById, but reads every post object in
	 * element 1. Returns null for a null input, missing device data or a JSON error, and an empty
	 * list when element 1 is an empty array.
	 */
	public static List<Post> ParseStringToListPost(String results, Activity activity)
	{
		if (results == null)
			return null;
		
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		List<Post> TheList= new ArrayList<Post>();
		JSONArray Jarray;
		try 
		{
			Jarray = new JSONArray(results);
			String RSAencryptedKeystr = Jarray.getJSONObject(0).getString("private");
			// One AES key, recovered once per response, decrypts every post in the batch.
			AESEncryption enc = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(RSAencryptedKeystr, deviceInfo.getPrivateKey(), activity));
			
			JSONArray posts = Jarray.getJSONArray(1);
			int i = 0;
			for ( i = 0; i < posts.length();i++)
			{
				JSONObject jobj = posts.getJSONObject(i);
				Post p = new Post();
				p.setId(enc.Decrypt(jobj.getString("id")));
				try
				{
					// Titles get the same plain-text fallback as in getById.
					p.setTitle(enc.Decrypt(jobj.getString("title")));
				}
				catch(Exception e)
				{
					p.setTitle(jobj.getString("title"));
				}
				p.setFileName(enc.Decrypt(jobj.getString("image")));
				p.setHeight(Integer.valueOf(enc.Decrypt(jobj.getString("image_height"))));
				p.setWidth(Integer.valueOf(enc.Decrypt(jobj.getString("image_width"))));
				p.setLikes(Integer.valueOf(enc.Decrypt(jobj.getString("likes_count"))));
				p.setComments(Integer.valueOf(enc.Decrypt(jobj.getString("comment_count"))));
				p.setCreateDate(enc.Decrypt(jobj.getString("created_at")));
				p.setHotDate(enc.Decrypt(jobj.getString("hot_date")));
				p.setFeaturedDate(enc.Decrypt(jobj.getString("feature_date")));
				p.setTop_comments(new ArrayList<>());
				p.setContainer(new Containers(enc.Decrypt(jobj.getString("username"))));
				p.setUserPost(new Account(enc.Decrypt(jobj.getString("user_id")), "", enc.Decrypt(jobj.getString("username")), ""));
				p.getUserPost().setPpString(enc.Decrypt(jobj.getString("profpict")));

				String reaction = "None";
				if (jobj.has("reaction"))
				{
					reaction = enc.Decrypt(jobj.getString("reaction"));
				}

				// Reaction handling matches getById: "null", "None" or empty text leave isLiked
				// null.
				if (reaction.equalsIgnoreCase("null") || reaction.equalsIgnoreCase("None")) {
					p.setIsLiked(null);
				} else {
					try {
						if (reaction.length() > 0) 
							p.setIsLiked(reaction);
						else
							p.setIsLiked(null);
					} catch (Exception ex) {
						p.setIsLiked(null);
					}
				}
				
				// Posts are appended in the order the server listed them.
				TheList.add(p);
				
			}

			return TheList;

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The where parameter is a percent-encoded JSON object that filters on acc's user ID, while
	 * the token comes from the current account. Returns 0 when the response is null or JSON
	 * parsing fails, which callers cannot tell apart from a real count of zero.
	 */
	public static int get_count(final Account acc, Activity activity)
	{
		String url = "https://social.example/api/posts/count?where=%7B%22user_id%22%3A%22"+ acc.getID() + "%22%7D&access_token=" + PublicParams.CurrentAccount.getToken();
		String results = Services.do_get_connection(url, activity);
		if(results !=null)
		{
			try {
				return new JSONObject(results).getInt("count");
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	/**
	 * Sends a DELETE for the post ID with the current account's bearer token, and reports success
	 * whenever the connection returns any non-null response.
	 */
	public static boolean delete_post(final String postID,final  String t, final String user_id,Activity activity)
	{

		String url = "https://social.example/api/posts/" + postID + "/";
	    HashMap<String, String> headers = new HashMap<String, String>();
	    headers.put("Authorization", "Bearer " +PublicParams.CurrentAccount.getToken());

		String response = Services.do_delete_connection(url, headers, activity);
		if (response != null) {
			return true;
		}
		return false;
	}

	/**
	 * Sends a PUT that sets is_approved to 0 for the post. The token is sent both as a query
	 * parameter and as a bearer header, and any non-null response counts as success.
	 */
	public static boolean mark_delete_post(final Account acc, final String postID, Activity activity)
	{
		String url = "https://social.example/api/posts?access_token=" + acc.getToken();

        JSONObject json = new JSONObject();
        
		try {
			json.put("id", postID);
			json.put("is_approved", 0);
			
		    HashMap<String, String> headers = new HashMap<String, String>();
		    headers.put("Authorization", "Bearer " +acc.getToken());

			String response = Services.do_put_connection(url, headers, json, activity);
			if (response != null) {
				return true;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * First page of the subscription feed. It always uses the authenticated route with "0" as the
	 * status ID and the "update/" suffix.
	 */
	public static String getSubscription(String userID, int offset, Activity activity)
	{
		String url = "";
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		url = "https://social.example/api/posts/subscribe/" + deviceInfo.getDeviceID() + "/" + userID + "/0/" + offset + "/update/";
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

	/**
	 * Subscription paging with statusID as the cursor. When isUpdate is set, the whole URL is
	 * rebuilt, giving the same path plus "update/".
	 */
	public static String getSubscription(String userID, int offset, String statusID, boolean isUpdate, Activity activity)
	{
		String url = "";
		DeviceInfo deviceInfo = Utility.getDeviceData(activity);
		if (deviceInfo == null)
			return null;

		url = "https://social.example/api/posts/subscribe/" + deviceInfo.getDeviceID() + "/" + userID + "/" + statusID + "/" + offset + "/";

		if (isUpdate)
			url = "https://social.example/api/posts/subscribe/" + deviceInfo.getDeviceID() + "/" + userID + "/" + statusID + "/" + offset + "/update/";
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + PublicParams.CurrentAccount.getToken());
		
		String results = Services.do_get_connection(url, headers, activity);
		if (results == null) {
			Log.e("Error","Error getting containers");
		}
		else {
			return results;
		}
		return null;
	}

}
