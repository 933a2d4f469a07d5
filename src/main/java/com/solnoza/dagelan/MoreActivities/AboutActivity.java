/*
 * Fills the version line from the package manager and wires two buttons; the navigation bar comes
 * from ToolbarActivity.
 */
package com.solnoza.dagelan.MoreActivities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.infrastructure.Player;

/**
 * About the app: its name and version, and a link to the licenses. The back button closes it.
 */
public class AboutActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through ToolbarActivity.setContentView, so the layout is wrapped above the
        // navigation bar and its buttons are wired.
        setContentView(R.layout.activity_about);

        try {
            // Asks for this app's own package; if the lookup throws, setText is skipped and the
            // version view keeps its text from the layout.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.about_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player.Play(AboutActivity.this, R.raw.button);
                startActivity(new Intent(getApplicationContext(), LicenseActivity.class));
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() rather than a new Intent, so the previous screen shows again and no
                // copy is stacked.
                finish();
            }
        });
    }
}
