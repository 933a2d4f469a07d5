/*
 * Shows a swipeable pager of post pages, one IndividualPostFragment for each id in PostLists,
 * opening at the position given by the launching intent. The intent's comma-separated id list
 * fills PostLists, and its optional PostItem list fills ListIndividualPost, a cache of posts by
 * id. When the pager builds a page near the end of the list, getItem starts a background
 * GetDataAsync fetch for more posts in the category, and processFinish appends the returned posts
 * to both collections. After a successful login result, onActivityResult replays the first pending
 * reaction: it updates the cached post and its page, then sends the reaction through the same
 * task, whose reply is shown as a toast.
 */
package com.solnoza.dagelan.PostActivities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solnoza.dagelan.R;
import com.solnoza.entity.Post;
import com.solnoza.entity.PostItem;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.NotificationServices;
import com.solnoza.services.PostLikesServices;
import com.solnoza.services.PostServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PostSwipeActivity extends FragmentActivity implements AsyncResponse
{
    /**
     * Separates the action name from its payload in the string that GetDataAsync returns, so
     * processFinish can tell which request finished.
     */
    private static final String DIVIDER = ";;DIVIDER;;";
    /**
     * Action codes. Index 0 fetches more posts for the category and index 1 sends a reaction; both
     * the task and processFinish dispatch on them.
     */
    private final static String[] ACTION_LIST = new String[]{"GET-POST","LIKES"};
    /**
     * Filled in onCreate; its order defines the pager positions.
     */
    public List<String> PostLists = new ArrayList<>();

    private PostSwipePagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Cache of posts by id. A fetch starts only when the last id in PostLists has an entry here,
     * because that Post is handed to PostServices.getByCategory.
     */
    public Map<String,Post> ListIndividualPost = new HashMap<>();
    private String currentPostId;
    private GetDataAsync asyncTask;
    private boolean is_share_fb = false;
    private boolean is_share_tw = false;
    private boolean is_share_ig = false;
    /**
     * True while a fetch for more posts is running. It stops getItem from starting a second fetch
     * and is cleared in processFinish, which drops GET-POST replies unless it is set.
     */
    private boolean is_bg_task = false;
    private int categoryId;

    /**
     * Threshold of pages remaining. With 20 ids, building position 16 (20 - 16 = 4 < 5) can start
     * a fetch, but position 15 cannot.
     */
    private final int LIMIT_BEFORE_ASK_MORE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe_post);

        pager = (ViewPager)findViewById(R.id.pager);
        pagerAdapter = new PostSwipePagerAdapter(getSupportFragmentManager());

        // Defaults to -1 when absent, which turns off fetching more posts in getItem.
        categoryId = getIntent().getIntExtra("categoryId",-1);
        currentPostId = getIntent().getStringExtra("postId");
        String ListPost = getIntent().getStringExtra("listPosts");
        // The intent must carry "listPosts". For example, "12,0,ads3,,40" yields PostLists [12,
        // 40]: empty entries, "0" and any id containing "ads" in any case are dropped.
        String[] temp = ListPost.split(",");
        PostLists.clear();
        for(String item : temp)
        {
            if(item.length() > 0 && !item.equalsIgnoreCase("0") && !item.toLowerCase().contains("ads"))
                PostLists.add(item);
        }
        if(getIntent().hasExtra("realListPost"))
        {
            // Posts the caller already loaded go into the cache keyed by id, and ad entries are
            // skipped as in the id list.
            List<PostItem> postItems = getIntent().getParcelableArrayListExtra("realListPost");
            for(int i = 0; i < postItems.size(); i++)
            {
                PostItem curr = postItems.get(i);
                if(!curr.getId().toLowerCase().contains("ads"))
                {
                    Post item = curr.transformToPost();
                    ListIndividualPost.put(curr.getId(), item);
                }
            }
        }

        // Each share flag stays false unless its extra is present, and it is copied into the
        // arguments bundle of every page.
        if(getIntent().hasExtra("share_fb"))
            is_share_fb = getIntent().getBooleanExtra("share_fb",false);

        if(getIntent().hasExtra("share_tw"))
            is_share_tw = getIntent().getBooleanExtra("share_tw",false);

        if(getIntent().hasExtra("share_ig"))
            is_share_ig = getIntent().getBooleanExtra("share_ig",false);

        // The adapter is attached only after PostLists is filled, so getCount already covers the
        // whole list when the starting page is selected.
        pager.setAdapter(pagerAdapter);
        int position = getIntent().getIntExtra("position",0);

        pager.setCurrentItem(position);
        pagerAdapter.notifyDataSetChanged();
        //Notification
        if(getIntent().hasExtra("notification"))
        {
            String prevPage = getIntent().getStringExtra("notification");
            // Opening this screen from a notification marks notifications read for the current
            // account.
            NotificationServices.mark_read(PublicParams.CurrentAccount, this);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the library's font handling applies to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds one page for each position of PostLists. FragmentStatePagerAdapter may destroy
     * off-screen fragments and build them again later through getItem.
     */
    public class PostSwipePagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Fragments currently instantiated, by position, so onActivityResult can refresh a live
         * page. Entries are added in instantiateItem and removed in destroyItem.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public PostSwipePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            // Reuses a fragment still registered for this position, otherwise makes a new one; in
            // both cases its arguments are set below.
            IndividualPostFragment post = (IndividualPostFragment)registeredFragments.get(i, new IndividualPostFragment());
            // A fetch needs four things: the page is near the end, no fetch is running, a category
            // was given, and the last id is cached.
            if(PostLists.size() - i < LIMIT_BEFORE_ASK_MORE && !is_bg_task && categoryId > -1 && ListIndividualPost.get(PostLists.get(PostLists.size() - 1)) != null)
            {
                String[] params = new String[7];
                params[0] = ACTION_LIST[0];//action code
                // Sends the last id so the background task can look up its cached Post.
                params[1] = PostLists.get(PostLists.size() - 1);//post ids
                params[2] = Integer.toString(LIMIT);//limit
                params[3] = Integer.toString(OFFSET);//offset
                params[4] = Integer.toString(categoryId);//category
                params[5] = "0";//on detail
                params[6] = "";//search key
                asyncTask =new GetDataAsync();
                asyncTask.delegate = PostSwipeActivity.this;
                asyncTask.execute(params);
                is_bg_task = true;
            }
            // Records the id of the page last built, which is also passed to the fragment with its
            // position and the share flags.
            currentPostId = PostLists.get(i);
            Bundle bundle = new Bundle();
            bundle.putInt("position",i);
            bundle.putString("postId",currentPostId);
            bundle.putBoolean("share_fb",is_share_fb);
            bundle.putBoolean("share_tw",is_share_tw);
            bundle.putBoolean("share_ig",is_share_ig);
            post.setArguments(bundle);
            return post;
        }

        @Override
        public int getCount()
        {
            return PostLists.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Registers whatever fragment the base class returns, whether it is newly made by
            // getItem or restored.
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Unregisters the page before the base class destroys it, so onActivityResult cannot
            // reach a destroyed page.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    @Override
    public void processFinish(final String output)
    {
        if(output != null)
        {
            // The divider contains no regex metacharacters, so split matches it literally. -1
            // keeps a trailing empty field, the title of a post that has none.
            String[] results = output.split(DIVIDER, -1);
            // A failed reaction returns an empty string. It splits into one empty field that
            // matches neither action, so nothing is shown.
            if(results.length > 0)
            {
                String type = results[0];
                if(type.equalsIgnoreCase(ACTION_LIST[0]))
                {
                    // Replies that arrive while no fetch is marked as running are ignored.
                    if(is_bg_task)
                    {
                        // Cleared before parsing, so a later page can start another fetch even
                        // when this batch is empty.
                        is_bg_task = false;
                        String ListPost = results[1];
                        List<Post> posts = PostServices.ParseStringToListPost(ListPost,this);
                        if(posts != null && posts.size() > 0)
                        {
                            for(int i = 0; i < posts.size(); i++)
                            {
                                if(posts.get(i).getId().length() > 0)
                                {
                                    // Each new id is appended and the adapter notified, so
                                    // getCount grows and the pager can move into the new pages.
                                    // Posts with empty ids are left out.
                                    PostLists.add(posts.get(i).getId());
                                    this.pagerAdapter.notifyDataSetChanged();
                                    this.ListIndividualPost.put(posts.get(i).getId(),posts.get(i));
                                }
                            }
                        }
                    }
                }
                else if(type.equalsIgnoreCase(ACTION_LIST[1]))
                {
                    //idx 1 => reaction_code
                    //idx 2 => post title
                    String reaction_code = results[1];
                    // The task joins action, code and title with the divider, so index 2 exists
                    // even when the title is empty.
                    String title = results[2];
                    // An unrecognised code, or REMOVE, which has no wording, falls back to the first
                    // wording.
                    String conversion = REACTION_CONVERSION[0];
                    // REACTION_CONVERSION has six entries and REACTION_CODE seven, so the loop
                    // checks the first six codes. For example, "SAD" maps to "SAD" and "DEVIL" to
                    // "MAD".
                    for(int i = 0; i < REACTION_CONVERSION.length; i++)
                    {
                        if(reaction_code.equalsIgnoreCase(REACTION_CODE[i]))
                        {
                            conversion = REACTION_CONVERSION[i];
                        }
                    }
                    // For example, code "ANGEL" with title "Cats" shows "You are ENLIGHTENED at
                    // Cats".
                    Toast.makeText(this,"You are "+conversion+" at "+title,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /*---------- Start of GetDataAsync Class ----------*/
    private  class GetDataAsync extends AsyncTask<String, Void, String>
    {
        /**
         * Receives the result string in onPostExecute and must be set before execute.
         */
        public AsyncResponse delegate = null;

        @Override
        protected String doInBackground(String... params) {
            // The params layout follows the caller. For GET-POST it is id, limit, offset,
            // category, on-detail flag and search key, as built in getItem. For LIKES it is id,
            // reaction code and title, as built in onActivityResult.
            String action = params[0];
            if(action.equalsIgnoreCase(ACTION_LIST[0]))
            {
                String id = params[1];
                Integer limit = Integer.valueOf(params[2]);
                Integer offset = Integer.valueOf(params[3]);
                Integer categoryId = Integer.valueOf(params[4]);
                Integer onDetail = Integer.valueOf(params[5]);
                String searchKey = params[5];
                // The cached Post for the last id is what the category query receives.
                Post lastPost = PostSwipeActivity.this.ListIndividualPost.get(id);
                String results = PostServices.getByCategory(String.valueOf(categoryId),lastPost,offset,limit, PostSwipeActivity.this);
                // The reply is tagged with the action so processFinish can route it, and
                // PostServices.ParseStringToListPost parses the payload there.
                return action+DIVIDER+results;
            }
            else if(action.equalsIgnoreCase(ACTION_LIST[1]))
            {
                String id = params[1];
                String reaction_code = params[2];
                String title = params[3];
                // Carries the code and title back for the toast; if PostLikesServices.create
                // returns false, an empty string is returned instead.
                String result = action + DIVIDER + reaction_code + DIVIDER + title;
                boolean PostLikesResult = PostLikesServices.create(PublicParams.CurrentAccount, id, reaction_code, PostSwipeActivity.this);
                if(PostLikesResult)
                    return result;
                else
                    return "";
            }
            // Any other action yields an empty string, which processFinish ignores.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread, so the delegate can touch the adapter and show toasts.
            delegate.processFinish(s);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
        }
    }
    /*---------- End of GetDataAsync Class ----------*/

    /*---------- Start of Reaction Block ----------*/
    final String[] REACTION_CODE = new String[]{"LAUGH","SAD","ANGEL","DEVIL","KISSFACE","SHOCKEDFACE","REMOVE"};
    /**
     * Wording for each reaction, at the same index as in REACTION_CODE.
     */
    final String[] REACTION_CONVERSION = new String[]{"LAUGHING","SAD","ENLIGHTENED","MAD","EXCITED","SHOCKED"};

    /* Start of OnActivityForResult */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The login screen's result codes: 69 is handled as success and 96 as failure.
        if(resultCode == 69)
        {
            Toast.makeText(this,"Login Success!",Toast.LENGTH_LONG).show();
            /* if Reaction Action is executed */
            if(PublicParams.PENDING_ACTIONS.size() > 0)
            {
                try {
                    // Only the first pending action is looked at; it is taken off the list.
                    JSONObject action = new JSONObject(PublicParams.PENDING_ACTIONS.remove(0));
                    // Only actions whose type equals PublicParams.ACTION_LIST[0] are replayed. Any
                    // other action has already been removed above and is dropped.
                    if(action.has("type") && action.getString("type").equalsIgnoreCase(PublicParams.ACTION_LIST[0]))
                    {
                        // The data object must hold post, value, category and position. If a key
                        // is missing, JSONException is thrown and logged, and the action stays
                        // removed.
                        JSONObject data_param = action.getJSONObject("data");
                        String postId = data_param.getString("post");
                        String reactioncode = data_param.getString("value");
                        Integer categoryId = data_param.getInt("category");
                        int position = data_param.getInt("position");
                        Post post = ListIndividualPost.get(postId);
                        // The post and its page are updated locally before the server call
                        // finishes. A viewer built again while the login screen showed (the phone
                        // turned) has neither yet: its page fetches the post anew.
                        if(post != null)
                        {
                            post.setIsLiked(reactioncode);
                            // The like count is raised by one locally. The server is told
                            // afterwards by the LIKES task below.
                            post.setLikes(post.getLikes() + 1);
                            ListIndividualPost.put(postId,post);
                            pagerAdapter.notifyDataSetChanged();
                            // The fragment is looked up by the position stored with the pending
                            // action.
                            IndividualPostFragment fragment = (IndividualPostFragment) this.pagerAdapter.registeredFragments.get(position);
                            if(fragment != null)
                                fragment.refreshFragment();
                        }

                        String[] params = new String[4];
                        params[0] = ACTION_LIST[1];
                        params[1] = postId;
                        params[2] = reactioncode;
                        // Falls back to a generic title for the toast when the post is not cached.
                        params[3] = post != null ? post.getTitle() : "this post";

                        // The reply comes back to processFinish as a LIKES result and ends as a
                        // toast.
                        GetDataAsync asyncTask = new GetDataAsync();
                        asyncTask.delegate = PostSwipeActivity.this;
                        asyncTask.execute(params);
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(resultCode == 96)
        {
            Toast.makeText(this,"Login Failed!",Toast.LENGTH_LONG).show();
            // A failed login discards every queued action, so none is replayed after a later
            // success.
            PublicParams.PENDING_ACTIONS.clear();
        }
    }
    /* End of OnActivityForResult */


    /*---------- End of Reaction Block ----------*/

    private final int LIMIT = 15;
    /**
     * Every fetch sends limit 15 and offset 0. Only the last post id changes from one fetch to the
     * next.
     */
    private final int OFFSET = 0;
}
