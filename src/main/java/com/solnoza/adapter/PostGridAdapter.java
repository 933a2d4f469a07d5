/*
 * Shows a grid of post images as a hand-written ListAdapter with its own observer list. Callers
 * must call notifyDataSetChanged after AddItem or setDataPost for the grid to refresh. Items are
 * reported disabled, so the grid view ignores taps and selection, and a click listener on each
 * image opens PostSwipeActivity instead. The value from setCategory decides at click time what
 * that screen receives. It gets either every post id in the grid and the Parcelable list with the
 * tapped index, or, for -1, only the tapped post.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.PostItem;
import com.solnoza.infrastructure.Player;

import java.util.ArrayList;
import java.util.List;

public class PostGridAdapter implements ListAdapter {

    private Context mContext;
    private  List<PostItem> ListItem;
    private List<DataSetObserver> observers;
    /**
     * Starts at 0. A value of -1 switches clicks to the single-post form; any other value sends
     * the full list with this value as categoryId.
     */
    private int CategoryId = 0;
    public PostGridAdapter(Context con, List<PostItem> data){
        mContext = con;
        ListItem = data;
        observers = new ArrayList<>();
    }

    public void AddItem(PostItem item) {
        ListItem.add(item);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // With every item disabled, the list view delivers no item clicks and no selection
        // highlight, so taps reach only the image's own listener.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    public void notifyDataSetChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public int getCount() {
        return (ListItem != null)?ListItem.size():0;
    }

    @Override
    public Object getItem(int position) {
        // A null list or a position at or past the end gives null.
        return (ListItem != null && ListItem.size()>position)?ListItem.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PostItem item = (PostItem)getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.image_adapter_item, parent,false);
        }
        // Only a real item is bound; for null the cell is returned as inflated or recycled.
        if (item != null) {
            ImageView image = (ImageView) convertView.findViewById(R.id.grid_image_item);
            String imUrl = item.getUrl();
            Glide.with(mContext)
                    .load(imUrl)
                    .thumbnail(0.2f)
                    .apply(RequestOptions.centerCropTransform())
                    .into(image);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads CategoryId at tap time, so a setCategory call made after
                    // binding still changes the behaviour.
                    if(CategoryId != -1) {
                        Intent intent = new Intent(mContext, PostSwipeActivity.class);
                        intent.putExtra("categoryId", CategoryId);
                        intent.putExtra("postId", item.getId());
                        // implodePostId already ends with a comma, and "0," is appended. For ids
                        // a, b, c this gives "a,b,c,0,".
                        String ListPosts = implodePostId() + "0,";
                        intent.putExtra("listPosts",ListPosts);
                        // The cast requires ListItem to be an ArrayList of Parcelable items. Any
                        // other List type fails with ClassCastException when the image is tapped.
                        intent.putParcelableArrayListExtra("realListPost", (ArrayList<? extends Parcelable>) ListItem);
                        int i=0;
                        // split drops the trailing empty string, so "a,b,c,0," gives four entries.
                        // Tapping b finds it at index 1, which sends position 1 and postsCount 4.
                        // Ids compare ignoring case, and an id that is not found leaves position
                        // 0.
                        String[] PostArr = ListPosts.split(",");
                        for (int j=0;j<PostArr.length;j++) {
                            if(PostArr[j].equalsIgnoreCase(item.getId())) {
                                i=j;
                                break;
                            }
                        }
                        intent.putExtra("position", i);
                        intent.putExtra("postsCount", PostArr.length);
                        ((Activity)mContext).startActivityForResult(intent, 1);
                    } else {
                        // Single-post form: listPosts holds the tapped id and 0, postsCount is 2
                        // and the start is position 0, the same shape NotificationAdapter sends.
                        Intent intent = new Intent(mContext,PostSwipeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("category", -1);
                        intent.putExtra("position", 0);
                        intent.putExtra("postId", item.getId());
                        intent.putExtra("postsCount",2);
                        intent.putExtra("listPosts",item.getId()+",0");
                        Player.Play((Activity) mContext, R.raw.button);
                        ((Activity)mContext).startActivityForResult(intent, 1);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, even with no items. AdapterView uses isEmpty to decide whether
        // to show its empty view, so one set on this grid stays hidden.
        return false;
    }

    public void setDataPost(List<PostItem> dPost){
        // Replaces the list reference; the grid refreshes only after notifyDataSetChanged.
        this.ListItem = dPost;
    }
    public void setCategory(int category){
        this.CategoryId = category;
    }

    // comma-separated ids of all posts, with a trailing comma
    private String implodePostId(){
        // Null items are skipped and each id is followed by a comma, so ids a, b give "a,b,". An
        // empty list gives an empty string.
        String posts="";
        for(int i=0;i<getCount();i++) {
            PostItem postItem = (PostItem) getItem(i);
            if (postItem != null)
                posts += postItem.getId() + ",";
        }
        return posts;
    }
}
