/*
 * Shows the hits feed as a list with pull-to-refresh and load-more on scroll, fetching pages
 * through PostServices.getHot on a background task. onCreateView builds an adapter over
 * PostItemsList and publishes it as PublicParams.AdapterHot. It fills the list from the shared
 * CachedHomeContent entry for category "0", or fetches a first page if there is none. GetDataAsync
 * turns posts into PostListItem rows off the UI thread, and onPostExecute adds them to the top for
 * a refresh or to the end otherwise. A scroll or first load reports back through processFinish,
 * which refreshes the view and clears the flag that stops overlapping loads, while a refresh
 * closes its header itself.
 */
package com.solnoza.dagelan.HomeActivites;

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

public class HomeHitsFragment extends Fragment implements AsyncResponse
{
    /**
     * Backs the adapter. On the first successful page this same list object is stored in
     * CachedHomeContent, so later pages show up in the cache as well.
     */
    private ArrayList<PostListItem> PostItemsList;
    private ListView postListView;
    private PtrClassicFrameLayout pullLayout;
    /**
     * Page size, sent to the task as its first parameter.
     */
    private int Limit = 30;
    /**
     * Key into CachedHomeContent, and the adapter's category id once parsed to 0.
     */
    private final String CATEGORY_ID = "0";
    /**
     * A load starts when the first visible row is within this many rows of the end: with 40 rows,
     * 35 + 5 >= 40 triggers it.
     */
    private final int LIMIT_BEFORE_REFRESH = 5;
    private boolean is_end = false;
    /**
     * Holds the most recently started task. processFinish checks whether it was cancelled and
     * onDestroy cancels it, and each new load replaces it.
     */
    GetDataAsync asyncTask = new GetDataAsync();
    /**
     * Blocks a second page load while one is pending. loadMore sets it, and the load's result in
     * processFinish clears it.
     */
    private boolean is_already_requested = false;

    /**
     * doInBackground returns this for a page that onPostExecute adds to the list. Every other
     * outcome returns "".
     */
    private final String SUCCESS_CODE = "POST-LOADED";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.home_tab_hits, container, false);
        postListView = (ListView) rootView.findViewById(R.id.post_list);
        PostItemsList = new ArrayList<PostListItem>();

        // Kept in a static field, so each new view of this fragment replaces the adapter that
        // other code reaches.
        PublicParams.AdapterHot = new PostListAdapter(getActivity(), R.layout.post_item, PostItemsList);
        PublicParams.AdapterHot.setCategoryId(Integer.valueOf(CATEGORY_ID));
        PublicParams.AdapterHot.setLimit(Limit);
        postListView.setAdapter(PublicParams.AdapterHot);

        // Cached rows are copied into a new list, so the cache still points at the older list.
        // Pages added here later do not reach it, because onPostExecute stores only a list that
        // was empty.
        if (PublicParams.CachedHomeContent != null && PublicParams.CachedHomeContent.get(CATEGORY_ID) != null)
        {
            PostItemsList.addAll(PublicParams.CachedHomeContent.get(CATEGORY_ID));
            PublicParams.AdapterHot.notifyDataSetChanged();
        }

        // Only an empty list triggers a first page. With one parameter, doInBackground calls
        // getHot without a position.
        if (PublicParams.AdapterHot.getCount() == 0)
        {
            String[] param_hotget = {Integer.toString(Limit)};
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

                // With rows present, the request carries the top row's hot date and "true". An
                // empty list fetches the same way as the first load.
                String[] param_hotget = {Integer.toString(Limit)};
                if (PublicParams.AdapterHot != null && PublicParams.AdapterHot.getCount() > 0)
                    param_hotget = new String[]{Integer.toString(Limit), PublicParams.AdapterHot.getItem(0).getPost().getHotDate(), Boolean.toString(true)};

                if (PublicParams.AdapterHot == null)
                {
                    // A recreated adapter wraps the same PostItemsList, so rows added by the task
                    // still show in it.
                    PublicParams.AdapterHot = new PostListAdapter(getActivity(), R.layout.post_item, PostItemsList);
                    PublicParams.AdapterHot.setCategoryId(Integer.valueOf(CATEGORY_ID));
                }

                // Fetched in the background like the other pages; onPostExecute puts the page on
                // top and closes the header.
                asyncTask = new GetDataAsync();
                // Setting frame makes onPostExecute insert at the top and close the header instead
                // of calling a delegate, so no delegate is needed here.
                asyncTask.frame = frame;
                asyncTask.execute(param_hotget);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header)
            {
                // Pulling is allowed only while the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, postListView, header);
            }
        });

        postListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(PublicParams.AdapterHot != null)
                    if (PublicParams.AdapterHot != null && firstVisibleItem + LIMIT_BEFORE_REFRESH >= totalItemCount && !is_already_requested)
                    {
                        loadMore();
                    }
            }
        });

        return rootView;
    }

    public void loadMore()
    {
        // The load goes ahead only when the list has at least two rows: a count of 0 or 1 gives an
        // index of -1 or 0.
        int lastIndexCount = PublicParams.AdapterHot.getCount() - 1;
        if (lastIndexCount > 0)
        {
            PostListItem lastItem = PublicParams.AdapterHot.getItem(lastIndexCount);

            // skip trailing ad placeholders to find the last real post
            while (lastIndexCount > 0 && lastItem == null || (lastItem != null && lastItem.getPost().getId().toLowerCase().contains("ads")))
            {
                // Steps back while the row is null (stopping at index 0) or while its post id
                // contains "ads" in any letter case.
                lastIndexCount--;
                lastItem = PublicParams.AdapterHot.getItem(lastIndexCount);
            }
            // Asks for the page after the last real post by its hot date, with "false" where a
            // refresh sends "true".
            String[] paramHotGet = {Integer.toString(Limit), lastItem.getPost().getHotDate(), Boolean.toString(false)};
            asyncTask = new GetDataAsync();
            asyncTask.delegate = this;
            asyncTask.execute(paramHotGet);
            // Set after execute, yet still before processFinish can run, because onPostExecute is
            // queued on this same UI thread.
            is_already_requested = true;
        }
    }

    /**
     * Runs on the UI thread from onPostExecute. The items are already in the list, so this only
     * refreshes the view and allows the next load, also after a failed or empty one.
     */
    @Override
    public void processFinish(String output)
    {
        // A null output or a cancelled task leaves the flag set, so no further scroll load starts.
        if(output != null && !asyncTask.isCancelled())
        {
            if (output.equalsIgnoreCase(SUCCESS_CODE))
            {
                PublicParams.AdapterHot.notifyDataSetChanged();
                is_end = false;
            }
            is_already_requested = false;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels only the task held in asyncTask. A cancelled task gets onCancelled instead of
        // onPostExecute, so it adds no rows.
        asyncTask.cancel(true);
    }

    /**
     * Takes a page size, optionally a hot date and a "true"/"false" flag, and returns SUCCESS_CODE
     * or "". Each load uses a new instance, since an AsyncTask runs only once.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String>
    {
        public AsyncResponse delegate = null;
        /**
         * Filled in the background and read only in onPostExecute, after doInBackground has
         * finished.
         */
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

            // Three parameters mean a paged request, with param[1] as the hot date and param[2] as
            // the flag.
            if (param.length > 1)
            {
                posts = PostServices.ParseStringToListPost(PostServices.getHot(limit, param[1], Boolean.valueOf(param[2]), getActivity()), getActivity());
            }
            else
                posts = PostServices.ParseStringToListPost(PostServices.getHot(limit, getActivity()), getActivity());

            if (posts != null && posts.size() > 0)
            {
                try
                {
                    for (int i = 0; i < posts.size(); i++)
                    {
                        Post post = posts.get(i);
                        try
                        {
                            // Each row takes the author's id and name, the title, the like and
                            // comment counts, the create date and the top comments, with null as
                            // the fifth argument.
                            PostListItem item = new PostListItem(post.getUserPost().getID(), post.getUserPost().getUsername(), getResources().getDrawable(R.drawable.meme_icon), post.getTitle(), null, post.getLikes(), post.getComments(), post.getCreateDate(), post.getTop_comments());
                            // Image URL from the container and file names: container "c1" and file
                            // "x.jpg" give .../containers/c1/download/x.jpg.
                            String url = "https://www.memeshare.example/image-api/containers/" + post.getContainer().getName() + "/download/" + post.getFileName();
                            item.setImageURI(url);
                            item.setPost(post);
                            items.add(item);
                        }
                        catch (Exception e)
                        {
                            // If any post fails to convert, the whole page is dropped, including
                            // rows already built.
                            return "";
                        }
                    }

                    return SUCCESS_CODE;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return "";
                }
            }
            else
            {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The page joins the adapter's list here, on the UI thread.
            if (SUCCESS_CODE.equals(result))
            {
                // The list becomes the cache entry only while empty, that is on the first
                // successful page of a view that started without cached rows.
                if (PostItemsList.size() == 0)
                {
                    if (PublicParams.CachedHomeContent == null)
                        PublicParams.CachedHomeContent = new HashMap<>();

                    PublicParams.CachedHomeContent.put(CATEGORY_ID, PostItemsList);
                }

                // Appended after the cache entry is set, so the cached list holds these items
                // too. A refresh's page goes on top in the fetched order: [A, B, C] ends up as A,
                // B, C above the old first row.
                if (frame != null)
                    PostItemsList.addAll(0, items);
                else
                    PostItemsList.addAll(items);
            }
            // Scroll and first loads hand the result to the delegate. A refresh has no delegate,
            // so it updates the view and closes the header here.
            if (frame == null)
                delegate.processFinish(result);
            else if (SUCCESS_CODE.equals(result))
            {
                PublicParams.AdapterHot.notifyDataSetChanged();
                frame.refreshComplete();
            }
            else
            {
                // After a failed or empty refresh, the header stays open one more second before it
                // closes.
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
