/*
 * Shows the subscription feed for the current account, category "99", as a list with
 * pull-to-refresh and load-more on scroll, fetched through PostServices.getSubscription.
 * onCreateView builds an adapter over PostItemList and publishes it as
 * PublicParams.AdapterSubscription. It fills the list from the CachedHomeContent entry, or fetches
 * a first page when the list is empty. Pages are positioned by post id: a refresh sends the top
 * row's id, and the scroll listener sends the last real row's id. GetDataAsync builds rows in the
 * background and adds them in onPostExecute, and scroll loads report to processFinish, which
 * clears the pending flag.
 */
package com.solnoza.dagelan.HomeActivites;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.solnoza.adapter.PostListAdapter;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.PostListItem;
import com.solnoza.services.PostServices;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeSubscriptionFragment extends Fragment implements AsyncResponse
{
    private ArrayList<PostListItem> PostItemList;
    private int Offset = 0;
    private ListView postListView;
    private PtrClassicFrameLayout pullLayout;
    private int Limit = 30;
    private boolean is_end;
    private int StartPost = 0;
    private int EndPost = 0;
    /**
     * Cache key and adapter category id, parsed to 99.
     */
    private final String CATEGORY_ID="99";
    /**
     * A load starts when the first visible row is within two rows of the end: with 30 rows, 28 + 2
     * >= 30 triggers it.
     */
    private final int LIMIT_BEFORE_REFRESH = 2;

    Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.home_tab_hits, container, false);
        postListView = (ListView) rootView.findViewById(R.id.post_list);
        PostItemList = new ArrayList<PostListItem>();
        // Kept in a static field, so each new view of this fragment replaces the adapter that
        // other code reaches.
        PublicParams.AdapterSubscription = new PostListAdapter(getActivity(), R.layout.post_item, PostItemList);
        PublicParams.AdapterSubscription.setCategoryId(Integer.valueOf(CATEGORY_ID));
        postListView.setAdapter(PublicParams.AdapterSubscription);

        // Cached rows are copied into a new list, so the cache keeps the older list, and rows
        // added later here are not stored back into it.
        if (PublicParams.CachedHomeContent != null && PublicParams.CachedHomeContent.get(CATEGORY_ID) != null)
        {
            PostItemList.addAll(PublicParams.CachedHomeContent.get(CATEGORY_ID));
            PublicParams.AdapterSubscription.notifyDataSetChanged();
        }

        // Only an empty list triggers a first page, sent with the page size alone.
        if (PublicParams.AdapterSubscription.getCount() == 0)
        {
            String[] param_hotget = {Integer.toString(Limit)};

            // Replaces the task created with the field, so onDestroy and processFinish see this
            // one.
            asyncTask = new GetDataAsync();
            asyncTask.delegate = this;
            asyncTask.execute(param_hotget);
        }

        pullLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.pull_layout);
        pullLayout.setLastUpdateTimeRelateObject(this);

        pullLayout.setPtrHandler(new PtrHandler()
        {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame)
            {
                Player.Play(getActivity(), R.raw.end);

                String[] param_hotget = {Integer.toString(Limit)};
                // With rows present, a refresh sends the top row's post id and "true". An empty
                // list fetches like a first load.
                if (PublicParams.AdapterSubscription != null && PublicParams.AdapterSubscription.getCount() > 0)
                    param_hotget = new String[]{Integer.toString(Limit), PublicParams.AdapterSubscription.getItem(0).getPost().getId(), Boolean.toString(true)};

                if (PublicParams.AdapterSubscription == null)
                {
                    // A recreated adapter wraps the same PostItemList, so the task's rows still
                    // show in it.
                    PublicParams.AdapterSubscription = new PostListAdapter(getActivity(), R.layout.post_item, PostItemList);
                    PublicParams.AdapterSubscription.setCategoryId(Integer.valueOf(CATEGORY_ID));
                }

                // Fetched in the background like the other pages; onPostExecute puts the page on
                // top and closes the header.
                asyncTask = new GetDataAsync();
                // A refresh sets frame and no delegate, so its result is handled inside
                // onPostExecute.
                asyncTask.frame = frame;
                asyncTask.execute(param_hotget);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
            {
                // Pulling is allowed only while the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, postListView, header);
            }
        });

        postListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if(PublicParams.AdapterSubscription != null)
                {
                    // A list shorter than one page (Limit, 30 rows) never asks for more, and only
                    // one load runs at a time.
                    if (PublicParams.AdapterSubscription != null && firstVisibleItem + LIMIT_BEFORE_REFRESH >= totalItemCount && PublicParams.AdapterSubscription.getCount() >= Limit && !is_alredy_requested)
                    {
                        int lastIndexCount = PublicParams.AdapterSubscription.getCount() - 1;
                        // The load needs at least two rows, since a count of 0 or 1 gives an index
                        // of -1 or 0.
                        if (lastIndexCount > 0)
                        {
                            PostListItem lastItem = PublicParams.AdapterSubscription.getItem(lastIndexCount);
                            // skip trailing ad placeholders to find the last real post
                            while (lastIndexCount > 0 && lastItem == null || (lastItem != null && lastItem.getPost().getId().toLowerCase().contains("ads")))
                            {
                                // Steps back while the row is null (stopping at index 0) or its
                                // post id contains "ads" in any case.
                                lastIndexCount--;
                                lastItem = PublicParams.AdapterSubscription.getItem(lastIndexCount);
                            }

                            // The page after the last real post is requested by that post's id
                            // with "false".
                            String[] paramHotGet = {Integer.toString(Limit), lastItem.getPost().getId(), Boolean.toString(false)};
                            asyncTask = new GetDataAsync();
                            asyncTask.delegate = HomeSubscriptionFragment.this;
                            asyncTask.execute(paramHotGet);
                            // Blocks further scroll loads until processFinish sees the result.
                            is_alredy_requested = true;
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels only the latest task, whose onPostExecute then does not run.
        asyncTask.cancel(true);
    }

    /**
     * Declared below the methods but set up with the instance, so it is never null when
     * onCreateView first uses it.
     */
    GetDataAsync asyncTask = new GetDataAsync();
    /**
     * Set when a page request starts. Cleared by its result, also a failed or empty one.
     */
    private boolean is_alredy_requested = false;
    @Override
    public void processFinish(String output)
    {
        // Runs on the UI thread. The items are already appended, so this only refreshes the view
        // and allows the next load, also after a failed or empty one.
        if(output != null)
        {
            // A null adapter or a cancelled task leaves the flag set.
            if(PublicParams.AdapterSubscription != null && !asyncTask.isCancelled())
            {
                if (output.equalsIgnoreCase(SUCCESS_CODE))
                {
                    PublicParams.AdapterSubscription.notifyDataSetChanged();
                    is_end = false;
                }

                is_alredy_requested = false;
            }
        }
    }

    /**
     * doInBackground returns this for a page that onPostExecute adds to the list. Every other
     * outcome returns "".
     */
    private final String SUCCESS_CODE = "POST-LOADED";
    /**
     * Takes a page size, optionally a post id and a "true"/"false" flag, and returns SUCCESS_CODE
     * or "". Each load uses a new instance.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String>
    {
        public AsyncResponse delegate = null;
        private List<PostListItem> items = new ArrayList<>();
        /** Set for a pull-to-refresh: the page goes on top, and the header closes. */
        private PtrFrameLayout frame;

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected void onProgressUpdate(Void... values)
        {

        }

        @Override
        protected String doInBackground(String... param)
        {
            List<Post> posts = new ArrayList<>();

            int limit = Integer.valueOf(param[0]);
            // A paged request needs three parameters and a task not yet cancelled. Otherwise the
            // first page for the account is fetched.
            if (param.length > 1 && !isCancelled())
            {
                // Every request is scoped to the id of PublicParams.CurrentAccount.
                posts = PostServices.ParseStringToListPost(PostServices.getSubscription(PublicParams.CurrentAccount.getID(), limit, param[1], Boolean.valueOf(param[2]), getActivity()), getActivity());
            }
            else
                posts = PostServices.ParseStringToListPost(PostServices.getSubscription(PublicParams.CurrentAccount.getID(), limit, getActivity()), getActivity());

            if (posts != null && posts.size() > 0)
            {
                for (int a = 0; a < posts.size(); a++)
                {
                    Post post = posts.get(a);
                    try
                    {
                        // Each row takes the author's id and name, the title, counts, create date
                        // and top comments, with null as the fifth argument.
                        PostListItem item = new PostListItem(post.getUserPost().getID(), post.getUserPost().getUsername(), getResources().getDrawable(R.drawable.meme_icon), post.getTitle(), null, post.getLikes(), post.getComments(), post.getCreateDate(), post.getTop_comments());
                        // Image URL from the container and file names: "c1" and "x.jpg" give
                        // .../containers/c1/download/x.jpg.
                        String url = "https://www.memeshare.example/image-api/containers/" + post.getContainer().getName() + "/download/" + post.getFileName();
                        item.setImageURI(url);
                        item.setPost(post);

                        items.add(item);
                    }
                    catch (Exception e)
                    {
                        // If any post fails to convert, the whole page is dropped, rows already
                        // built included.
                        return "";
                    }
                }

                return SUCCESS_CODE;
            }
            else
            {
                // A null or empty result returns "", which still clears the flag through
                // processFinish.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The page joins the adapter's list here, on the UI thread.
            if (SUCCESS_CODE.equals(result))
            {
                // Only an empty list is stored as the cache entry, so it happens once per view
                // that started without cached rows.
                if (PostItemList.size() == 0)
                {
                    if (PublicParams.CachedHomeContent == null)
                        PublicParams.CachedHomeContent = new HashMap<>();

                    PublicParams.CachedHomeContent.put(CATEGORY_ID, PostItemList);
                }

                // Appended after the cache entry is set, so the cached list holds these items too.
                // A refresh's page goes on top in the fetched order: [A, B, C] ends up as A, B, C.
                if (frame != null)
                    PostItemList.addAll(0, items);
                else
                    PostItemList.addAll(items);
            }
            // Scroll and first loads go through the delegate. A refresh updates the view and
            // closes its header here.
            if (frame == null)
                delegate.processFinish(result);
            else if (SUCCESS_CODE.equals(result))
            {
                PublicParams.AdapterSubscription.notifyDataSetChanged();
                frame.refreshComplete();
            }
            else
            {
                // After a failed or empty refresh, the header closes one second later.
                frame.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        frame.refreshComplete();
                    }
                }, 1000);
            }
        }
    }
}
