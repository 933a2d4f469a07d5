/*
 * Holds one comment for display: who wrote it, the text, a posting time kept as a ready-made
 * string, and optionally an avatar drawable, an id and a picture file name. It has no logic beyond
 * the constructors and accessors.
 */
package com.solnoza.model;

import android.graphics.drawable.Drawable;

public class Comment {

    private String id;
    private Drawable userAvatar;
    private String username;
    private String comment;
    private String postingTime;

    private String pictureFile;

    /**
     * Leaves every field null, so callers fill it in through the setters.
     */
    public Comment(){}

    /**
     * Sets only the author, text and time; the avatar, id and picture file stay null until their
     * setters are called.
     */
    public Comment(String username, String comment, String postingTime){
        this.username = username;
        this.comment = comment;
        this.postingTime = postingTime;
    }

    public Comment(Drawable userAvatar, String username, String comment, String postingTime){
        this.userAvatar = userAvatar;
        this.username = username;
        this.comment = comment;
        this.postingTime = postingTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Drawable getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(Drawable userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPostingTime() {
        return postingTime;
    }

    public void setPostingTime(String postingTime) {
        this.postingTime = postingTime;
    }


	/**
	 * No constructor sets the picture file name, so it stays null unless setPictureFile is called.
	 */
	public String getPictureFile() {
		return pictureFile;
	}


	public void setPictureFile(String pictureFile) {
		this.pictureFile = pictureFile;
	}


}
