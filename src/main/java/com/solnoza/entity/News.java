package com.solnoza.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

/**
 * Plain holder for a news entry. Content starts empty and CommentCount starts at 0. ID, Uri,
 * Title, Cover and PageView start null.
 */
public class News implements Parcelable {
    private String ID;
    private String Uri;
    private String Title;
    private String Cover;
    private BigInteger PageView;
    private int CommentCount = 0;
    private String Content = "";
    private String Source = "dagelan.co";
    private String MODE = "POTRAIT";

    private final BigInteger MIN_PAGEVIEWS = new BigInteger("1000");
    private final BigInteger UPPER_PAGEVIEWS = new BigInteger("5000");

    /**
     * Reads ID, Uri, Title, Cover, PageView and CommentCount in that fixed order. Content, Source
     * and MODE keep their field defaults. A null serialized CommentCount would throw when unboxed
     * to int.
     */
    protected News(Parcel in) {
        ID = in.readString();
        Uri = in.readString();
        Title = in.readString();
        Cover = in.readString();
        PageView = (BigInteger) in.readSerializable();
        CommentCount = (Integer) in.readSerializable();
    }
    public News(){

    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel in) {
            return new News(in);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields the Parcel constructor reads, in its order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Uri);
        dest.writeString(Title);
        dest.writeString(Cover);
        dest.writeSerializable(PageView);
        dest.writeSerializable(CommentCount);
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getUri() {
        return Uri;
    }

    public void setUri(String uri) {
        Uri = uri;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getCover() {
        return Cover;
    }

    public void setCover(String cover) {
        Cover = cover;
    }

    public BigInteger getPageView() {
        return PageView;
    }

    public void setPageView(BigInteger pageView) {
        PageView = pageView;
    }

    public void setMODE(String MODE) {
        this.MODE = MODE;
    }

    public String getMODE() {
        return MODE;
    }

    public int getCommentCount() {
        return CommentCount;
    }

    public void setCommentCount(int commentCount) {
        CommentCount = commentCount;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }


}
