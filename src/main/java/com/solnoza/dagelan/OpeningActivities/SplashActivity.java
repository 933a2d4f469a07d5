/*
 * Sends the app straight to the explore screen on launch, then finishes itself so pressing back
 * from there does not return here.
 */
package com.solnoza.dagelan.OpeningActivities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.solnoza.dagelan.ExploreActivity.ExploreActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, ExploreActivity.class);
        startActivity(intent);
        finish();
    }
}
