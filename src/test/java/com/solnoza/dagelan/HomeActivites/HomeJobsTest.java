/*
 * Robolectric tests that open the Home screen through the Explore screen's navigation buttons and
 * check its feed tabs, paging, pull to refresh and the actions on a feed row, against the server
 * that `Services.SERVER_PROPERTY` points at. `seed` and `postShared` create alice's posts and
 * shares through the service classes and leave the session signed out. `home` then starts the app,
 * optionally logs in, and opens `HomeSwipe`. `tab`, `row`, `menu`, `pull` and `scrollToEnd` drive
 * the UI. Each of them waits in `settle`, which runs the main looper while polling a condition
 * until a wall-clock limit. The tests share static state: `PublicParams.CurrentAccount`,
 * `CachedHomeContent`, `PENDING_ACTIONS` and the Realm account rows, which `freshFeeds` and
 * `signOut` reset.
 */
package com.solnoza.dagelan.HomeActivites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solnoza.adapter.ReactionFlyoutMenu;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.MoreActivities.ReportActivity;
import com.solnoza.dagelan.PostActivities.CommentActivity;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.PostListItem;
import com.solnoza.services.CommentServices;
import com.solnoza.services.PostLikesServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.ServerTestBase;
import com.solnoza.services.Services;
import com.solnoza.services.SubscribeServices;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import in.srain.cube.views.ptr.PtrFrameLayout;
import io.realm.Realm;
import org.zakariya.flyoutmenu.FlyoutMenuView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 6: the Home feeds and the actions on a feed row, from the navigation bar's Home button,
 * against the back end stand-in.
 */
@Config(qualifiers = "w360dp-h640dp")
public class HomeJobsTest extends ServerTestBase {
    /**
     * Kept in the order of the flyout menu's children, so child i sends REACTIONS[i]; the menu has
     * a seventh child, index 6, that removes the reaction.
     */
    private static final String[] REACTIONS = {"LAUGH", "SAD", "ANGEL", "DEVIL", "KISSFACE", "SHOCKEDFACE"};
    /** Tabs signed out (Featured, Hits, Grass) and signed in (Featured, Subscription, Hits, Grass). */
    private static final int FEATURED = 0, HITS = 1, SUBSCRIPTION = 1, SIGNED_IN_HITS = 2, SIGNED_IN_GRASS = 3;
    /**
     * Set by seed and used by postShared as the poster of every post, so each feed row in these
     * tests is alice's.
     */
    private Account alice;

    /**
     * Runs before each test because these fields are static and would otherwise carry one test's
     * cached feeds and queued actions into the next.
     */
    @Before
    public void freshFeeds() {
        PublicParams.CachedHomeContent = null;
        PublicParams.PENDING_ACTIONS.clear();
    }

    @Test
    public void feedsListRefreshAndPage() throws Exception {
        // 31 posts by alice, cat 0 to cat 30, each shared three times, with bob subscribed to her.
        seed(31, "bob");
        // The first post of Grass's first page is the newest, cat 30; carol's comment on it makes
        // every tab's first row read "1 comments".
        String newest = PostServices.ParseStringToListPost(PostServices.GetGrass(1, activity), activity).get(0).getId();
        PublicParams.CurrentAccount = signUp("carol");
        CommentServices.create(PublicParams.CurrentAccount, newest, "so true", activity);
        signOut();

        // Signed out there are three tabs, and the pager opens on Hits rather than on the first
        // tab.
        ViewPager pager = pager(home(null));
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(HITS, pager.getCurrentItem());
        // First-page sizes per signed-out tab: Featured and Hits show 30 of the 31 posts, Grass
        // 15.
        int[] pages = {30, 30, 15};
        for (int tab = 0; tab < 3; tab++) {
            ListView list = tab(pager, tab);
            assertEquals(pages[tab], list.getAdapter().getCount());
            View row = list.getChildAt(0);
            assertEquals("cat 30", text(row, R.id.post_item_title));
            assertEquals("alice", text(row, R.id.post_item_poster_username));
            assertEquals("0 reactions • 1 comments", text(row, R.id.post_item_stats));
            // A date such as two digits, a month word and a four-digit year.
            assertTrue(text(row, R.id.post_date).matches("\\d\\d \\w+ \\d{4}"));
            // fetched for the row after it shows, drawn when it is bound again: scrolled away and back
            PostListItem first = (PostListItem) list.getAdapter().getItem(0);
            // Top comments are fetched after the row is shown, so this waits up to 15 seconds for
            // them to reach the item.
            settle(() -> first.getTopComments().size() > 0, 15000);
            // Scrolling eight rows down and back rebinds row 0, and only a rebound row draws the
            // fetched comments; each step idles 16 ms of looper time.
            for (int at : new int[] {8, 0}) {
                list.setSelection(at);
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            }
            ViewGroup topComments = (ViewGroup) list.getChildAt(0).findViewById(R.id.top_comments);
            assertEquals("carol so true", ((TextView) topComments.getChildAt(0)).getText().toString());
        }
        // Three shares put the new post into all three signed-out feeds, so each pull should add
        // exactly one row.
        postShared("fresh", 3);
        for (int tab = 0; tab < 3; tab++) {
            ListView list = tab(pager, tab);
            pull(list);
            assertEquals(pages[tab] + 1, list.getAdapter().getCount());
            assertEquals("fresh", text(list.getChildAt(0), R.id.post_item_title));
            // 31 seeded posts plus "fresh" give 32 once every page has been loaded.
            assertEquals(32, scrollToEnd(list));
        }

        // Signed in as bob, who subscribes to alice, the pager has four tabs.
        pager = pager(home("bob"));
        assertEquals(4, pager.getAdapter().getCount());
        ListView subscription = tab(pager, SUBSCRIPTION);
        // This feed is built after "fresh" exists, so its first page already starts with it and
        // holds 30 rows.
        assertEquals(30, subscription.getAdapter().getCount());
        assertEquals("fresh", text(subscription.getChildAt(0), R.id.post_item_title));
        assertEquals(32, scrollToEnd(subscription));
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a whole post in view
    public void feedEndAndRefreshWithNothingNew() {
        // Two posts, so the whole feed fits in one page and the first scroll reaches the end.
        seed(2, "bob");
        ListView featured = tab(pager(home(null)), FEATURED);
        assertEquals(2, scrollToEnd(featured));
        assertEquals("You've reached the end of this category", ShadowToast.getTextOfLatestToast());
        // The last row is the oldest post, cat 0.
        assertEquals("cat 0", text(featured.getChildAt(featured.getChildCount() - 1), R.id.post_item_title));
        featured.setSelection(1); // scrolled again at the end: said once
        // The end toast was already shown, so scrolling again must not add a second toast.
        settle(() -> false, 100);
        assertEquals(1, ShadowToast.shownToastCount());

        featured.setSelection(0);
        settle(() -> false, 100);
        PtrFrameLayout frame = (PtrFrameLayout) featured.getParent();
        // Nothing new arrives, so pull's wait runs out on its two-second limit; settle's idle runs
        // only tasks already due, so the header's one-second delay passes only with the explicit
        // idleMainLooper below.
        pull(featured);
        assertTrue("the header waits a second", frame.isRefreshing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(frame.isRefreshing());
        assertEquals(2, featured.getAdapter().getCount());
        // Still two rows, newest first.
        assertEquals("cat 1", text(featured.getChildAt(0), R.id.post_item_title));
    }

    @Test
    public void reactionsOnARowAreSentShownAndKept() throws Exception {
        seed(1, "bob");
        // bob is signed in here, so Hits is at index 2.
        ListView hits = tab(pager(home("bob")), SIGNED_IN_HITS);
        View row = hits.getChildAt(0);
        String post = post(hits, 0);
        // Each reaction replaces the previous one, so the count stays at 1 on every pass.
        for (int i = 0; i < REACTIONS.length; i++) {
            ViewGroup menu = menu(row);
            assertEquals("six reactions and remove", 7, menu.getChildCount());
            menu.getChildAt(i).performClick();
            final String sent = REACTIONS[i];
            // Waits up to five seconds until the server reports the sent reaction for the
            // signed-in account.
            settle(() -> sent.equals(reaction(post)), 5000);
            assertEquals(sent, reaction(post));
            assertEquals("1 reactions • 0 comments", text(row, R.id.post_item_stats));
            assertEquals(ReactionFlyoutMenu.getReactionByCode(sent), shown(row));
        }
        // The last pass sent SHOCKEDFACE, so its toast is the latest.
        assertEquals("You are SHOCKED at cat 0", ShadowToast.getTextOfLatestToast());

        // Clearing the static cache makes the next Home screen reload as on a new start; bob's
        // Realm login is kept, so the signed-in tab layout applies.
        PublicParams.CachedHomeContent = null; // the app started again
        hits = tab(pager(home(null)), SIGNED_IN_HITS);
        // The row's button drawable is restored from the server's state and not from the earlier
        // screen.
        assertEquals(R.drawable.reaction_shocked, shown(hits.getChildAt(0)));
        assertEquals("1 reactions • 0 comments", text(hits.getChildAt(0), R.id.post_item_stats));
    }

    @Test
    public void removingAReaction() throws Exception {
        seed(1, "bob");
        ListView hits = tab(pager(home("bob")), SIGNED_IN_HITS);
        View row = hits.getChildAt(0);
        String post = post(hits, 0);
        menu(row).getChildAt(0).performClick();
        settle(() -> "LAUGH".equals(reaction(post)), 5000);

        // Child 6 is the remove entry.
        menu(row).getChildAt(6).performClick();
        settle(() -> reaction(post) == null, 5000);
        assertNull(reaction(post));
        assertEquals("Removing reaction from cat 0", ShadowToast.getTextOfLatestToast());
        assertEquals("0 reactions • 0 comments", text(row, R.id.post_item_stats));
        ((ArrayAdapter<?>) hits.getAdapter()).notifyDataSetChanged();
        settle(() -> false, 100);
        row = hits.getChildAt(0);
        assertEquals(R.drawable.reaction, shown(row));
        // Removing with no reaction left keeps the count at 0.
        menu(row).getChildAt(6).performClick(); // nothing left to remove
        assertEquals("0 reactions • 0 comments", text(row, R.id.post_item_stats));

        menu(row).getChildAt(1).performClick(); // a new reaction counts again
        settle(() -> "SAD".equals(reaction(post)), 5000);
        assertEquals("1 reactions • 0 comments", text(row, R.id.post_item_stats));
    }

    @Test
    public void signedOutReactionWaitsForLoginAndIsSentOnce() throws Exception {
        seed(2, "bob");
        // An empty title makes the toast read "You are SAD at " with nothing after it; as the
        // newest post it is row 0.
        postShared("", 3); // a post without a title, first in the list
        HomeSwipe home = home(null);
        ListView hits = tab(pager(home), HITS);
        String first = post(hits, 0), second = post(hits, 1);
        // Signed out, a reaction does not go to the server; it starts the login screen for a
        // result with request code 666.
        menu(row(hits, 0)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(666, asked.requestCode);
        // The login succeeds, but the Home screen has not yet received its result, so the queued
        // reaction is still held.
        login(asked.intent, "bob");
        assertNull("nothing sent before the login", reaction(first));
        // Delivering result code 69 is what makes the queued reaction go out.
        shadowOf(home).receiveResult(asked.intent, 69, null);
        settle(() -> "SAD".equals(reaction(first)), 5000);
        assertEquals("SAD", reaction(first));
        settle(() -> "You are SAD at ".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("You are SAD at ", ShadowToast.getTextOfLatestToast());
        assertEquals("1 reactions • 0 comments", text(row(hits, 0), R.id.post_item_stats));
        assertEquals(R.drawable.reaction_sad, shown(row(hits, 0)));

        // signed out again, a reaction on the other post: only that one is sent at the next login
        signOut();
        menu(row(hits, 1)).getChildAt(0).performClick();
        asked = shadowOf(home).getNextStartedActivityForResult();
        login(asked.intent, "bob");
        // The first post's reaction is deleted on the server before the result arrives, so a
        // replay of the earlier queued reaction would bring it back and fail the check below.
        PostLikesServices.delete(PublicParams.CurrentAccount, first, activity);
        shadowOf(home).receiveResult(asked.intent, 69, null);
        settle(() -> "LAUGH".equals(reaction(second)), 5000);
        assertEquals("LAUGH", reaction(second));
        assertNull("the first one is not sent again", reaction(first));

        // a failed login drops the waiting reaction
        signOut();
        menu(row(hits, 0)).getChildAt(3).performClick();
        asked = shadowOf(home).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText("bob@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("wrong");
        login.findViewById(R.id.buttonLogin).performClick();
        login.onBackPressed();
        // The login screen's own result after a wrong password and Back is passed on.
        shadowOf(home).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        assertEquals("Login Failed!", ShadowToast.getTextOfLatestToast());
        // After a good login only this KISSFACE is sent; the first post staying empty shows the
        // DEVIL queued before the failed login was dropped.
        menu(row(hits, 1)).getChildAt(4).performClick();
        asked = shadowOf(home).getNextStartedActivityForResult();
        login(asked.intent, "bob");
        shadowOf(home).receiveResult(asked.intent, 69, null);
        settle(() -> "KISSFACE".equals(reaction(second)), 5000);
        assertEquals("KISSFACE", reaction(second));
        assertNull(reaction(first));
    }

    @Test
    public void rowSharesCommentsReportsAndDeletesOwnPost() throws Exception {
        seed(1, "bob");
        // bob's own post comes after the seed, so it is the newest row in Grass.
        PublicParams.CurrentAccount = signUp("bob");
        String theirs = postPicture("theirs").getId();
        signOut();
        // Signed in as alice, whose cat 0 is Grass row 1.
        HomeSwipe home = home("alice");
        ListView grass = tab(pager(home), SIGNED_IN_GRASS);
        assertEquals("theirs", text(row(grass, 0), R.id.post_item_title));
        String mine = post(grass, 1);

        tap(row(grass, 1).findViewById(R.id.post_comment_button));
        ShadowActivity.IntentForResult comment = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CommentActivity.class.getName(), comment.intent.getComponent().getClassName());
        // The comment screen gets the row's post id under "postId".
        assertEquals(mine, comment.intent.getStringExtra("postId"));

        tap(row(grass, 0).findViewById(R.id.post_report_button));
        // The report sheet on bob's post has three items; on alice's own post it has a fourth, the
        // delete entry.
        assertEquals("no delete on another's post", 3, sheetItems());
        choose(R.id.report_as_spam);
        Intent report = shadowOf(home).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(home.getString(R.string.report_as_spam_title), report.getStringExtra("REPORT_MESSAGE"));
        // The report screen receives the chosen reason's title and the post id.
        assertEquals(theirs, report.getStringExtra("POST_ID"));

        // the picture as the image loader has it from an earlier download
        ImageLoader.getInstance().getDiskCache().save("https://images.app-host.example/image-api/media/uploads/bob/picture.jpg",
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The post is not in the first 30 of Hot before the share; the share point the share sends
        // brings it there.
        assertFalse(hot(theirs));
        tap(row(grass, 0).findViewById(R.id.post_share_button));
        settle(() -> hot(theirs), 5000);
        assertTrue("a share counts", hot(theirs));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title followed by " via :Dagelan App".
        assertEquals("theirs via :Dagelan App", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(row(grass, 1).findViewById(R.id.post_report_button));
        assertEquals(4, sheetItems());
        choose(R.id.delete_post);
        // The delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> false, 50);
        assertEquals("Your post has been deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grass.getAdapter().getCount());
        // The server's Grass now holds only bob's post.
        assertEquals(1, PostServices.ParseStringToListPost(PostServices.GetGrass(15, activity), activity).size());
    }

    @Test
    public void pullingLetsGoAtOnceAndTheNewPostsFollow() {
        seed(1, "bob");
        ViewPager pager = pager(home("bob"));
        for (int tab = 0; tab < 4; tab++) {
            // Opening each tab once loads its first page before "fresh" is posted.
            tab(pager, tab); // every feed's first page in
        }
        postShared("fresh", 3);
        for (int tab = 0; tab < 4; tab++) {
            ListView list = tab(pager, tab);
            int before = list.getAdapter().getCount();
            // release returns right after the finger is lifted, before any answer from the server.
            PtrFrameLayout frame = release(list);
            assertEquals("the screen is not held while the server answers", before, list.getAdapter().getCount());
            assertTrue(frame.isRefreshing());
            // Within two seconds the new post arrives and the header closes.
            settle(() -> !frame.isRefreshing(), 2000);
            assertEquals(before + 1, list.getAdapter().getCount());
            assertEquals("fresh", text(list.getChildAt(0), R.id.post_item_title));
        }
    }

    @Test
    public void aPageThatFailedToLoadIsAskedForAgainOnTheNextScroll() throws Exception {
        seed(31, "bob");
        ViewPager pager = pager(home("bob"));
        // First-page sizes per signed-in tab: Featured, Subscription and Hits show 30, Grass 15.
        int[] pages = {30, 30, 30, 15};
        for (int tab = 0; tab < 4; tab++) {
            tab(pager, tab); // every feed's first page in
        }
        for (int tab = 0; tab < 4; tab++) {
            ListView list = tab(pager, tab);
            assertEquals(pages[tab], list.getAdapter().getCount());
            // Port 0 gets a free port; once the socket closes at the end of the try, nothing
            // listens there, so the next page request fails.
            try (ServerSocket closed = new ServerSocket(0)) { // the back end out of reach for one page
                System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
            }
            // Selecting the last row asks for the next page, which fails; the count must stay
            // unchanged.
            list.setSelection(pages[tab] - 1);
            settle(() -> false, 1000);
            assertEquals(pages[tab], list.getAdapter().getCount());
            System.setProperty(Services.SERVER_PROPERTY, server.url());
            // With the server restored, scrolling to the end again asks for the same page, and all
            // 31 rows arrive.
            assertEquals(31, scrollToEnd(list));
        }
    }

    /** As the profile's logout leaves it. */
    private void signOut() {
        // Deletes the stored AccountInfo rows in a Realm transaction and replaces the current
        // account with an empty Account, so the next screens find no login.
        Realm realm = DagelanRealm.getRealmInstance(activity);
        realm.beginTransaction();
        realm.delete(AccountInfo.class);
        realm.commitTransaction();
        PublicParams.CurrentAccount = new Account();
    }

    /** alice posts n pictures "cat 0".. (each shared three times: in Hits and Featured too); the reader subscribes to her. */
    private void seed(int n, String reader) {
        // With seed(2, "bob"), alice posts cat 0 and then cat 1, so cat 1 is the newest.
        alice = signUp("alice");
        for (int i = 0; i < n; i++) {
            postShared("cat " + i, 3);
        }
        signUp(reader);
        // Subscribes the current account to alice, which fills the reader's Subscription tab once
        // signed in.
        SubscribeServices.doSubscribe(PublicParams.CurrentAccount, PublicParams.CurrentAccount.getID(), alice.getID(), activity);
        signOut();
    }

    private String postShared(String title, int shares) {
        // Posts and shares as alice, then restores the caller's account, so the caller's sign-in
        // state is unchanged.
        Account was = PublicParams.CurrentAccount;
        PublicParams.CurrentAccount = alice;
        String id = postPicture(title).getId();
        for (int k = 0; k < shares; k++) {
            PostServices.SetSharePoint(id, PublicParams.CurrentAccount, activity);
        }
        PublicParams.CurrentAccount = was;
        return id;
    }

    /** The app's start, signed in through the navigation bar's profile button if a name is given, then its Home button. */
    private HomeSwipe home(String signIn) {
        // The first run of Explore may also start a tutorial; navigate skips past it.
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, new Intent()).setup().get();
        if (signIn != null) {
            login(navigate(explore, R.id.nav_profile), signIn);
        }
        Intent intent = navigate(explore, R.id.nav_home);
        assertEquals(HomeSwipe.class.getName(), intent.getComponent().getClassName());
        // visible() attaches and lays out the views so list rows exist; the 300 ms settle lets the
        // first load begin.
        HomeSwipe home = Robolectric.buildActivity(HomeSwipe.class, intent).setup().visible().get();
        settle(() -> false, 300);
        return home;
    }

    private static Intent navigate(android.app.Activity from, int button) {
        from.findViewById(button).performClick();
        Intent intent;
        // Started intents without a component are skipped until the one for a screen class
        // appears.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent.getComponent() == null); // Explore's tutorial on the first run comes first
        return intent;
    }

    /** The login screen started with this intent, filled in and sent; its result code. */
    private static LoginActivity login(Intent intent, String name) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(name + "@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret");
        login.findViewById(R.id.buttonLogin).performClick();
        // A successful login finishes with result code 69, the code the tests then deliver to the
        // Home screen.
        assertEquals(69, shadowOf(login).getResultCode());
        return login;
    }

    private static ViewPager pager(HomeSwipe home) {
        return (ViewPager) home.findViewById(R.id.home_slider);
    }

    private static String post(ListView list, int position) {
        return ((PostListItem) list.getAdapter().getItem(position)).getPost().getId();
    }

    /** The reaction of the signed-in account on the post, as the server keeps it. */
    private String reaction(String post) {
        // getIsLiked holds the reaction code such as "SAD", or null when the account has none on
        // the post.
        return PostServices.getById(post, activity).getIsLiked();
    }

    private boolean hot(String post) {
        // Looks only at the first 30 posts of the Hot list.
        for (Post p : PostServices.ParseStringToListPost(PostServices.getHot(30, activity), activity)) {
            if (p.getId().equals(post)) {
                return true;
            }
        }
        return false;
    }

    /** The row of that position, scrolled into view. */
    private static View row(ListView list, int position) {
        list.setSelection(position);
        settle(() -> false, 50);
        // The list keeps children only for visible rows, so the child index is the position minus
        // the first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row's reaction button; the menu it shows. */
    private static ViewGroup menu(View row) {
        row.findViewById(R.id.post_like_button).performClick();
        // The reaction button opens a popup, taken from the application's shadow as the latest one
        // shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        settle(() -> false, 50);
        ViewGroup menu = (ViewGroup) popup.getContentView();
        // Each menu child must be laid out with a nonzero width and is drawn into an off-screen
        // 100 by 100 bitmap, so a child that cannot draw fails here.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < menu.getChildCount(); i++) {
            assertTrue(menu.getChildAt(i).getWidth() > 0);
            menu.getChildAt(i).draw(canvas);
        }
        return menu;
    }

    /** The drawable the reaction button shows. */
    private static int shown(View row) throws Exception {
        // FlyoutMenuView keeps its button drawable in a private field, read by reflection;
        // Robolectric's drawable shadow gives the resource ID it was created from.
        java.lang.reflect.Field f = FlyoutMenuView.class.getDeclaredField("buttonDrawable");
        f.setAccessible(true);
        return shadowOf((Drawable) f.get(row.findViewById(R.id.post_like_button))).getCreatedFromResId();
    }

    private static void tap(View button) {
        long t = SystemClock.uptimeMillis();
        // A real touch pair, down and up 50 ms apart, at (5, 5) inside the view.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        settle(() -> false, 50);
    }

    private static int sheetItems() {
        return ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview)).getAdapter().getCount();
    }

    private static void choose(int item) {
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == item) {
                // Clicks the entry with that menu ID, passing the ID as the item id and no view.
                sheet.performItemClick(null, i, item);
            }
        }
        settle(() -> false, 50);
    }

    private static ListView tab(ViewPager pager, int tab) {
        pager.setCurrentItem(tab);
        settle(() -> false, 100);
        // Finds the list in the fragment of that page after switching to it, then waits up to five
        // seconds for its first rows.
        ListView list = (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.post_list);
        settle(() -> list.getChildCount() > 0, 5000);
        return list;
    }

    /** Drags the list down from its top and lets go, then waits for the refresh. */
    private static void pull(ListView list) {
        int before = list.getAdapter().getCount();
        PtrFrameLayout frame = release(list);
        // Done when the row count changes and the header has closed, or after two seconds.
        settle(() -> list.getAdapter().getCount() != before && !frame.isRefreshing(), 2000);
    }

    /** Drags the list down from its top and lets go; the pull layout. */
    private static PtrFrameLayout release(ListView list) {
        PtrFrameLayout frame = (PtrFrameLayout) list.getParent();
        // no scroll animation: the paused test clock would never let it end
        frame.setDurationToClose(0);
        frame.setDurationToCloseHeader(0);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then moves from y 30 to y 610 in steps of 20 (30 moves), then up at y 610:
        // a 600-pixel drag spread over 700 ms of event time.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 610; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 610, 0));
        return frame;
    }

    /** Scrolls to the last row until no more rows come; the number of rows then. */
    private static int scrollToEnd(ListView list) {
        int count;
        do {
            count = list.getAdapter().getCount();
            // Selecting the last row loads the next page; for example 30 rows, select 29, 31
            // arrive; the next pass selects 30, nothing new comes within three seconds, and 31 is
            // returned.
            list.setSelection(count - 1);
            int was = count;
            settle(() -> list.getAdapter().getCount() != was, 3000);
        } while (list.getAdapter().getCount() != count);
        return count;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void settle(BooleanSupplier done, long millis) {
        // Each pass runs the main-looper tasks that are due, then sleeps 20 ms so background work
        // can post its results; with a condition that stays false it is a fixed pause of millis.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // two rows in view
    public void aPictureThatFailsOnAnyRowOffersARetryThere() throws Exception {
        seed(2, "bob");
        HomeSwipe home = home(null);
        ListView hits = tab(pager(home), HITS);
        // More than one row is bound, so the first row is not the last one bound and the failure
        // handling is checked on any row.
        assertTrue("not the last row bound", hits.getChildCount() > 1);
        View spinner = hits.getChildAt(0).findViewById(R.id.loading_spinner);
        android.widget.ImageView picture = (android.widget.ImageView) hits.getChildAt(0).findViewById(R.id.post_item_image);
        // alice's picture is not in the cache, so its load fails, the spinner hides and the
        // picture is tagged with the retry drawable.
        settle(() -> spinner.getVisibility() == View.GONE && picture.getTag() != null, 5000);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(R.drawable.tap_to_retry, picture.getTag());

        // the picture as the image loader has it once the network is back
        shadowOf(home).clearNextStartedActivities();
        ImageLoader.getInstance().getDiskCache().save("https://images.app-host.example/image-api/media/uploads/alice/picture.jpg",
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // A tap on a failed picture retries the load instead of opening the post.
        picture.performClick();
        settle(() -> picture.getTag() == null, 5000);
        assertNull("the picture came", picture.getTag());
        assertNull("a retry, not the post", shadowOf(home).getNextStartedActivity());
        assertEquals(View.GONE, spinner.getVisibility());
        // With the picture loaded, a tap opens the post screen.
        picture.performClick();
        assertEquals(com.solnoza.dagelan.PostActivities.PostSwipeActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
