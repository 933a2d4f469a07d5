/*
 * Starts the app the way the launcher does and checks device registration, the tutorial shown
 * once, the category tabs, the paged Explore grid, opening a post and the search box against the
 * local back end. The app's AsyncTasks are routed to a paused executor, so server replies run only
 * when a test calls background.runAll() or the settle(Activity) loop. postAs() fills the server by
 * signing in as a user and posting, then signs out again. The static category cache is cleared
 * before each test and cleared again wherever a test wants a fresh app start, while leaving it set
 * models Explore reopening in the same run.
 */
package com.solnoza.dagelan.ExploreActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.solnoza.dagelan.OpeningActivities.TutorialActivity;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.SearchActivities.SearchResultActivity;
import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Account;
import com.solnoza.entity.Category;
import com.solnoza.entity.Post;
import com.solnoza.entity.PostItem;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.server.BackendServer;
import com.solnoza.services.AccountServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.Services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4: the app's start, the first run with its tutorial, the Explore screen and its search box,
 * as a new user runs them against the back end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {
    /**
     * Category ids sent with posts; the tests show FUNNY's posts under tab 0 and ANIMALS's under
     * tab 1.
     */
    private static final int FUNNY = 3, ANIMALS = 4;
    private BackendServer server;
    private Context app;
    /** The app's background tasks run only when the test lets them (the server's answers). */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // Every AsyncTask the app starts is held until the test runs it, so the test can see the
        // screen before and after a reply.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The cached category content is static and would carry one test's posts into the next.
        PublicParams.CachedCategoryContent = null;
    }

    @After
    public void stopServer() {
        // Drops any tasks still queued, so none run after the server has stopped.
        background.shutdownNow();
        PublicParams.CurrentAccount = new Account();
        System.clearProperty(Services.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void firstStartRegistersTheDeviceAndShowsTheTutorialOnce() throws Exception {
        ExploreActivity explore = start();
        // Read before settle() so the comparison after the second start shows that the device
        // keeps its id.
        String device = Utility.getDeviceData(explore).getDeviceID();
        settle(explore);
        // The four tabs appear only after the server accepts the device's registration.
        assertEquals("the server took the device's key: its categories show", 4, tabs(explore).getChildCount());
        Intent tutorialIntent = shadowOf(explore).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().visible().get();
        ViewPager pages = (ViewPager) tutorial.findViewById(R.id.tutorial_slider);
        assertEquals(6, pages.getAdapter().getCount());
        // Moving to the last of the six pages checks that its image is present; then the start
        // button closes the tutorial.
        pages.setCurrentItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pages.findViewById(R.id.tutorial_image));
        tutorial.findViewById(R.id.start_button).performClick();
        assertTrue(tutorial.isFinishing());

        ExploreActivity again = start();
        // The tutorial intent is started only once; the second launch starts nothing.
        assertNull("no tutorial at the second start", shadowOf(again).getNextStartedActivity());
        assertEquals(device, Utility.getDeviceData(again).getDeviceID());
    }

    @Test
    public void exploreShowsEachCategorysPostsPagesSwitchesAndOpensAPost() throws Exception {
        settle(start());
        postAs("poster", FUNNY, 31);
        postAs("other", ANIMALS, 1);
        // Clearing the cache makes the next start load from Realm and the server, as after a
        // process restart.
        PublicParams.CachedCategoryContent = null; // a new start of the app

        ExploreActivity explore = start();
        // Realm already holds the categories from the first start, so tab names show before any
        // reply runs.
        assertEquals("the tabs kept in Realm show before the server answers", "Funny", name(explore, 0));
        settle(explore);
        assertEquals(4, tabs(explore).getChildCount());
        assertEquals("Daily", name(explore, 3));
        assertEquals(View.VISIBLE, marker(explore, 0));
        assertEquals(View.INVISIBLE, marker(explore, 1));
        List<PostItem> shown = shown(explore);
        // the first page, the older one on scroll, and at the end of Funny settle() sees no more asking
        assertEquals(31, shown.size());
        // Newest first: of 31 posts numbered 0 to 30, number 30 comes first and number 0 comes
        // last.
        assertEquals("poster 30", shown.get(0).getTitle());
        assertEquals("poster 0", shown.get(30).getTitle());

        List<View> cells = new ArrayList<>();
        find(explore.findViewById(R.id.category_content), R.id.grid_image_item, cells);
        // Tapping the second cell opens the post viewer with that post's id and its grid position,
        // 1.
        cells.get(1).performClick();
        Intent open = shadowOf(explore).getNextStartedActivity();
        assertEquals(PostSwipeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(shown.get(1).getId(), open.getStringExtra("postId"));
        assertEquals(1, open.getIntExtra("position", -1));

        // Switching tabs moves the selection marker and replaces the grid's posts with that
        // category's.
        tabs(explore).getChildAt(1).performClick();
        settle(explore);
        assertEquals(View.INVISIBLE, marker(explore, 0));
        assertEquals(View.VISIBLE, marker(explore, 1));
        assertEquals("other 0", shown(explore).get(0).getTitle());
        assertEquals(1, shown(explore).size());
    }

    @Test
    public void noCategoriesYetAnEmptyCategoryAndExploreOpenedAgain() throws Exception {
        ExploreActivity explore = start();
        // On a first start, with nothing in Realm, there are no tabs until the server answers.
        assertEquals("no categories before the server answers", 0, tabs(explore).getChildCount());
        settle(explore);
        assertEquals(4, tabs(explore).getChildCount());
        assertEquals(4, DagelanRealm.getRealmInstance(app).where(Category.class).findAll().size());
        assertEquals("Funny has no posts yet", 0, shown(explore).size());

        postAs("poster", FUNNY, 2);
        tabs(explore).getChildAt(2).performClick(); // Sport: no posts
        settle(explore);
        assertEquals(0, shown(explore).size());
        tabs(explore).getChildAt(0).performClick();
        settle(explore);
        assertEquals(titles("poster 1", "poster 0"), titles(shown(explore)));

        // opened again in the same run (after a logout, from a notification): the posts held show at
        // once, a newer one comes on top
        postAs("later", FUNNY, 1);
        // The cache is kept, so this Explore shows the held posts immediately, before any request
        // runs.
        ExploreActivity again = Robolectric.buildActivity(ExploreActivity.class, new Intent()).setup().visible().get();
        assertEquals(titles("poster 1", "poster 0"), titles(shown(again)));
        // Running the fetch alone does not change the list, because its result is only applied on
        // the main looper.
        background.runAll();
        assertEquals("the grid's list takes the new post on the UI thread", titles("poster 1", "poster 0"), titles(shown(again)));
        settle(again);
        assertEquals(titles("later 0", "poster 1", "poster 0"), titles(shown(again)));
    }

    @Test
    public void onePageIsAskedForAtATimeFromTheFirstOnAndAfterExploreOpensAgain() throws Exception {
        settle(start());
        postAs("poster", FUNNY, 100);
        PublicParams.CachedCategoryContent = null; // a new start of the app

        ExploreActivity explore = start();
        // Runs the first page's request; its result has not yet been applied on the main thread.
        background.runAll(); // the first page's reply is in; its onPostExecute waits on the main looper
        AsymmetricGridView grid = (AsymmetricGridView) explore.findViewById(R.id.category_content);
        // Gives the grid a measured layout at its own size before the first page is applied.
        grid.requestLayout();
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        settle(explore);
        List<String> shown = titles(shown(explore));
        // With 100 posts, only as many pages are fetched as the screen asks for; the rest wait for
        // a scroll.
        assertTrue("the older pages wait for a scroll", shown.size() < 100);
        assertEquals("no post shows twice", new HashSet<>(shown).size(), shown.size());

        // opened again with nothing new: the held posts show, and a scroll still brings the older ones,
        // also after a scroll whose request failed
        ExploreActivity again = Robolectric.buildActivity(ExploreActivity.class, new Intent()).setup().visible().get();
        settle(again);
        grid = (AsymmetricGridView) again.findViewById(R.id.category_content);
        // Port 1 on the loopback address has no server, so the scroll's request fails; the next
        // scroll, pointed back at the real server, must still bring the remaining posts.
        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:1"); // no back end there
        // Selecting the last item acts as a scroll to the end, which asks for the next page.
        grid.setSelection(grid.getCount() - 1);
        settle(again);
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        grid.setSelection(grid.getCount() - 1);
        settle(again);
        shown = titles(shown(again));
        // All 100 posts arrive once each: the failed request neither skipped nor repeated a page.
        assertEquals(100, new HashSet<>(shown).size());
        assertEquals(100, shown.size());
    }

    @Test
    public void searchBoxOpensResultsForThreeLettersAndWarnsOfShorterOnes() throws Exception {
        ExploreActivity explore = start();
        // Draining the tutorial intent here lets the later checks see only what the search starts.
        assertEquals(TutorialActivity.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
        EditText search = (EditText) explore.findViewById(R.id.search_form);
        search.setText("ab");
        // Two letters are refused with a toast and start nothing; three letters open the results
        // screen with the keyword in the "key" extra.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Oops! Your keyword is too short. Please provide a longer keyword! :D", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(explore).getNextStartedActivity());

        search.setText("cat");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = shadowOf(explore).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("cat", results.getStringExtra("key"));
    }

    private static List<String> titles(String... titles) {
        return Arrays.asList(titles);
    }

    private static List<String> titles(List<PostItem> items) {
        List<String> out = new ArrayList<>();
        for (PostItem item : items) out.add(item.getTitle());
        return out;
    }

    private void postAs(String name, int category, int count) {
        // A bare activity serves only as the context the services need.
        Activity a = Robolectric.buildActivity(Activity.class).get();
        AccountServices.create(name + "@example.com", "secret", name, a);
        // Posts are created as the current account, so that account is signed in for the loop and
        // cleared again at the end.
        PublicParams.CurrentAccount = AccountServices.do_login(name + "@example.com", "secret", a);
        for (int i = 0; i < count; i++) {
            Post p = new Post();
            p.setTitle(name + " " + i);
            p.setFileName("picture.jpg");
            // Each post gets a title "name i", so "poster 30" is the last of 31 posts and, being
            // newest, shows first.
            p.setHeight(300);
            p.setWidth(400);
            p.setCategory(category);
            assertNotNull(PostServices.Create(PublicParams.CurrentAccount, p, a));
        }
        PublicParams.CurrentAccount = new Account();
    }

    /** The launcher's start: the splash hands on to Explore, which is created and shown. */
    private ExploreActivity start() throws Exception {
        // The launcher's intent points at the splash screen, whose class is loaded by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The splash finishes at once and passes Explore its intent, which is then built and
        // shown.
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ExploreActivity.class, next).setup().visible().get();
    }

    /** Lets the server answer until Explore shows its grid and asks nothing more; fails if it keeps asking. */
    private void settle(Activity explore) throws Exception {
        AsymmetricGridViewAdapter<?> rows = (AsymmetricGridViewAdapter<?>) ((AsymmetricGridView) explore.findViewById(R.id.category_content)).getAdapter();
        int quiet = 0;
        // Ends after five quiet rounds in a row or after 200 rounds; a round counts as quiet only
        // when no queued task ran and the grid has laid out rows for its items, or has none to
        // show.
        for (int round = 0; round < 200 && quiet < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Rows are built on a separate thread, so the row count lags behind the adapter's item
            // count.
            Thread.sleep(10); // the grid sorts its items into rows on a thread of its own
            boolean shown = rows.getWrappedAdapter().getCount() == 0 || rows.getRowCount() > 0;
            quiet = background.runAll() == 0 && shown ? quiet + 1 : 0;
        }
        // Fewer than five means Explore kept issuing requests, or never built rows, for all 200
        // rounds.
        assertEquals("Explore stops asking the server", 5, quiet);
    }

    private static List<PostItem> shown(Activity explore) {
        AsymmetricGridView grid = (AsymmetricGridView) explore.findViewById(R.id.category_content);
        // The grid wraps the list adapter that holds the posts; the items are read from the
        // wrapped one.
        ListAdapter posts = ((AsymmetricGridViewAdapter<?>) grid.getAdapter()).getWrappedAdapter();
        List<PostItem> items = new ArrayList<>();
        for (int i = 0; i < posts.getCount(); i++) items.add((PostItem) posts.getItem(i));
        return items;
    }

    private static void find(View view, int id, List<View> out) {
        // Collects every match in the tree, including nested ones, in depth-first order.
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, out);
    }

    private static int marker(Activity explore, int tab) {
        // Only the selected tab's marker is visible.
        return tabs(explore).getChildAt(tab).findViewById(R.id.category_selected).getVisibility();
    }

    private static LinearLayout tabs(Activity explore) {
        return (LinearLayout) explore.findViewById(R.id.category_list);
    }

    private static String name(Activity explore, int tab) {
        return ((TextView) tabs(explore).getChildAt(tab).findViewById(R.id.category_name)).getText().toString();
    }
}
