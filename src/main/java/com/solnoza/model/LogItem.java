/*
 * Pairs a message string with the Post it concerns; both fields start null and are only read and
 * written through the accessors.
 */
package com.solnoza.model;

import com.solnoza.entity.Post;

public class LogItem {
	
	private String Message;
	private Post DataPost;
	
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		Message = message;
	}
	public Post getDataPost() {
		return DataPost;
	}
	public void setDataPost(Post dataPost) {
		DataPost = dataPost;
	}
	
	
}
