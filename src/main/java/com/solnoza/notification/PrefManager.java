package com.solnoza.notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the login state and e-mail in shared preferences.
 */
public class PrefManager {
	
	private static final String PREF_NAME = "Dagelan";
	private static final String IS_LOGIN = "is_logged_in";
	
	private static final String KEY_EMAIL = "email";
	
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	Context _context;
	
	// shared pref mode
	int PRIVATE_MODE = Context.MODE_PRIVATE;
	
	public PrefManager(Context context){
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}
	
	public void createLoginSession(String email){
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);
		
		// Storing email in pref
		editor.putString(KEY_EMAIL, email);
		
		editor.commit();
	}
	
	public String getEmail(){
		return pref.getString(KEY_EMAIL, null);
	}
	
	public boolean isLoggedIn(){
		return pref.getBoolean(IS_LOGIN, false);
	}
	
	public void logout(){
		editor.clear();
		editor.commit();
	}
	
}
