/*
 * Carries one notification record: a message, sender and recipient identifiers, a creation date
 * string and a post id, plus the resolved Post and sender Account objects and a read flag. It has
 * accessors only.
 */
package com.solnoza.model;

import com.solnoza.entity.Account;
import com.solnoza.entity.Post;

public class NotificationItem {
	/**
	 * This id is numeric, unlike the string ids below, and is 0 until setID is called.
	 */
	private int ID;
	private String Message;
	private String UserFrom;
	private String UserTo;
	private String CreateDate;
	/**
	 * PostId and DataPost are set independently, so nothing here keeps the id and the object in
	 * agreement.
	 */
	private String PostId;
	private Post DataPost;
	private Account DataUserFrom;
	/**
	 * The read flag is an int rather than a boolean and is 0 until setIsRead is called.
	 */
	private int isRead;
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
	public String getUserFrom() {
		return UserFrom;
	}
	public void setUserFrom(String userFrom) {
		UserFrom = userFrom;
	}
	public String getUserTo() {
		return UserTo;
	}
	public void setUserTo(String userTo) {
		UserTo = userTo;
	}
	public String getCreateDate() {
		return CreateDate;
	}
	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}
	public String getPostId() {
		return PostId;
	}
	public void setPostId(String postId) {
		PostId = postId;
	}
	public Post getDataPost() {
		return DataPost;
	}
	public void setDataPost(Post dataPost) {
		DataPost = dataPost;
	}
	public Account getDataUserFrom() {
		return DataUserFrom;
	}
	public void setDataUserFrom(Account dataUserFrom) {
		DataUserFrom = dataUserFrom;
	}
	public int getIsRead() {
		return isRead;
	}
	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

}
