/*
 * Renders notification rows on top of ArrayAdapter's list. Each row gets a background showing
 * whether it is read, the message with its first word in a bold typeface, a thumbnail of the
 * related post and the sender's avatar. Post thumbnails load through Glide, while avatars go
 * through the Universal Image Loader singleton, which each bound row initializes before use.
 * Tapping a row marks the item read, opens the post in the swipe screen and calls
 * notifyDataSetChanged so the row repaints. The context must be an Activity because the click
 * handler casts it for the sound player.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.NotificationItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.util.List;
import java.util.Random;

public class NotificationAdapter extends ArrayAdapter<NotificationItem> {
    public NotificationAdapter(Context context, int resource, List<NotificationItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if(view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            view = layoutInflater.inflate(R.layout.notification_item, parent, false);
        }

        LinearLayout parent_layout      = (LinearLayout) view.findViewById(R.id.notif_item_parent);
        final CircleImageView avatar    = (CircleImageView) view.findViewById(R.id.notif_avatar);
        TextView message                = (TextView) view.findViewById(R.id.notif_message);
        ImageView postImage             = (ImageView) view.findViewById(R.id.notif_post);

        final NotificationItem item = getItem(position);
        if (item != null) {
            // isRead 0 marks an unread item, which gets the notif_unread color. Any other value
            // counts as read and gets white. Either way a recycled row has its background
            // overwritten.
            if(item.getIsRead() == 0)
                parent_layout.setBackgroundColor(getContext().getResources().getColor(R.color.notif_unread));
            else
                parent_layout.setBackgroundColor(getContext().getResources().getColor(R.color.white));

            // bold font on the first word of the message
            SpannableString boldMsg = new SpannableString(item.getMessage());
            // The bold typeface is loaded from assets on every bind.
            CalligraphyTypefaceSpan bold = new CalligraphyTypefaceSpan(TypefaceUtils.load(view.getContext().getAssets(), "fonts/GothamRnd-Bold.ttf"));
            // For "Someone commented" the first space is at index 7, so characters 0 to 7
            // ("Someone") turn bold. A message without a space is bold in full. getMessage must
            // not return null.
            if(item.getMessage().contains(" "))
                boldMsg.setSpan(bold, 0, item.getMessage().indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            else
                boldMsg.setSpan(bold, 0, item.getMessage().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            message.setText(boldMsg);

            ImageLoader imageLoader = ImageLoader.getInstance();
            // These options are used for the avatar request below, which is cached in memory but
            // not on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.NONE)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // Initializes the singleton with lowered thread priority and LIFO task order, so the
            // most recently queued image requests run first.
            imageLoader.init(new ImageLoaderConfiguration.Builder(getContext())
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .diskCacheSize(50 * 1024 *1024) //50Mb
                    .build()
            );

            // The post image path uses the signed-in account's username from
            // PublicParams.CurrentAccount, not the sender's, together with the post's file name.
            // Both CurrentAccount and getDataPost must be non-null here.
            String bg = "https://www.photoshare.example/image-api/media/uploads/"+PublicParams.CurrentAccount.getUsername()+"/"+item.getDataPost().getFileName();
            DisplayImageOptions bgOption = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.NONE)
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            // Glide loads the post image into the row's view, first showing a thumbnail at a fifth
            // of full size.
            Glide.with(getContext())
                    .load(bg)
                    .thumbnail(0.2f)
                    .into(postImage);

            Account user = item.getDataUserFrom();
            // The avatar path combines the sender's username and the sender's getPpString value.
            String url = "https://www.photoshare.example/image-api/media/uploads/"+user.getUsername()+"/"+user.getPpString();
            final int        defaultAvatars[]       = {R.drawable.default_avatar_01, R.drawable.default_avatar_02, R.drawable.default_avatar_03, R.drawable.default_avatar_04, R.drawable.default_avatar_05};
            // loadImage hands the bitmap to the listener rather than to a view, so
            // onLoadingComplete sets it on the captured avatar, unless the row has been reused for
            // another item by then.
            avatar.setTag(item);
            imageLoader.loadImage(url, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Each time a load starts, the avatar shows one of the five default drawables
                    // picked at random. The placeholder can therefore differ between binds of the
                    // same item.
                    avatar.setImageDrawable(getContext().getResources().getDrawable(defaultAvatars[new Random().nextInt(defaultAvatars.length)]));
                }

                // A failed or cancelled load leaves the random placeholder in place.
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (avatar.getTag() == item)
                        avatar.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            parent_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marking the item read before notifyDataSetChanged makes the rebind paint the
                    // row white.
                    item.setIsRead(1);
                    Intent intent = new Intent(getContext(), PostSwipeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Category -1, position 0, postsCount 2 and listPosts "<postId>,0" send the
                    // swipe screen this one post's id followed by 0. The notification id goes
                    // along as a string.
                    intent.putExtra("category", -1);
                    intent.putExtra("position", 0);
                    intent.putExtra("postId", item.getPostId());
                    intent.putExtra("postsCount", 2);
                    intent.putExtra("listPosts", item.getPostId()+",0");
                    intent.putExtra("notification", Integer.toString(item.getID()));
                    // getContext is cast to Activity for the button sound, so this adapter needs
                    // an Activity context.
                    Player.Play((Activity) getContext(), R.raw.button);
                    getContext().startActivity(intent);
                    NotificationAdapter.this.notifyDataSetChanged();
                }
            });
        }
        return view;
    }
}
