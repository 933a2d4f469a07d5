/*
 * Drives the app's push handling and device-group bookkeeping end to end against a local back end.
 * Before each test the server starts, the Services server property points at it, opening the
 * explore screen registers the device, and an account is created but not signed in. A shadow
 * replaces FirebaseInstanceId.getToken with a static token that each test can change, and group()
 * queries the device-group endpoint through Services. Screens are built with Robolectric and
 * driven by running the main looper with short sleeps, so that background replies can arrive.
 */
package com.solnoza.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.ProfileActivities.ProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.server.BackendServer;
import com.solnoza.services.AccountServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.Services;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Issue 12: a push message as Firebase hands it to MyFireBaseMessaging, and the device group that
 * sign-in and logout keep on the stand-in back end (GCM's device-group endpoint, through the
 * dagelan.server setting).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobsTest.DeviceToken.class)
public class PushJobsTest {
    private BackendServer server;
    private Application app;
    private Activity explore;

    /** The token Google's push service gives this device: that service can't be reached here. */
    @Implements(FirebaseInstanceId.class)
    public static class DeviceToken {
        /**
         * The token is static and shared by every test, so startApp resets it because some tests
         * change it or set it to null.
         */
        static String token;

        @Implementation
        public String getToken() {
            return token;
        }
    }

    @Before
    public void startApp() throws Exception {
        server = BackendServer.start(0);
        // This is set before any screen opens, because opening the explore screen already contacts
        // the back end to register the device.
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        DeviceToken.token = "token-of-this-phone";
        explore = open(ExploreActivity.class, new Intent()); // registers the device
        // This only creates the account; each test signs in itself, either through the login
        // screen or through do_login.
        AccountServices.create("ann@example.com", "secret1", "ann", explore);
    }

    @After
    public void stopServer() {
        // CurrentAccount is static and survives between tests, so it is reset to an empty account
        // here.
        PublicParams.CurrentAccount = new Account();
        System.clearProperty(Services.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void pushAboutAPostShowsANotificationWhoseTapOpensThatPost() throws Exception {
        // PostServices.Create below posts as the current account, so the login result is stored
        // there first.
        PublicParams.CurrentAccount = AccountServices.do_login("ann@example.com", "secret1", explore);
        Post post = new Post();
        post.setTitle("Cat in a box");
        post.setFileName("picture.jpg");
        post.setHeight(300);
        post.setWidth(400);
        post.setCategory(3);
        String id = PostServices.Create(PublicParams.CurrentAccount, post, explore).getId();

        // The post id arrives under post_id and the text under message; receive() checks that the
        // notification shows exactly that message.
        Intent tap = receive(new RemoteMessage.Builder("dagelan@gcm.googleapis.com")
                .addData("post_id", id).addData("message", "bob reacted to your post").build());
        assertEquals(PostSwipeActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the post id in the extra named postId.
        assertEquals(id, tap.getStringExtra("postId"));
        Activity viewer = open(PostSwipeActivity.class, tap);
        // The title loads in the background, so the looper runs up to 100 rounds, each with a 25
        // ms sleep (at least 2.5 s in all), until the view has text.
        for (int i = 0; i < 100 && text(viewer, R.id.post_item_title_swipe) == null; i++) idle();
        assertEquals("Cat in a box", text(viewer, R.id.post_item_title_swipe));
    }

    @Test
    public void pushWithoutAPostOpensExplore() throws Exception {
        // Without post_id, the tap goes to the explore screen instead.
        Intent tap = receive(new RemoteMessage.Builder("dagelan@gcm.googleapis.com").addData("message", "Fresh jokes!").build());
        assertEquals(ExploreActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void signInPutsThisPhoneInTheUsersGroupAndLogoutTakesItOut() throws Exception {
        signIn();
        assertNotNull("a group under the user's email", group("ann@example.com"));
        logOut();
        assertNull("the phone was its only device", group("ann@example.com"));
    }

    @Test
    public void signingInOnAnotherPhoneAddsItToTheGroupThatExists() throws Exception {
        signIn();
        // This is the key of the group created by the first phone's sign-in.
        String key = group("ann@example.com");
        // Changing the static token makes the next sign-in look like it comes from a different
        // device.
        DeviceToken.token = "token-of-another-phone";
        signIn();
        // The second device joins the existing group instead of creating a new key.
        assertEquals(key, group("ann@example.com"));
        // Logout removes only the current token, the second phone's, so the group keeps its key.
        logOut();
        assertEquals("the first phone stays in the group", key, group("ann@example.com"));
    }

    @Test
    public void signingInBeforeFirebaseHasGivenATokenPutsNoDeviceInAGroup() throws Exception {
        // A null token means Firebase has not issued one yet; sign-in must then register no device
        // in any group.
        DeviceToken.token = null;
        signIn();
        assertNull(group("ann@example.com"));
    }

    /** What Firebase does with a push: hands it to the app's messaging service. Returns the notification's tap. */
    private Intent receive(RemoteMessage push) throws Exception {
        // Each push gets a fresh service instance, created through Robolectric so it has a
        // context.
        MyFireBaseMessaging service = Robolectric.buildService(MyFireBaseMessaging.class).create().get();
        service.onMessageReceived(push);
        // The app posts its notification under id 100; if it used another id, shown would be null
        // and the next line would fail.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals(push.getData().get("message"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Under Robolectric, sending the content intent records the activity start on the
        // application, so the next started activity is the tap's target.
        shown.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    private void signIn() {
        LoginActivity login = (LoginActivity) open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
        // The click runs the app's own sign-in, which is what the group tests observe.
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(69, shadowOf(login).getResultCode());
    }

    private void logOut() {
        Activity profile = open(ProfileActivity.class, new Intent());
        // The logout option is reached through the more menu, so that menu is clicked first.
        profile.findViewById(R.id.layout_more_menu).performClick();
        profile.findViewById(R.id.logout_option).performClick();
        // Logout is expected to leave a current account without an ID.
        assertNull(PublicParams.CurrentAccount.getID());
    }

    /** The group's key as GCM's device-group endpoint tells it, or null when there is none. */
    private String group(String name) throws Exception {
        // The request goes through the app's own connection code, with an empty parameter map.
        String reply = Services.do_get_connection(
                "https://android.googleapis.com/gcm/notification?notification_key_name=" + name, new HashMap<String, String>(), explore);
        // A null reply means there is no group; otherwise the key is read from notification_key,
        // and getString throws if that field is missing.
        return reply == null ? null : new JSONObject(reply).getString("notification_key");
    }

    private Activity open(Class<? extends Activity> screen, Intent intent) {
        // setClass also changes the intent that was passed in; setup() takes the screen through
        // create, start and resume.
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        // Ten rounds with 25 ms sleeps give background start-up work about 250 ms to post its
        // results.
        for (int i = 0; i < 10; i++) idle();
        return activity;
    }

    private static void idle() {
        // Runs queued main-thread work, then sleeps so background threads can post more.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static String text(Activity screen, int id) {
        TextView view = (TextView) screen.findViewById(id);
        // Empty text counts as not shown yet, which keeps the polling loop going.
        return view == null || view.getText().length() == 0 ? null : view.getText().toString();
    }
}
