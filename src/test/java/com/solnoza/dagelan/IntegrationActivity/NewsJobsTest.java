/*
 * Runs the news screens end to end under Robolectric: the browse grid reached from Explore's
 * navigation bar, its paging as the list is scrolled, and the article screen with its web page,
 * recommendations, comments and replies. Each test seeds the back end through IntegrationServices
 * or server.publishNews, opens activities with open(), then waits on view conditions through the
 * inherited untilShown. Several tests point Services.SERVER_PROPERTY at a local port where nothing
 * listens so requests fail, then set it back to server.url() so the same screen can succeed. The
 * private helpers at the end find grid cells, open reply forms and read text out of the view tree.
 */
package com.solnoza.dagelan.IntegrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.solnoza.adapter.IntegrationAdapter;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.entity.News;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.server.BackendServer;
import com.solnoza.services.IntegrationServices;
import com.solnoza.services.ServerTestBase;
import com.solnoza.services.Services;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 11: the news grid from the navigation bar's News button, and an article with its
 * recommendations, comments and replies, against the stand-in's news feeds.
 */
public class NewsJobsTest extends ServerTestBase {

    /**
     * Runs before each test so that no test starts from news another test has already loaded into
     * the static cache.
     */
    @Before
    public void newProcess() {
        // With the cache emptied, BrowseActivity has to ask the back end, as it would in a fresh
        // process.
        PublicParams.CachedNewsContent = null;
    }

    @Test
    public void articleShowsPageRecommendationsCommentsAndTakesACommentAndAReply() throws Exception {
        signUp("writer");
        // The inner call runs first and posts "My cat too" on news 1. Its return value is passed
        // as the outer call's last argument, so "So true" is posted as a reply to that comment, as
        // the reply assertion below confirms.
        IntegrationServices.Comments(activity, "1", "So true", IntegrationServices.Comments(activity, "1", "My cat too", null));
        signUp("reader");
        // The article is opened with the Intent that tapping the titled cell starts, so it gets
        // exactly the extras the browse grid puts in.
        ViewPostActivity article = open(ViewPostActivity.class, tap(fromNewsButton(), "Ten cats who own their humans"));

        assertEquals("http://news-site.example/ten-cats-who-own-their-humans/?custom_loader=dagelan-app",
                shadowOf((WebView) article.findViewById(R.id.viewer)).getLastLoadedUrl());
        // The label reads 2 for one top-level comment plus one reply, so replies are part of the
        // count.
        assertEquals("Komentar (2)", text(article, R.id.comment_count));
        ViewGroup recommended = (ViewGroup) article.findViewById(R.id.recommendation_layout);
        ViewGroup comments = (ViewGroup) article.findViewById(R.id.comment_list);
        // Recommendations, comments and replies fill separately, so the test waits until all three
        // containers have their rows.
        untilShown(() -> recommended.getChildCount() == 3 && comments.getChildCount() == 1 && replies(comments, 0).getChildCount() == 1);
        recommended.getChildAt(0).performClick();
        // A recommendation does not open in place: it starts another activity whose "post" extra
        // is a News, here the one with ID 3.
        assertEquals("3", ((News) shadowOf(article).getNextStartedActivity().getParcelableExtra("post")).getID());
        assertEquals("My cat too", text(comments.getChildAt(0), R.id.comment));
        assertEquals("So true", text(replies(comments, 0).getChildAt(0), R.id.comment));

        ((EditText) article.findViewById(R.id.comment_post)).setText("Nice read");
        // The newest comment is placed at row 0, above the comment that was already there.
        article.findViewById(R.id.comment_button).performClick();
        untilShown(() -> comments.getChildCount() == 2);
        assertEquals("Your comment has been successfully submitted", ShadowToast.getTextOfLatestToast());
        assertEquals("Nice read", text(comments.getChildAt(0), R.id.comment));
        assertEquals("reader", text(comments.getChildAt(0), R.id.username));

        // a reply to the comment just sent
        View send = replyForm(comments, 0, "");
        assertTrue("an empty reply leaves the button usable", send.isEnabled());
        replyForm(comments, 0, "Thanks");
        untilShown(() -> replies(comments, 0).getChildCount() == 1);
        assertEquals("Thanks", text(replies(comments, 0).getChildAt(0), R.id.comment));
        // The comment list's first entry is the comment just sent, so its id is the parent under
        // which the back end must now store "Thanks".
        String sent = new JSONArray(IntegrationServices.getComments(activity, "1", 10, 0)).getJSONObject(0).getString("id");
        assertEquals("Thanks", new JSONArray(IntegrationServices.getReplies(activity, sent, 3, 0)).getJSONObject(0).getString("comments"));
    }

    @Test
    public void browsePagesOnScrollThroughEveryArticleAndStopsAtTheEnd() throws Exception {
        // Publishes 66 stories; with the 4 the back end starts with, that is the 70 the grid must
        // reach.
        for (int i = 5; i <= 70; i++) {
            server.publishNews("Story number " + i, 100);
        }
        BrowseActivity browse = open(BrowseActivity.class, new Intent());
        IntegrationAdapter grid = grid(browse);
        ListView list = (ListView) browse.findViewById(R.id.listView);
        // Each poll selects the last row, which makes the list ask for its next page, until every
        // story is loaded.
        untilShown(() -> {
            list.setSelection(list.getCount() - 1);
            return grid.getCount() == 70;
        });
        // The last cell holds ID "1", so the grid runs newest first and the oldest article comes
        // last.
        assertEquals("1", ((News) grid.getItem(69)).getID());
        // the empty page after the last ends the paging: a story published then is not asked for
        scrollToTheEnd(list);
        server.publishNews("Late story", 100);
        scrollToTheEnd(list);
        assertEquals(70, grid.getCount());
    }

    @Test
    public void aPageWhoseRequestFailedIsAskedForAgainAtTheNextScroll() throws Exception {
        // AsyncTask work is held in this executor until runAll, so the test decides which request
        // runs while the back end is reachable and which runs while it is not.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        for (int i = 5; i <= 40; i++) {
            server.publishNews("Story number " + i, 100);
        }
        BrowseActivity browse = open(BrowseActivity.class, new Intent());
        IntegrationAdapter grid = grid(browse);
        ListView list = (ListView) browse.findViewById(R.id.listView);
        background.runAll(); // the first page's request
        // Draining the main looper delivers the first page's result, which queues the parsing task
        // on the paused executor.
        shadowOf(Looper.getMainLooper()).idle();
        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:1"); // no back end there
        background.runAll(); // the first page is parsed
        // Parsing has run, but its result is only added to the grid once the main looper runs,
        // which has not happened yet, so the count is still 0.
        assertEquals("the page joins the grid's list on the UI thread", 0, grid.getCount());
        // A one-element array lets the lambda add up how many tasks each runAll executed.
        int[] asked = {0};
        untilShown(() -> {
            list.setSelection(list.getCount() - 1);
            // Polling stops once a scroll has queued the next page's request and it has run
            // against the dead port and failed.
            return (asked[0] += background.runAll()) > 0; // the next page's request
        });
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        // With the back end restored, scrolling must ask for the failed page again until all 40
        // articles (36 published plus the 4 initial ones) are shown.
        untilShown(() -> {
            list.setSelection(list.getCount() - 1);
            background.runAll();
            return grid.getCount() == 40;
        });
    }

    @Test
    public void aCommentOrAReplyThatCouldNotBeSentSaysSoAndCanBeSentAgain() throws Exception {
        signUp("writer");
        IntegrationServices.Comments(activity, "1", "My cat too", null);
        signUp("reader");
        News news = new News();
        news.setID("1");
        news.setUri("ten-cats-who-own-their-humans");
        // The article is opened directly with a News holding only an ID and a uri.
        ViewPostActivity article = open(ViewPostActivity.class, new Intent().putExtra("post", news));
        ViewGroup comments = (ViewGroup) article.findViewById(R.id.comment_list);
        untilShown(() -> comments.getChildCount() == 1);

        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:1"); // no back end there
        View reply = replyForm(comments, 0, "Thanks");
        // The reply button is re-enabled only once the failed send has finished, so waiting for it
        // means the failure has been handled.
        untilShown(reply::isEnabled);
        assertEquals("Your comment could not be submitted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, replies(comments, 0).getChildCount());
        View send = article.findViewById(R.id.comment_button);
        ((EditText) article.findViewById(R.id.comment_post)).setText("Nice read");
        send.performClick();
        untilShown(send::isEnabled);
        // One toast per failure, the reply and then the comment, makes 2, and no row was added for
        // either.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, comments.getChildCount());

        System.setProperty(Services.SERVER_PROPERTY, server.url());
        // The field still holds "Nice read" after the failure, so tapping again resends it without
        // retyping.
        send.performClick();
        untilShown(() -> comments.getChildCount() == 2);
        assertEquals("Nice read", text(comments.getChildAt(0), R.id.comment));
    }

    @Test
    public void aFirstLoadThatFailedIsAskedAgainOnTheNextVisit() throws Exception {
        // With the back end stopped, the first visit gets nothing.
        server.stop();
        assertEquals(0, grid(open(BrowseActivity.class, new Intent())).getCount());
        // Port 0 lets the new server take any free port, which is why the property is set again
        // from its url.
        server = BackendServer.start(0);
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        // A second visit loads again and gets the 4 initial stories, so the failed load left
        // nothing cached that would block a new request.
        BrowseActivity browse = open(BrowseActivity.class, new Intent());
        untilShown(() -> grid(browse).getCount() == 4);
    }

    @Test
    public void signedOutACommentOrAReplyAsksForALogin() throws Exception {
        signUp("writer");
        IntegrationServices.Comments(activity, "1", "My cat too", null);
        // An empty Account stands for a signed-out user.
        PublicParams.CurrentAccount = new Account();
        News news = new News();
        news.setID("1");
        news.setUri("ten-cats-who-own-their-humans");
        ViewPostActivity article = open(ViewPostActivity.class, new Intent().putExtra("post", news));

        ((EditText) article.findViewById(R.id.comment_post)).setText("Hello");
        article.findViewById(R.id.comment_button).performClick();
        // Tapping comment while signed out starts LoginActivity instead of posting anything.
        assertEquals(LoginActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
        ViewGroup comments = (ViewGroup) article.findViewById(R.id.comment_list);
        untilShown(() -> comments.getChildCount() == 1);
        replyForm(comments, 0, "Hello");
        assertEquals(LoginActivity.class.getName(), shadowOf(article).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, replies(comments, 0).getChildCount());
    }

    /** The app's start, then the navigation bar's News button. */
    private BrowseActivity fromNewsButton() throws Exception {
        // Robolectric.buildActivity(...).setup() takes the activity through create, start and
        // resume.
        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        explore.findViewById(R.id.nav_news).performClick();
        Intent news;
        // Explore can start other activities while it sets up, so the started intents are read one
        // by one until the one for BrowseActivity.
        do {
            news = shadowOf(explore).getNextStartedActivity();
        } while (!news.getComponent().getClassName().equals(BrowseActivity.class.getName()));
        BrowseActivity browse = open(BrowseActivity.class, news);
        untilShown(() -> grid(browse).getCount() > 0);
        return browse;
    }

    /**
     * Twenty rounds of selecting the last row, draining the main looper and sleeping 20 ms give
     * any page request about 400 ms to answer and post its result.
     */
    private static void scrollToTheEnd(ListView list) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            list.setSelection(list.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Taps the grid's cell of that article; returns what it starts. */
    private Intent tap(BrowseActivity browse, String title) throws Exception {
        View[] cell = new View[1];
        ListView grid = (ListView) browse.findViewById(R.id.listView);
        // Rows exist only for positions that have been laid out, so each row is selected and given
        // a 16 ms frame before its cells are searched.
        untilShown(() -> {
            // row by row, each laid out by a frame, until the cell is on screen
            for (int row = 0; row < grid.getCount() && cell[0] == null; row++) {
                grid.setSelection(row);
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
                cell[0] = find(grid, title);
            }
            return cell[0] != null;
        });
        ((View) cell[0].getParent()).performClick();
        return shadowOf(browse).getNextStartedActivity();
    }

    /** Opens the reply form under a comment, types the text and taps its send button. */
    private static View replyForm(ViewGroup comments, int row, String text) {
        View comment = comments.getChildAt(row);
        // The comment row is searched first, so this reply_button is the one that opens the form,
        // not the send button inside it.
        comment.findViewById(R.id.reply_button).performClick();
        View form = comment.findViewById(R.id.reply_form_layout);
        ((EditText) form.findViewById(R.id.reply_post)).setText(text);
        View send = form.findViewById(R.id.reply_button);
        send.performClick();
        return send;
    }

    private static ViewGroup replies(ViewGroup comments, int row) {
        return (ViewGroup) comments.getChildAt(row).findViewById(R.id.reply_content_layout);
    }

    private static IntegrationAdapter grid(BrowseActivity browse) {
        // The ListView's adapter is the asymmetric grid wrapper, which groups cells into rows;
        // unwrapping it gives the IntegrationAdapter, whose count is per article.
        return (IntegrationAdapter) ((AsymmetricGridViewAdapter) ((ListView) browse.findViewById(R.id.listView))
                .getAdapter()).getWrappedAdapter();
    }

    private static String text(Object in, int id) {
        // Accepts either an Activity or a View so it can read text from a whole screen or from one
        // row.
        View root = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) root).getText().toString();
    }

    private static View find(View view, String text) {
        // contentEquals compares characters, so the styled CharSequence from getText needs no
        // toString.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first: the first matching TextView wins, and leaf views that are not ViewGroups
        // end the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // visible() attaches the window, so views are measured and laid out and the list creates
        // its rows.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }
}
