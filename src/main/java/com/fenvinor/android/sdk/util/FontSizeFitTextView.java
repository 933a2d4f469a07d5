package com.fenvinor.android.sdk.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontSizeFitTextView extends TextView {

	/** Text size to set when the size is under the minimum size. */
	private static final float MIN_TEXT_SIZE = 10f;

	/**
	 * Construct an object with Context.
	 * 
	 * @param context A context of application.
	 */
	public FontSizeFitTextView(Context context) {
		super(context);
	}

	/**
	 * Construct an object with context and set of attributes.
	 * 
	 * @param context A context of application.
	 * @param attrs A set of attributes.
	 */
	public FontSizeFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called when the view is laid out.
	 * 
	 * @param changed Whether the size or position of the view changed.
	 * @param left Left position, relative to parent.
	 * @param top Top position, relative to parent.
	 * @param right Right position, relative to parent.
	 * @param bottom Bottom position, relative to parent.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout so that getWidth returns the laid-out width.
		resize();
	}

	/**
	 * Resize the text size according to the text length in the TextView.
	 */
	private void resize() {
		Paint paint = new Paint();
		// The size never grows back, because each pass starts from the last size set.
		int vw = getWidth();
		float textSize = getTextSize();
		float minimumTextSize = MIN_TEXT_SIZE;

		paint.setTextSize(textSize);
		float tw = paint.measureText(getText().toString());

		while (vw < tw) {
			if (minimumTextSize >= textSize) {
				textSize = minimumTextSize;
				break;
			}
			textSize -= 1f;
			paint.setTextSize(textSize);
			tw = paint.measureText(getText().toString());
		}

		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

}
