/*
 * Puts bitmaps into ImageViews, taking them from ImageCache when present and otherwise downloading
 * them with a background LoadImageTask. load() first tags the view with the url, and a finished
 * download is shown only while the view still carries that tag. This keeps a reused view from
 * showing an image meant for an earlier url. The optional listener hears of success only after a
 * bitmap is set, and of failure when the download gives no bitmap.
 */
package com.fenvinor.android.sdk.instream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.ImageCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class ImageLoader {

	private ADVSInstreamAdImageLoaderListener listener;

	/**
	 * class for image
	 * 
	 */
	private class LoadImageTask extends BaseAsyncTask<String, Void, Bitmap> {

		private ImageView imageView;
		private String urlString;

		public LoadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Only the first parameter is read; it is kept so onPostExecute can check the view's
			// tag against it and report it to the listener.
			urlString = params[0];

			try {
				URL url = new URL(urlString);
				InputStream in = url.openStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result covers a malformed url, an I/O error, or a stream BitmapFactory could
			// not decode.
			if (null == result) {
				if (null != listener) {
					listener.onAdImageLoadedFail(urlString, "failed to load image bitmap");
				}
				return;
			}

			// The view was tagged with another url after this task started, so this bitmap is not
			// shown, not cached and not reported.
			if (!checkAndSetImageBitmap(imageView, urlString, result)) {
				return;
			}

			// store image bitmap
			ImageCache.setImage(urlString, result);

			if (null != listener) {
				listener.onAdImageLoaded(urlString);
			}
		}
	}

	public void load(ImageView imageView, String urlString) {
		lock(imageView, urlString);
		Bitmap bitmap = ImageCache.getImage(urlString);

		if (null == bitmap) {
			// clear image for unsync(without LoadImageTask.onPostExecute).
			imageView.setImageResource(android.R.color.transparent);
			LoadImageTask task = new LoadImageTask(imageView);
			task.execute(urlString);
		} else {
			// On a cache hit the bitmap is set at once on the calling thread, and no task is
			// started.
			if (checkAndSetImageBitmap(imageView, urlString, bitmap) && null != listener) {
				listener.onAdImageLoaded(urlString);
			}
		}
	}

	/**
	 * set listener that event when image loading failed or loaded.
	 * 
	 * @param listener
	 */
	public void setListener(ADVSInstreamAdImageLoaderListener listener) {
		this.listener = listener;
	}

	/**
	 * lock a {@link ImageView} and a urlString(image path).
	 * 
	 * @param view
	 * @param lockKey
	 */
	private void lock(ImageView view, String lockKey) {
		// Keyed by a resource id, so this tag does not clash with the view's plain tag.
		view.setTag(R.string.appdavis_instream_ad_image_load_key, lockKey);
	}

	/**
	 * set urlString and bitmap to view if they are valid.
	 * 
	 * @param view
	 * @param urlString
	 * @param bitmap
	 * @return
	 */
	private boolean checkAndSetImageBitmap(ImageView view, String urlString, Bitmap bitmap) {
		// Compares the url with the tag that lock last stored; when they are not the same, the
		// view now belongs to another load.
		if (urlString != view.getTag(R.string.appdavis_instream_ad_image_load_key)) {
			return false;
		}
		view.setImageBitmap(bitmap);
		return true;
	}
}
