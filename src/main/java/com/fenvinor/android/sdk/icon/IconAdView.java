/*
 * Shows one icon ad, an image with a one-line title under it, centred in the view, and reports
 * load and click events to an optional listener. setItem stores the ad model and starts a
 * background task that downloads the creative image, retrying with growing delays until a bitmap
 * decodes or the task is cancelled. On success the result fills both children and the listener
 * hears of it; on failure the listener gets an error. Sizes come from XML attributes or setters in
 * pixels, and any left at zero fall back to app configuration values scaled for the screen.
 * onMeasure sizes the image, then the title, then the view, and onLayout centres the pair using
 * those measured sizes.
 */
package com.fenvinor.android.sdk.icon;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.R;
import com.fenvinor.android.sdk.model.IconInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationMonitor;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.FontSizeFitTextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class IconAdView extends ViewGroup {
	/**
	 * Set by setItem and read by the download task, the click handler and onPostExecute for the
	 * image URL and title.
	 */
	private IconInfoModelImpl iconInfoModel;
	private ADVSIconAdViewListener listener;
	private ImageView iconImage;
	private TextView iconTitle;
	/**
	 * Holds the one download in flight; setItem cancels it before starting a new one, and
	 * onPostExecute clears it when it finishes.
	 */
	private LoadIconImageTask loadIconImageTask = null;
	/**
	 * These pixel sizes use 0 to mean "not set", which makes the matching getter fall back to the
	 * scaled configuration value.
	 */
	private float iconWidth = 0;
	private float iconHeight = 0;
	private float iconTitlePadding = 0;
	/**
	 * Starts as MATCH_PARENT and WRAP_CONTENT, which onMeasure treats as "follow the parent's
	 * width" and "measure the text freely" rather than as fixed sizes.
	 */
	private int titleWidth = LayoutParams.MATCH_PARENT;
	private int titleHeight = LayoutParams.WRAP_CONTENT;
	private boolean isTitleVisible = true;
	private float titleTextSize = 0;
	private float contentWidth = 0;
	private float contentHeight = 0;
	/**
	 * The order matters: the constructor reads index 0 as the text size and index 1 as the text
	 * colour.
	 */
	private static final int[] attr = {android.R.attr.textSize, android.R.attr.textColor};

	public IconAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray txtAttr = context.obtainStyledAttributes(attrs, attr);
		// Text size is kept in pixels, and newIconTitle applies it with COMPLEX_UNIT_PX; colour
		// defaults to opaque black.
		titleTextSize = txtAttr.getDimension(0, 0);
		int textColor = txtAttr.getColor(1, 0xff000000);
		txtAttr.recycle();
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconAdView);
		iconWidth = typedArray.getDimensionPixelSize(R.styleable.IconAdView_imageWidth, 0);
		iconHeight = typedArray.getDimensionPixelSize(R.styleable.IconAdView_imageHeight, 0);
		iconTitlePadding = typedArray.getDimensionPixelSize(R.styleable.IconAdView_titlePadding, 0);
		contentWidth = typedArray.getDimensionPixelSize(R.styleable.IconAdView_contentWidth, 0);
		contentHeight = typedArray.getDimensionPixelSize(R.styleable.IconAdView_contentHeight, 0);
		typedArray.recycle();
		iconImage = newIconImage(context);
		iconTitle = newIconTitle(context, textColor);
		// Child order is relied on by onLayout, which places child 0 as the image and child 1 as
		// the title.
		addView(iconImage);
		addView(iconTitle, new LayoutParams(titleWidth, titleHeight));
	}

	public IconAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconAdView(Context context) {
		this(context, null);
	}

	public void setOnADVSIconAdViewListener(ADVSIconAdViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Width and height are pixels; passing 0 makes the getters use the configured size again.
	 */
	public void setIconSize(int width, int height) {
		if (iconImage != null) {
			iconWidth = width;
			iconHeight = height;
			forceLayout();
		}
	}

	/**
	 * GONE hides the title, and isTitleVisible also drops its height and padding from onMeasure
	 * and onLayout.
	 */
	public void setTextVisible(boolean visible) {
		if (iconTitle != null) {
			iconTitle.setVisibility(visible ? VISIBLE : GONE);
			isTitleVisible = visible;
			forceLayout();
		}
	}

	public void setTextPadding(int padding) {
		if (iconTitle != null) {
			iconTitlePadding = padding;
			forceLayout();
		}
	}

	/**
	 * MATCH_PARENT width and WRAP_CONTENT height keep their special meaning in onMeasure; any
	 * other value is used as an exact pixel size.
	 */
	public void setTitleSize(int width, int height) {
		if (iconTitle != null) {
			titleWidth = width;
			titleHeight = height;
			forceLayout();
		}
	}

	public void setTextSize(int size) {
		if (iconTitle != null) {
			iconTitle.setTextSize(size);
		}
	}

	public void setTextSize(int unit, int size) {
		if (iconTitle != null) {
			iconTitle.setTextSize(unit, size);
		}
	}

	public void setTextColor(int color) {
		if (iconTitle != null) {
			iconTitle.setTextColor(color);
		}
	}

	public void setTextColor(ColorStateList colors) {
		if (iconTitle != null) {
			iconTitle.setTextColor(colors);
		}
	}

	/**
	 * The old task's loop checks isCancelled before each attempt, so cancelling stops its retries;
	 * the new task downloads from the model just stored.
	 */
	public void setItem(IconInfoModelImpl item) {
		iconInfoModel = item;
		if (loadIconImageTask != null) {
			loadIconImageTask.cancel(false);
			loadIconImageTask = null;
		}
		loadIconImageTask = new LoadIconImageTask();
		loadIconImageTask.execute();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		// image
		int measureWidth = MeasureSpec.makeMeasureSpec(getIconWidth(), MeasureSpec.EXACTLY);
		int measureHeight = MeasureSpec.makeMeasureSpec(getIconHeight(), MeasureSpec.EXACTLY);
		iconImage.measure(measureWidth, measureHeight);
		// title text
		if (titleWidth != LayoutParams.MATCH_PARENT) {
			measureWidth = MeasureSpec.makeMeasureSpec(getTitleWidth(), MeasureSpec.EXACTLY);
		} else {
			// Under MATCH_PARENT the title takes the offered width minus padding on both sides, in
			// the parent's mode: 200 px offered with 5 px padding gives 190 px.
			measureWidth = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getTitlePadding() * 2,
					modeWidth);
		}
		if (titleHeight != LayoutParams.WRAP_CONTENT) {
			measureHeight = MeasureSpec.makeMeasureSpec(getTitleHeight(), MeasureSpec.EXACTLY);
		} else {
			measureHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED); 
		}
		iconTitle.measure(measureWidth, measureHeight);
		int textViewHeight = 0;
		if(isTitleVisible){
			// Example: a 30 px title with 5 px padding adds 40 px, and the height below adds
			// another 10: a 100 px image gives 150, which beats a content height of 120.
			textViewHeight = iconTitle.getMeasuredHeight() + (getTitlePadding() * 2);
		}

		// 自信のサイズを算出
		int width = getContentWidth();
		int height = Math.max((iconImage.getMeasuredHeight() + textViewHeight + getTitlePadding() * 2), getContentHeight());

		// viewのサイズを設定
		if (modeHeight == MeasureSpec.AT_MOST || modeHeight == MeasureSpec.UNSPECIFIED) {
			switch (modeWidth) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.UNSPECIFIED:
				setMeasuredDimension(width, height);
				break;
			case MeasureSpec.EXACTLY:
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
				break;
			}
		} else if (modeHeight == MeasureSpec.EXACTLY) {
			switch (modeWidth) {
			case MeasureSpec.AT_MOST:
			case MeasureSpec.UNSPECIFIED:
				setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
				break;
			case MeasureSpec.EXACTLY:
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
				break;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		int h = b - t;
		// image + title を中央に配置するようにedgeを計算
		int textHeight = isTitleVisible ? iconTitle.getMeasuredHeight() + getTitlePadding() : 0;
		int x = (w - iconImage.getMeasuredWidth()) / 2;
		int y = (h - (iconImage.getMeasuredHeight() + textHeight)) / 2;
		int textX = (w - iconTitle.getMeasuredWidth()) / 2;
		int textY = iconImage.getMeasuredHeight() + y + getTitlePadding();
		// image
		getChildAt(0).layout(x, y, x + iconImage.getMeasuredWidth(), y + iconImage.getMeasuredHeight());
		// title
		getChildAt(1).layout(textX, textY, textX + iconTitle.getMeasuredWidth(), textY + iconTitle.getMeasuredHeight());
	}

	private ImageView newIconImage(Context context) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View target) {
				// The listener is told first; the click is then recorded with the ad model shown
				// at that moment.
				if (listener != null) {
					listener.iconAdLoaderDidClickIconAdView();
				}
				AppInstallationMonitor.getInstance().addMonitorAppClickInfo(getContext(), iconInfoModel);
			}
		});
		return imageView;
	}

	private FontSizeFitTextView newIconTitle(Context context, int textColor) {
		FontSizeFitTextView textView = new FontSizeFitTextView(context);
		textView.setLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleTextSize());
		textView.setTextColor(textColor);
		textView.setGravity(Gravity.CENTER);
		return textView;
	}

	/**
	 * Each size getter follows this pattern: a non-zero field value wins, otherwise the configured
	 * mdpi value is converted to pixels.
	 */
	private int getIconWidth() {
		if (iconWidth != 0) {
			return (int) iconWidth;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getImgWidth());
	}

	private int getIconHeight() {
		if (iconHeight != 0) {
			return (int) iconHeight;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getImgHeight());
	}

	private int getTitleWidth() {
		if (titleWidth != 0) {
			return titleWidth;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getTextWidth());
	}

	private int getTitleHeight() {
		if (titleHeight != 0) {
			return titleHeight;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getTextHeight());
	}

	private int getTitlePadding() {
		if (iconTitlePadding != 0) {
			return (int) iconTitlePadding;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getTextPadding());
	}

	private int getContentWidth() {
		if (contentWidth != 0) {
			return (int) contentWidth;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getWidth());
	}

	private int getContentHeight() {
		if (contentHeight != 0) {
			return (int) contentHeight;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getHeight());
	}

	private float getTitleTextSize() {
		if (titleTextSize != 0) {
			return titleTextSize;
		}
		return mdpiToDeviceDpi(AppDavis.getAppConfInfo().getIconAdConf().getTextFontSize());
	}

	/**
	 * Rounded after the zoom factor is applied. With mdpi 50, density 2 and zoom 1.5: 100 * 1.5 =
	 * 150.
	 */
	private int mdpiToDeviceDpi(final float mdpi) {
		return (int) ((mdpi * getResources().getDisplayMetrics().density
				* getResources().getDimension(R.dimen.appdavis_icon_device_zoom) + 0.5f));
	}

	private class LoadIconImageTask extends BaseAsyncTask<String, Void, Bitmap> {
		private static final long MAX_CONNECT_INTERVAL = 1000L * 60;

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Starting at the current time makes the first attempt immediate; later attempts wait
			// for nextConnect.
			long nextConnect = System.currentTimeMillis();
			// The configured retry interval is multiplied by 1000 so it can be compared with
			// millisecond clock values.
			long retryInterval = (long) (AppDavis.getAppConfInfo().getAppconfRetryInterval() * 1000);
			Bitmap result = null;
			while (result == null && !isCancelled()) {
				if (nextConnect > System.currentTimeMillis()) {
					// Polling in 100 ms steps, rather than sleeping the whole interval, lets a
					// cancel end the wait within about 100 ms.
					sleep(100);
					continue;
				}
				HttpURLConnection connection = null;
				try {
					URL url = new URL(iconInfoModel.creative_url);
					connection = (HttpURLConnection) url.openConnection();
					connection.setDoInput(true);
					connection.connect();
					InputStream input = connection.getInputStream();
					// A stream that fails to decode leaves result null, so the loop retries just
					// as it does after an I/O error.
					result = BitmapFactory.decodeStream(input);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Each attempt releases its connection and stream, loaded or failed.
					if (connection != null) {
						connection.disconnect();
					}
				}
				nextConnect = System.currentTimeMillis() + retryInterval;
				// Delays double up to one minute: with an interval of 5 s they run 5, 10, 20, 40,
				// 60, 60 seconds. An interval of 0 stays 0, so attempts follow each other without
				// waiting.
				retryInterval = Math.min(retryInterval * 2, MAX_CONNECT_INTERVAL);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				iconImage.setImageBitmap(result);
				// The title is filled only on success; after a failure the previous image and
				// title stay shown.
				iconTitle.setText(iconInfoModel.title);
				if (listener != null) {
					listener.iconAdLoaderDidReceiveIconAdView();
				}
				// Re-applies the configured title size in pixels after the text is set, replacing
				// any size given earlier through setTextSize.
				iconTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleTextSize());
			} else {
				if (listener != null) {
					listener.iconAdLoaderDidFailedToReceiveIconViewError("Failed LoadIconImageTask");
				}
			}
			// Clearing the field means a later setItem has no finished task to cancel.
			loadIconImageTask = null;
		}

		private void sleep(long sleepInterval) {
			try {
				// An interrupt only shortens this wait; the loop then checks the time and
				// cancellation again.
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
				// ignore
			}
		}

	}

}
