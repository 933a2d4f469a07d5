/*
 * Tests the search screens end to end: accounts, posts and comments are made through the inherited
 * helpers and services, then SearchMenuActivity, SearchResultActivity and TopSomethingActivity are
 * opened and judged by their views, toasts, log lines and the intents they start. Their data
 * arrives asynchronously, so checks wait: waitFor polls a condition while idling the main looper,
 * and idleFor idles a fixed number of rounds with short sleeps. Touches are MotionEvents
 * dispatched to the root view at the view's centre, so touch listeners and gesture handling that
 * performClick would skip are exercised. only pops exactly one started intent and checks its
 * screen.
 */
package com.solnoza.dagelan.SearchActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnoza.adapter.ImageAdapter;
import com.solnoza.adapter.SubscribeAdapter;
import com.solnoza.adapter.TopUserAdapter;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.HomeActivites.HomeSwipe;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.ProfileActivities.ProfileActivity;
import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.AccountServices;
import com.solnoza.services.CommentServices;
import com.solnoza.services.ServerTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Search (issue 9) against the back end stand-in: the search tab from the navigation bar, the
 * results for a keyword, and the full top-user lists; taps go through the window as a finger's do.
 */
public class SearchJobsTest extends ServerTestBase {

    @Test
    public void searchTabFromTheBarSearchesAndPreviewsTopUsers() throws Exception {
        // ann makes two posts and bob none, and bob makes one comment and ann none, which gives
        // the orders expected below: contributors ann then bob, commenters bob then ann.
        signUp("ann");
        String post = postPicture("cat one").getId();
        postPicture("cat two");
        Account bob = signUp("bob");
        CommentServices.create(bob, post, "nice", activity);

        Activity explore = open(ExploreActivity.class, new Intent());
        // Drops whatever explore started while opening, so the next started intent is the search
        // tab's.
        shadowOf(explore).clearNextStartedActivities();
        explore.findViewById(R.id.nav_search).performClick();
        final SearchMenuActivity menu = (SearchMenuActivity) open(SearchMenuActivity.class, shadowOf(explore).getNextStartedActivity());
        // Each message under these tags is one username, so two lines mean both users of the
        // commenter list have arrived.
        waitFor(() -> ShadowLog.getLogsForTag("Top Comment").size() == 2);
        assertEquals("[ann, bob]", logged("Top Contrib"));
        assertEquals("[bob, ann]", logged("Top Comment"));

        EditText bar = (EditText) menu.findViewById(R.id.search_bar);
        // A two-letter keyword is refused with a toast and starts nothing; the three-letter "cat"
        // below goes through.
        bar.setText("ca");
        menu.findViewById(R.id.search_button).performClick();
        assertEquals("Oops! Your keyword is too short. Please provide a longer keyword! :D", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
        bar.setText("cat");
        // The keyboard's search action submits as well, without the button.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent results = shadowOf(menu).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("cat", results.getStringExtra("key"));

        tap(menu.findViewById(R.id.go_to_top_contibutor));
        assertEquals("contributor", only(menu, TopSomethingActivity.class).getStringExtra("type"));
        tap(menu.findViewById(R.id.top_commenter_layout));
        assertEquals("commenter", only(menu, TopSomethingActivity.class).getStringExtra("type"));

        // Back leads to HomeSwipe and finishes the search menu rather than only popping it.
        menu.onBackPressed();
        only(menu, HomeSwipe.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void searchResultsShowMatchingPostsAndUsersAndOpenThem() throws Exception {
        // Searching "cat" must match only the capitalised "Cat on a mat" post, not "dog", so the
        // grid ends with one item.
        signUp("catfan");
        String cat = postPicture("Cat on a mat").getId();
        postPicture("dog");
        signUp("bob");

        SearchResultActivity results = (SearchResultActivity) open(SearchResultActivity.class, new Intent().putExtra("key", "cat"));
        GridView grid = (GridView) results.findViewById(R.id.search_grid_post);
        waitFor(() -> grid.getCount() == 1);
        assertEquals("cat", ((EditText) results.findViewById(R.id.search_form)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.grid_image_item).performClick();
        Intent viewer = only(results, PostSwipeActivity.class);
        // The viewer gets the tapped post's id followed by ",0".
        assertEquals(cat + ",0", viewer.getStringExtra("listPosts"));

        results.findViewById(R.id.layout_search_user).performClick();
        // The user tab swaps the same grid's adapter to SubscribeAdapter; waiting for both the
        // adapter and a count of 1 (catfan only, not bob) avoids reading the post page, and the
        // idle lets the row be laid out.
        waitFor(() -> grid.getAdapter() instanceof SubscribeAdapter && grid.getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        View row = grid.getChildAt(0);
        assertEquals("catfan", ((TextView) row.findViewById(R.id.subscribe_uname)).getText().toString());
        assertEquals("0 Subscriber", ((TextView) row.findViewById(R.id.subscribe_detail)).getText().toString());
        row.findViewById(R.id.subscribe_uname).performClick();
        assertEquals("catfan", only(results, PublicProfileActivity.class).getStringExtra("username"));
    }

    @Test
    public void subscribeThenUnsubscribeFromTheResults() throws Exception {
        signUp("catfan");
        Account bob = signUp("bob");
        // A fresh Account stands for no sign-in, so the subscribe click below must fail with the
        // toast.
        PublicParams.CurrentAccount = new Account(); // signed out
        SearchResultActivity results = (SearchResultActivity) open(SearchResultActivity.class, new Intent().putExtra("key", "catfan"));
        results.findViewById(R.id.layout_search_user).performClick();
        GridView grid = (GridView) results.findViewById(R.id.search_grid_post);
        waitFor(() -> grid.getAdapter() instanceof SubscribeAdapter && grid.getCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        View button = grid.getChildAt(0).findViewById(R.id.subscribe_button);
        button.performClick();
        assertEquals("Oops! There seem to be a problem following this user. Please try again later!", ShadowToast.getTextOfLatestToast());

        // Signing in is just replacing the static account; each following click toggles the
        // server's is_subscribe flag for catfan and the button's drawable together, 0 to 1 with
        // subscribe_active, then back to 0 with subscribe.
        PublicParams.CurrentAccount = bob;
        assertEquals("0", field(AccountServices.searchUser("catfan", 15, 0, activity), 0, "is_subscribe"));
        button.performClick();
        assertEquals("1", field(AccountServices.searchUser("catfan", 15, 0, activity), 0, "is_subscribe"));
        assertEquals(R.drawable.subscribe_active, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals("0", field(AccountServices.searchUser("catfan", 15, 0, activity), 0, "is_subscribe"));
        assertEquals(R.drawable.subscribe, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loadMorePagesOnceATapThenSaysThereIsNoMore() throws Exception {
        signUp("ann");
        // Seventeen matching posts: the first page shows 15, so one more page holds the last 2.
        for (int i = 0; i < 17; i++) {
            postPicture("cat " + i);
        }
        SearchResultActivity results = (SearchResultActivity) open(SearchResultActivity.class, new Intent().putExtra("key", "cat"));
        GridView grid = (GridView) results.findViewById(R.id.search_grid_post);
        waitFor(() -> grid.getCount() == 15);
        View more = results.findViewById(R.id.load_more_post);

        // If the second tap also asked for a page, the grid would grow past 17 or repeat posts;
        // after idling it must be exactly 17, and the third tap finds no more and only shows a
        // toast.
        tap(more, 2); // the second tap comes before the page: it asks for nothing more
        waitFor(() -> grid.getCount() >= 17);
        idleFor();
        assertEquals(17, grid.getCount());
        tap(more);
        waitFor(() -> "Ooops! There's no more search result to display! :D".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(17, grid.getCount());
    }

    @Test
    public void tabsSwitchedBeforeTheirPagesComeShowTheLastChosen() throws Exception {
        signUp("catfan");
        postPicture("Cat on a mat");
        postPicture("cat nap");
        // Built directly rather than through open, so no idling happens before both tab clicks:
        // the user tab is chosen and then the post tab before either page arrives.
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class,
                new Intent(activity, SearchResultActivity.class).putExtra("key", "cat")).setup().get();
        results.findViewById(R.id.layout_search_user).performClick();
        results.findViewById(R.id.layout_search_post).performClick();
        // Once the user page has come back, the grid must still hold the post tab's ImageAdapter
        // with both cat posts rather than the late user results.
        waitFor(() -> ShadowLog.getLogsForTag("List User").size() == 1);
        idleFor();
        GridView grid = (GridView) results.findViewById(R.id.search_grid_post);
        assertTrue(grid.getAdapter() instanceof ImageAdapter);
        assertEquals(2, grid.getCount());
    }

    @Test
    public void aKeywordWithNoMatchSaysSoOnBothTabs() throws Exception {
        signUp("ann");
        postPicture("cat");
        // "zebra" matches nothing, so each tab shows its own empty toast and the grid stays at
        // zero items.
        SearchResultActivity results = (SearchResultActivity) open(SearchResultActivity.class, new Intent().putExtra("key", "zebra"));
        waitFor(() -> "Ooops! There's no post to display for that keyword! :D".equals(ShadowToast.getTextOfLatestToast()));
        results.findViewById(R.id.layout_search_user).performClick();
        waitFor(() -> "Ooops! There's no user to display for that keyword! :D".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((GridView) results.findViewById(R.id.search_grid_post)).getCount());
    }

    @Test
    public void topListShowsEveryUserAndOpensTheirProfiles() throws Exception {
        signUp("ann");
        postPicture("cat");
        signUp("bob");

        TopSomethingActivity top = (TopSomethingActivity) open(TopSomethingActivity.class, new Intent().putExtra("type", "contributor"));
        GridView grid = (GridView) top.findViewById(R.id.top_user_grid);
        // getChildCount counts laid-out rows, so 2 means both ann and bob have rows to tap.
        waitFor(() -> grid.getAdapter() instanceof TopUserAdapter && grid.getChildCount() == 2);
        assertEquals("TOP CONTRIBUTOR", ((TextView) top.findViewById(R.id.title_top_something)).getText().toString());
        TextView first = (TextView) grid.getChildAt(0).findViewById(R.id.top_user_username);
        assertEquals("ann", first.getText().toString());

        tap(first);
        assertEquals("ann", only(top, PublicProfileActivity.class).getStringExtra("username"));
        // The second row is bob, the last account signed up; his avatar opens ProfileActivity
        // instead of a public profile and finishes the top list.
        tap(grid.getChildAt(1).findViewById(R.id.top_user_avatar));
        only(top, ProfileActivity.class);
        assertTrue(top.isFinishing());
    }

    @Test
    public void scrollingFromATopUserOpensNoProfile() throws Exception {
        signUp("ann");
        TopSomethingActivity top = (TopSomethingActivity) open(TopSomethingActivity.class, new Intent().putExtra("type", "contributor"));
        GridView grid = (GridView) top.findViewById(R.id.top_user_grid);
        waitFor(() -> grid.getAdapter() instanceof TopUserAdapter && grid.getChildCount() == 1);
        // A drag of 150 pixels upward from the avatar and from the username must not count as a
        // tap on either.
        slide(grid.getChildAt(0).findViewById(R.id.top_user_avatar), -150);
        slide(grid.getChildAt(0).findViewById(R.id.top_user_username), -150);
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    /** Opens the screen and lets its first requests come back. */
    private Activity open(Class<? extends Activity> screen, Intent intent) throws Exception {
        // setClass changes the passed intent itself, so callers get it back aimed at this screen.
        Activity a = Robolectric.buildActivity(screen, intent.setClass(activity, screen)).setup().get();
        idleFor();
        return a;
    }

    /**
     * Eight rounds of idling with 25 ms sleeps, about 200 ms in all, give background requests time
     * to post back; the last idle runs whatever was posted during the final sleep.
     */
    private static void idleFor() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> shown) throws Exception {
        // The condition is checked before each round, so a true one returns at once; otherwise the
        // main looper is idled and the loop sleeps 20 ms, failing with "in time" after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !shown.call(); Thread.sleep(20)) {
            assertTrue("in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A finger's tap at the middle of the view (scrolled into sight), sent through its window. */
    private static void tap(View v) {
        tap(v, 1);
    }

    /** As many taps, one right after the other. */
    private static void tap(View v, int taps) {
        touch(v, taps, 0);
    }

    /** As a tap, but the finger moves dy pixels down before it lifts. */
    private static void slide(View v, float dy) {
        touch(v, 1, dy);
    }

    private static void touch(View v, int taps, float dy) {
        // Idling first lets pending layout and posted work finish so the measured position is
        // current.
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolls any scrolling parent at once so the centre lands inside the window where
        // dispatched events can reach the view.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        assertTrue("laid out", v.getWidth() > 0);
        // The centre in window coordinates, where the root view takes its touch events.
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        for (int tap = 0; tap < taps; tap++) {
            long t = SystemClock.uptimeMillis();
            // Each tap takes a fresh uptime; down at t and up at t+60 ms stay within a normal
            // tap's duration.
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Only when dy is nonzero, five moves at 10 ms steps each add a fifth of dy; for dy
            // -150 the finger passes y-30, y-60, up to y-150, where it lifts.
            for (int i = 1; i <= 5 && dy != 0; i++) {
                v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
            }
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
        }
        // A click from a touch is posted to the main looper by View rather than run inside
        // onTouchEvent, so this idle lets it happen before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one screen the tap started. */
    private static Intent only(Activity from, Class<?> screen) {
        // If nothing was started, next is null and the class check fails with a
        // NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // A second intent in the queue means the tap started a screen twice.
        assertNull("started once", shadowOf(from).getNextStartedActivity());
        return next;
    }

    /**
     * List.toString joins the messages as "[a, b]", the form the assertions compare against.
     */
    private static String logged(String tag) {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            names.add(item.msg);
        }
        return names.toString();
    }
}
