/*
 * Shows a list of accounts as rows holding a user name and a circular avatar, backed by the list
 * given to the constructor, which addListUser appends to. The constructor initialises the shared
 * ImageLoader singleton and builds one set of display options that every row reuses. getView binds
 * each row and sends taps on the name or avatar either to the own-profile screen or to a public
 * profile. It loads the avatar only for jpg, jpeg or png names and otherwise falls back to a
 * randomly chosen default drawable. Opening the own profile casts the context to Activity and
 * finishes it.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solnoza.dagelan.ProfileActivities.ProfileActivity;
import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.PublicParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class TopUserAdapter extends BaseAdapter {

    public TopUserAdapter(Context context, List<Account> items){
        mContext = context;
        ListItem = items;

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

        // Keeps decoded images in memory but not on disk, and does not clear the view before a
        // load. onLoadingStarted below puts the fallback in place instead.
        optionLoader = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    private DisplayImageOptions optionLoader;
    private ImageLoader imageLoader;
    private Context mContext;
    private List<Account> ListItem;

    @Override
    public int getCount() {
        // The list must not be null. getCount and getItem read it directly, and getItem throws for
        // a position outside 0 to size-1.
        return ListItem.size();
    }

    @Override
    public Object getItem(int position) {
        return ListItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids shift when items are inserted ahead of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.top_user_layout, parent, false);
        }

        final Account data = (Account) getItem(position);

        TextView textView = (TextView) convertView.findViewById(R.id.top_user_username);
        final CircleImageView ppUser = (CircleImageView) convertView.findViewById(R.id.top_user_avatar);

        textView.setText(data.getUsername());

        ppUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's user is compared case-insensitively with the signed-in account. A
                // match opens ProfileActivity and finishes the current Activity. Any other user
                // opens PublicProfileActivity with the name as the "username" extra and the
                // new-task flag.
                if (data.getUsername().equalsIgnoreCase(PublicParams.CurrentAccount.getUsername())) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                } else {
                    Intent intent = new Intent(mContext, PublicProfileActivity.class);
                    intent.putExtra("username", data.getUsername());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });

        // Same navigation as the avatar, so tapping either the name or the picture opens the
        // profile.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.getUsername().equalsIgnoreCase(PublicParams.CurrentAccount.getUsername())) {
                    Intent intent = new Intent(mContext, ProfileActivity.class);
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                } else {
                    Intent intent = new Intent(mContext, PublicProfileActivity.class);
                    intent.putExtra("username", data.getUsername());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        });

        // Five entries. random() * 5 truncated by intValue gives an index from 0 to 4.
        final int[] defaultAvatar = new int[]{
                R.drawable.default_avatar_01,
                R.drawable.default_avatar_02,
                R.drawable.default_avatar_03,
                R.drawable.default_avatar_04,
                R.drawable.default_avatar_05
        };

        // Random fallback avatar shown while loading or when the picture cannot be loaded
        final int avatarIndex = Math.round(Double.valueOf(Math.random() * defaultAvatar.length).intValue());

        // Only names containing ".jpg", ".jpeg" or ".png" in any case are loaded; "Me.PNG" is,
        // "me.gif" is not. Otherwise the avatar gets the fallback, so a recycled row does not keep
        // the previous user's picture. getPpString must not be null. The avatar is tagged with
        // this row's user, so a load that ends after the row was reused for another user leaves it
        // alone.
        ppUser.setTag(data);
        if (data.getPpString().toLowerCase().contains(".jpg") || data.getPpString().toLowerCase().contains(".jpeg") || data.getPpString().toLowerCase().contains(".png")) {
            // Joins the upload base, the user name and the picture name, in the same form the
            // subscription list uses.
            String avatar = "https://www.media-host.example/image-api/media/uploads/"+data.getUsername()+"/"+data.getPpString();
            imageLoader.loadImage(avatar, optionLoader, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    // This runs without the tag check, so the fallback appears as soon as loading
                    // begins, even on a reused row.
                    ppUser.setImageDrawable(mContext.getResources().getDrawable(defaultAvatar[avatarIndex]));
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (ppUser.getTag() == data)
                        ppUser.setImageDrawable(mContext.getResources().getDrawable(defaultAvatar[avatarIndex]));
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    if (ppUser.getTag() == data)
                        ppUser.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    if (ppUser.getTag() == data)
                        ppUser.setImageDrawable(mContext.getResources().getDrawable(defaultAvatar[avatarIndex]));
                }
            });
        } else {
            ppUser.setImageDrawable(mContext.getResources().getDrawable(defaultAvatar[avatarIndex]));
        }

        return convertView;
    }

    /**
     * Appends to the shared list without notifying observers. The list view sees the new row only
     * after notifyDataSetChanged, which BaseAdapter provides, is called.
     */
    public void addListUser(Account item){
        ListItem.add(item);
    }
}
