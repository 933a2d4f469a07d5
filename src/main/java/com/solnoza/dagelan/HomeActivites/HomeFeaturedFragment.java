/*
 * Shows a pull-to-refresh list of featured posts for category "2", loading each page on a
 * background GetDataAsync task. Every task builds PostListItems off the UI thread, and
 * onPostExecute then adds them to PostItemsList, the list the adapter wraps and the cache map
 * keeps. Scroll and first-page loads carry a delegate and report to processFinish, which notifies
 * the adapter and reopens scroll loading. Pull loads carry the frame instead: their batch goes on
 * top and the header closes. onCreateView must build PostItemsList and
 * PublicParams.AdapterFeatured before any load starts, since every load and handler reads them.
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
import android.widget.Toast;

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
public class HomeFeaturedFragment extends Fragment implements AsyncResponse {

    private ListView postListView;
    /**
     * Shared by the adapter and, after the first successful batch, by CachedHomeContent under
     * CATEGORY_ID, so adding to it changes both.
     */
    private ArrayList<PostListItem> PostItemsList;
    private int Offset = 0;
    /**
     * Page size, sent as the first param of every load.
     */
    private int Limit = 30;
    private int StartPost = 0;
    private int EndPost = 0;
    Bitmap bitmap;

    /**
     * Used as the key in CachedHomeContent and, through Integer.valueOf, as the adapter's category
     * id.
     */
    private final String CATEGORY_ID = "2";
    /**
     * onScroll starts a load once the first visible item is within this many rows of the total.
     */
    private final int LIMIT_BEFORE_REFRESH=5;

    private PtrClassicFrameLayout pullLayout;
    /**
     * Set after the end-of-category toast so it plays once. A successful scroll load clears it.
     */
    private boolean is_end;

    /**
     * The latest load. onDestroy cancels it and processFinish checks its state. The initial task
     * is never executed, so it gives onDestroy a target even when nothing has loaded.
     */
    GetDataAsync asyncTask = new GetDataAsync();

    /**
     * True while a scroll-triggered load is in flight. Its result clears it, so onScroll starts
     * at most one load until then.
     */
    private boolean is_already_requested = false;
    /**
     * Returned by doInBackground on success. Any other value, including the empty string on
     * failure, leaves the list untouched in processFinish.
     */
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
        // the scroll and refresh handlers read.
        PublicParams.AdapterFeatured = new PostListAdapter(getActivity(), R.layout.post_item, PostItemsList);
        PublicParams.AdapterFeatured.setCategoryId(Integer.valueOf(CATEGORY_ID));
        postListView.setAdapter(PublicParams.AdapterFeatured);

        //POPULATE with cached data
        if(PublicParams.CachedHomeContent!=null){
            if(PublicParams.CachedHomeContent.get(CATEGORY_ID)!=null) {
                // Copies the cached items into the new list. The cache entry is still the list
                // object registered by an earlier load.
                PostItemsList.addAll(PublicParams.CachedHomeContent.get(CATEGORY_ID));
                PublicParams.AdapterFeatured.notifyDataSetChanged();
            }
        }
        // Fetches only when the cache gave nothing. The single {limit} param takes the
        // one-argument getFeatured path in doInBackground.
        if(PublicParams.AdapterFeatured.getCount()==0) {
            String[] parm = {Integer.toString(Limit)};
            GetDataAsync loadData = new GetDataAsync();
            // The delegate is set and frame stays null, so onPostExecute appends the batch and
            // calls processFinish.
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

                // With items shown, the newest item's featured date is the cursor and the flag is
                // true. With an empty list the first-page params are kept.
                if (PublicParams.AdapterFeatured != null && PublicParams.AdapterFeatured.getCount()>0) {

                    parm = new String[]{Integer.toString(Limit),PublicParams.AdapterFeatured.getItem(0).getPost().getFeaturedDate(),Boolean.toString(true)};
                }

                // Rebuilds the adapter over the same PostItemsList if the static field was
                // cleared. It is not attached to postListView here.
                if (PublicParams.AdapterFeatured == null) {
                    PublicParams.AdapterFeatured = new PostListAdapter(getActivity(), R.layout.post_item, PostItemsList);
                    PublicParams.AdapterFeatured.setCategoryId(Integer.valueOf(CATEGORY_ID));
                }

                // Fetched in the background like the other pages; onPostExecute puts the batch
                // on top and closes the header.
                GetDataAsync loadData = new GetDataAsync();
                // Only frame is set, not delegate, so this load never reaches processFinish and
                // leaves is_already_requested as it was.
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
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Detect End of the list
                if(PublicParams.AdapterFeatured!=null){
                    // For example, with 30 items a first visible index of 25 gives 25+5 >= 30 and
                    // starts a load, while 24 does not.
                    if ((PublicParams.AdapterFeatured != null) && (firstVisibleItem+LIMIT_BEFORE_REFRESH >= totalItemCount) && (!is_already_requested)) {
                        // The index of the last item. With a single item, count is 0 and no load
                        // starts.
                        int count = PublicParams.AdapterFeatured.getCount() - 1;
                        if(count>0){

                            PostListItem item = PublicParams.AdapterFeatured.getItem(count);
                            // Walks back past null items and items whose post id contains "ads"
                            // (in any case), so the cursor comes from a real post.
                            while((count>0 && item==null) || (item!=null && item.getPost().getId().toLowerCase().contains("ads"))){
                                count--;
                                item = PublicParams.AdapterFeatured.getItem(count);
                            }

                            // The cursor is that post's featured date, and the false flag goes
                            // with it to getFeatured.
                            String[] parm = {Integer.toString(Limit),item.getPost().getFeaturedDate(),Boolean.toString(false)};
                            GetDataAsync loadData = new GetDataAsync();
                            loadData.delegate = HomeFeaturedFragment.this;

                            loadData.execute(parm);
                            asyncTask = loadData;
                            // Blocks further scroll loads until processFinish handles this result.
                            is_already_requested = true;
                        }
                    }
                    // Guards getChildAt(getChildCount() - 1), which needs at least one child view.
                    if(postListView.getChildCount() > 0) {
                        // The end is reached when the adapter's last item is visible and its
                        // bottom edge lies within the list; it is told once, until a page loads.
                        if(!is_end && (postListView.getLastVisiblePosition() == PublicParams.AdapterFeatured.getCount() -1) && (postListView.getChildAt(postListView.getChildCount() -1).getBottom() <= postListView.getHeight())) {
                            Player.Play(getActivity(), R.raw.end);
                            Toast.makeText(getActivity(), "You've reached the end of this category", Toast.LENGTH_SHORT).show();
                            is_end = true;
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels only the task held in asyncTask at this point.
        asyncTask.cancel(true);
    }

    /**
     * Params are either {limit} for the first page or {limit, cursor, direction flag}. Returns
     * SUCCESS_CODE for a non-empty batch, which onPostExecute adds to the list.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String> {

        public AsyncResponse delegate = null;
        /**
         * Filled in doInBackground and added to PostItemsList only in onPostExecute, so the
         * adapter's list changes on the UI thread.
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
            // More than one param means cursor form: parm[1] is the cursor and parm[2] is parsed
            // by Boolean.valueOf.
            if (parm.length > 1) {
                posts = PostServices.ParseStringToListPost(PostServices.getFeatured(limit, parm[1], Boolean.valueOf(parm[2]), getActivity()), getActivity());
            } else {
                posts = PostServices.ParseStringToListPost(PostServices.getFeatured(limit, getActivity()), getActivity());
            }

            // A null or empty result returns the empty code and adds nothing.
            if (posts != null && posts.size() > 0) {

                for (int i = 0; i < posts.size(); i++) {
                    try {
                        Post post = posts.get(i);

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
                        // built from this batch are dropped too.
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
                    // the list object. Later batches reach the cache by changing that same object.
                    if (PublicParams.CachedHomeContent == null) {
                        PublicParams.CachedHomeContent = new HashMap<String, ArrayList<PostListItem>>();
                    }
                    PublicParams.CachedHomeContent.put(CATEGORY_ID,PostItemsList);
                }
                // Appended after the cache put, so the cached list also holds this batch. A
                // refresh's batch goes on top in server order: [A, B, C] over old [X] gives
                // [A, B, C, X].
                if (frame != null)
                    PostItemsList.addAll(0, ForUIPostListItems);
                else
                    PostItemsList.addAll(ForUIPostListItems);
            }
            // Delegate loads report their result. A successful refresh notifies the adapter and
            // closes the header, and a failed one closes the header after 1000 ms.
            if (frame == null) {
                delegate.processFinish(result);
            } else if (SUCCESS_CODE.equals(result)) {
                PublicParams.AdapterFeatured.notifyDataSetChanged();
                frame.refreshComplete();
            } else {
                // The header is closed here without notifying the adapter, since nothing was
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
        // A failed or empty load also clears is_already_requested, so the next scroll asks
        // again.
        if(output!=null && PublicParams.AdapterFeatured!=null) {
            // Checks the task held in asyncTask, which may be newer than the one reporting this
            // result.
            if (!asyncTask.isCancelled()) {
                if(output.equalsIgnoreCase(SUCCESS_CODE)) {
                    // Needed because onPostExecute changed the list without notifying the adapter
                    // for delegate loads.
                    PublicParams.AdapterFeatured.notifyDataSetChanged();
                    is_end = false;
                }
                is_already_requested = false;
            }
        }
    }
}
