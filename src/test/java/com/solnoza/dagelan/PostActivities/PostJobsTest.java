/*
 * Tests the post viewer (PostSwipeActivity) and the comment screen (CommentActivity), each opened
 * with an Intent shaped the way its caller builds one, against the back end named by
 * Services.SERVER_PROPERTY. Posts and comments are seeded through the inherited signUp and
 * postPicture and through PostServices and CommentServices; the screens are then driven by taps,
 * bottom-sheet choices and login results handed back to the viewer. Some tests point the property
 * at a refused port or at a ServerSocket that accepts but never answers, then restore
 * server.url(). The helpers read the pager's current page through its adapter's
 * registeredFragments and send taps as raw touch events.
 */
package com.solnoza.dagelan.PostActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.MoreActivities.ReportActivity;
import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.Comment;
import com.solnoza.services.CommentServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.Services;
import com.solnoza.services.ServerTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The post viewer and the comments (issue 7), each opened as its caller opens it, against the
 * back end stand-in.
 */
public class PostJobsTest extends ServerTestBase {

    @Before
    public void byTouch() {
        // a phone is used by touch: no field gets the focus before it is tapped
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Three posts, newest first in the grid, so the second cell is "second" and pager page 0 is
     * "third".
     */
    @Test
    public void exploreGridOpensTheViewerThatSwipesThroughItsList() throws Exception {
        signUp("ann");
        for (String title : new String[]{"first", "second", "third"}) postPicture(title);
        // Clearing the cached categories makes Explore fetch the three new posts.
        PublicParams.CachedCategoryContent = null;
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().visible().get();
        List<View> cells = new ArrayList<>();
        // Cells are collected again on each poll because the grid's views are replaced as it
        // fills.
        untilShown(() -> { cells.clear(); find(explore.getWindow().getDecorView(), R.id.grid_image_item, cells); return cells.size() == 3; });
        cells.get(1).performClick();
        PostSwipeActivity viewer = open(shadowOf(explore).getNextStartedActivity());

        untilShown(() -> "second".equals(text(viewer, R.id.post_item_title_swipe)));
        assertEquals("ann", text(viewer, R.id.post_item_poster_username));
        // The stats line is built as reactions, a bullet (U+2022), then comments.
        assertEquals("0 reactions \u2022 0 comments", text(viewer, R.id.post_item_stats));
        // a post opened from the poster's profile, then back to this list
        single(viewer.PostLists.get(2));
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(0);
        // Setting page 0 after the profile-style viewer has been opened checks that the original
        // viewer still pages through its own list.
        untilShown(() -> "third".equals(text(viewer, R.id.post_item_title_swipe)));
        tap(viewer.findViewById(R.id.close_button));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void atTheEndOfItsListTheViewerLoadsOlderPosts() throws Exception {
        signUp("ann");
        // Eight posts, of which the first page of six covers "post 8" down to "post 3"; position 5
        // is "post 3".
        for (int i = 1; i <= 8; i++) postPicture("post " + i);
        // the grid's first page of postPicture's category (the first, 3): the newest six
        Intent open = new Intent().putExtra("categoryId", 3).putExtra("position", 5);
        ArrayList<Parcelable> items = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        // The parcelable list and the id list are built from the same page, in the same order, as
        // the caller passes them.
        for (Post p : PostServices.ParseStringToListPost(PostServices.getByCategory("3", "0", 6, true, activity), activity)) {
            items.add(p.convertToParcelable());
            ids.append(p.getId()).append(',');
        }
        PostSwipeActivity viewer = open(open.putExtra("listPosts", ids + "0,").putParcelableArrayListExtra("realListPost", items));
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // The pager growing from 6 to 8 pages means the viewer fetched the two older posts on its
        // own.
        untilShown(() -> pager.getAdapter().getCount() == 8);
        pager.setCurrentItem(7);
        untilShown(() -> "post 1".equals(text(viewer, R.id.post_item_title_swipe)));
    }

    @Test
    public void aPushMessagesPostIdAloneIsFetched() throws Exception {
        signUp("ann");
        String id = postPicture("by id").getId();
        // Signed out, the viewer must still fetch a post it only knows by id.
        PublicParams.CurrentAccount = new Account();
        // as MyFireBaseMessaging builds it
        PostSwipeActivity viewer = open(new Intent().putExtra("categoryId", 1).putExtra("position", 0)
                .putExtra("postId", id).putExtra("postsCount", 2).putExtra("listPosts", id + ",0"));
        untilShown(() -> "by id".equals(text(viewer, R.id.post_item_title_swipe)));
        // Only the post itself is shown, although postsCount is 2.
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void reactionsAreSentAndSignedOutWaitForTheLogin() throws Exception {
        signUp("ann");
        String id = postPicture("react").getId();
        signUp("bob");
        PostSwipeActivity viewer = single(id);
        // Popup item 1 is the SAD reaction, as the stored value checked below shows.
        react(viewer, 1);
        untilShown(() -> "1 reactions \u2022 0 comments".equals(text(viewer, R.id.post_item_stats)));
        // The reaction is checked both on the back end and in the viewer's own map of loaded
        // posts.
        assertEquals("SAD", PostServices.getById(id, activity).getIsLiked());
        assertEquals("SAD", viewer.ListIndividualPost.get(id).getIsLiked());

        // signed out: the reaction waits for the login the viewer asks for
        signUp("cid");
        // cid's id is kept so the test can check that the login made cid the current user again.
        String cid = PublicParams.CurrentAccount.getID();
        PublicParams.CurrentAccount = new Account();
        PostSwipeActivity out = single(id);
        // Item 3 is DEVIL, announced in the toast as MAD.
        react(out, 3);
        login(out, "cid");
        untilShown(() -> "You are MAD at react".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(cid, PublicParams.CurrentAccount.getID());
        assertEquals("DEVIL", PostServices.getById(id, activity).getIsLiked());
        // signed out again, the next reaction is the one sent after the next login
        PublicParams.CurrentAccount = new Account();
        // Item 0 is LAUGH, announced as LAUGHING.
        react(out, 0);
        login(out, "cid");
        untilShown(() -> "You are LAUGHING at react".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("LAUGH", PostServices.getById(id, activity).getIsLiked());
        // a post without a title
        String untitled = postPicture("").getId();
        PublicParams.CurrentAccount = new Account();
        // Opened with listPosts alone, so the viewer has neither a position nor a category.
        PostSwipeActivity none = open(new Intent().putExtra("listPosts", untitled + ",0"));
        untilShown(() -> page(none) != null && ((TextView) page(none).findViewById(R.id.post_item_stats)).length() > 0);
        react(none, 1);
        login(none, "cid");
        // With an empty title, the toast ends right after "at ".
        untilShown(() -> "You are SAD at ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReactionWaitingForTheLoginIsSentByTheViewerBuiltAgain() throws Exception {
        signUp("ann");
        String id = postPicture("turned").getId();
        signUp("cid");
        PublicParams.CurrentAccount = new Account();
        ActivityController<PostSwipeActivity> viewer = Robolectric.buildActivity(PostSwipeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PostSwipeActivity.class).putExtra("listPosts", id + ",0")).setup().visible();
        untilShown(() -> "turned".equals(text(viewer.get(), R.id.post_item_title_swipe)));
        react(viewer.get(), 3);
        // This overload rebuilds the viewer before delivering the login result.
        login(viewer, "cid");
        untilShown(() -> "DEVIL".equals(PostServices.getById(id, activity).getIsLiked()));
    }

    @Test
    public void posterReportAndShare() throws Exception {
        signUp("ann");
        String id = postPicture("buttons").getId();
        // A fresh ImageLoader is initialised so the disk cache below belongs to the instance the
        // viewer uses.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG is stored under the picture's URL, so the viewer loads the image from the disk
        // cache without a network fetch.
        ImageLoader.getInstance().getDiskCache().save("https://media.example/image-api/media/uploads/ann/picture.jpg",
                new ByteArrayInputStream(jpeg.toByteArray()), null);
        signUp("bob");
        PostSwipeActivity viewer = single(id);

        page(viewer).findViewById(R.id.post_item_poster_username).performClick();
        Intent profile = shadowOf(viewer).getNextStartedActivity();
        assertEquals(PublicProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("ann", profile.getStringExtra("username"));

        tap(page(viewer).findViewById(R.id.post_report_button));
        // The sheet offers delete only to the post's owner, and bob is not ann.
        assertFalse("not bob's post", sheetHas(R.id.delete_post));
        chooseInSheet(R.id.report_as_spam);
        Intent report = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(id, report.getStringExtra("POST_ID"));

        // Sharing needs the loaded picture, so the test waits until the image view has a drawable.
        untilShown(() -> ((ImageView) page(viewer).findViewById(R.id.post_image)).getDrawable() != null);
        tap(page(viewer).findViewById(R.id.post_share_button));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The share Intent is wrapped in a chooser and carried in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("buttons via :Dagelan App", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // No .nomedia file may appear in the public Pictures folder, since it would hide the
        // user's pictures from gallery apps.
        assertFalse("the user's pictures stay in the galleries",
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".nomedia").exists());
    }

    @Test
    public void theRetryTileShowsThePictureOnceItCanBeHad() throws Exception {
        signUp("dan");
        String id = postPicture("later").getId();
        signUp("bob");
        // The loader starts with nothing cached for this picture, so the first attempt fails.
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        PostSwipeActivity viewer = single(id); // the picture can't be had
        LinearLayout parent = (LinearLayout) page(viewer).findViewById(R.id.linear_image_view_parent);
        // On failure the image view is swapped for a single retry tile and the spinner is hidden.
        untilShown(() -> parent.getChildCount() == 1 && parent.getChildAt(0).getId() != R.id.post_image);
        assertEquals(View.GONE, page(viewer).findViewById(R.id.loading_spinner_individual_post).getVisibility());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ImageLoader.getInstance().getDiskCache().save("https://media.example/image-api/media/uploads/dan/picture.jpg",
                new ByteArrayInputStream(jpeg.toByteArray()), null);
        // The picture is cached now, so tapping the tile loads it and the image view takes the
        // tile's place; the parent still has one child.
        parent.getChildAt(0).performClick();
        untilShown(() -> page(viewer).findViewById(R.id.post_image) != null
                && ((ImageView) page(viewer).findViewById(R.id.post_image)).getDrawable() != null);
        assertEquals(1, parent.getChildCount());
    }

    @Test
    public void theOwnerDeletesTheirPost() throws Exception {
        signUp("ann");
        Post post = postPicture("oops");
        PostSwipeActivity viewer = single(post.getId());
        // a back end that doesn't answer: the screen doesn't wait for it
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            tap(page(viewer).findViewById(R.id.post_report_button));
            chooseInSheet(R.id.delete_post);
            long start = System.currentTimeMillis();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Confirming and draining the main looper must return within 5 s, so the delete
            // request does not block the UI thread.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        assertFalse(viewer.isFinishing());

        tap(page(viewer).findViewById(R.id.post_report_button));
        chooseInSheet(R.id.delete_post);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilShown(() -> "Your post has been deleted".equals(ShadowToast.getTextOfLatestToast()));
        // 1001 is the result the viewer reports after a delete, and the viewer finishes.
        assertEquals(1001, shadowOf(viewer).getResultCode());
        assertTrue(viewer.isFinishing());
        assertNull(PostServices.getById(post.getId(), activity));
    }

    @Test
    public void commentsListNewestLastAndLoadOlder() throws Exception {
        signUp("ann");
        String id = postPicture("talk").getId();
        // Twelve comments, one more page than the ten shown first.
        for (int i = 1; i <= 12; i++) CommentServices.create(PublicParams.CurrentAccount, id, "comment " + i, activity);
        CommentActivity comments = comments(id);
        ListAdapter rows = ((ListView) comments.findViewById(R.id.listView)).getAdapter();
        untilShown(() -> rows.getCount() == 10);
        // The newest ten show oldest first: "comment 3" to "comment 12".
        assertEquals("comment 3", ((Comment) rows.getItem(0)).getComment());
        assertEquals("comment 12", ((Comment) rows.getItem(9)).getComment());
        View more = comments.findViewById(R.id.load_more_comment);
        assertEquals(View.VISIBLE, more.getVisibility());
        tap(more);
        // Loading more adds the two oldest at the top, and the button hides once none are left.
        untilShown(() -> rows.getCount() == 12);
        assertEquals("comment 1", ((Comment) rows.getItem(0)).getComment());
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void aNewCommentGoesLastAndItsAuthorDeletesIt() throws Exception {
        signUp("ann");
        String id = postPicture("talk").getId();
        String first = CommentServices.create(PublicParams.CurrentAccount, id, "first!", activity);
        signUp("bob");
        CommentActivity comments = comments(id);
        ListView list = (ListView) comments.findViewById(R.id.listView);
        untilShown(() -> list.getAdapter().getCount() == 1);
        ((MultiAutoCompleteTextView) comments.findViewById(R.id.write_comment)).setText("second");
        comments.findViewById(R.id.submit_button).performClick();
        // The new comment is in the list at once, before the back end has answered.
        Comment mine = (Comment) list.getAdapter().getItem(1);
        assertEquals("second", mine.getComment());
        untilShown(() -> CommentServices.parseStringComment(CommentServices.get(id, activity), activity).size() == 2);
        // The row is given its server id once saved, distinct from the first comment's id.
        untilShown(() -> mine.getId() != null && !mine.getId().equals(first));

        untilShown(() -> list.getChildCount() == 2);
        // A long press on one's own comment opens the sheet with delete.
        list.getChildAt(1).performLongClick();
        chooseInSheet(R.id.delete_post);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        List<Comment> left = CommentServices.parseStringComment(CommentServices.get(id, activity), activity);
        assertEquals(1, left.size());
        assertEquals(first, left.get(0).getId());
    }

    @Test
    public void othersCommentsArePolledAndOneNotSavedIsTakenBack() throws Exception {
        Account ann = signUp("ann");
        String id = postPicture("talk").getId();
        CommentServices.create(ann, id, "first!", activity);
        signUp("bob");
        CommentActivity comments = comments(id);
        ListView list = (ListView) comments.findViewById(R.id.listView);
        untilShown(() -> list.getAdapter().getCount() == 1);
        CommentServices.create(ann, id, "anyone?", activity);
        CommentServices.create(ann, id, "hello?", activity);
        // Moving the main looper's clock 5 s on lets the screen's periodic refresh run and pick up
        // ann's two new comments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        untilShown(() -> list.getAdapter().getCount() == 3);
        assertEquals("anyone?", ((Comment) list.getAdapter().getItem(1)).getComment());
        assertEquals("hello?", ((Comment) list.getAdapter().getItem(2)).getComment());

        // the back end can't be reached: the comment isn't shown as posted
        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:1");
        MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) comments.findViewById(R.id.write_comment);
        field.setText("me!");
        comments.findViewById(R.id.submit_button).performClick();
        // The comment shows as a fourth row at once, before the failed send is known.
        assertEquals(4, list.getAdapter().getCount());
        // When the send fails the row is removed again and the text goes back into the field.
        untilShown(() -> list.getAdapter().getCount() == 3);
        assertEquals("me!", field.getText().toString());
        System.setProperty(Services.SERVER_PROPERTY, server.url());
    }

    @Test
    public void signedOutTheCommentButtonAsksForALogin() throws Exception {
        signUp("ann");
        String id = postPicture("talk").getId();
        PublicParams.CurrentAccount = new Account();
        CommentActivity comments = comments(id);
        ((MultiAutoCompleteTextView) comments.findViewById(R.id.write_comment)).setText("hi");
        comments.findViewById(R.id.submit_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
        // Nothing was stored: the tap led to the login screen only.
        assertEquals(0, CommentServices.parseStringComment(CommentServices.get(id, activity), activity).size());
    }

    @Test
    public void mentionsAreSuggestedAndOpenTheProfile() throws Exception {
        signUp("ann_lee");
        String id = postPicture("talk").getId();
        CommentServices.create(PublicParams.CurrentAccount, id, "hi @bob look", activity);
        signUp("bob");
        CommentActivity comments = comments(id);
        MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) comments.findViewById(R.id.write_comment);
        // The mention suggestions fill from the back end; the first is "@ann_lee".
        untilShown(() -> field.getAdapter().getCount() == 2);
        assertEquals("@ann_lee", field.getAdapter().getItem(0));
        ListView list = (ListView) comments.findViewById(R.id.listView);
        untilShown(() -> list.getAdapter().getCount() == 1);
        TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView_comment);
        // The one "@bob" in the comment becomes a single clickable span.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
        Intent profile = shadowOf(comments).getNextStartedActivity();
        assertEquals(PublicProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("username"));
    }

    /** The viewer as a profile grid or a search result opens one post (ImageAdapter). */
    private PostSwipeActivity single(String id) throws Exception {
        // The extras mirror how a profile grid or search result opens one post.
        PostSwipeActivity viewer = open(new Intent().putExtra("category", -1).putExtra("position", 0).putExtra("postId", id)
                .putExtra("postsCount", 2).putExtra("listPosts", id + ",0"));
        // Ready means the current page's fragment exists and its title has text.
        untilShown(() -> page(viewer) != null && ((TextView) page(viewer).findViewById(R.id.post_item_title_swipe)).length() > 0);
        return viewer;
    }

    private PostSwipeActivity open(Intent intent) {
        // setClass points the Intent at the viewer whatever the caller put in it.
        return Robolectric.buildActivity(PostSwipeActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), PostSwipeActivity.class))
                .setup().visible().get();
    }

    /** Comments opened from the viewer page's link. */
    private CommentActivity comments(String id) throws Exception {
        PostSwipeActivity viewer = single(id);
        page(viewer).findViewById(R.id.post_item_view_comments_link).performClick();
        return Robolectric.buildActivity(CommentActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().visible().get();
    }

    /** Signs in on the login screen the viewer opened; the viewer gets its result. */
    private static void login(PostSwipeActivity viewer, String name) {
        // The viewer starts the login for a result; that result is fed back to this same viewer.
        Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        shadowOf(viewer).receiveResult(intent, login(intent, name), null);
    }

    /**
     * The same while the phone is turned: the viewer is built again and gets the result before it
     * has fetched its post again.
     */
    private void login(ActivityController<PostSwipeActivity> viewer, String name) throws Exception {
        Intent intent = shadowOf(viewer.get()).getNextStartedActivityForResult().intent;
        int result = login(intent, name);
        // While the rebuilt viewer starts, the back end does not answer, so the viewer cannot have
        // fetched its post again before the result arrives.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            viewer.recreate();
        }
        // Restoring the property before delivering the result lets the pending reaction reach the
        // real back end.
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        shadowOf(viewer.get()).receiveResult(intent, result, null);
    }

    private static int login(Intent intent, String name) {
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen runs with the Intent the viewer built, so any extras it added reach it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(name + "@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret");
        login.findViewById(R.id.buttonLogin).performClick();
        // LoginActivity's own result code is returned for the caller to hand back.
        return shadowOf(login).getResultCode();
    }

    private static void react(PostSwipeActivity viewer, int item) {
        // The like button opens a popup window whose children are the reactions in order; item
        // picks one by index.
        page(viewer).findViewById(R.id.post_like_button).performClick();
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(item).performClick();
    }

    /** The page shown. */
    private static View page(PostSwipeActivity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        // registeredFragments is keyed by pager position; it has no entry before that page's
        // fragment is created.
        android.support.v4.app.Fragment page = ((PostSwipeActivity.PostSwipePagerAdapter) pager.getAdapter()).registeredFragments.get(pager.getCurrentItem());
        return page == null ? null : page.getView();
    }

    private static String text(PostSwipeActivity viewer, int id) {
        // Returns null rather than throwing while no page exists, so the polled conditions can
        // compare against a literal.
        return page(viewer) == null ? null : ((TextView) page(viewer).findViewById(id)).getText().toString();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A raw down and up at the same time run touch listeners as a finger would, which
        // performClick does not.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static boolean sheetHas(int item) {
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        // Each grid entry is a MenuItem, matched by its item id.
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == item) return true;
        return false;
    }

    private static void chooseInSheet(int item) {
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == item) sheet.performItemClick(null, i, item);
    }

    private static void find(View v, int id, List<View> out) {
        // The view itself is checked too, then every descendant depth-first, collecting all
        // matches, not just the first.
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }
}
