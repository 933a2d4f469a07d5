/*
 * Manages a Firebase Cloud Messaging device group named after the user. getRegistrationKey looks
 * up the group's notification key by name. registerUser creates the group when no key comes back,
 * then adds this device's token through addNotificationKey, which looks the key up again.
 * removeNotificationKey takes the current token out of the group. Every request sends the same
 * project id and Authorization header, and a null reply from Services counts as failure.
 */
package com.solnoza.notification;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.solnoza.services.Services;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFireBase {
	private static final String CLIENT_ID ="YOUR_PROJECT_ID";
	private static final String SERVER_NAME = "https://android.googleapis.com/gcm/notification";
	private static final String PRIVATE_KEY = "YOUR_SERVER_KEY";
	private static String TAG = "FCM-NOTIFICATION";
	
	/**
	 * Sends a GET with the URL-encoded user name as notification_key_name and returns the
	 * notification_key field of the JSON reply. A null reply, a reply without that field, or
	 * unparseable JSON all give null, which registerUser takes to mean no group exists yet.
	 */
	private static String getRegistrationKey(String userName, Activity activity){
		HashMap<String, String> httpRequestHeader = new HashMap<String, String>();
		httpRequestHeader.put("project_id", CLIENT_ID);
		httpRequestHeader.put("Content-Type", "application/json");
		httpRequestHeader.put("Authorization", "key=" + PRIVATE_KEY);
		
		String serviceURL = SERVER_NAME + "?notification_key_name="+Uri.encode(userName);
		String responseServiceBackEnd = Services.do_get_connection(serviceURL, httpRequestHeader, activity);
		if(responseServiceBackEnd!=null){
			try{
				JSONObject jResObj = new JSONObject(responseServiceBackEnd);
				if(jResObj.has("notification_key")){
					return jResObj.getString("notification_key");
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static boolean registerUser(String userName, Activity activity){
		String notificationKey = getRegistrationKey(userName, activity);
		String token = FirebaseInstanceId.getInstance().getToken();
		// This check runs after the key lookup has already been sent; without a token nothing is
		// created or added, and the method returns false.
		if(token == null){
			return false;
		}
		// No key means no group exists under this name, so a create request is sent with this
		// token as the only member. On any non-null reply the method still calls
		// addNotificationKey, which repeats the lookup and returns false if it finds no key.
		if(notificationKey == null){
			HashMap<String, String> httpRequestHeader = new HashMap<String, String>();
			httpRequestHeader.put("project_id", CLIENT_ID);
			httpRequestHeader.put("Accept", "application/json");
			httpRequestHeader.put("Authorization", "key=" + PRIVATE_KEY);
			
			JSONObject jNotifService = new JSONObject();
			try {
				jNotifService.put("operation", "create");
				jNotifService.put("notification_key_name",userName);
				jNotifService.put("registration_ids", new JSONArray("[\"" + token + "\"]"));
				String responseServiceBackEnd = Services.do_post_connection(SERVER_NAME, httpRequestHeader, jNotifService, activity);

				Log.d(TAG , "Registration Response : " + responseServiceBackEnd);
				if(responseServiceBackEnd != null){
					return addNotificationKey(userName, token, activity);
				}else{
					Log.d(TAG , "Registration Response Failed");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			return addNotificationKey(userName, token, activity);
		}
		// Reached when the create reply is null or when building the JSON throws.
		return false;
	}
	
	/**
	 * Fetches the key itself instead of taking it from the caller, so it can run straight after a
	 * create. It posts an add operation with the token both in registration_ids and as id_token,
	 * and returns true on any non-null reply, whatever that reply contains.
	 */
	private static boolean addNotificationKey(String userName, String token, Activity activity){
		String notificationKey = getRegistrationKey(userName, activity);
		if(notificationKey!=null){
			HashMap<String, String> httpRequestHeader = new HashMap<String, String>();
			httpRequestHeader.put("project_id", CLIENT_ID);
			httpRequestHeader.put("Content-Type", "application/json");
			httpRequestHeader.put("Authorization", "key=" + PRIVATE_KEY);
			
			JSONObject jNotifService = new JSONObject();
			try {
				jNotifService.put("operation", "add");
				jNotifService.put("notification_key_name",userName);
				jNotifService.put("notification_key", notificationKey);
				jNotifService.put("registration_ids", new JSONArray("[\"" + token + "\"]"));
				jNotifService.put("id_token", token);
				String responseServiceBackEnd = Services.do_post_connection(SERVER_NAME, httpRequestHeader, jNotifService, activity);
				if(responseServiceBackEnd!=null){
					Log.d(TAG , "Add Notification Key Response : " + responseServiceBackEnd);
					return true;
				}else{
					Log.d(TAG , "Add Notification Key Response Failed");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	
	/**
	 * Builds the same request as the add step, but with operation set to remove. It does nothing
	 * when no key is found and returns no result; it only logs the reply.
	 */
	public static void removeNotificationKey(String userName, Activity activity){
		String token = FirebaseInstanceId.getInstance().getToken();
		String notificationKey = getRegistrationKey(userName, activity);
		if(notificationKey!=null){
			HashMap<String, String> httpRequestHeader = new HashMap<String, String>();
			httpRequestHeader.put("project_id" , CLIENT_ID);
			httpRequestHeader.put("Content-Type", "application/json");
			httpRequestHeader.put("Authorization" , "key=" + PRIVATE_KEY);
			
			JSONObject jNotifService = new JSONObject();
			try {
				jNotifService.put("operation", "remove");
				jNotifService.put("notification_key_name",userName);
				jNotifService.put("notification_key", notificationKey);
				jNotifService.put("registration_ids", new JSONArray("[\"" + token + "\"]"));
				jNotifService.put("id_token", token);
				String responseServiceBackEnd = Services.do_post_connection(SERVER_NAME, httpRequestHeader, jNotifService, activity);
				if(responseServiceBackEnd!=null){
					Log.d(TAG , "Add Notification Key Response : " + responseServiceBackEnd);
				}else{
					Log.d(TAG , "Add Notification Key Response Failed");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
