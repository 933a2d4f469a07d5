/*
 * Shows a pull-to-refresh list of posts for category "1", loading pages of 15 on a background
 * GetDataAsync task. Each task builds PostListItems off the UI thread, and onPostExecute adds them
 * to PostItemsList, the list shared by the adapter and the cache map. Loads from the first page
 * and from loadMore report to processFinish. Pull loads carry the frame, put their batch on top
 * and close the header. Unlike the featured list, the cursor is a post id, and the adapter is also
 * given the page size.
 */
package com.solnoza.dagelan.HomeActivites;

import android.app.ProgressDialog;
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

/**
 * Receives, through processFinish, the results of every load that has this fragment as its
 * delegate.
 */
public class HomeGrassFragment extends Fragment implements AsyncResponse {
    Bitmap bitmap;
    ProgressDialog pDialog;

    private ListView postListView;
    /**
     * Shared by AdapterGrass and, after the first successful batch, by CachedHomeContent under
     * CATEGORY_ID.
     */
    private ArrayList<PostListItem> PostItemsList;
    private int Offset = 0;
    /**
     * Page size, sent as the first param of every load and also passed to the adapter through
     * setLimit.
     */
    private int Limit = 15;
    private String StartPost;
    private int EndPost = 0;

    /**
     * Used as the cache key and, through Integer.valueOf, as the adapter's category id.
     */
    private final String CATEGORY_ID = "1";
    /**
     * onScroll calls loadMore once the first visible item plus this value exceeds the total.
     */
    private final int LIMIT_BEFORE_REFRESH = 5;
    private PtrClassicFrameLayout pullLayout;
    private int preLast = 0;
    private boolean is_end = false;

    /**
     * The latest load, cancelled in onDestroy and checked in processFinish. The initial task is
     * never executed.
     */
    GetDataAsync asyncTask = new GetDataAsync();

    /**
     * True while a scroll-triggered load is in flight. It is cleared by the load's result in
     * processFinish.
     */
    private boolean is_already_requested = false;
    private final String SUCCESS_CODE="POST-LOADED";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView;
        rootView = (ViewGroup) inflater.inflate(
                R.layout.home_tab_hits, container, false);
        postListView = (ListView) rootView.findViewById(R.id.post_list);
        //initialize ArrayList
        PostItemsList = new ArrayList<>();
        // Rebuilt on each onCreateView over the new empty list and kept in a static field, which
        // the handlers and loadMore read.
        PublicParams.AdapterGrass = new PostListAdapter(getActivity(), R.layout.post_item, PostItemsList);
        PublicParams.AdapterGrass.setCategoryId(Integer.valueOf(CATEGORY_ID));
        PublicParams.AdapterGrass.setLimit(Limit);
        postListView.setAdapter(PublicParams.AdapterGrass);

        //POPULATE with cached data
        if(PublicParams.CachedHomeContent!=null){
            if(PublicParams.CachedHomeContent.get(CATEGORY_ID)!=null) {
                // Cached items go in through the adapter's addAll rather than the list's.
                PublicParams.AdapterGrass.addAll(PublicParams.CachedHomeContent.get(CATEGORY_ID));
                PublicParams.AdapterGrass.notifyDataSetChanged();
            }
        }

        // Fetches the first page only when the cache gave nothing. A single {limit} param takes
        // the one-argument GetGrass path.
        if(PublicParams.AdapterGrass.getCount()==0) {
            String[] parm = {Integer.toString(Limit)};
            GetDataAsync loadData = new GetDataAsync();
            loadData.delegate = this;
            loadData.execute(parm);
            asyncTask = loadData;
        }

        // get the pull layout
        pullLayout = (PtrClassicFrameLayout) rootView.findViewById(R.id.pull_layout);
        pullLayout.setLastUpdateTimeRelateObject(this);
        // pull listener
        pullLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                Player.Play(getActivity(), R.raw.end);
                String[] parm = {Integer.toString(Limit)};

                if (PublicParams.AdapterGrass != null && PublicParams.AdapterGrass.getCount()>0) {

                    // With items shown, the first item's post id is the cursor and the flag is
                    // true. An empty list keeps the first-page params.
                    parm = new String[]{Integer.toString(Limit), PublicParams.AdapterGrass.getItem(0).getPost().getId(),Boolean.toString(true)};
                }

                // Rebuilds the adapter over the same list if the static field was cleared. Unlike
                // onCreateView, it does not call setLimit.
                if (PublicParams.AdapterGrass == null) {
                    PublicParams.AdapterGrass = new PostListAdapter(getActivity(), R.layout.post_item, PostItemsList);
                    PublicParams.AdapterGrass.setCategoryId(Integer.valueOf(CATEGORY_ID));
                }

                // Fetched in the background like the other pages; onPostExecute puts the batch
                // on top and closes the header.
                GetDataAsync loadData = new GetDataAsync();
                // Only frame is set, so this load never reaches processFinish or
                // is_already_requested.
                loadData.frame = frame;
                loadData.execute(parm);
                asyncTask = loadData;
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the library reports that the list can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, postListView, header);
            }
        });

        postListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Detect End of the list
                if (PublicParams.AdapterGrass != null) {
                    // The comparison is strict. With 15 items, a first visible index of 11 gives
                    // 16 > 15 and loads, while 10 gives 15 and does not.
                    if ((PublicParams.AdapterGrass != null) && (firstVisibleItem+LIMIT_BEFORE_REFRESH > totalItemCount) && (!is_already_requested)) {
                        loadMore();
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Requests the page after the last real post, using its id as the cursor and false as the
     * flag. It must run on the UI thread, since it reads the adapter and starts an AsyncTask.
     */
    public void loadMore(){
        int count = PublicParams.AdapterGrass.getCount() - 1;
        // count is the last index, so an adapter with one item or none starts no load.
        if(count>0) {
            PostListItem item = PublicParams.AdapterGrass.getItem(count);
            // Skips null items and items whose post id contains "ads" in any case, so the cursor
            // is a real post id.
            while((count>0 && item==null) || (item!=null && item.getPost().getId().toLowerCase().contains("ads"))){
                count--;
                item = PublicParams.AdapterGrass.getItem(count);
            }

            String[] parm = {Integer.toString(Limit), item.getPost().getId(),Boolean.toString(false)};
            GetDataAsync loadData = new GetDataAsync();
            loadData.delegate = this;
            loadData.execute(parm);
            asyncTask = loadData;
            // Blocks further scroll loads until processFinish handles this result.
            is_already_requested = true;

        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels only the task currently held in asyncTask.
        asyncTask.cancel(true);
    }

    /**
     * Params are {limit} for the first page or {limit, post id, direction flag}. Returns
     * SUCCESS_CODE for a non-empty batch, which onPostExecute adds to the list.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String> {

        public AsyncResponse delegate = null;
        /**
         * Filled in doInBackground and added to PostItemsList only in onPostExecute, on the UI
         * thread.
         */
        private List<PostListItem> ForUIPostListItems = new ArrayList<PostListItem>();
        /** Set for a pull-to-refresh: the batch goes on top, and the header closes. */
        private PtrFrameLayout frame;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected String doInBackground(String... parm) {
            Integer limit = Integer.valueOf(parm[0]);
            List<Post> posts;
            String response_code = "";
            // More than one param means cursor form: parm[1] is the post id and parm[2] the
            // Boolean flag for GetGrass.
            if (parm.length > 1) {
                posts = PostServices.ParseStringToListPost(PostServices.GetGrass(limit, parm[1], Boolean.valueOf(parm[2]), getActivity()), getActivity());
            } else {
                posts = PostServices.ParseStringToListPost(PostServices.GetGrass(limit, getActivity()), getActivity());
            }

            // A null or empty result returns the empty code and adds nothing.
            if (posts != null && posts.size() > 0) {

                for (int i = 0; i < posts.size(); i++) {
                    Post post = posts.get(i);
                    try {

                        PostListItem feedItem = new PostListItem(
                                post.getUserPost().getID(),
                                post.getUserPost().getUsername(),
                                getResources().getDrawable(R.drawable.meme_icon),
                                post.getTitle(),
                                null,
                                post.getLikes(),
                                post.getComments(),
                                post.getCreateDate(),
                                post.getTop_comments());

                        // The image URI joins a fixed base with the post's container name and file
                        // name.
                        feedItem.setImageURI("https://images.example/image-api/containers/" +post.getContainer().getName()+"/download/"+post.getFileName());
                        feedItem.setPost(post);

                        ForUIPostListItems.add(feedItem);
                    }catch(Exception ex){
                        // An exception on any post returns the empty code, so the items already
                        // built from this batch are dropped.
                        return response_code;
                    }
                }

                response_code = SUCCESS_CODE;
            }

            return response_code;
        }

        @Override
        protected void onPostExecute(String result) {

            // The batch joins the adapter's list here, on the UI thread.
            if (SUCCESS_CODE.equals(result)) {
                //Cache data so far
                if(PostItemsList.size()==0) {
                    // Runs only while the list is empty, so the first successful batch registers
                    // the list object, which later batches then change.
                    if (PublicParams.CachedHomeContent == null) {
                        PublicParams.CachedHomeContent = new HashMap<String, ArrayList<PostListItem>>();
                    }
                    PublicParams.CachedHomeContent.put(CATEGORY_ID,PostItemsList);
                }
                // A refresh's batch goes on top in server order: [A, B, C] over old [X] gives
                // [A, B, C, X].
                if (frame != null)
                    PostItemsList.addAll(0, ForUIPostListItems);
                else
                    PostItemsList.addAll(ForUIPostListItems);
            }
            // Delegate loads report to processFinish. A successful refresh notifies the adapter
            // and closes the header, and a failed one closes it after 1000 ms.
            if (frame == null) {
                delegate.processFinish(result);
            } else if (SUCCESS_CODE.equals(result)) {
                PublicParams.AdapterGrass.notifyDataSetChanged();
                frame.refreshComplete();
            } else {
                // The header is closed here without notifying the adapter, because nothing was
                // added.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        frame.refreshComplete();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void processFinish(String output) {
        // Only SUCCESS_CODE refreshes the adapter. Any result reopens scroll loading, so after a
        // failed or empty load the next scroll asks again.
        if(output!=null) {
            // Checks the task held in asyncTask, which may be newer than the one reporting.
            if (!asyncTask.isCancelled()) {
                if(output.equalsIgnoreCase(SUCCESS_CODE)){
                    // Needed because onPostExecute did not notify the adapter for delegate loads.
                    PublicParams.AdapterGrass.notifyDataSetChanged();
                    is_end = false;
                }
                is_already_requested = false;
            }
        }
    }
}
