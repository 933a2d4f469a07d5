/*
 * Holds one user who can be subscribed to: a profile picture URI string, the user name and id, a
 * subscription flag and a subscriber count. It has accessors only and no logic.
 */
package com.solnoza.model;

public class SubscribeItem {
	
	private String UriProfpict;
	private String UserName;
	private String UserId;
	/**
	 * The subscription flag is stored as an int and is 0 until set; SubscribeCount also starts at
	 * 0.
	 */
	private int IsSubscribed;
	private int SubscribeCount = 0; 
	
	public String getUriProfpict() {
		return UriProfpict;
	}
	public void setUriProfpict(String uriProfpict) {
		UriProfpict = uriProfpict;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String userName) {
		UserName = userName;
	}
	public int getIsSubscribed() {
		return IsSubscribed;
	}
	public void setIsSubscribed(int isSubscribed) {
		IsSubscribed = isSubscribed;
	}
	public String getUserId() {
		return UserId;
	}
	public void setUserId(String userId) {
		UserId = userId;
	}
	public int getSubscribeCount() {
		return SubscribeCount;
	}
	public void setSubscribeCount(int subscribeCount) {
		SubscribeCount = subscribeCount;
	}

}
