/*
 * Checks that each activity of the app's package listed by the package manager opens from an
 * intent shaped like its caller's and puts a layout on screen, first signed out and then after a
 * sign-up through the sign-up form, and that the navigation bar's post button carries a gallery
 * pick on to the upload screen. The explore screen and the open helper are inherited, and the
 * @Before check runs first in every test. navigate and callerIntents fill two maps from class name
 * to intent, and assertShown is the one check applied to every screen opened from them.
 */
package com.solnoza.dagelan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;

import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.HomeActivites.HomeSwipe;
import com.solnoza.dagelan.OpeningActivities.TutorialActivity;
import com.solnoza.dagelan.PostActivities.UploadImageActivity;
import com.solnoza.entity.News;
import com.solnoza.infrastructure.PublicParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every screen of the manifest opens from an intent like its caller's and shows its layout,
 * signed out and signed in (an account made through the app's sign-up); the navigation bar's
 * post button.
 */
public class ScreensTest extends AppTestBase {
    /**
     * Ends in a dot, so appending a relative name such as "LoginActivity" gives the fully
     * qualified name compared against ActivityInfo.name and passed to Class.forName.
     */
    private static final String PACKAGE = "com.solnoza.dagelan.";

    /**
     * Popping the tutorial intent here also removes it from the explore screen's queue, so the
     * next getNextStartedActivity in a test returns what that test triggered, such as a bar
     * button's intent in navigate.
     */
    @Before
    public void tutorialFirst() {
        assertEquals(TutorialActivity.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenOpensFromItsCallersIntent() throws Exception {
        Map<String, Intent> signedOut = callerIntents();
        // the own account's screens: their callers (the navigation bar, the profile) need a sign-in
        Map<String, Intent> signedIn = new HashMap<>();
        // These screens are opened in the signed-in pass after signUp; some of them also have a
        // plain intent in the signed-out map, so they are opened both ways.
        for (String own : new String[]{"ProfileActivities.EditProfileActivity",
                "ProfileActivities.ChangeUsernameActivity", "MoreActivities.OptionPrivacyActivity",
                "MoreActivities.ReportActivity", "MoreActivities.InviteActivity"}) {
            signedIn.put(PACKAGE + own, new Intent());
        }
        // The same username that signUp creates later, so this opens the signed-in user's own
        // public profile.
        signedIn.put(PACKAGE + "ProfileActivities.PublicProfileActivity", new Intent().putExtra("username", "screens_user"));
        // The null value only reserves the key so the manifest check below finds ProfileActivity;
        // it is replaced by the bar's real intent after signUp, before the signed-in loop opens
        // anything.
        signedIn.put(PACKAGE + "ProfileActivities.ProfileActivity", null); // the bar's, once signed in
        // the navigation bar: signed out, its profile button asks for a login
        assertEquals(LoginActivity.class.getName(), navigate(R.id.nav_profile).getComponent().getClassName());
        signedOut.put(PACKAGE + "HomeActivites.HomeSwipe", navigate(R.id.nav_home));
        signedOut.put(PACKAGE + "SearchActivities.SearchMenuActivity", navigate(R.id.nav_search));
        signedOut.put(PACKAGE + "IntegrationActivity.BrowseActivity", navigate(R.id.nav_news));

        ActivityInfo[] screens = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        int listed = 0;
        for (ActivityInfo screen : screens) {
            // A screen added to the manifest without an entry in either map fails here with its
            // name in the message.
            if (screen.name.startsWith(PACKAGE)) { // not the Facebook SDK's own activity
                assertTrue("an intent for " + screen.name, signedOut.containsKey(screen.name) || signedIn.containsKey(screen.name));
                listed++;
            }
        }
        // Guards against the loop passing trivially when few or no app activities are listed.
        assertTrue(listed > 20);

        for (Map.Entry<String, Intent> e : signedOut.entrySet()) {
            // Map keys must be exact class names, since Class.forName loads them and asSubclass
            // fails on a non-activity.
            assertShown(open(Class.forName(e.getKey()).asSubclass(Activity.class), e.getValue()));
        }
        signUp("screens@example.com", "screens_user");
        // Only now does the profile button start ProfileActivity, so its intent replaces the null
        // placeholder before any screen is opened from the map.
        signedIn.put(PACKAGE + "ProfileActivities.ProfileActivity", navigate(R.id.nav_profile));
        for (Map.Entry<String, Intent> e : signedIn.entrySet()) {
            Activity screen = open(Class.forName(e.getKey()).asSubclass(Activity.class), e.getValue());
            // Signed in, a screen must not finish, which assertShown alone would accept.
            assertTrue(e.getKey() + " stays open signed in", !screen.isFinishing());
            assertShown(screen);
        }
        HomeSwipe home = (HomeSwipe) open(HomeSwipe.class, new Intent());
        // The home slider's adapter must report four pages once signed in, the count that includes
        // the subscription tab.
        assertEquals("Subscription tab signed in", 4, ((ViewPager) home.findViewById(R.id.home_slider)).getAdapter().getCount());
    }

    @Test
    public void postButtonHandsTheGalleryPhotoToUpload() {
        explore.findViewById(R.id.nav_post).performClick();
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        // The sheet's entries are matched by menu item id rather than by position, so a reordered
        // menu still finds the gallery entry.
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == R.id.post_from_gallery) {
                sheet.performItemClick(null, i, R.id.post_from_gallery);
            }
        }
        Intent pick = shadowOf(explore).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Feeds the pick back as if the user chose a media image; the explore screen must react by
        // starting the upload screen.
        shadowOf(explore).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent upload = shadowOf(explore).getNextStartedActivity();
        assertEquals(UploadImageActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("gallery", upload.getStringExtra("source"));
        // The picked URI is passed on unchanged as a string, and the source is "gallery" rather
        // than the camera's "photo".
        assertEquals("content://media/external/images/media/7", upload.getStringExtra("photoPath"));
    }

    /** What the navigation bar's button starts. */
    private Intent navigate(int button) {
        explore.findViewById(button).performClick();
        return shadowOf(explore).getNextStartedActivity();
    }

    /** Intents as the screens' callers build them (a plain one where the caller adds nothing). */
    private Map<String, Intent> callerIntents() throws Exception {
        Map<String, Intent> intents = new HashMap<>();
        for (String plain : new String[]{"OpeningActivities.SplashActivity", "OpeningActivities.TutorialActivity",
                "ExploreActivity.ExploreActivity", "SignUpActivity", "LoginActivity",
                "ForgotPasswordActivity", "MoreActivities.AboutActivity", "MoreActivities.InviteActivity",
                "MoreActivities.LicenseActivity", "MoreActivities.NotificationSettingActivity",
                "MoreActivities.OptionActivity", "MoreActivities.OptionPrivacyActivity", "MoreActivities.ReportActivity",
                "MoreActivities.ShareActivity"}) {
            intents.put(PACKAGE + plain, new Intent());
        }
        // MyFireBaseMessaging's notification of a post
        intents.put(PACKAGE + "PostActivities.PostSwipeActivity", new Intent().putExtra("categoryId", 1)
                .putExtra("position", 0).putExtra("postId", "1").putExtra("postsCount", 2).putExtra("listPosts", "1,0"));
        intents.put(PACKAGE + "PostActivities.CommentActivity", new Intent().putExtra("postId", "1"));
        // ToolbarActivity's post button after a camera shot
        File photo = new File(app.getFilesDir(), "photo.jpg");
        // Writes a real 400x300 JPEG so the upload screen finds a decodable file at its "file:"
        // path; try-with-resources closes the stream before the path is handed on.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        intents.put(PACKAGE + "PostActivities.UploadImageActivity", new Intent()
                .putExtra("photoPath", "file:" + photo.getAbsolutePath()).putExtra("source", "photo"));
        intents.put(PACKAGE + "SearchActivities.SearchResultActivity", new Intent().putExtra("key", "funny"));
        intents.put(PACKAGE + "SearchActivities.TopSomethingActivity", new Intent().putExtra("type", "contributor"));
        intents.put(PACKAGE + "ProfileActivities.PublicProfileActivity", new Intent().putExtra("username", "nobody"));
        News news = new News();
        news.setID("1");
        news.setTitle("Ten cats who own their humans");
        news.setUri("ten-cats-who-own-their-humans");
        intents.put(PACKAGE + "IntegrationActivity.ViewPostActivity", new Intent().putExtra("post", news));
        return intents;
    }

    /**
     * Fills and submits the sign-up form with a fixed password; success is judged by the result
     * code 69 the screen sets and a non-null ID in the static PublicParams.CurrentAccount, which
     * stays set for the rest of the test.
     */
    private void signUp(String email, String username) {
        SignUpActivity signUp = (SignUpActivity) open(SignUpActivity.class, new Intent());
        ((EditText) signUp.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) signUp.findViewById(R.id.editTextPassword)).setText("secret123");
        signUp.findViewById(R.id.buttonSignUp).performClick();
        assertEquals(69, shadowOf(signUp).getResultCode());
        assertNotNull(PublicParams.CurrentAccount.getID());
    }

    /**
     * android.R.id.content is the container setContentView fills, so an empty one means no layout
     * was set.
     */
    private static void assertShown(Activity screen) {
        ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
        // the splash only hands on; signed out, a screen may send the user to the login first
        assertTrue(screen.getClass().getSimpleName() + " shows its layout",
                content.getChildCount() > 0 || screen.isFinishing());
        // Screens deriving from ToolbarActivity that stay open must carry the navigation bar's
        // post button.
        if (screen instanceof ToolbarActivity && !screen.isFinishing()) {
            assertNotNull(screen.findViewById(R.id.nav_post));
        }
    }
}
