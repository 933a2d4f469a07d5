package com.solnoza.dagelan;

import android.app.Application;
import android.os.StrictMode;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.solnoza.database.DagelanRealm;

import io.realm.Realm;

/**
 * The application: opens Realm, restores the saved account into PublicParams.CurrentAccount,
 * lets the screens make their server requests on the UI thread, and holds the analytics tracker.
 */
public class Dagelan extends Application {
    private static final String TRACKING_ID = "YOUR_TRACKING_ID";
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Many screens call the services straight from click handlers; file:// photo uris are
        // handed to the camera (EditProfileActivity, ToolbarActivity).
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Realm.init(this);
        DagelanRealm.GetCurrentUser(this);

        // What google-services.json would give: MyFireBase asks FirebaseInstanceId for the token.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("1:000000000000:android:0000000000000000")
                    .setApiKey("YOUR_API_KEY")
                    .setProjectId("YOUR_PROJECT_ID")
                    .setGcmSenderId("000000000000")
                    .build());
        }
    }

    /** The app's one tracker, made on first use. */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
