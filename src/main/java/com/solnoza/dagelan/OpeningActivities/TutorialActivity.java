/*
 * Shows a six-page swipeable tutorial. Each page is a TutorialPageFragment that displays one
 * drawable, chosen by the page's position and handed to the fragment in its arguments bundle. The
 * start button only closes the screen, which returns to whatever activity launched it.
 */
package com.solnoza.dagelan.OpeningActivities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.solnoza.dagelan.BaseActivity;
import com.solnoza.dagelan.R;

public class TutorialActivity extends BaseActivity {

    private class TutorialSliderAdapter extends FragmentPagerAdapter{


        /**
         * Must match the number of cases in getItem; any position beyond them would get the
         * default image set at the top of getItem.
         */
        private int PAGER_COUNT = 6;

        public TutorialSliderAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Default that any position outside 0 to 5 keeps.
            int imageId = R.drawable.tutorial_1;

            switch (position){

                case 0:
                    imageId = R.drawable.tutorial_1;
                    break;
                case 1:
                    imageId = R.drawable.tutorial_2;
                    break;
                case 2:
                    imageId = R.drawable.tutorial_3;
                    break;
                case 3:
                    imageId = R.drawable.tutorial_4;
                    break;
                case 4:
                    imageId = R.drawable.tutorial_5;
                    break;
                case 5:
                    imageId = R.drawable.tutorial_7;
                    break;

            }

            TutorialPageFragment tutorialPageFragment = new TutorialPageFragment();

            // The image id travels in the arguments bundle under the key "imageId", which
            // TutorialPageFragment reads back in onCreateView.
            Bundle bundle = new Bundle();
            bundle.putInt("imageId", imageId);
            tutorialPageFragment.setArguments(bundle);

            return tutorialPageFragment;
        }

        @Override
        public int getCount() {
            return PAGER_COUNT;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        ViewPager viewPager = (ViewPager) findViewById(R.id.tutorial_slider);

        // The support fragment manager is needed because the adapter builds support-library
        // fragments.
        viewPager.setAdapter(new TutorialSliderAdapter(getSupportFragmentManager()));

        Button startButton = (Button) findViewById(R.id.start_button);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
