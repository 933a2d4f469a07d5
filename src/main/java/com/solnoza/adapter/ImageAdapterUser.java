/*
 * Fills a grid with one square avatar per account. getView inflates or reuses a cell and sizes its
 * image to imageWidth pixels on each side. For a non-null account it starts an asynchronous image
 * download and attaches a click that opens that user's public profile. The account list is held by
 * reference and set through setDataUser, and getCount and getItem treat a null list as empty. Each
 * bound cell configures and initializes the shared ImageLoader singleton before calling
 * displayImage.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.Player;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.List;

public class ImageAdapterUser extends BaseAdapter {
	/**
	 * Side length in pixels for every cell's image. getView reads it on each call, so
	 * setImageWidth affects cells bound afterwards.
	 */
	private int imageWidth = 150;
	private Context mContext;
    private  List<Account> DataUser = null;
	public ImageAdapterUser(final Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		return DataUser == null ? 0 : DataUser.size();
	}

	@Override
	public Object getItem(final int position) {
		// A null list, a negative position or a position at or past the end all yield null.
		// getView then leaves the cell without a click handler or an image load.
		return DataUser != null && position >= 0 && position < DataUser.size() ? DataUser.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		// Every item reports id 0, so ids cannot tell accounts apart.
		return 0;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View layoutView;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			layoutView = inflater.inflate(R.layout.user_image_adapter_item, parent, false);
		} else {
			layoutView = convertView;
		}
        ImageView imageView = (ImageView) layoutView.findViewById(R.id.grid_image_item);
		// Layout params are replaced on each bind so that a recycled cell picks up the current
		// imageWidth.
		imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final Account userItem = (Account) getItem(position);
        if (userItem != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // The context is cast to Activity here and in startActivityForResult, so the
                    // adapter must be built with an Activity context. The username extra tells the
                    // profile screen which account to show.
                    Intent intent = new Intent(mContext, PublicProfileActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("username", userItem.getUsername());
                    Player.Play((Activity) mContext, R.raw.button);
                    ((Activity) mContext).startActivityForResult(intent, 1);
                }
            });
            //load image
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .preProcessor(new BitmapProcessor() {
                        // Runs on the decoded bitmap before display. A taller-than-wide image is
                        // cut to its top width-by-width square, so 300x500 becomes 300x300 taken
                        // from y=0. Landscape and square images pass through unchanged.
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            // crop portrait images to a square from the top
                            if (bitmap.getHeight() > bitmap.getWidth())
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth());
                            return bitmap;
                        }
                    })
                    .build();
            // The download path is built from the account's username and its getPpString value.
            String pictureUrl = "https://www.photoshare.example/image-api/containers/" + userItem.getUsername() + "/download/" + userItem.getPpString();
            ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(mContext)
                    .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                    .memoryCache(new FIFOLimitedMemoryCache(5));
            // The singleton gets a 50 MB disk cache and a first-in-first-out memory cache, then
            // displayImage loads into the cell's view. resetViewBeforeLoading clears the old
            // picture first, so a reused cell does not keep showing the previous account while
            // loading.
            ImageLoader imgLoader = ImageLoader.getInstance();
            imgLoader.init(configBuilder.build());
            imgLoader.displayImage(pictureUrl,imageView,options);
        }
        return imageView;
	}

	public void setImageWidth(final int imageWidth) {
		this.imageWidth = imageWidth;
	}
    public void setDataUser(List<Account> DataUser) { this.DataUser = DataUser; }
    /**
     * Appends to the list given to setDataUser, so that call must come first with a list that
     * supports add. This method does not notify observers itself.
     */
    public void addDataUser(Account DataUser) { this.DataUser.add(DataUser); }
}
