package com.fenvinor.android.sdk.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Class for caching images.
 * 
 */
public class ImageCache {
	/**
	 * Shared by the whole process. Soft references let the garbage collector free bitmaps under
	 * memory pressure. The key remains after that, and getImage then returns null.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Get the cached image.
	 * 
	 * @param url A String of image's url.
	 * @return If the image is cached then return the image. Or, return null.
	 */
	public static Bitmap getImage(String url) {
		SoftReference<Bitmap> reference = cache.get(url);
		if (reference != null) {
			return reference.get();
		}
		return null;
	}

	/**
	 * Set new image to cache.
	 * 
	 * @param url A String of image's url.
	 * @param image A bitmap of the image.
	 */
	public static void setImage(String url, Bitmap image) {
		cache.put(url, new SoftReference<Bitmap>(image));
	}
}
