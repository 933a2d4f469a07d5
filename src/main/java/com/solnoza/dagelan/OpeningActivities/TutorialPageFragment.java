/*
 * Renders one tutorial page by reading a drawable id from the fragment's arguments. It loads that
 * image into the page's image view through the Universal Image Loader singleton, stretched to fill
 * the view and cached in memory.
 */
package com.solnoza.dagelan.OpeningActivities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnoza.dagelan.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class TutorialPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tutorial_slider_page_fragment, container, false);

        // getArguments is null unless the fragment was created with a bundle, as
        // TutorialSliderAdapter does.
        int imageId = getArguments().getInt("imageId");

        ImageView imageView = (ImageView) layout.findViewById(R.id.tutorial_image);
        ImageLoader imageLoader = ImageLoader.getInstance();


        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        imageLoader.displayImage("drawable://" + imageId, imageView, options);

        return layout;
    }
}
