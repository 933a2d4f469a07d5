/*
 * Shows a strip of post categories and a three-column asymmetric grid of the selected category's
 * posts, with a search box that opens a results screen. Categories come first from the local Realm
 * store and then from the server, and a changed server list replaces the stored one and redraws
 * the strip. Picking a category, or scrolling near the grid's end, runs a GetDataAsync task. Its
 * background step fetches a page, and its onPostExecute merges that page into CategoryPostMap
 * before calling processFinish here. Replies are strings of a method name and payload joined by
 * DIVIDER, and is_already_requested keeps page requests to one at a time.
 */
package com.solnoza.dagelan.ExploreActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.solnoza.adapter.PostGridAdapter;
import com.solnoza.dagelan.OpeningActivities.TutorialActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.SearchActivities.SearchResultActivity;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Category;
import com.solnoza.entity.Post;
import com.solnoza.entity.PostItem;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.services.PostCategoryServices;
import com.solnoza.services.PostServices;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExploreActivity extends ToolbarActivity implements AsyncResponse{
    /**
     * Joins the method name and payload fields of a task reply. processFinish splits on it with
     * String.split, which reads it as a regular expression; ';' and ':' have no special meaning
     * there.
     */
    private static String DIVIDER = ";::DIVIDER::;";
    /**
     * Page size asked of the server. After each loaded page OFFSET grows by it, so pages start at
     * 0, 30, 60.
     */
    private static int LIMIT = 30 /* NOT FINAL */;
    /**
     * The scroll listener asks for the next page once the first visible item is within this many
     * of the item count, e.g. 15 + 15 >= 30.
     */
    private static final int LIMIT_BEFORE_LOADING = 15;
    /**
     * Third field of a GET-POST-CATEGORY reply. POST_FAILED_MESSAGE is sent instead when the
     * server reply was empty.
     */
    private static final String POST_LOADED_MESSAGE = "POST-LOADED-SUCCESSFULLY";
    private static final String POST_FAILED_MESSAGE = "POST-NOT-LOADED";

    /**
     * Method names are passed as a task's first parameter and echoed back as the first reply
     * field. Index 0 fetches categories, 1 fetches a page of posts, and 3 runs a task with no
     * background work.
     */
    private static String[] METHOD_LISTING = {"GET-CATEGORY","GET-POST-CATEGORY","LOAD-POST","LOAD-ADS","UPDATE-CATEGORY"};

    /**
     * Plain copies of the shown categories, in the same order as the views in categoryLayout;
     * SetActiveCategory relies on that order when it restores icons.
     */
    private List<Category> ListCategory;
    /**
     * Empty list handed to the grid adapter at creation; setDataPost later gives it the selected
     * category's list.
     */
    private ArrayList<PostItem> MyPostList = null;

    /**
     * selectedCategory is the one whose posts the grid shows. updateGridView sets previousCategory
     * equal to it, and processFinish compares the two by reference.
     */
    private Category selectedCategory = null, previousCategory = null;
    private AsymmetricGridView GridPostView;
    private PostGridAdapter GridAdapter;
    private AsymmetricGridViewAdapter AsymmetricAdapter;
    private LinearLayout categoryLayout;
	/**
	 * Passed only in continuation requests; grows by LIMIT for each page loaded.
	 */
	private int OFFSET = 0;


    /**
     * Posts per category. Each list is created empty in displayCategories and grown in loadPost,
     * and the same list object may also be held in PublicParams.CachedCategoryContent and given to
     * the grid adapter.
     */
    Map<Category,List<PostItem> > CategoryPostMap;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    Realm realm;

    /**
     * Set when a page request starts and cleared when its reply reports loaded or failed, so
     * scrolling does not start a second request meanwhile.
     */
    private boolean is_already_requested = false;

    /**
     * Receives each task's reply on the UI thread. A GET-CATEGORY reply redraws the strip only
     * when the server's names differ from those shown; a GET-POST-CATEGORY reply refreshes the
     * grid and frees the next page request. An empty reply, or one without DIVIDER, is ignored.
     */
    @Override
    public void processFinish(String output) {
        if(output.length() > 0) {
            String data[] = output.split(DIVIDER);
            if(data.length > 1) {
                String message = data[0];
                output = data[1];
                if (message.equalsIgnoreCase(METHOD_LISTING[0])) {
                    List<Category> categories = PostCategoryServices.parseCategory(output, this);
                    if (categories.size() > 0) {
                        // With no categories shown yet, any non-empty server list counts as a
                        // change.
                        boolean is_changed = (this.ListCategory == null) ||
                                (this.ListCategory != null && this.ListCategory.size() == 0);
                        // With equal sizes, names are compared case-insensitively in order. A
                        // mismatch at index k leaves i at k - 1, which is below size - 1, so the
                        // list counts as changed; a full match ends the loop with i equal to size,
                        // so it does not. Example with three names differing only at the last: k =
                        // 2, i = 1 < 2, changed.
                        if(this.ListCategory != null && this.ListCategory.size() == categories.size()) {
                            int i = 0;
                            for (i = 0; i < categories.size(); i++) {
                                if(!this.ListCategory.get(i).getName().equalsIgnoreCase(categories.get(i).getName())) {
                                    i = i - 1;
                                    break;
                                }

                            }
                            if(i < (categories.size() - 1)) {
                                is_changed = true;
                            } else {
                                is_changed = false;
                            }
                        } else if(this.ListCategory != null) {
                            // Different sizes always count as a change.
                            is_changed = true;
                        }
                        if (is_changed) {
                            // Replaces every stored Category row with the server's list in one
                            // transaction, so the next launch shows this list before the server
                            // answers.
                            realm.beginTransaction();
                            realm.delete(Category.class);
                            for (int i = 0; i < categories.size(); i++) {
                                realm.copyToRealm(categories.get(i));
                            }
                            realm.commitTransaction();
                            // displayCategories also resets the per-category post lists and
                            // selects the first category.
                            this.displayCategories(categories);
                        }
                    } else {
                        // An empty server list asks again while nothing is shown; once stored
                        // categories are shown, the empty reply is left at that.
                        if((this.ListCategory == null) || (this.ListCategory != null && this.ListCategory.size() == 0)) {
                            GetDataAsync async = new GetDataAsync();
                            async.delegate = this;
                            async.execute(METHOD_LISTING[0]);
                        }
                    }
                /* method name, category id, load status */
                } else if(message.equalsIgnoreCase(METHOD_LISTING[1])) {
                    // Reply fields here are the method, the category id and the load status, as
                    // built by doInBackground.
                    String category_id = output;
                    String last_post_id = data[2];
                    Category findCategory = null;
                    // Looks up the category by id among the shown ones; a reply for a category no
                    // longer shown changes nothing.
                    for(int i = 0; i < this.ListCategory.size(); i++) {
                        if(this.ListCategory.get(i).getID() == Integer.valueOf(category_id)) {
                            findCategory = this.ListCategory.get(i);
                            break;
                        }
                    }
                    if(findCategory != null) {
                        if(last_post_id.equalsIgnoreCase(POST_LOADED_MESSAGE)) {
                            // Compared by reference. When they differ, the grid is given the
                            // category's list. When they match, no list is handed over and a
                            // LOAD-ADS task runs, whose empty reply this method ignores.
                            if(this.previousCategory != this.selectedCategory) {
                                this.GridAdapter.setDataPost(CategoryPostMap.get(findCategory));
                            } else {
                                GetDataAsync async = new GetDataAsync();
                                async.delegate = this;
                                async.execute(METHOD_LISTING[3]);
                            }
                            updateGridView();
                            // Advances past the page just loaded, e.g. from 0 to 30.
                            this.OFFSET += LIMIT;
                            is_already_requested = false;
                        } else if(last_post_id.equalsIgnoreCase(POST_FAILED_MESSAGE)) {
                            // A failed request is not the category's end: a scroll asks again.
                            is_already_requested = false;
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs one server call per execute, chosen by params[0], and hands the result to delegate. A
     * new instance is made for each call because an AsyncTask executes only once.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String> {
        /**
         * Must be set before execute; onPostExecute calls it without a null check.
         */
        public AsyncResponse delegate = null;
        /**
         * A fetched page of posts: category id, "true" for new content, and the reply. onPostExecute
         * adds it to the category's list, on the UI thread that the grid reads the list on.
         */
        private String[] page = null;

        @Override
        protected void onPreExecute() {


        }
        /**
         * Runs off the UI thread but reads ListCategory and CategoryPostMap. Returns "" for LOAD-ADS.
         */
        @Override
        protected String doInBackground(String... params) {
        /* handled methods: GET-CATEGORY, GET-POST-CATEGORY, LOAD-ADS */
            String method = params[0];
            // Stays "" for LOAD-ADS and any unknown method, which processFinish ignores.
            String result = "";
            if(method.equalsIgnoreCase(METHOD_LISTING[0])) {
                // Reply is GET-CATEGORY, DIVIDER, then the raw category data for the current
                // account.
                result = method + DIVIDER +PostCategoryServices.getCategory(PublicParams.CurrentAccount,ExploreActivity.this);
            } else if(method.equalsIgnoreCase(METHOD_LISTING[1])) {
                // params are the method, the category id, the post id to continue from (or "0"),
                // and "true" or "false" for new content.
                String category_id = params[1];
                String post_id = params[2];
                Boolean is_new_content = Boolean.valueOf(params[3]);
                String response = "";
                /* continue after the given post */
                if(!is_new_content) {
                    // Continuation asks for the page after a held post using OFFSET and LIMIT. If
                    // the category or a matching post is not found, response stays "" and the
                    // reply reports failure.
                    Category i_category = null;
                    PostItem i_post = null;
                    for (int i = 0; i < ListCategory.size(); i++) {
                        if (ListCategory.get(i).getID() == Integer.valueOf(category_id)) {
                            i_category = ListCategory.get(i);
                            break;
                        }
                    }
                    if (i_category != null) {
                        if(CategoryPostMap.get(i_category) != null) {
                            for (int i = 0; i < CategoryPostMap.get(i_category).size(); i++) {
                                if (CategoryPostMap.get(i_category).get(i).getId() == post_id) {
                                    i_post = CategoryPostMap.get(i_category).get(i);
                                    break;
                                }
                            }
                            if(i_post != null) {
                                response = PostServices.getByCategory(category_id, i_post.transformToPost(),OFFSET,LIMIT, ExploreActivity.this);
                            }
                        }
                    }
                } else {
                /* new content */
                    response = PostServices.getByCategory(category_id, post_id,LIMIT, is_new_content,ExploreActivity.this);
                }
                // Only the status goes in the reply. The page itself waits in page for
                // onPostExecute, so the lists the grid reads are not changed from this thread.
                if (response != null && response.length() > 0) {
                    page = new String[] {category_id, params[3], response};
                    result = method + DIVIDER + category_id + DIVIDER + POST_LOADED_MESSAGE;
                } else {
                    result = method + DIVIDER + category_id + DIVIDER + POST_FAILED_MESSAGE;
                }
            } else if(method.equalsIgnoreCase(METHOD_LISTING[3])) {
                /* no background work for ads */
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // The page joins the category's list here; one that loadPost does not take ends as "".
            if(page != null && !loadPost(page[0], Boolean.valueOf(page[1]), page[2]))
                result = "";
            delegate.processFinish(result);
        }

        /**
         * Returns false when category_id is not among the shown categories. Otherwise it appends
         * the parsed posts, skips null entries and reports success when the page held any, or when
         * it asked for new content (nothing new is not the end of the category).
         */
        public boolean loadPost(String category_id, boolean is_initial, String response) {
            Category category = null;
            for(int i = 0; i < ListCategory.size(); i++) {
                if(ListCategory.get(i).getID() == Integer.valueOf(category_id)) {
                    category = ListCategory.get(i);
                    break;
                }
            }
            if(category != null) {
                // Relies on displayCategories having put a list for every shown category; the
                // parsed posts are added to that list object itself.
                List<PostItem> collections = CategoryPostMap.get(category);
                List<Post> listPost = PostServices.ParseStringToListPost(response, ExploreActivity.this);
                // Count before this page, used below to move the new posts to the front.
                int heldCount = 0;
                if(collections != null && collections != null) {
                    heldCount = collections.size();
                }
                for (int i = 0; i < listPost.size(); i++) {
                    if (listPost.get(i) != null) {
                        collections.add(listPost.get(i).convertToParcelable());
                    }
                }
                // Example: held [a, b, c, d] plus new [e, f] gives six entries; rotating by 6 - 4
                // = 2 yields [e, f, a, b, c, d].
                if(is_initial) {
                    // new content comes before the posts already held (a list taken from the cache)
                    Collections.rotate(collections, collections.size() - heldCount);
                    if(PublicParams.CachedCategoryContent == null)
                        PublicParams.CachedCategoryContent = new HashMap<>();
                    // When the cache holds a different list for this category, every current entry
                    // is inserted at its front in order, by walking collections backwards with
                    // add(0, ...). The cache entry then points at collections.
                    if(PublicParams.CachedCategoryContent.get(Integer.toString(category.getID())) != null
                            && PublicParams.CachedCategoryContent.get(Integer.toString(category.getID())) != collections) {
                        List<PostItem> post = PublicParams.CachedCategoryContent.get(Integer.toString(category.getID()));
                        for(int j = collections.size() - 1; j >= 0; j--) {
                            post.add(0,collections.get(j));
                        }
                    }
                    PublicParams.CachedCategoryContent.put(Integer.toString(category.getID()),collections);
                }
                CategoryPostMap.put(category,collections);
                // Paging replies with no posts return false, so onPostExecute turns the reply into
                // "" and processFinish ignores it.
                return listPost.size() > 0 || is_initial;
            }
            return false;
        }
    }


    /**
     * Order matters here. The image loader must exist before displayCategories uses it, and the
     * maps and Realm must exist before loadCategories, which may fill and select categories at
     * once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkFirstTime();
        initImageLoader();
        setContentView(R.layout.explore_layout);
        categoryLayout = (LinearLayout) findViewById(R.id.category_list);
        GridPostView = (AsymmetricGridView) findViewById(R.id.category_content);
        // Three columns, with horizontal spacing and divider height of 2.
        GridPostView.setRequestedColumnCount(3);
        GridPostView.setRequestedHorizontalSpacing(2);
        GridPostView.setDividerHeight(2);
        MyPostList = new ArrayList<>();
        GridAdapter = new PostGridAdapter(this, MyPostList);
        // The asymmetric adapter wraps PostGridAdapter, which holds the post data; notifying
        // GridAdapter refreshes the grid.
        AsymmetricAdapter = new AsymmetricGridViewAdapter<>(this, GridPostView, GridAdapter);
        GridPostView.setAdapter(AsymmetricAdapter);
        GridPostView.setAllowReordering(true);

        final EditText searchBar = (EditText) findViewById(R.id.search_form);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Only the keyboard's search action starts a search; other actions return false,
                // so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    String keyword = searchBar.getText().toString();
                    performSearch(keyword);
                    handled = true;
                }
                return handled;
            }
        });

        CategoryPostMap = new HashMap<>();
        ListCategory = new ArrayList<>();

        realm = DagelanRealm.getRealmInstance(ExploreActivity.this);

        loadCategories();

        GridPostView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Skips while the grid is empty; the first page comes from SetActiveCategory.
                if(GridAdapter != null && GridAdapter.getCount() > 0) {
                    // Only one page request at a time. The flag is cleared when a page finishes
                    // loading or its request fails.
                    if(!is_already_requested) {
                        if(firstVisibleItem + LIMIT_BEFORE_LOADING >= totalItemCount) {
                            String params[] = {METHOD_LISTING[0], Integer.toString(LIMIT), Integer.toString(OFFSET)};
                            // The request continues from the last held post that is not an ad, or
                            // asks for new content with "0" when nothing is held.
                            List<PostItem> collections = CategoryPostMap.get(selectedCategory);
                            Boolean is_initial = true;
                            String post_id = "0";
                            if(collections != null) {
                                if (collections.size() > 0) {
                                    is_initial = false;
                                    int size = collections.size()-1;
                                    post_id = collections.get(size).getId();
                                    /* skip ad entries at the end of the list */
                                    while(post_id.contains("ADS") && size >= 0) {
                                        post_id = collections.get(size).getId();
                                        size--;
                                    }
                                }
                            }
                            GetDataAsync async = new GetDataAsync();
                            async.delegate = ExploreActivity.this;
                            async.execute(METHOD_LISTING[1],
                                    Integer.toString(selectedCategory.getID()), post_id,
                                    Boolean.toString(is_initial));

                            // Set after execute, but the reply cannot arrive before this listener
                            // returns, since processFinish also runs on the UI thread.
                            is_already_requested = true;
                        }
                    }
                }
            }
        });
    }
    /**
     * Shows stored categories at once, if any, and always asks the server; processFinish redraws
     * only if the names differ.
     */
    private void loadCategories() {
        List<Category> categories = realm.where(Category.class).
                findAll();
        if(categories != null && categories.size() > 0) {
            this.displayCategories(categories);
        }
        GetDataAsync async = new GetDataAsync();
        async.delegate = this;
        async.execute(METHOD_LISTING[0]);
    }
    /**
     * Rebuilds the strip and resets the per-category post lists. Categories are copied field by
     * field into new objects, so ListCategory holds plain objects rather than Realm results, which
     * are tied to the thread that read them and to rows that processFinish may delete.
     */
    private void displayCategories(List<Category> categories) {
        if(categories != null && categories.size() > 0) {
            ListCategory.clear();
            categoryLayout.invalidate();
            categoryLayout.removeAllViews();
            for(int i = 0; i < categories.size(); i++) {
                final Category category_realm = categories.get(i);
                final Category category = new Category();
                category.setID(category_realm.getID());
                category.setName(category_realm.getName());
                category.setDescription(category_realm.getDescription());
                category.setColor(category_realm.getColor());
                // Icons are stored as one comma-joined string; index 0 is shown when unselected
                // and index 1 when selected.
                category.setIcons(category_realm.getIcons(0) + "," + category_realm.getIcons(1));
                ListCategory.add(category);
                // Each category starts with an empty list, so loadPost always finds one to append
                // to.
                CategoryPostMap.put(category, new ArrayList<>());
                View view = getLayoutInflater().inflate(R.layout.category_item_grid, null);
                ImageView image = (ImageView) view.findViewById(R.id.category_icon);
                TextView title = (TextView) view.findViewById(R.id.category_name);
                imageLoader.displayImage("https://www.media-host.example/image-api/media/uploads/" + category.getIcons(0), image, options);
                title.setText(category.getName());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SetActiveCategory(category);
                    }
                });
                categoryLayout.addView(view);
            }
            // Selects the first category, which starts its first page request.
            this.selectedCategory = this.ListCategory.get(0);
            this.previousCategory = this.selectedCategory;
            SetActiveCategory(this.selectedCategory);
        }
    }
    private void initImageLoader() {
        // Images are decoded as RGB_565 and cached both in memory and on disk.
        this.options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration.Builder imageBuilder = new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(50 * 1024 * 1024)
                .memoryCache(new FIFOLimitedMemoryCache(5));
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(imageBuilder.build());
    }
    private void checkFirstTime()
    {
        // The preference file and key share one name. When the key is absent, as on first run, or
        // true, the flag is written false, the device is registered, and the tutorial opens over
        // this screen with a fade; later launches skip all of it.
        SharedPreferences shared = getSharedPreferences("is_first_time", MODE_PRIVATE);
        boolean hasVisitedBefore = true;
        if (shared.contains("is_first_time"))
        {
            hasVisitedBefore = shared.getBoolean("is_first_time", false);
        }
        if (hasVisitedBefore)
        {
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean("is_first_time", false);
            // commit writes synchronously, so the flag is stored before registration and the
            // tutorial start.
            editor.commit();
            Utility.registerDevice(ExploreActivity.this);
            Intent introIntent = new Intent(ExploreActivity.this, TutorialActivity.class);
            startActivity(introIntent);
            this.overridePendingTransition(R.anim.abc_fade_in,
                    R.anim.abc_fade_out);
        }
    }

    private void performSearch(String keyword)
    {
        // Needs at least three characters. An empty string goes to the too-short branch; the last
        // branch is reached only for null.
        if(keyword != null && keyword.length() > 2){
            Intent moveToResultPage = new Intent(this, SearchResultActivity.class);
            moveToResultPage.putExtra("key", keyword);
            startActivity(moveToResultPage);
        }
        else if(keyword != null && keyword.length() <= 2){
            Toast.makeText(getApplicationContext(), "Oops! Your keyword is too short. Please provide a longer keyword! :D", Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(getApplicationContext(), "Oops! We can't search without a keyword. Search Text Must Not Empty. :D", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects a category by matching its name, case-insensitively, against each strip item's
     * title. The matched item shows an oval tinted with the category's color and its selected
     * icon, and its posts are requested and shown. Every other item that was marked loses its mark
     * and gets its default icon back.
     */
    private void SetActiveCategory(Category category) {
        View view;
        ImageView selected;
        for(int i = 0; i < categoryLayout.getChildCount(); i++) {
            view = categoryLayout.getChildAt(i);
            TextView title = (TextView) view.findViewById(R.id.category_name);
            if(category.getName().equalsIgnoreCase(title.getText().toString())) {
                selected = (ImageView) view.findViewById(R.id.category_selected);
                selected.setVisibility(View.VISIBLE);
                Drawable oval = getResources().getDrawable( R.drawable.blue_oval );
                // The stored color has no leading '#', which parseColor needs.
                oval.setColorFilter(Color.parseColor("#" + category.getColor()), PorterDuff.Mode.SRC_OVER);
                selected.setImageDrawable(oval);
                /* set icon and color for selected category */
                ImageView icon = (ImageView) view.findViewById(R.id.category_icon);
                imageLoader.displayImage("https://www.media-host.example/image-api/media/uploads/" + category.getIcons(1), icon, options);
                this.previousCategory = this.selectedCategory;
                this.selectedCategory = category;
                // With held posts, the request continues after the last one; otherwise it asks for
                // new content from "0".
                String content_id = "0";
                Boolean is_new_content = true;
                List<PostItem> collections = CategoryPostMap.get(selectedCategory);
                if(collections != null && collections.size() > 0) {
                    content_id = collections.get(collections.size() - 1).getId();
                    is_new_content = false;
                }
                // An absent or empty cache is replaced by a new map. Otherwise, if this category
                // holds no posts but the cache does, the cached list becomes the category's list,
                // and new content is asked relative to its first post, which loadPost keeps as the
                // newest.
                if(PublicParams.CachedCategoryContent == null || (PublicParams.CachedCategoryContent != null && PublicParams.CachedCategoryContent.size() == 0)) {
                    PublicParams.CachedCategoryContent = new HashMap<>();
                } else {
                    List<PostItem> post = PublicParams.CachedCategoryContent.get(Integer.toString(this.selectedCategory.getID()));
                    if((collections == null || (collections != null && collections.size() == 0))
                    && (post != null && post.size() > 0)) {
                        CategoryPostMap.put(this.selectedCategory,post);
                        content_id = post.get(0).getId();
                        collections = post;
                    }
                }
                GetDataAsync async = new GetDataAsync();
                async.delegate = this;
                async.execute(METHOD_LISTING[1], Integer.toString(this.selectedCategory.getID()),content_id,Boolean.toString(is_new_content));
                // Set here too, so scrolling does not start a second request while this one runs.
                is_already_requested = true;

                GridAdapter.setDataPost(collections);
                GridAdapter.setCategory(this.selectedCategory.getID());
                updateGridView();
            } else {
                selected = (ImageView) view.findViewById(R.id.category_selected);
                if(selected.getVisibility() == View.VISIBLE) {
                    selected.setVisibility(View.INVISIBLE);
                    /* restore default icon for deselected category */
                    ImageView icon = (ImageView) view.findViewById(R.id.category_icon);
                    // Uses index i into ListCategory, which matches the child order because
                    // displayCategories adds both in the same loop.
                    imageLoader.displayImage("https://www.media-host.example/image-api/media/uploads/" + ListCategory.get(i).getIcons(0), icon, options);
                }
            }
        }
    }

    /**
     * Refreshes the grid and marks the selected category as the one shown, which processFinish
     * later compares by reference.
     */
    private void updateGridView() {
        GridAdapter.notifyDataSetChanged();
        this.previousCategory = this.selectedCategory;
    }

}
