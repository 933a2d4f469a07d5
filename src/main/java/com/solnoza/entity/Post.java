/*
 * Carries one post's fields, filled through setters and read through getters, and turns itself
 * into a PostItem for the screens that need one. convertToParcelable copies the plain fields one
 * by one and derives two values: the poster's name from the container, and the image URL from
 * IMAGE_URL, the container name and FileName. Container and UserPost must both be set before that
 * call, because it reads them without a null check.
 */
package com.solnoza.entity;

import com.solnoza.model.Comment;

import java.util.List;

/**
 * A post as the services read and write it. Its image is file FileName in the container (folder)
 * named after the poster.
 */
public class Post {
    /**
     * Ends with a slash, so the container name can follow it directly when the URL is built.
     */
    private static final String IMAGE_URL = "https://images.app-host.example/image-api/media/uploads/";

    private String Id;
    private String Title;
    private String FileName;
    private int Height;
    private int Width;
    private int Likes;
    private int Comments;
    private String CreateDate;
    private String HotDate;
    private String FeaturedDate;
    private List<Comment> Top_comments;
    /**
     * Its name is used twice on conversion: as the PostItem's username and as the folder part of
     * the image URL.
     */
    private Containers Container;
    /**
     * Only its profile picture string reaches the PostItem.
     */
    private Account UserPost;
    // the viewer's reaction code, or null for none
    private String IsLiked;
    private int Category;
    /**
     * Type and Size are kept here, but convertToParcelable does not copy them.
     */
    private String Type;
    private String Size;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public int getHeight() {
        return Height;
    }

    public void setHeight(int height) {
        Height = height;
    }

    public int getWidth() {
        return Width;
    }

    public void setWidth(int width) {
        Width = width;
    }

    public int getLikes() {
        return Likes;
    }

    public void setLikes(int likes) {
        Likes = likes;
    }

    public int getComments() {
        return Comments;
    }

    public void setComments(int comments) {
        Comments = comments;
    }

    public String getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(String createDate) {
        CreateDate = createDate;
    }

    public String getHotDate() {
        return HotDate;
    }

    public void setHotDate(String hotDate) {
        HotDate = hotDate;
    }

    public String getFeaturedDate() {
        return FeaturedDate;
    }

    public void setFeaturedDate(String featuredDate) {
        FeaturedDate = featuredDate;
    }

    public List<Comment> getTop_comments() {
        return Top_comments;
    }

    public void setTop_comments(List<Comment> top_comments) {
        Top_comments = top_comments;
    }

    public Containers getContainer() {
        return Container;
    }

    public void setContainer(Containers container) {
        Container = container;
    }

    public Account getUserPost() {
        return UserPost;
    }

    public void setUserPost(Account userPost) {
        UserPost = userPost;
    }

    public String getIsLiked() {
        return IsLiked;
    }

    public void setIsLiked(String isLiked) {
        IsLiked = isLiked;
    }

    public int getCategory() {
        return Category;
    }

    public void setCategory(int category) {
        Category = category;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String size) {
        Size = size;
    }

    /**
     * The reverse of PostItem.transformToPost, plus the image URL that the grid loads. Top
     * comments stay behind: Comment is not Parcelable.
     */
    public PostItem convertToParcelable() {
        PostItem item = new PostItem();
        item.setId(Id);
        item.setFileName(FileName);
        item.setTitle(Title);
        item.setHeight(Height);
        item.setWidth(Width);
        item.setCreateDate(CreateDate);
        item.setFeaturedDate(FeaturedDate);
        item.setHotDate(HotDate);
        item.setLikes(Likes);
        item.setComments(Comments);
        item.setIsLiked(IsLiked);
        item.setCategory(Category);
        // Throws NullPointerException if no container was set. UserPost on the next line has the
        // same requirement.
        item.setUserName(Container.getName());
        item.setUserPpString(UserPost.getPpString());
        // For example, container "ana" and FileName "p1.jpg" give IMAGE_URL followed by
        // "ana/p1.jpg".
        item.setUrl(IMAGE_URL + Container.getName() + "/" + FileName);
        return item;
    }
}
