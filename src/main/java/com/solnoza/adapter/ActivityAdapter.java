/*
 * Shows each LogItem as a list row with its message text and a thumbnail of the related post. The
 * thumbnail is loaded through the Universal Image Loader singleton after a placeholder icon is
 * set. getView reuses a recycled row when one is passed in, fills it, and attaches a click
 * handler. That handler plays a button sound and opens PostSwipeActivity on just that post. The
 * adapter must be built with an Activity context, because the click handler casts getContext() to
 * Activity.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.R;
import com.solnoza.infrastructure.Player;
import com.solnoza.model.LogItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;

public class ActivityAdapter extends ArrayAdapter<LogItem> {

    public ActivityAdapter(Context context, int resource, ArrayList<LogItem> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row layout params from the list
            // without adding it to the list twice.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_log_layout, parent, false);
        }

        final LogItem logItem = getItem(position);
        LinearLayout mainlayout = (LinearLayout) convertView.findViewById(R.id.parent_log_item);

        TextView logText = (TextView) convertView.findViewById(R.id.log_text);
        logText.setText(logItem.getMessage());

        ImageView logImg = (ImageView) convertView.findViewById(R.id.log_image);
        // The placeholder is set before the asynchronous load starts, so a recycled row does not
        // keep showing the previous item's thumbnail while the new one loads.
        logImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.meme_icon));

        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .preProcessor(new BitmapProcessor() {
                    // crops portrait images to a square from the top
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        // For example, a 400x600 bitmap becomes 400x400 and keeps the top rows.
                        // Square and landscape bitmaps pass through unchanged.
                        if (bmp.getHeight() > bmp.getWidth()) {
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getWidth());
                        }

                        return bmp;
                    }
                })
                .build();
        // The image address is built from the post owner's username and the post's file name. A
        // LogItem without a data post or user post fails here with a NullPointerException.
        imageLoader.displayImage("https://www.memeshare.example/image-api/containers/" + logItem.getDataPost().getUserPost().getUsername() + "/download/" + logItem.getDataPost().getFileName(), logImg, options);
        logImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        mainlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PostSwipeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("category", 1);
                intent.putExtra("position", 0);
                // The post id is parsed as an Integer, so a non-numeric id throws
                // NumberFormatException when the row is clicked.
                intent.putExtra("postId", Integer.valueOf(logItem.getDataPost().getId()));
                intent.putExtra("postsCount", 2);
                // The list holds this post id followed by a 0 entry, which is why postsCount is 2
                // and position is 0.
                intent.putExtra("listPosts", logItem.getDataPost().getId() + ",0");

                // Play takes an Activity, so this cast fails unless the adapter was built with an
                // Activity context.
                Player.Play((Activity) getContext(), R.raw.button);
                getContext().startActivity(intent);
            }
        });
        return convertView;
    }
}
