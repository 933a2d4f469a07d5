/*
 * Exercises the own and public profile screens, profile editing, the options and "more" screens
 * and the activity log. Each test seeds data through the services, including accounts, posts,
 * subscriptions, likes and comments, then builds screens with the base class's open and follows
 * taps with started, which takes the next started intent and checks its class. The camera and
 * gallery helpers reuse UploadJobsTest's providers: shoot clears the shared static file list and
 * registers the media provider under MediaStore.AUTHORITY, so media Uris index into the list from
 * 0. Some steps need manual driving: avatarSize idles the main looper until the avatar reaches the
 * expected side, and scrollToEnd fires the view tree's scroll-changed dispatch itself.
 */
package com.solnoza.dagelan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.FacebookActivity;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.MoreActivities.AboutActivity;
import com.solnoza.dagelan.MoreActivities.InviteActivity;
import com.solnoza.dagelan.MoreActivities.LicenseActivity;
import com.solnoza.dagelan.MoreActivities.NotificationSettingActivity;
import com.solnoza.dagelan.MoreActivities.OptionActivity;
import com.solnoza.dagelan.MoreActivities.OptionPrivacyActivity;
import com.solnoza.dagelan.MoreActivities.ReportActivity;
import com.solnoza.dagelan.MoreActivities.ShareActivity;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.PostActivities.UploadJobsTest.MediaStoreProvider;
import com.solnoza.dagelan.PostActivities.UploadJobsTest.PhotosProvider;
import com.solnoza.dagelan.ProfileActivities.EditProfileActivity;
import com.solnoza.dagelan.ProfileActivities.ProfileActivity;
import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.LogItem;
import com.solnoza.model.SubscribeItem;
import com.solnoza.services.AccountServices;
import com.solnoza.services.CommentServices;
import com.solnoza.services.NotificationServices;
import com.solnoza.services.PostCategoryServices;
import com.solnoza.services.PostLikesServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.Services;
import com.solnoza.services.SubscribeServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 10: the own and public profiles, editing the profile, the options and the "more" screens,
 * and the activity log, run signed in (through the app's sign-up) against the stand-in back end.
 */
public class ProfileJobsTest extends AppTestBase {

    @Test
    public void ownProfileFromTheBarShowsHeaderTabsAndMoreMenu() {
        Account ann = signUp("ann");
        post(ann, "First");
        String second = post(ann, "Second").getId();
        Account bob = account("bob");
        SubscribeServices.doSubscribe(ann, ann.getID(), bob.getID(), explore);
        PostLikesServices.create(bob, second, "LAUGH", explore);

        explore.findViewById(R.id.nav_profile).performClick();
        Activity profile = open(ProfileActivity.class, started(explore, ProfileActivity.class));
        assertEquals("2", text(profile, R.id.post_counts));
        assertEquals("1", text(profile, R.id.subscribe_to_count));
        assertEquals("0", text(profile, R.id.subscribe_count));
        assertEquals(View.GONE, profile.findViewById(R.id.socmed_line_layout).getVisibility());
        assertEquals(2, shownGrid(profile).getAdapter().getCount());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.is_exist_unread).getVisibility());

        profile.findViewById(R.id.layout_my_subscription).performClick();
        assertEquals("bob", ((SubscribeItem) shownGrid(profile).getAdapter().getItem(0)).getUserName());

        profile.findViewById(R.id.layout_my_notification).performClick();
        settle();
        assertEquals(1, shownGrid(profile).getAdapter().getCount());
        assertEquals(View.GONE, profile.findViewById(R.id.is_exist_unread).getVisibility());
        assertFalse(NotificationServices.IsExistNotifUnread(ann, explore));

        profile.findViewById(R.id.layout_more_menu).performClick();
        // Parallel arrays: the row at index i must start the screen at index i, so the orders must
        // match.
        int[] rows = {R.id.option, R.id.share_option, R.id.invite_option, R.id.about_option, R.id.report_option};
        Class<?>[] screens = {OptionActivity.class, ShareActivity.class, InviteActivity.class, AboutActivity.class, ReportActivity.class};
        for (int i = 0; i < rows.length; i++) {
            profile.findViewById(rows[i]).performClick();
            started(profile, screens[i]);
        }
    }

    @Test
    public void notificationsPageOnScrollAfterAnEmptyPostPage() throws Exception {
        Account ann = signUp("ann");
        String oldest = post(ann, "Post 0").getId(), newest = oldest;
        for (int i = 1; i < 13; i++) {
            newest = post(ann, "Post " + i).getId();
        }
        Account bob = account("bob");
        for (int i = 0; i < 31; i++) {
            CommentServices.create(bob, newest, "ha " + i, explore);
        }
        Activity profile = open(ProfileActivity.class, new Intent());
        assertEquals(12, shownGrid(profile).getAdapter().getCount());
        PostServices.delete_post(oldest, ann.getToken(), ann.getID(), explore); // from her other phone
        scrollToEnd(profile); // the next post page comes back empty

        profile.findViewById(R.id.layout_my_notification).performClick();
        settle();
        assertEquals(30, shownGrid(profile).getAdapter().getCount());
        scrollToEnd(profile);
        assertEquals(31, shownGrid(profile).getAdapter().getCount());
    }

    @Test
    public void logoutRemovesTheAccountAndReturnsToExplore() {
        signUp("ann");
        Activity profile = open(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.layout_more_menu).performClick();
        profile.findViewById(R.id.logout_option).performClick();
        assertNull(PublicParams.CurrentAccount.getID());
        assertNull(DagelanRealm.getRealmInstance(app).where(AccountInfo.class).findFirst());
        started(profile, ExploreActivity.class);
        assertTrue(profile.isFinishing());
    }

    @Test
    public void publicProfileFollowAndUnfollowChangeTheServersCount() {
        Account bob = account("bob");
        post(bob, "Bob's dog");
        signUp("ann");
        Intent byName = new Intent().putExtra("username", "bob");
        Activity page = open(PublicProfileActivity.class, byName);
        assertEquals("BOB", text(page, R.id.topbar_title));
        assertEquals(1, shownGrid(page).getAdapter().getCount());

        page.findViewById(R.id.edit_or_subscribe_button).performClick();
        page = open(PublicProfileActivity.class, byName);
        assertEquals("1", text(page, R.id.subscribe_count));
        ImageView follow = (ImageView) page.findViewById(R.id.edit_or_subscribe_button);
        assertEquals(R.drawable.subscribe_active, shadowOf(follow.getDrawable()).getCreatedFromResId());

        follow.performClick();
        assertEquals("0", text(open(PublicProfileActivity.class, byName), R.id.subscribe_count));
    }

    @Test
    public void unknownProfileClosesAndSignedOutFollowAsksForLogin() {
        account("bob");
        Activity nobody = open(PublicProfileActivity.class, new Intent().putExtra("username", "nobody"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot be found"));
        assertTrue(nobody.isFinishing());

        Activity page = open(PublicProfileActivity.class, new Intent().putExtra("username", "bob"));
        page.findViewById(R.id.edit_or_subscribe_button).performClick();
        started(page, LoginActivity.class);
    }

    @Test
    public void editProfileSavesTheFieldsAndACameraAvatar() throws Exception {
        signUp("ann");
        Activity profile = open(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.edit_or_subscribe_button).performClick();
        Activity edit = open(EditProfileActivity.class, started(profile, EditProfileActivity.class));
        assertEquals("ann", text(edit, R.id.username_edit_profile));
        assertEquals("", text(edit, R.id.edit_line));

        // 400x300 gives min(300, 300*300/400) = min(300, 225) = 225.
        assertEquals(225, shoot(edit, 400, 300));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be a media scan of the shot.
        assertEquals("the photo goes to the gallery", Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
        ((EditText) edit.findViewById(R.id.edit_bio)).setText("I draw cats");
        ((EditText) edit.findViewById(R.id.edit_line)).setText("annline");
        ((Spinner) edit.findViewById(R.id.edit_relationship)).setSelection(2);
        edit.findViewById(R.id.save_profile_button).performClick();

        assertEquals("I draw cats", PublicParams.CurrentAccount.getDescription());
        assertEquals("I draw cats", DagelanRealm.getRealmInstance(app).where(AccountInfo.class).findFirst().getShortBio());
        assertNotNull("the avatar is on the server", Services.do_get_connection("https://www.app-host.example/image-api/media/uploads/ann/"
                + PublicParams.CurrentAccount.getPpString(), app));
        Activity shown = open(ProfileActivity.class, started(edit, ProfileActivity.class));
        assertEquals("I draw cats", text(shown, R.id.short_bio));
        assertEquals("annline", text(shown, R.id.socmed_line));
        assertEquals("In a relationship", text(shown, R.id.marital_status));
    }

    @Test
    public void aGalleryPickAfterACameraShotBecomesTheAvatar() throws Exception {
        signUp("ann");
        Activity edit = open(EditProfileActivity.class, new Intent());
        assertEquals(225, shoot(edit, 400, 300));

        choose(edit, R.id.post_from_gallery);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        MediaStoreProvider.files.add(picture(new File(app.getFilesDir(), "gallery.jpg"), 200, 100));
        // Index 1, because shoot cleared the list and the camera shot took index 0.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(100, avatarSize(edit, 100));

        // from another app's photos
        Robolectric.setupContentProvider(PhotosProvider.class, "com.example.photos");
        picture(new File(app.getFilesDir(), "beach.jpg"), 160, 120);
        choose(edit, R.id.post_from_gallery);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.photos/beach.jpg")));
        assertEquals(120, avatarSize(edit, 120));
    }

    @Test
    public void soundSwitchSilencesThePlayerAndDeleteAccountSignsOut() {
        signUp("ann");
        final int[] played = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0]++);
        Activity options = open(OptionActivity.class, new Intent());
        options.findViewById(R.id.option_privacy).performClick();
        assertEquals(1, played[0]);
        options.findViewById(R.id.switch_sound_effect).performClick();
        assertEquals("Sound Disabled", ShadowToast.getTextOfLatestToast());
        options.findViewById(R.id.option_privacy).performClick();
        assertEquals("Player obeys the switch", 1, played[0]);
        assertFalse(((ToggleButton) open(OptionActivity.class, new Intent()).findViewById(R.id.switch_sound_effect)).isChecked());

        options.findViewById(R.id.option_delete_account).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(PublicParams.CurrentAccount.getID());
        assertNull(DagelanRealm.getRealmInstance(app).where(AccountInfo.class).findFirst());
        started(options, ExploreActivity.class);
        assertNull("marked deleted on the server", AccountServices.do_login("ann@example.com", "secret123", explore));
    }

    @Test
    public void changePasswordRefusesAWrongCurrentOneAndAMismatchThenTheNewOneSignsIn() {
        signUp("ann");
        Activity options = open(OptionActivity.class, new Intent());
        options.findViewById(R.id.option_privacy).performClick();
        Activity privacy = open(OptionPrivacyActivity.class, started(options, OptionPrivacyActivity.class));
        assertEquals("ann@example.com", text(privacy, R.id.privacy_email_text));

        changePassword(privacy, "wrong-one", "better123", "better123");
        assertEquals("Failed Change Password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        changePassword(privacy, "secret123", "better123", "better456");
        assertEquals("Your password doesn't match.", ShadowToast.getTextOfLatestToast());
        changePassword(privacy, "secret123", "better123", "better123");
        assertEquals("Password Changed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNotNull(AccountServices.do_login("ann@example.com", "better123", explore));
    }

    @Test
    public void inviteReportShareAboutAndNotificationSettingsDoTheirWork() {
        Account ann = signUp("ann");
        Activity invite = open(InviteActivity.class, new Intent());
        ((EditText) invite.findViewById(R.id.editTextEmailInvite)).setText("friend@example.com");
        invite.findViewById(R.id.send_button).performClick();
        assertEquals("friend@example.com", server.mails.get(0).get("to"));

        Activity report = open(ReportActivity.class, new Intent());
        ((EditText) report.findViewById(R.id.reported_problem_text)).setText("The feed stays empty");
        report.findViewById(R.id.report_button).performClick();
        assertEquals("SOMETHING IS NOT WORKING", server.reports.get(0).get("type"));
        assertEquals("The feed stays empty", server.reports.get(0).get("description"));
        assertTrue(report.isFinishing());
        String spam = post(ann, "Buy now").getId();
        report = open(ReportActivity.class, new Intent().putExtra("REPORT_MESSAGE", app.getString(R.string.report_as_spam_title))
                .putExtra("POST_ID", spam));
        report.findViewById(R.id.report_button).performClick();
        assertEquals(spam, server.reports.get(1).get("post_id"));

        Activity share = open(ShareActivity.class, new Intent());
        ((ToggleButton) share.findViewById(R.id.switch_faacebook_share_app)).setChecked(true);
        ((ToggleButton) share.findViewById(R.id.switch_instagram_share_app)).setChecked(true);
        share.findViewById(R.id.share_app_btn).performClick();
        // With both share switches on, the first started intent targets the photo app's package
        // with a non-empty stream file, and the next one is the Facebook SDK's activity.
        Intent instagram = shadowOf(share).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertTrue(new File(((Uri) instagram.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        started(share, FacebookActivity.class); // the Facebook SDK's share dialog

        Activity about = open(AboutActivity.class, new Intent());
        about.findViewById(R.id.about_license).performClick();
        started(about, LicenseActivity.class);
        Activity options = open(OptionActivity.class, new Intent());
        options.findViewById(R.id.option_notification).performClick();
        started(options, NotificationSettingActivity.class);
    }

    @Test
    public void activityLogFromTheMoreMenuListsTheUsersActionsAndOpensTheirPost() {
        Account bob = account("bob");
        String dog = post(bob, "Bob's dog").getId();
        String bird = post(bob, "Bob's bird").getId();
        Account ann = signUp("ann");
        post(ann, "My cat");
        PostLikesServices.create(ann, dog, "LAUGH", explore);
        CommentServices.create(ann, bird, "so pretty", explore);

        explore.findViewById(R.id.nav_profile).performClick();
        Activity profile = open(ProfileActivity.class, started(explore, ProfileActivity.class));
        profile.findViewById(R.id.layout_more_menu).performClick();
        profile.findViewById(R.id.activity_log_option).performClick();
        settle();
        ListView log = (ListView) profile.findViewById(R.id.profile_activity_list);
        assertEquals(3, log.getAdapter().getCount());
        assertEquals("You commented on \"Bob's bird\"", ((LogItem) log.getAdapter().getItem(0)).getMessage());
        assertEquals("You liked \"Bob's dog\"", ((LogItem) log.getAdapter().getItem(1)).getMessage());
        assertEquals("Your post \"My cat\" has been published", ((LogItem) log.getAdapter().getItem(2)).getMessage());

        log.getChildAt(1).performClick();
        assertEquals(dog + ",0", started(profile, PostSwipeActivity.class).getStringExtra("listPosts"));
    }

    // ---- helpers

    /** Signs up through the sign-up screen; the account becomes the current one. */
    private Account signUp(String name) {
        // Uses a fixed password, secret123, that other tests log in with. The id check fails the
        // test at once if sign-up did not set a current account.
        SignUpActivity signUp = (SignUpActivity) open(SignUpActivity.class, new Intent());
        ((EditText) signUp.findViewById(R.id.editTextEmail)).setText(name + "@example.com");
        ((EditText) signUp.findViewById(R.id.editTextUsername)).setText(name);
        ((EditText) signUp.findViewById(R.id.editTextPassword)).setText("secret123");
        signUp.findViewById(R.id.buttonSignUp).performClick();
        assertNotNull(PublicParams.CurrentAccount.getID());
        return PublicParams.CurrentAccount;
    }

    /** Another user, made and signed in straight through the services. */
    private Account account(String name) {
        // Creates and logs in the user through the services only, with the same password as
        // signUp, so no screen is involved.
        AccountServices.create(name + "@example.com", "secret123", name, explore);
        return AccountServices.do_login(name + "@example.com", "secret123", explore);
    }

    private Post post(Account who, String title) {
        // Every post is a 400x300 picture.jpg in the first category the service returns for the
        // author.
        Post p = new Post();
        p.setTitle(title);
        p.setFileName("picture.jpg");
        p.setHeight(300);
        p.setWidth(400);
        p.setCategory(PostCategoryServices.parseCategory(PostCategoryServices.getCategory(who, explore), explore).get(0).getID());
        return PostServices.Create(who, p, explore);
    }

    /** Takes a w x h photo with the camera the sheet offers; returns the shown avatar's side. */
    private int shoot(Activity edit, int w, int h) throws Exception {
        // Clears the shared list so the camera's output Uri indexes from 0. It writes a w x h JPEG
        // to that file before delivering RESULT_OK, then expects the side min(h, h*300/w) with
        // integer division: 400x300 gives 225, and 300x400 gives min(400, 400) = 400.
        MediaStoreProvider.files.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shoot";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        choose(edit, R.id.post_from_camera);
        Intent shot = shadowOf(edit).getNextStartedActivity();
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(MediaStoreProvider.files.get(Integer.parseInt(output.getLastPathSegment())), w, h);
        shadowOf(edit).receiveResult(shot, Activity.RESULT_OK, null);
        return avatarSize(edit, Math.min(h, h * 300 / w));
    }

    /** Taps the avatar button and the given item of its sheet. */
    private static void choose(Activity edit, int item) {
        // Clicks every sheet item with the given id; nothing is returned, so callers read the
        // started intent themselves.
        edit.findViewById(R.id.edit_avatar_button).performClick();
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == item) {
                sheet.performItemClick(null, i, item);
            }
        }
    }

    /** Waits for the avatar to show a square of the expected side; returns the side shown. */
    private int avatarSize(Activity edit, int expected) throws Exception {
        // Idles the main looper every 25 ms for up to 10 seconds and stops once the width equals
        // expected. On timeout it keeps the last bitmap seen, so the caller's size check fails
        // instead of this loop. It fails here if no bitmap ever showed or the shown one is not
        // square.
        ImageView avatar = (ImageView) edit.findViewById(R.id.user_avatar);
        Bitmap shown = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (avatar.getDrawable() instanceof BitmapDrawable) {
                shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
                if (shown.getWidth() == expected) {
                    break;
                }
            }
        }
        assertNotNull(shown);
        assertEquals("square", shown.getWidth(), shown.getHeight());
        return shown.getWidth();
    }

    private static File picture(File file, int w, int h) throws Exception {
        // Unlike UploadJobsTest's writeJpeg, it creates no parent folders; the files directory
        // used by every caller is the app's own. It returns the file so it can be added to the
        // provider's list in one expression.
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void changePassword(Activity privacy, String current, String chosen, String again) {
        ((EditText) privacy.findViewById(R.id.current_password)).setText(current);
        ((EditText) privacy.findViewById(R.id.new_password)).setText(chosen);
        ((EditText) privacy.findViewById(R.id.re_new_password)).setText(again);
        privacy.findViewById(R.id.save_button).performClick();
        // Settles so the result dialog or toast is shown before the caller reads it.
        settle();
    }

    /** Scrolls the profile to its end, as a finger would. */
    private void scrollToEnd(Activity profile) throws Exception {
        ScrollView scroll = (ScrollView) profile.findViewById(R.id.scroll_profile);
        // Scrolls by the content child's full height, which is at least the distance to the end.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        settle();
        // what the next frame's draw tells the listeners (Robolectric draws no frames)
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        settle();
    }

    /** The screen the last tap started, which must be the expected one. */
    private static Intent started(Activity from, Class<?> expected) {
        // A tap that started nothing leaves a null intent, which fails here with a
        // NullPointerException instead of an assertion message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The grid of the profile's current tab. */
    private static GridView shownGrid(Activity profile) {
        // Assumes the current tab's content is the first child of profile_content_layout; a
        // non-GridView there throws ClassCastException.
        return (GridView) ((ViewGroup) profile.findViewById(R.id.profile_content_layout)).getChildAt(0);
    }
}
