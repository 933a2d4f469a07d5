/*
 * Shows search results for a keyword in two tabs, posts and users, which share one GridView and
 * page through the server 15 items at a time. Each fetch runs in GetDataAsync, whose background
 * step calls the post or user search service and puts the request type and DIVIDER in front of the
 * reply; onPostExecute hands that string to processFinish on the main thread. processFinish reads
 * the prefix to clear that tab's loading flag, decrypts each item with an AES key that is itself
 * RSA-decrypted with the device's private key, appends the items to the tab's adapter and advances
 * the tab's offset. The loading flags, offsets and CurrentTab are shared by the tab switch, the
 * load-more button and processFinish, and the flags keep at most one request per tab in flight.
 * Searching again opens a fresh instance with the new key and closes this one.
 */
package com.solnoza.dagelan.SearchActivities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.adapter.ImageAdapter;
import com.solnoza.adapter.SubscribeAdapter;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Containers;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.Utility;
import com.solnoza.model.SubscribeItem;
import com.solnoza.services.AccountServices;
import com.solnoza.services.PostServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every GetDataAsync started here gets this activity as its delegate, so all replies come back
 * through processFinish.
 */
public class SearchResultActivity extends ToolbarActivity implements AsyncResponse {

    /**
     * Holds every post page loaded so far; switching tabs rebinds it instead of refetching, since
     * setActive only fetches when it is empty.
     */
    private ImageAdapter adapterPost;
    private SubscribeAdapter adapterUser;
    /**
     * Index 0 is the post request type and index 1 the user one; the same text begins each reply,
     * which is how processFinish tells the two apart.
     */
    private final String[] ArrType = {"POST", "USER"};
    private String SearchKey = "";

    /**
     * Page size sent to both searches and added to that tab's offset after each non-empty page.
     */
    private final int LIMIT = 15;
    /**
     * Start index of the next page per tab; after two non-empty post pages OFFSETPOST is 30, so
     * the next post request starts at 30.
     */
    private int OFFSETPOST = 0, OFFSETUSER = 0;
    /**
     * Set while a page of that tab is being fetched, so no second request asks for the same
     * offset; cleared when its reply arrives.
     */
    private boolean isLoadingPost = false, isLoadingUser = false;
    /**
     * Joins the request type to the service reply in doInBackground and is split on in
     * processFinish; String.split reads it as a regex, but none of its characters is special
     * there, so it matches literally.
     */
    private final String DIVIDER = ";--DIV--;";
    /**
     * Starts as post and becomes POST or USER in setActive; every check uses equalsIgnoreCase, so
     * the case difference has no effect.
     */
    private String CurrentTab = "post";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_result_layout);

        // --
        // Get Intent Extras
        SearchKey = getIntent().getStringExtra("key");

        // --
        // Set Search Bar
        final EditText searchBar = (EditText) findViewById(R.id.search_form);
        searchBar.setText(SearchKey);

        // -- set touch listener for back button
        final ImageView btnBack = (ImageView) findViewById(R.id.back_button);
        // Finishes on the first touch event it receives, usually the press down, rather than
        // waiting for a full click.
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SearchResultActivity.this.finish();
                return false;
            }
        });

        // -- Seach on press enter
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; returning true marks it
                // handled, other actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchBar.getText().toString());
                    return true;
                }
                return false;
            }
        });

        //
        // Set Search Load More Button
        TextView btnLoadMore = (TextView) findViewById(R.id.load_more_post);
        // Requests the next page of whichever tab is current. The offset is advanced only in
        // processFinish, so a tap while that tab's page is still coming asks for nothing.
        btnLoadMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP && CurrentTab.equalsIgnoreCase("POST")) {
                    if(!isLoadingPost) {
                        GetDataAsync getDataAsync = new GetDataAsync();
                        getDataAsync.delegate = SearchResultActivity.this;
                        getDataAsync.execute(ArrType[0], SearchKey, Integer.toString(LIMIT), Integer.toString(OFFSETPOST));
                        isLoadingPost = true;
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_UP && !isLoadingUser){
                    GetDataAsync getDataAsync = new GetDataAsync();
                    getDataAsync.delegate = SearchResultActivity.this;
                    getDataAsync.execute(ArrType[1],SearchKey , Integer.toString(LIMIT), Integer.toString(OFFSETUSER));
                    isLoadingUser = true;
                }

                return false;
            }
        });

        // --
        // Set Adapter Post
        adapterPost = new ImageAdapter(this);
        ArrayList<Post> arrPost = new ArrayList<Post>();
        adapterPost.setDataPost(arrPost);

        // --
        // Set Adapter User
        ArrayList<SubscribeItem> arrUser = new ArrayList<SubscribeItem>();
        // Starts empty, so the first switch to the user tab makes setActive request the first user
        // page.
        adapterUser = new SubscribeAdapter(this, R.id.search_grid_post, arrUser);

        // --
        // Set Initial Search Item
        GetDataAsync getDataAsync = new GetDataAsync();
        getDataAsync.delegate = SearchResultActivity.this;
        // The first post page is requested before any tab is chosen; CurrentTab already matches
        // POST, so processFinish draws the grid when the page arrives.
        getDataAsync.execute(ArrType[0], SearchKey, Integer.toString(LIMIT), Integer.toString(OFFSETPOST));
        // Set here too, so switching to the post tab before the reply arrives does not ask for
        // offset 0 a second time.
        isLoadingPost = true;

        //
        // -- Search Tab Click Event
        LinearLayout btnSearchPost = (LinearLayout) findViewById(R.id.layout_search_post);
        btnSearchPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActive("post");
            }
        });

        LinearLayout btnSearchUser = (LinearLayout) findViewById(R.id.layout_search_user);
        btnSearchUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActive("user");
            }
        });

        // Google Analytics
        Tracker t = ((Dagelan) getApplication()).getDefaultTracker();
        // Lets Analytics collect the advertising ID with hits from this tracker, then records a
        // screen view and a search event each time the activity is created.
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Search Tab");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Search")
                .setAction("View Search Result Page")
                .build());
    }

    /**
     * Highlights the chosen tab, marks it current, asks for its first page when nothing is loaded
     * or pending, and rebinds the shared grid to that tab's adapter. Any text other than post or
     * user only clears both headers.
     */
    private void setActive(String type){
        // Both headers are cleared first so only the chosen one ends up highlighted.
        resetHeaderBar();
        if(type.equalsIgnoreCase("post")){
            // -- change header
            TextView title = (TextView) findViewById(R.id.title_search_post);
            title.setTextColor(SearchResultActivity.this.getApplicationContext().getResources().getColor(R.color.yellow));
            ImageView pointer = (ImageView) findViewById(R.id.is_post_active);
            pointer.setVisibility(View.VISIBLE);

            // -- change search type
            CurrentTab = "POST";

            // -- fetch data when nothing is loaded or coming yet
            if(adapterPost.getCount() == 0 && !isLoadingPost) {
                GetDataAsync getDataAsync = new GetDataAsync();
                getDataAsync.delegate = this;
                getDataAsync.execute(ArrType[0], SearchKey, Integer.toString(LIMIT), Integer.toString(OFFSETPOST));
                isLoadingPost = true;
            }

            // -- active post tab
            activatePostTab();
        }
        else if(type.equalsIgnoreCase("user")){
            // -- change header
            TextView title = (TextView) findViewById(R.id.title_search_user);
            title.setTextColor(SearchResultActivity.this.getApplicationContext().getResources().getColor(R.color.yellow));
            ImageView pointer = (ImageView) findViewById(R.id.is_user_active);
            pointer.setVisibility(View.VISIBLE);

            // -- change search type
            CurrentTab = "USER";

            // -- fetch data when nothing is loaded or coming yet
            if(adapterUser.getCount() == 0 && !isLoadingUser) {
                GetDataAsync getDataAsync = new GetDataAsync();
                getDataAsync.delegate = this;
                getDataAsync.execute(ArrType[1], SearchKey, Integer.toString(LIMIT), Integer.toString(OFFSETUSER));
                isLoadingUser = true;
            }

            // -- active user tab
            activateUserTab();
        }
    }

    private void resetHeaderBar() {
        // -- reset post tab header
        TextView titlePost = (TextView) findViewById(R.id.title_search_post);
        titlePost.setTextColor(SearchResultActivity.this.getApplicationContext().getResources().getColor(R.color.black));
        ImageView pointerPost = (ImageView) findViewById(R.id.is_post_active);
        pointerPost.setVisibility(View.INVISIBLE);

        // -- reset user tab header
        TextView titleUser = (TextView) findViewById(R.id.title_search_user);
        titleUser.setTextColor(SearchResultActivity.this.getApplicationContext().getResources().getColor(R.color.black));
        ImageView pointerUser = (ImageView) findViewById(R.id.is_user_active);
        pointerUser.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs at least three characters: ab shows the too-short toast, while abc opens a new result
     * screen with that key.
     */
    private void performSearch(String Key){
        if(Key != null && Key.length() > 2) {
            Intent iSearchResult = new Intent(getApplicationContext(), SearchResultActivity.class);
            iSearchResult.putExtra("key", Key);
            startActivity(iSearchResult);
            // Closing this screen keeps back navigation from returning to the old results.
            SearchResultActivity.this.finish();
        }
        else if(Key != null && Key.length() <= 2) {
            Toast.makeText(getApplicationContext(), "Oops! Your keyword is too short. Please provide a longer keyword! :D", Toast.LENGTH_LONG).show();
        }
        else{
            Toast.makeText(getApplicationContext(), "Oops! We can't search without a keyword. Search Text Must Not Empty. :D", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the post adapter to the shared grid in three columns and sets the grid tall enough for
     * every loaded row, taking each row to be one image width high.
     */
    private void activatePostTab(){
        // -- set Image Width
        Double imgWidth = Math.floor(this.getApplicationContext().getResources().getDisplayMetrics().widthPixels / 3);

        // -- Set Dimension
        final GridView grid_images_post = (GridView) findViewById(R.id.search_grid_post);
        grid_images_post.setNumColumns(3);
        adapterPost.setImageWidth(imgWidth.intValue());
        grid_images_post.setAdapter(adapterPost);

        // Change GridView Height To Fit All Content
        ViewGroup.LayoutParams params = grid_images_post.getLayoutParams();
        Double GridHeight = Math.ceil(adapterPost.getCount() / 3.0);
        // With 16 posts, ceil(16 / 3.0) gives 6 rows, so at 360 px per row the height is 6 * 360 +
        // 20 = 2180.
        params.height = ((GridHeight.intValue()) * imgWidth.intValue()) + 20;
        grid_images_post.setLayoutParams(params);
        adapterPost.notifyDataSetChanged();
    }

    /**
     * Reuses the grid of the post tab, switching it to one column and the user adapter.
     */
    private void activateUserTab(){
        // -- Set List View
        final GridView grid_images_user = (GridView) findViewById(R.id.search_grid_post);
        grid_images_user.setNumColumns(1);
        grid_images_user.setAdapter(adapterUser);

        // -- Change GridView Height To Fit All Content
        ViewGroup.LayoutParams params = grid_images_user.getLayoutParams();
        // Allows 175 px per user plus 20; fifteen users give 175 * 15 + 20 = 2645.
        params.height = (175 * adapterUser.getCount()) + 20;
        grid_images_user.setLayoutParams(params);
        adapterUser.notifyDataSetChanged();
    }

    @Override
    public void processFinish(String output){
        if(output != null){
            // A tab's reply lets that tab ask for a page again.
            if(output.startsWith(ArrType[0])) isLoadingPost = false;
            else if(output.startsWith(ArrType[1])) isLoadingUser = false;
            if(output.contains(DIVIDER)){
                String[] tempArr = output.split(DIVIDER);
                // A reply whose service text is empty, such as POST;--DIV--;, splits into one
                // element because split drops trailing empty strings, and is ignored here.
                if(tempArr.length > 1){
                    // Without stored device data there is no private key to recover the AES key,
                    // so the reply is dropped.
                    DeviceInfo deviceInfo = Utility.getDeviceData(this);
                    if(deviceInfo != null) {
                        String type = tempArr[0];
                        String data = tempArr[1];
                        Log.i("Type Data", type);
                        if (type.contains(ArrType[0])) {
                            try {
                                // The reply is a JSON array: element 0 is an object whose private
                                // field holds the AES key encrypted with this device's RSA key,
                                // and element 1 lists the items, each field AES-encrypted.
                                JSONArray JsonArr = new JSONArray(data);
                                JSONObject JsonObj = JsonArr.getJSONObject(0);
                                AESEncryption aes = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(JsonObj.getString("private"), deviceInfo.getPrivateKey(), this));
                                JSONArray ImageArr = JsonArr.getJSONArray(1);
                                if(ImageArr.length() > 0) {
                                    for (int i = 0; i < ImageArr.length(); i++) {
                                        JSONObject Images = ImageArr.getJSONObject(i);
                                        Post pst = new Post();
                                        pst.setId(aes.Decrypt(Images.getString("id")));
                                        pst.setTitle(aes.Decrypt(Images.getString("title")));
                                        pst.setFileName(aes.Decrypt(Images.getString("image")));
                                        // Width and height arrive as encrypted text and are parsed
                                        // to ints after decryption.
                                        int width = Integer.valueOf(aes.Decrypt(Images.getString("image_width")));
                                        pst.setWidth(width);
                                        pst.setHeight(Integer.valueOf(aes.Decrypt(Images.getString("image_height"))));
                                        Containers cnt = new Containers();
                                        cnt.setName(aes.Decrypt(Images.getString("username")));
                                        pst.setContainer(cnt);
                                        // Appended, not replaced, so each page adds to the ones
                                        // already shown.
                                        adapterPost.addDataPost(pst);
                                    }

                                    // -- refresh canvas, unless the user tab is shown now
                                    if(CurrentTab.equalsIgnoreCase("POST")) activatePostTab();

                                    // -- sembuyikan progress bar
                                    final ProgressBar pbSearchResult = (ProgressBar) findViewById(R.id.progressbar_search_post);
                                    pbSearchResult.setVisibility(View.GONE);

                                    // -- Update Index Value
                                    OFFSETPOST += LIMIT;
                                } else{
                                    // An empty page leaves OFFSETPOST unchanged; the message
                                    // depends on whether earlier pages were already loaded.
                                    if(adapterPost.getCount() > 0) {
                                        Toast.makeText(getApplicationContext(), "Ooops! There's no more search result to display! :D", Toast.LENGTH_LONG).show();
                                    } else{
                                        Toast.makeText(getApplicationContext(), "Ooops! There's no post to display for that keyword! :D", Toast.LENGTH_LONG).show();
                                    }
                                    // -- sembuyikan progress bar
                                    final ProgressBar pbSearchResult = (ProgressBar) findViewById(R.id.progressbar_search_post);
                                    pbSearchResult.setVisibility(View.GONE);
                                }

                            } catch (JSONException e) {
                                // A malformed reply is only logged; the flag was cleared above, so
                                // the same offset can be asked for again.
                                e.printStackTrace();
                            }

                        } else if (type.contains(ArrType[1])) {
                            try {
                                Log.i("List User", data);
                                JSONArray JsonArr = new JSONArray(data);
                                JSONObject JsonObj = JsonArr.getJSONObject(0);
                                AESEncryption aes = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(JsonObj.getString("private"), deviceInfo.getPrivateKey(), this));
                                JSONArray UserArr = JsonArr.getJSONArray(1);
                                if (UserArr.length() > 0) {
                                    for (int i = 0; i < UserArr.length(); i++) {
                                        JSONObject UserObj = UserArr.getJSONObject(i);
                                        SubscribeItem UserItem = new SubscribeItem();
                                        UserItem.setUserId(aes.Decrypt(UserObj.getString("id")));
                                        UserItem.setUserName(aes.Decrypt(UserObj.getString("username")));
                                        UserItem.setUriProfpict(aes.Decrypt(UserObj.getString("profpict")));

                                        // A follower count that does not parse as a whole number
                                        // becomes 0 instead of dropping the user.
                                        String subscriber = aes.Decrypt(UserObj.getString("follower"));
                                        try {
                                            UserItem.setSubscribeCount(Integer.valueOf(subscriber));
                                        }
                                        catch(Exception ex){
                                            UserItem.setSubscribeCount(0);
                                        }
                                        // Every listed user starts as not subscribed.
                                        UserItem.setIsSubscribed(0);
                                        adapterUser.add(UserItem);
                                    }

                                    // -- render canvas, unless the post tab is shown now
                                    if(CurrentTab.equalsIgnoreCase("USER")) activateUserTab();

                                    // -- sembuyikan progress bar
                                    final ProgressBar pbSearchResult = (ProgressBar) findViewById(R.id.progressbar_search_post);
                                    // The user tab hides the same progress bar as the post tab.
                                    pbSearchResult.setVisibility(View.GONE);

                                    // -- Update Index Value
                                    OFFSETUSER += LIMIT;
                                } else{
                                    // An empty page leaves OFFSETUSER unchanged, so another tap
                                    // asks for the same offset.
                                    if(adapterUser.getCount() > 0) {
                                        Toast.makeText(getApplicationContext(), "Ooops! There's no more search result to display! :D", Toast.LENGTH_LONG).show();
                                    } else{
                                        Toast.makeText(getApplicationContext(), "Ooops! There's no user to display for that keyword! :D", Toast.LENGTH_LONG).show();
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one search request off the main thread; execute takes type, key, limit and offset as
     * strings, and delegate must be set before it completes because onPostExecute calls it without
     * a check.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String>{

        public AsyncResponse delegate = null;

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected void onProgressUpdate(Void...a){
        }

        @Override
        protected String doInBackground(String... data) {
            // The result starts as the type text, so the reply always carries it as a prefix, even
            // when neither branch matches.
            String result = data[0];
            String Key = data[1];
            int Limit = Integer.valueOf(data[2]);
            int Offset = Integer.valueOf(data[3]);

            // POST with key cat, limit 15 and offset 30 returns POST;--DIV--; followed by the post
            // service's text for that page.
            if(result.contains(ArrType[0])){
                String ImageList = PostServices.searchPost(Key, Limit, Offset, SearchResultActivity.this);
                // If the service returns null, concatenation adds the text null, which JSONArray
                // rejects and processFinish catches.
                result += DIVIDER + ImageList;
            }
            else if(result.contains(ArrType[1])){
                String UserList = AccountServices.searchUser(Key, Limit, Offset, SearchResultActivity.this);
                result += DIVIDER + UserList;
            }
            return result;
        }

        /**
         * Runs on the main thread, so processFinish can update views directly.
         */
        @Override
        protected void onPostExecute(String result){
            // Pass response to the delegate
            delegate.processFinish(result);
        }
    }
}
