/*
 * Binds subscription rows to a list. Each row shows a user's name, a subscriber count with
 * space-grouped digits, an avatar fetched through Universal Image Loader, and a toggle button that
 * follows or unfollows that user. getView builds or reuses the row through a ViewHolder keyed by
 * user id, and sends taps on the name or avatar to a public profile screen. The toggle is driven
 * by the item's subscribed flag, which getView updates in place once SubscribeServices reports
 * success. Those calls use the shared PublicParams.CurrentAccount, and the toggle casts the
 * context to Activity, so the context must be one.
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
import android.widget.TextView;
import android.widget.Toast;

import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.SubscribeItem;
import com.solnoza.services.SubscribeServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SubscribeAdapter extends ArrayAdapter<SubscribeItem> {
    /**
     * Caches the row's child views plus a key: the user id with "#subscribe" appended. getView
     * compares this key case-insensitively to decide whether a recycled row belongs to the same
     * user.
     */
    static class ViewHolder {
        String HolderID;
        TextView HolderText;
        ImageView HolderImage;
        ImageView HolderButton;
    }

    /**
     * viewId is handed to ArrayAdapter as its row resource, but getView here inflates
     * following_item directly rather than using it.
     */
    public SubscribeAdapter(Context context, int viewId, List<SubscribeItem> items){
        super(context, viewId, items);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // data is captured by the click handlers and the image listener below, so each of them
        // acts on the item that was bound when the row was drawn.
        final SubscribeItem data = getItem(position);
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.following_item, parent, false);
            holder = new ViewHolder();
            // Example: user id 42 gives the key "42#subscribe".
            holder.HolderID = data.getUserId() + "#subscribe";
            holder.HolderText = (TextView) convertView.findViewById(R.id.subscribe_uname);
            holder.HolderImage = (ImageView) convertView.findViewById(R.id.subscribe_avatar);
            holder.HolderButton = (ImageView) convertView.findViewById(R.id.subscribe_button);
            convertView.setTag(holder);
        } else {
            // A recycled row is only reused for the same user; otherwise a fresh row is inflated
            if(!((ViewHolder) convertView.getTag()).HolderID.equalsIgnoreCase(data.getUserId()+ "#subscribe")){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.following_item, parent, false);
                holder = new ViewHolder();
                holder.HolderID = data.getUserId()+ "#subscribe";
                holder.HolderText = (TextView) convertView.findViewById(R.id.subscribe_uname);
                holder.HolderImage = (ImageView) convertView.findViewById(R.id.subscribe_avatar);
                holder.HolderButton = (ImageView) convertView.findViewById(R.id.subscribe_button);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
        }

        TextView txtHolder = holder.HolderText;
        // The holder does not cache the detail text, so it is looked up on every call.
        TextView txtDetailHolder = (TextView) convertView.findViewById(R.id.subscribe_detail);
        final CircleImageView ImageHolder = (CircleImageView) holder.HolderImage;
        final ImageView ButtonHolder = holder.HolderButton;

        ImageHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PublicProfileActivity.class);
                intent.putExtra("username", data.getUserName());
                getContext().startActivity(intent);
            }
        });

        txtHolder.setText(data.getUserName());
        txtHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PublicProfileActivity.class);
                intent.putExtra("username", data.getUserName());
                getContext().startActivity(intent);
            }
        });


        // NumberFormat.getInstance(Locale.US) yields a DecimalFormat that groups with commas.
        // Swapping the separator for a space makes 1234567 print as "1 234 567", followed by "
        // Subscriber".
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);

        txtDetailHolder.setText(formatter.format(data.getSubscribeCount()) + " Subscriber");
        // Only the active drawable is set here. A non-subscribed item leaves the button's current
        // drawable as it is, which for a freshly inflated row is the layout's own.
        if(data.getIsSubscribed() > 0){
            ButtonHolder.setImageDrawable(getContext().getResources().getDrawable(R.drawable.subscribe_active));
        }

        // The flag is read at click time, and the service call's boolean result is awaited. Only
        // on true does the handler swap the drawable and flip the item's flag between 1 and 0. On
        // false it shows a toast and leaves both unchanged.
        ButtonHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(data.getIsSubscribed() > 0){
                    boolean result = SubscribeServices.doUnSubscribe(PublicParams.CurrentAccount,
                            PublicParams.CurrentAccount.getID(), data.getUserId(), (Activity) getContext());
                    if(!result){
                        Toast.makeText(getContext(), "Oops! There seem to be a problem unfollowing this user. Please try again later!", Toast.LENGTH_LONG).show();
                    } else{
                        ButtonHolder.setImageDrawable(getContext().getResources().getDrawable(R.drawable.subscribe));
                        data.setIsSubscribed(0);
                    }
                } else{
                    boolean result = SubscribeServices.doSubscribe(PublicParams.CurrentAccount,
                            PublicParams.CurrentAccount.getID(), data.getUserId(), (Activity) getContext());
                    if(!result){
                        Toast.makeText(getContext(), "Oops! There seem to be a problem following this user. Please try again later!", Toast.LENGTH_LONG).show();
                    } else{
                        ButtonHolder.setImageDrawable(getContext().getResources().getDrawable(R.drawable.subscribe_active));
                        data.setIsSubscribed(1);
                    }
                }
            }
        });

        // The URL joins the fixed upload base, the user name and the stored picture name. For
        // example, user ana with picture p.jpg ends in ana/p.jpg.
        String avatar = "https://www.media-host.example/image-api/media/uploads/"+data.getUserName()+"/"+data.getUriProfpict();
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The shared ImageLoader singleton is given a default configuration on each getView call,
        // before it is used.
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(getContext());
        imageLoader.init(config);

        // Stretches the decoded image exactly to the target, clears the view before loading, skips
        // the memory cache but keeps a disk cache, and decodes as RGB_565.
        DisplayImageOptions optionLoader = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Five entries. random() * 5 truncated by intValue gives an index from 0 to 4, and
        // Math.round leaves that int unchanged.
        final int[] defaultAvatar = new int[]{
            R.drawable.default_avatar_01,
            R.drawable.default_avatar_02,
            R.drawable.default_avatar_03,
            R.drawable.default_avatar_04,
            R.drawable.default_avatar_05
        };

        // Random fallback avatar used when the profile picture cannot be loaded
        final int avatarIndex = Math.round(Double.valueOf(Math.random() * defaultAvatar.length).intValue());

        // loadImage hands the bitmap to the listener rather than binding it to a view, so the
        // listener sets the avatar itself. It sets the bitmap on success and the random fallback
        // on failure. Start and cancel leave the view untouched.
        imageLoader.loadImage(avatar, optionLoader, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                ImageHolder.setImageDrawable(getContext().getResources().getDrawable(defaultAvatar[avatarIndex]));
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                ImageHolder.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // When the recycled row belonged to another user, this is the newly inflated view rather
        // than the convertView passed in.
        return convertView;
    }
}
