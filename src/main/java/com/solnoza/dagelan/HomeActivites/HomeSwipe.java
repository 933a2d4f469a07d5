/*
 * Shows a tabbed home screen whose pages are three or four feed fragments, and replays a queued
 * like once a login screen returns. The adapter is built first because its constructor calls
 * DagelanRealm.GetCurrentUser, and it then reads the shared CurrentAccount ID that onCreate also
 * reads to pick the opening tab. On login success, onActivityResult takes the first entry of
 * PublicParams.PENDING_ACTIONS, updates the matching post in one of three shared adapters, and
 * starts SendDataAsync. That task's reply comes back through processFinish as a SEPARATOR-joined
 * string and becomes a toast. Back asks for confirmation before going to the launcher.
 */
package com.solnoza.dagelan.HomeActivites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.DagelanRealm;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.PostLikesServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSwipe extends ToolbarActivity implements AsyncResponse {

    Intent intent;

    private ViewPager homeSlider;
    private ProfileSliderAdapter adapter;
    private Date StartTime;
    /**
     * Index of the page shown first. 1 is the hits page in the three-page layout, and onCreate
     * moves it to 2, the hits page of the four-page layout, when the account has an ID, unless an
     * ACTIVE_TAB extra names a page.
     */
    private int START_TAB = 1;
    PagerSlidingTabStrip tabsStrip;
    int PrevTab = 0;
    int SCROLL_TO = 0;

    /**
     * Joins the fields of the string that SendDataAsync returns and processFinish splits: mode,
     * reaction code, post title.
     */
    private final String SEPARATOR = ";--SEPARATOR--;";
    private final String LIKE_MODE = "LIKE";
    private final String COMMENT_MODE = "COMMENT";
    private final String UNLIKE_MODE = "UNLIKE";

    /**
     * Matched to REACTION_CONVERSION by index, so "ANGEL" at 2 reads as "ENLIGHTENED" and
     * "KISSFACE" at 4 reads as "EXCITED".
     */
    final String[] REACTION_CODE = {"LAUGH", "SAD", "ANGEL", "DEVIL", "KISSFACE", "SHOCKEDFACE", "REMOVE"};
    final String[] REACTION_CONVERSION = {"LAUGHING", "SAD", "ENLIGHTENED", "MAD", "EXCITED", "SHOCKED"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The adapter must be built before START_TAB is chosen, since its constructor calls
        // GetCurrentUser and picks three or four pages from the same account ID that the check
        // below reads.
        adapter = new ProfileSliderAdapter(getSupportFragmentManager());

        homeSlider = (ViewPager) findViewById(R.id.home_slider);
        homeSlider.setAdapter(adapter);

        tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        // Attach the view pager to the tab strip
        tabsStrip.setViewPager(homeSlider);

        if (getIntent().hasExtra("ACTIVE_TAB")) {
            // The extra's value is used as the page index without a check, and it overrides the
            // account-based default.
            START_TAB = getIntent().getIntExtra("ACTIVE_TAB", START_TAB);
            homeSlider.setCurrentItem(START_TAB);
        } else {
            if (PublicParams.CurrentAccount.getID() != null)
                START_TAB = 2;
            homeSlider.setCurrentItem(START_TAB);
        }

        // The screen name stays on the tracker, so it tags this screen-view hit and any later hit
        // sent through it.
        Tracker t = ((Dagelan) getApplication()).getDefaultTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Home Tab");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Called on the UI thread by SendDataAsync.onPostExecute; a null result, from a refused or
     * non-like request, shows nothing. SendDataAsync always builds three fields, which inf[1] and
     * inf[2] rely on: "LIKE;--SEPARATOR--;KISSFACE;--SEPARATOR--;Title" toasts "You are EXCITED at
     * Title".
     */
    public void processFinish(String result) {
        String[] inf;

        if (result != null) {
            // -1 keeps a trailing empty field, the title of a post that has none.
            inf = result.split(SEPARATOR, -1);
            if (inf != null && inf.length > 0) {
                if (inf[0].equalsIgnoreCase(LIKE_MODE)) {
                    String reactionMode = inf[1];
                    String reactTo = inf[2];
                    // Codes that match nothing, and REMOVE, which has no wording, keep the first
                    // wording, "LAUGHING". Matching ignores case.
                    String convertString = REACTION_CONVERSION[0];
                    for (int i = 0; i < REACTION_CONVERSION.length; i++) {
                        if (reactionMode.equalsIgnoreCase(REACTION_CODE[i]))
                            convertString = REACTION_CONVERSION[i];
                    }

                    Toast.makeText(this, "You are " + convertString + " at " + reactTo, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only on result codes 69 and 96, whatever the request code; any other code leaves the
     * pending queue untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 69: login succeeded, 96: login skipped or failed
        if (resultCode == 69) {
            Toast.makeText(this, "Login Success!", Toast.LENGTH_LONG).show();

            // Only the first pending action is looked at, and taken off the queue, and only when
            // its type is ACTION_LIST[0]. Other types and unmatched posts fall through with no
            // request sent.
            if (PublicParams.PENDING_ACTIONS.size() > 0)
                try {
                    // The action leaves the queue before it is parsed, so one that throws
                    // JSONException, for example by lacking data, post, value or category, is
                    // dropped, not retried.
                    JSONObject pendingActions = new JSONObject(PublicParams.PENDING_ACTIONS.remove(0));
                    // Expected shape: {"type": ACTION_LIST[0], "data": {"post": post ID, "value":
                    // reaction code, "category": 0, 1 or 2}}.
                    if (pendingActions.has("type") && pendingActions.getString("type").equalsIgnoreCase(PublicParams.ACTION_LIST[0])) {
                        pendingActions = pendingActions.getJSONObject("data");
                        String postID = pendingActions.getString("post");
                        String likeID = pendingActions.getString("value");
                        // Chooses which shared adapter holds the post: 0 AdapterHot, 1
                        // AdapterGrass, 2 AdapterFeatured; any other value updates and sends
                        // nothing.
                        int flag = pendingActions.getInt("category");

                        if (flag == 0) {
                            // Only the first post whose ID matches, ignoring case, is changed, and
                            // the return ends the method so that just one request is sent.
                            for (int i = 0; i < PublicParams.AdapterHot.getCount(); i++)
                                if (PublicParams.AdapterHot.getItem(i) != null && postID.equalsIgnoreCase(PublicParams.AdapterHot.getItem(i).getPost().getId())) {
                                    PublicParams.AdapterHot.getItem(i).getPost().setIsLiked(likeID);
                                    // The shown count becomes the post's stored likes plus one, so
                                    // 4 becomes 5, before the request is made; if the request
                                    // fails, the only difference is that no toast appears.
                                    PublicParams.AdapterHot.getItem(i).setPostLikesCount(PublicParams.AdapterHot.getItem(i).getPost().getLikes() + 1);
                                    PublicParams.AdapterHot.notifyDataSetChanged();
                                    // Field order must match doInBackground: mode, post ID,
                                    // reaction code, title. The title travels only so the toast
                                    // can name the post.
                                    String[] inf = {LIKE_MODE, postID, likeID, PublicParams.AdapterHot.getItem(i).getPostTitle()};
                                    SendDataAsync taskLike = new SendDataAsync();
                                    taskLike.delegate = this;
                                    taskLike.execute(inf);
                                    return;
                                }
                        } else if (flag == 1) {
                            // Same steps as the category 0 branch, against AdapterGrass.
                            for (int i = 0; i < PublicParams.AdapterGrass.getCount(); i++)
                                if (PublicParams.AdapterGrass.getItem(i) != null && postID.equalsIgnoreCase(PublicParams.AdapterGrass.getItem(i).getPost().getId())) {
                                    PublicParams.AdapterGrass.getItem(i).getPost().setIsLiked(likeID);
                                    PublicParams.AdapterGrass.getItem(i).setPostLikesCount(PublicParams.AdapterGrass.getItem(i).getPost().getLikes() + 1);
                                    PublicParams.AdapterGrass.notifyDataSetChanged();
                                    String[] inf = {LIKE_MODE, postID, likeID, PublicParams.AdapterGrass.getItem(i).getPostTitle()};
                                    SendDataAsync taskLike = new SendDataAsync();
                                    taskLike.delegate = this;
                                    taskLike.execute(inf);
                                    return;
                                }
                        } else if (flag == 2) {
                            // Same steps as the category 0 branch, against AdapterFeatured.
                            for (int i = 0; i < PublicParams.AdapterFeatured.getCount(); i++)
                                if (PublicParams.AdapterFeatured.getItem(i) != null && postID.equalsIgnoreCase(PublicParams.AdapterFeatured.getItem(i).getPost().getId())) {
                                    PublicParams.AdapterFeatured.getItem(i).getPost().setIsLiked(likeID);
                                    PublicParams.AdapterFeatured.getItem(i).setPostLikesCount(PublicParams.AdapterFeatured.getItem(i).getPost().getLikes() + 1);
                                    PublicParams.AdapterFeatured.notifyDataSetChanged();
                                    String[] inf = {LIKE_MODE, postID, likeID, PublicParams.AdapterFeatured.getItem(i).getPostTitle()};
                                    SendDataAsync taskLike = new SendDataAsync();
                                    taskLike.delegate = this;
                                    taskLike.execute(inf);
                                    return;
                                }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else if (resultCode == 96) {
            Toast.makeText(this, "Login Failed!", Toast.LENGTH_LONG).show();
            // A failed login drops the pending actions; other codes leave them queued.
            PublicParams.PENDING_ACTIONS.clear();
        }
    }

    /**
     * Serves fragments built once in the constructor, by position, with tabIcons kept in the same
     * order as FRAGMENT_LIST.
     */
    private class ProfileSliderAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        private int tabIcons[] = {R.drawable.selector_featured, R.drawable.selector_hits, R.drawable.selector_grass};
        private int PAGER_COUNT = 3;
        private List<Fragment> FRAGMENT_LIST = new ArrayList<Fragment>();

        @Override
        public Fragment getItem(int position) {

            // Positions at or past PAGER_COUNT give null; PAGER_COUNT must not exceed
            // FRAGMENT_LIST's size, or get throws.
            if (position < PAGER_COUNT)
                return FRAGMENT_LIST.get(position);

            return null;
        }

        @Override
        public int getCount() {
            return PAGER_COUNT;
        }

        @Override
        public int getPageIconResId(int position) {
            // position must be below tabIcons' length, three or four entries depending on the
            // layout chosen in the constructor.
            return tabIcons[position];
        }

        public ProfileSliderAdapter(FragmentManager fm) {
            super(fm);

            DagelanRealm.GetCurrentUser(HomeSwipe.this);
            // An ID gives four pages with the subscription page second (featured, subscription,
            // hits, grass); otherwise three pages (featured, hits, grass).
            if (PublicParams.CurrentAccount.getID() != null) {
                PAGER_COUNT = 4;
                tabIcons = new int[]{R.drawable.selector_featured, R.drawable.selector_subscription, R.drawable.selector_hits, R.drawable.selector_grass};
                FRAGMENT_LIST.add(new HomeFeaturedFragment());
                FRAGMENT_LIST.add(new HomeSubscriptionFragment());
                FRAGMENT_LIST.add(new HomeHitsFragment());
                FRAGMENT_LIST.add(new HomeGrassFragment());
            } else {
                FRAGMENT_LIST.add(new HomeFeaturedFragment());
                FRAGMENT_LIST.add(new HomeHitsFragment());
                FRAGMENT_LIST.add(new HomeGrassFragment());
            }
        }

        /**
         * Keep this no larger than FRAGMENT_LIST's size so getItem stays in range.
         */
        public void setPagerCount(int count) {
            PAGER_COUNT = count;
        }

        /**
         * Inserts at pos and shifts later pages right; tabIcons is not changed, so icons for later
         * pages no longer line up unless the caller keeps them in step.
         */
        public void addFragment(Fragment fragment, int pos) {
            FRAGMENT_LIST.add(pos, fragment);
        }
    }

    // Network Call
    private class SendDataAsync extends AsyncTask<String, Void, String> {

        /**
         * Must be set before execute, since onPostExecute calls it without a null check.
         */
        public AsyncResponse delegate = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Runs off the UI thread. Only LIKE_MODE sends anything, and its reply keeps the
            // reaction code and title but not the post ID.
            String reaction = strings[0];
            if (reaction.equalsIgnoreCase(LIKE_MODE)) {
                String postId = strings[1];
                String reactionCode = strings[2];
                String result = reaction + SEPARATOR + reactionCode + SEPARATOR + strings[3];
                boolean created = PostLikesServices.create(PublicParams.CurrentAccount, postId, reactionCode, HomeSwipe.this);

                // A false from create, or any mode other than LIKE_MODE, gives null, which
                // processFinish ignores.
                if (created)
                    return result;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread, so processFinish may show a toast.
            delegate.processFinish(s);
        }
    }

    @Override
    public void onBackPressed() {
        // Yes opens the launcher without finishing this activity; No only closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Exit :Dagelan")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                    }

                })
                .setNegativeButton("No", null)
                .show();
    }
}
