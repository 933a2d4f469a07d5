/*
 * Backs a grid of square post thumbnails loaded with Glide; tapping a thumbnail opens
 * PostSwipeActivity. The caller supplies the post list through setDataPost, can append posts with
 * addDataPost, and sets the cell size and an optional category. With a category set, a tap passes
 * the whole current list of post ids so the swipe screen can move between them; without one, it
 * passes only the tapped post. The context must be an Activity, since both click paths cast it to
 * start the activity for a result.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.Player;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Side length in pixels of each square cell, used as both the width and the height of the
     * image's layout params.
     */
    private int imageWidth = 150;
    private List<Post> DataPost=null;

    /**
     * -1 means no category was set, and then a tap opens only the tapped post.
     */
    private int CategoryId = -1;

    public ImageAdapter(Context context) {
        mContext = context;
    }

    public void setCategory(int categoryId) {
        this.CategoryId = categoryId;
    }

    @Override
    public int getCount() {
        if (DataPost==null)
            return 0;
        else
            return DataPost.size();
    }

    @Override
    public Object getItem(int i) {
        // An index at or beyond the list size returns null, which getView turns into an empty
        // cell.
        if (DataPost!=null && i<DataPost.size())
            return DataPost.get(i);
        else
            return null;
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Post post = (Post) getItem(position);

        // A new row is inflated on every call, so convertView is never reused. A null post still
        // produces a cell, with no image or click handler.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.image_adapter_item, parent, false);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image_item);
        if (post != null && imageView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth, imageWidth);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (CategoryId != -1) {
                        Intent intent = new Intent(mContext, PostSwipeActivity.class);
                        intent.putExtra("categoryId", CategoryId);
                        intent.putExtra("postId", post.getId());

                        // For posts a, b and c, the list is "a,b,c,0,". split drops the trailing
                        // empty entry, leaving four ids.
                        String listPosts = implodePostId() + "0,";

                        intent.putExtra("listPosts", listPosts);
                        int position = 0; // select position on the list of posts
                        String[] postIds = listPosts.split(",");
                        for (int i=0;i<postIds.length;i++) {
                            // The position is the first index whose id matches, ignoring case.
                            // Tapping b gives 1, and the position stays 0 if no id matches.
                            if (postIds[i].equalsIgnoreCase(post.getId())) {position = i;break;}
                        }
                        intent.putExtra("position", position);
                        intent.putExtra("postsCount", postIds.length);
                        ((Activity)mContext).startActivityForResult(intent, 1);
                    }
                    else {
                        // Without a category, the swipe screen gets just this post and a trailing
                        // 0, hence postsCount 2. Only this path plays the button sound.
                        Intent intent = new Intent(mContext, PostSwipeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("category", -1);
                        intent.putExtra("position", 0);
                        intent.putExtra("postId", post.getId());
                        intent.putExtra("postsCount", 2);
                        intent.putExtra("listPosts", post.getId() + ",0");

                        Player.Play((Activity)mContext, R.raw.button);
                        ((Activity)mContext).startActivityForResult(intent, 1);
                    }
                }
            });

            // The image address combines the post container's name and the post's file name. Glide
            // center-crops the image into the fixed-size view.
            String url = "https://www.memeshare.example/image-api/media/uploads/" + post.getContainer().getName() + "/" + post.getFileName();
            Glide.with(mContext)
                    .load(url)
                    .apply(RequestOptions.centerCropTransform())
                    .into(imageView);
        }
        return convertView;
    }

    private String implodePostId() {
        String listPost = "";
        // Goes through getCount and getItem, so null entries are skipped. Every id is followed by
        // a comma, including the last one.
        for (int i=0; i<this.getCount(); i++) {
            Post post = (Post) getItem(i);

            if (post != null) {
                listPost += post.getId() + ",";
            }
        }
        return listPost;
    }

    public void setImageWidth(int width) {
        imageWidth = width;
    }

    public void setDataPost(List<Post> data) {
        // The caller's list is kept by reference, so later changes the caller makes to that list
        // are seen by the grid.
        DataPost = data;
    }
    public void addDataPost(Post data) {
        // DataPost must already be set through setDataPost. No notifyDataSetChanged is issued
        // here, so the grid shows the new post only after it is refreshed.
        DataPost.add(data);
    }
}
