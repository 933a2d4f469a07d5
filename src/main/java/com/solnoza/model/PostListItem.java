/*
 * Holds what one post row in a list needs: the poster's name, id and avatar, the title, the post
 * image as a drawable or as an image URI string, like and comment counts, a date string, a list of
 * top comments and, optionally, the underlying Post. Apart from a default title it is plain state,
 * set through the full constructor or the setters.
 */
package com.solnoza.model;

import android.graphics.drawable.Drawable;

import com.solnoza.entity.Post;

import java.util.List;

public class PostListItem {

    /**
     * The full constructor does not set this field, so it stays null until setImageURI is called.
     */
    private String ImageURI=null;
    
    private String posterUsername;
    private String posterUserId;
    private Drawable posterAvatarDrawable;

    private String postTitle;
    private Drawable postDrawable;

    /**
     * The counts are boxed Integers, so they are null after the no-arg constructor; unboxing one
     * into an int before it is set throws a NullPointerException.
     */
    private Integer postLikesCount;
    private Integer postCommentsCount;
    private String postDate;

    /**
     * The caller's list reference is stored as given, so later changes to that list show through
     * this item.
     */
    private List<Comment> topComments;

    
    private Post post = null;

    public PostListItem(){}

    public PostListItem(String posterUserId, String posterUsername, Drawable posterAvatarDrawable, String postTitle, Drawable postDrawable, Integer postLikesCount, Integer postCommentsCount, String postDate, List<Comment> topComments){
        this.posterUserId = posterUserId;
        this.posterUsername = posterUsername;
        this.posterAvatarDrawable = posterAvatarDrawable;
        this.postTitle = postTitle;
        this.postDrawable = postDrawable;
        this.postLikesCount = postLikesCount;
        this.postCommentsCount = postCommentsCount;
        this.postDate = postDate;
        this.topComments = topComments;
    }

    public String getPosterUsername() {
        return posterUsername;
    }

    public void setPosterUsername(String username) {
        this.posterUsername = username;
    }

    public Drawable getPosterAvatarDrawable() {
        return posterAvatarDrawable;
    }

    public void setPosterAvatarDrawable(Drawable posterAvatarDrawable) {
        this.posterAvatarDrawable = posterAvatarDrawable;
    }

    public String getPostTitle() {
    	// A null title is replaced with "untitled" and written back into the field, so later reads
    	// return the same default even though setPostTitle was never called. Passing null to
    	// setPostTitle brings the default back on the next read.
    	if(postTitle==null)
    		postTitle="untitled";
        return postTitle;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public Drawable getPostDrawable() {
        return postDrawable;
    }

    public void setPostDrawable(Drawable postDrawable) {
        this.postDrawable = postDrawable;
    }

    public Integer getPostLikesCount() {
        return postLikesCount;
    }

    public void setPostLikesCount(Integer postLikesCount) {
        this.postLikesCount = postLikesCount;
    }

    public Integer getPostCommentsCount() {
        return postCommentsCount;
    }

    public void setPostCommentsCount(Integer postCommentsCount) {
        this.postCommentsCount = postCommentsCount;
    }

    public String getPostDate() {
        return postDate;
    }

    public void setPostDate(String postDate) {
        this.postDate = postDate;
    }

    public List<Comment> getTopComments() {
        return topComments;
    }

    public void setTopComments(List<Comment> topComments) {
        this.topComments = topComments;
    }
    
    public String getImageURI() {
		return ImageURI;
	}

	public void setImageURI(String imageURI) {
		ImageURI = imageURI;
	}

	public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}

	public String getPosterUserId() {
		return posterUserId;
	}

	public void setPosterUserId(String posterUserId) {
		this.posterUserId = posterUserId;
	}
    
}
