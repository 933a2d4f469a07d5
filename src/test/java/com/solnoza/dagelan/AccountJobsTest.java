/*
 * Drives the sign-in, email sign-up, Facebook sign-up and sign-in, logout and forgot-password
 * screens the way a user taps them, and checks the result codes, the static current account, the
 * stored account and the toasts or dialogs they leave behind. AppTestBase's @Before runs first and
 * opens Explore; installed() then drains the tutorial start so that navigate() reads only the
 * intent its own tap produces. The GraphRequests shadow captures the app's Graph calls, and
 * facebook() answers them by hand through the request's own callback. signOut() clears the SDK
 * login, the captured requests and the static account, so no state leaks into the next test.
 */
package com.solnoza.dagelan;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.FacebookActivity;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.ProfileActivities.ChangeUsernameActivity;
import com.solnoza.dagelan.ProfileActivities.EditProfileActivity;
import com.solnoza.dagelan.ProfileActivities.ProfileActivity;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.AccountServices;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs from the screens that start them, against the stand-in back end: sign in, sign
 * up with email, Facebook sign-up and sign-in (the real SDK; its sign-in page and Graph, which
 * can't be reached, answer through the SDK's own callbacks), forgot password.
 */
@Config(shadows = AccountJobsTest.GraphRequests.class)
public class AccountJobsTest extends AppTestBase {

    /** Keeps the Graph requests the app sends instead of sending them: Graph can't be reached here. */
    @Implements(GraphRequest.class)
    public static class GraphRequests {
        /**
         * Static because the shadow instance is per request while tests read across all of them;
         * it is emptied in signOut(), so within a test the last entry is the newest request.
         */
        static final List<GraphRequest> sent = new ArrayList<>();
        @RealObject
        private GraphRequest request;

        /**
         * Replaces sending: the request is only recorded, and the caller gets null instead of a
         * task.
         */
        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            sent.add(request);
            return null;
        }
    }

    @Before
    public void installed() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET); // granted at install on a device
        // Starting Explore in the base class already queued the tutorial intent; without taking it
        // here, the next getNextStartedActivity() in navigate() would return the tutorial instead
        // of the profile target.
        shadowOf(explore).getNextStartedActivity(); // the first run's tutorial
    }

    @After
    public void signOut() {
        LoginManager.getInstance().logOut();
        GraphRequests.sent.clear();
        // The signed-in account lives in a static field, so a test that signs in would otherwise
        // leave the next one signed in.
        PublicParams.CurrentAccount = new Account();
    }

    @Test
    public void signInFromTheNavigationBarReturns69AndKeepsTheAccount() {
        Account created = AccountServices.create("ann@example.com", "secret1", "ann", explore);
        Account edited = new Account();
        edited.setDescription("Knits scarves for cats");
        edited.setMaritalStatus("Married");
        edited.setLocation("Bandung");
        // Gives the account profile fields on the server, so the Edit Profile checks below can
        // only pass if sign-in loads what was saved rather than empty defaults.
        AccountServices.EditAccount(created, edited, null, explore); // saved earlier through Edit Profile
        String id = created.getID();
        // While signed out, the profile button leads to the login screen.
        LoginActivity login = (LoginActivity) open(LoginActivity.class, navigate(R.id.nav_profile));
        logIn(login, "ann@example.com", "secret1");
        assertTrue(login.isFinishing());
        // 69 is the code the login screen finishes with on success; the failure test shows 96 when
        // the user backs out instead.
        assertEquals(69, shadowOf(login).getResultCode());
        assertEquals(id, PublicParams.CurrentAccount.getID());
        // Besides the static field, the sign-in writes the account to Realm, and that copy is what
        // restart() relies on.
        assertEquals("ann", DagelanRealm.getRealmInstance(app).where(AccountInfo.class).findFirst().getUsername());
        Activity edit = open(EditProfileActivity.class, new Intent());
        assertEquals("Knits scarves for cats", ((EditText) edit.findViewById(R.id.edit_bio)).getText().toString());
        assertEquals("Married", ((Spinner) edit.findViewById(R.id.edit_relationship)).getSelectedItem().toString());
        assertEquals("Bandung", ((EditText) edit.findViewById(R.id.edit_location)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysBackReturns96() {
        AccountServices.create("ann@example.com", "secret1", "ann", explore);
        LoginActivity login = (LoginActivity) open(LoginActivity.class, navigate(R.id.nav_profile));
        logIn(login, "ann@example.com", "secret2");
        assertEquals("Oops! Wrong email or password. Please try again!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(PublicParams.CurrentAccount.getID());
        // After a failed attempt the screen stays open; only leaving it sets 96.
        login.onBackPressed();
        assertEquals(96, shadowOf(login).getResultCode());
    }

    @Test
    public void restartRestoresTheAccountAndLogoutClearsIt() {
        AccountServices.create("ann@example.com", "secret1", "ann", explore);
        logIn((LoginActivity) open(LoginActivity.class, navigate(R.id.nav_profile)), "ann@example.com", "secret1");
        String id = PublicParams.CurrentAccount.getID();

        // restart() clears the static account first, so the same id coming back proves it was
        // restored from storage during Application.onCreate.
        restart();
        assertEquals(id, PublicParams.CurrentAccount.getID());
        Intent own = navigate(R.id.nav_profile);
        // Once signed in, the same button leads to the own profile instead of login.
        assertEquals(ProfileActivity.class.getName(), own.getComponent().getClassName());
        Activity profile = open(ProfileActivity.class, own);
        // The logout option only becomes reachable after the more menu is opened.
        profile.findViewById(R.id.layout_more_menu).performClick();
        profile.findViewById(R.id.logout_option).performClick();
        assertNull(PublicParams.CurrentAccount.getID());

        // A second restart proves logout also cleared the stored copy, not only the static field.
        restart();
        assertNull(PublicParams.CurrentAccount.getID());
        assertEquals(LoginActivity.class.getName(), navigate(R.id.nav_profile).getComponent().getClassName());
    }

    @Test
    public void signUpFromLoginSignsTheNewAccountIn() {
        LoginActivity login = (LoginActivity) open(LoginActivity.class, navigate(R.id.nav_profile));
        login.findViewById(R.id.textViewSignUp).performClick();
        Intent toSignUp = shadowOf(login).getNextStartedActivity();
        SignUpActivity signUp = (SignUpActivity) open(SignUpActivity.class, toSignUp);
        signUp(signUp, "cat@example.com", "cat_lover", "meow123");
        // The sign-up screen finishes with the same success code 69 as login.
        assertEquals(69, shadowOf(signUp).getResultCode());
        assertEquals("cat_lover", PublicParams.CurrentAccount.getUsername());
        // Hands sign-up's result back to the login screen that started it; login then passes the
        // 69 on to its own caller.
        shadowOf(login).receiveResult(toSignUp, 69, null);
        assertTrue(login.isFinishing());
        assertEquals(69, shadowOf(login).getResultCode());
    }

    @Test
    public void signUpChecksShowTheirMessagesAndTakenNamesAreRefused() {
        AccountServices.create("ann@example.com", "secret1", "ann", explore);
        SignUpActivity signUp = (SignUpActivity) open(SignUpActivity.class, new Intent());
        // Each bad input is refused with its own toast: an email with no dot after the @, a
        // username with a space, and a password of five characters where seven are accepted.
        signUp(signUp, "cat@example", "cat_lover", "meow123");
        assertEquals("Oops! Wrong email inputted", ShadowToast.getTextOfLatestToast());
        signUp(signUp, "cat@example.com", "cat lover", "meow123");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops! Username may only contain"));
        signUp(signUp, "cat@example.com", "cat_lover", "meow1");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops! Your password is too short"));
        // Both a taken email and a taken username produce the same dialog; its negative button
        // dismisses it so the next attempt starts from a clean state.
        for (String[] taken : new String[][]{{"ann@example.com", "cat_lover"}, {"cat@example.com", "ann"}}) {
            signUp(signUp, taken[0], taken[1], "meow123");
            assertEquals("Oops! It seems like the username or email is already in use.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        assertFalse(signUp.isFinishing());
        assertNull(PublicParams.CurrentAccount.getID());
    }

    @Test
    public void facebookSignUpChoosesAFreeUsername() throws Exception {
        AccountServices.create("bob@example.com", "secret1", "bob", explore);
        SignUpActivity signUp = (SignUpActivity) open(SignUpActivity.class, new Intent());
        // Graph reports the name "Fanny Cat"; the app proposes "Fanny_Cat" as the username (the
        // space becomes an underscore) and opens the username chooser.
        Intent choose = facebook(signUp, new JSONObject().put("id", "10001").put("name", "Fanny Cat").put("email", "fanny@example.com"));
        assertEquals(ChangeUsernameActivity.class.getName(), choose.getComponent().getClassName());
        assertEquals("Fanny_Cat", PublicParams.CurrentAccount.getUsername());

        ChangeUsernameActivity change = (ChangeUsernameActivity) open(ChangeUsernameActivity.class, choose);
        chooseUsername(change, "bob");
        // A username that is already taken is refused with a toast and keeps the chooser open.
        assertEquals("Oops! It seems like this username is already taken. Please pick another username!", ShadowToast.getTextOfLatestToast());
        chooseUsername(change, "fanny");
        assertEquals(69, shadowOf(change).getResultCode());
        // The chooser's 69 is relayed through sign-up, as login does for sign-up.
        shadowOf(signUp).receiveResult(choose, 69, null);
        assertEquals(69, shadowOf(signUp).getResultCode());
        assertEquals("fanny", DagelanRealm.getRealmInstance(app).where(AccountInfo.class).findFirst().getUsername());
        // The profile lookup under the chosen name is expected to find the new account's data on
        // the server.
        assertEquals(1, new JSONArray(AccountServices.GetProfile("fanny", explore)).getJSONArray(1).length());
    }

    @Test
    public void facebookSignInOfAKnownAccountAndAGraphError() throws Exception {
        AccountServices.create("ann@example.com", "secret1", "ann", explore);
        SignUpActivity signUp = (SignUpActivity) open(SignUpActivity.class, new Intent());
        // Graph's error answer shows a toast, starts no screen and leaves the user signed out.
        assertNull(facebook(signUp, new FacebookRequestError(190, "OAuthException", "Error validating access token")));
        assertEquals("Oops! It seems like we can't get your email address or other data required to sign you up / in from Facebook",
                ShadowToast.getTextOfLatestToast());
        assertNull(PublicParams.CurrentAccount.getID());

        // A Facebook email matching an existing account signs into that account with its existing
        // username and opens no username chooser.
        assertNull(facebook(signUp, new JSONObject().put("id", "10002").put("name", "Ann Lee").put("email", "ann@example.com")));
        assertEquals(69, shadowOf(signUp).getResultCode());
        assertEquals("ann", PublicParams.CurrentAccount.getUsername());
    }

    @Test
    public void forgotPasswordFromTheTakenDialogReachesTheServer() {
        AccountServices.create("ann@example.com", "secret1", "ann", explore);
        SignUpActivity signUp = (SignUpActivity) open(SignUpActivity.class, new Intent());
        signUp(signUp, "ann@example.com", "ann2", "secret1");
        // The taken dialog's positive button leads to forgot password; sign-up finishes once it
        // has started that screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(signUp.isFinishing());
        Activity forgot = open(ForgotPasswordActivity.class, shadowOf(signUp).getNextStartedActivity());
        resetPassword(forgot, "ann@example.com");
        assertTrue(forgot.isFinishing());
        // The reset reaches the server, which records a mail addressed to the entered email.
        assertEquals("ann@example.com", server.mails.get(0).get("to"));
    }

    @Test
    public void forgotPasswordRefusesAnUnknownOrEmptyEmail() {
        Activity forgot = open(ForgotPasswordActivity.class, new Intent());
        resetPassword(forgot, "nobody@example.com");
        // Neither an unknown email nor an empty one closes the screen or sends mail; the empty one
        // fails the format check before any lookup.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Oops! We can't find an account with that email"));
        resetPassword(forgot, "");
        assertEquals("Oops! Wrong email inputted", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());
        assertTrue(server.mails.isEmpty());
    }

    /**
     * The Facebook button; the sign-in page, shown by the SDK, answers with a token for the app;
     * Graph answers the app's "me" request with me (JSON or an error). What the screen starts next.
     */
    private Intent facebook(SignUpActivity signUp, Object me) throws Exception {
        // The button makes the SDK start its own FacebookActivity, which is built here from that
        // intent.
        signUp.findViewById(R.id.buttonFacebook).performClick();
        Intent login = shadowOf(signUp).getNextStartedActivity();
        ActivityController<FacebookActivity> started = Robolectric.buildActivity(FacebookActivity.class, login);
        // The caller is set before setup() so the SDK activity knows which screen to answer.
        shadowOf(started.get()).setCallingActivity(signUp.getComponentName());
        FacebookActivity facebook = started.setup().get();
        settle();
        // The SDK shows its sign-in page as a WebView inside a dialog; it is found by searching
        // that dialog's view tree.
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The signed request is "sig." followed by a Base64 JSON payload carrying the user id; the
        // SDK reads the id from it.
        String user = "sig." + Base64.encodeToString("{\"user_id\":\"10001\"}".getBytes(UTF_8), Base64.NO_WRAP);
        // Simulates the page redirecting to the success URL, which hands the SDK the token
        // fbtoken.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=fbtoken&expires_in=5183999&signed_request=" + user);
        settle();
        // Forwards FacebookActivity's result to the sign-up screen as if it had returned; the
        // app's login callback then sends its Graph "me" request.
        shadowOf(signUp).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());

        // The newest captured request must carry the token from the redirect, which proves it is
        // the app's request made after sign-in.
        GraphRequest request = GraphRequests.sent.get(GraphRequests.sent.size() - 1);
        assertEquals("fbtoken", request.getAccessToken().getToken());
        // GraphResponse has no public constructor for building an answer, so one is made through
        // reflection.
        Constructor<GraphResponse> response = GraphResponse.class.getDeclaredConstructor(GraphRequest.class,
                HttpURLConnection.class, String.class, JSONObject.class, JSONArray.class, FacebookRequestError.class);
        response.setAccessible(true); // package-private
        // The JSON goes in as the graph object, or the error goes in as the error; the other slot
        // stays null, as in a real answer.
        request.getCallback().onCompleted(response.newInstance(request, null, me.toString(), me instanceof JSONObject ? me : null, null,
                        me instanceof FacebookRequestError ? me : null));
        settle();
        // Null when the app starts no screen, as it does after an error or when signing into a
        // known account.
        return shadowOf(signUp).getNextStartedActivity();
    }

    private void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
    }

    private static void signUp(SignUpActivity signUp, String email, String username, String password) {
        ((EditText) signUp.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) signUp.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) signUp.findViewById(R.id.editTextPassword)).setText(password);
        signUp.findViewById(R.id.buttonSignUp).performClick();
    }

    private static void chooseUsername(ChangeUsernameActivity change, String name) {
        // Clears earlier toasts so that a toast count above zero can only come from this save.
        ShadowToast.reset();
        ((EditText) change.findViewById(R.id.username)).setText(name);
        change.findViewById(R.id.save_username_button).performClick();
        // The name check completes asynchronously, so this polls until the screen finishes or a
        // toast appears.
        until(() -> change.isFinishing() || ShadowToast.shownToastCount() > 0);
    }

    private static void resetPassword(Activity forgot, String email) {
        ((EditText) forgot.findViewById(R.id.editTextEmail)).setText(email);
        forgot.findViewById(R.id.buttonResetPassword).performClick();
    }

    /** What the navigation bar's button starts. */
    private Intent navigate(int button) {
        // Returns null if the tap started nothing.
        explore.findViewById(button).performClick();
        return shadowOf(explore).getNextStartedActivity();
    }

    /** The app's next start: its Application starts afresh and Explore opens. */
    private void restart() {
        // Clearing the static account mimics the process ending, so only what the app stored can
        // bring the account back.
        PublicParams.CurrentAccount = new Account();
        app.onCreate();
        // Replaces the base class's explore, so later navigate() calls tap the new screen.
        explore = open(ExploreActivity.class, new Intent());
    }

    /**
     * Searches depth-first and returns the first view of the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // A leaf view fails the instanceof test on the first pass, so only groups are searched
        // further.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives up after 10 seconds without failing; the caller's next assertion then reports the
     * missing outcome.
     */
    private static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // Runs posted results on the main thread between short sleeps, giving background work
            // time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
