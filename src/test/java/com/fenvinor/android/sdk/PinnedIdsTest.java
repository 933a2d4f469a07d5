package com.fenvinor.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.view.View;

import com.fenvinor.android.sdk.icon.IconAdView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The hand-written R of the SDK agrees with the resource table aapt builds. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenvinor.android.sdk")
public class PinnedIdsTest {

	@Test
	public void everyIdNamesAResourceOfItsTypeAndName() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					continue; // a field that Robolectric's instrumentation adds
				}
				int id = field.getInt(null);
				assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
				assertEquals(field.getName(), res.getResourceEntryName(id));
			}
		}
		assertArrayEquals(new int[] { R.attr.contentHeight, R.attr.contentWidth, R.attr.imageHeight,
				R.attr.imageWidth, R.attr.titlePadding }, R.styleable.IconAdView);
	}

	@Test
	public void iconAdViewReadsItsSizesFromItsAttributes() {
		IconAdView view = new IconAdView(Robolectric.buildActivity(android.app.Activity.class).get(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.imageWidth, "40px")
						.addAttribute(R.attr.imageHeight, "30px").addAttribute(R.attr.contentWidth, "90px")
						.addAttribute(R.attr.contentHeight, "120px").build());
		view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST));
		assertEquals(40, view.getChildAt(0).getMeasuredWidth());
		assertEquals(30, view.getChildAt(0).getMeasuredHeight());
		assertEquals(90, view.getMeasuredWidth());
		assertEquals(120, view.getMeasuredHeight());
	}
}
