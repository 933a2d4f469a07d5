/*
 * Wraps a growing list of PostItem so it can be passed between Android components as one
 * Parcelable. Items are appended with AddData and read by index.
 */
package com.solnoza.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ListPost implements Parcelable {
    public ListPost()
    {
        DataPosts = new ArrayList<PostItem>();
    }

    public void AddData(PostItem postItem)
    {
        DataPosts.add(postItem);
    }

    public int size()
    {
        return DataPosts.size();
    }

    /**
     * Returns null rather than throwing when i is at or past the end; a negative i still throws
     * from the list.
     */
    public PostItem getData(int i)
    {
        if(i <size())
        {
            return DataPosts.get(i);
        }else{
            return null;
        }
    }

    List<PostItem> DataPosts;

    protected ListPost(Parcel in) {

        DataPosts = new ArrayList<>();

        // The PostItem class loader is needed to rebuild the Parcelable elements, which writeList
        // stored together with their class names.
        in.readList(DataPosts, PostItem.class.getClassLoader());

    }

    public static final Creator<ListPost> CREATOR = new Creator<ListPost>() {
        @Override
        public ListPost createFromParcel(Parcel in) {
            return new ListPost(in);
        }

        @Override
        public ListPost[] newArray(int size) {
            return new ListPost[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(DataPosts);
    }
}
