/*
 * Holds one post as shown in a grid: its file and size, dates, like and comment counts, a few top
 * comments and the poster's name and picture. It is Parcelable, and the Parcel constructor and
 * writeToParcel share one fixed field order. Its grid spans are set by callers rather than
 * derived. transformToPost copies most fields into a new Post, with a fresh Containers and Account
 * for the poster.
 */
package com.solnoza.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.felipecsl.asymmetricgridview.library.model.AsymmetricItem;
import com.solnoza.model.Comment;

import java.util.ArrayList;
import java.util.List;

public class PostItem implements AsymmetricItem,Parcelable {
    private String id;
    private String fileName;
    private String url;
    private String title;
    private int height;
    private int width;
    private String createDate;
    private String featuredDate;
    private String hotDate;
    private int likes;
    private int comments;
    private List<Comment> top_comments;
    private String userName;
    private String userProfpict;
    private String userPpString;
    private String isLiked;

    /**
     * Reads fields in the same order writeToParcel writes them; a change to one must be made in
     * the other, or every later field is misread. ColumnSpan and RowSpan are not parceled, so a
     * restored item starts at 1 by 1.
     */
    protected PostItem(Parcel in) {
        // The list must exist before readList, which appends into it rather than creating one.
        top_comments = new ArrayList<>();

        id = in.readString();
        fileName = in.readString();
        url = in.readString();
        title = in.readString();
        height = in.readInt();
        width = in.readInt();
        createDate = in.readString();
        featuredDate = in.readString();
        hotDate = in.readString();
        likes = in.readInt();
        comments = in.readInt();

        // A null class loader makes readList use the default one to rebuild each Comment element.
        in.readList(top_comments, null);

        userName = in.readString();
        userProfpict = in.readString();
        userPpString = in.readString();
        isLiked = in.readString();

        // category is written last, so it is read last.
        category = in.readInt();
    }



    public static final Creator<PostItem> CREATOR = new Creator<PostItem>() {
        @Override
        public PostItem createFromParcel(Parcel in) {
            return new PostItem(in);
        }

        @Override
        public PostItem[] newArray(int size) {
            return new PostItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getFeaturedDate() {
        return featuredDate;
    }

    public void setFeaturedDate(String featuredDate) {
        this.featuredDate = featuredDate;
    }

    public String getHotDate() {
        return hotDate;
    }

    public void setHotDate(String hotDate) {
        this.hotDate = hotDate;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public List<Comment> getTop_comments() {
        return top_comments;
    }

    public void setTop_comments(List<Comment> top_comments) {
        this.top_comments = top_comments;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Default to a 1 by 1 tile. Only setColumnSpan and setRowSpan change them, and the asymmetric
     * grid reads them back through the getters.
     */
    private int ColumnSpan = 1;
    private int RowSpan = 1;


    public String getUserProfpict() {
        return userProfpict;
    }

    public void setUserProfpict(String userProfpict) {
        this.userProfpict = userProfpict;
    }

    /**
     * Starts with an empty comment list and an empty isLiked string so callers get non-null
     * values; the other strings stay null and the ints zero.
     */
    public PostItem(){
        top_comments = new ArrayList<Comment>();
        isLiked = "";
    }

    public String getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(String isLiked) {
        this.isLiked = isLiked;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    private int category;


    public void setColumnSpan(int columnSpan)
    {
        this.ColumnSpan = columnSpan;
    }


    public void setRowSpan(int rowSpan)
    {
        this.RowSpan = rowSpan;
    }

    @Override
    public int getColumnSpan() {
        return ColumnSpan;
    }

    @Override
    public int getRowSpan() {
        return RowSpan;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserPpString() {
        return userPpString;
    }

    public void setUserPpString(String userPpString) {
        this.userPpString = userPpString;
    }


    /**
     * Builds a new Post from this item. The poster's name goes into both the new Containers and
     * the new Account, and userPpString goes into the Account. url, userProfpict, top_comments and
     * the spans are not carried over.
     */
    public Post transformToPost(){
        Post post = new Post();

        post.setId(id);
        post.setLikes(likes);
        post.setIsLiked(isLiked);
        post.setCategory(category);
        post.setComments(comments);
        post.setContainer(new Containers());
        post.getContainer().setName(userName);
        post.setCreateDate(createDate);
        post.setFeaturedDate(featuredDate);
        post.setHotDate(hotDate);
        post.setFileName(fileName);
        post.setHeight(height);
        post.setWidth(width);
        post.setTitle(title);
        post.setUserPost(new Account());
        post.getUserPost().setUsername(userName);
        post.getUserPost().setPpString(userPpString);

        return post;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(fileName);
        dest.writeString(url);
        dest.writeString(title);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeString(createDate);
        dest.writeString(featuredDate);
        dest.writeString(hotDate);
        dest.writeInt(likes);
        dest.writeInt(comments);
        // writeList stores each Comment by its type, so the elements must be of types a Parcel can
        // write.
        dest.writeList(top_comments);
        dest.writeString(userName);
        dest.writeString(userProfpict);
        dest.writeString(userPpString);
        dest.writeString(isLiked);

        dest.writeInt(category);
    }
}
