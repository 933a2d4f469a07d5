/*
 * Shows another user's public profile, fetched by the username passed in the intent, and a
 * three-column grid of their posts that loads more pages while the user scrolls. Every network
 * step runs in a GetDataAsync task whose result is a method tag and a payload, and processFinish
 * picks the next step from that tag. The order is: GET-PROFILE decrypts and shows the account,
 * then starts GET-POST, whose raw text goes to a PROCESS-POST task to be parsed. onPostExecute
 * adds the parsed posts to the adapter before processFinish resizes the grid. The
 * is_alredy_requested flag, set by both scroll listeners and cleared when posts arrive, allows
 * only one page request at a time.
 */
package com.solnoza.dagelan.ProfileActivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.adapter.ImageAdapter;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.services.AccountServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.SubscribeServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicProfileActivity extends ToolbarActivity implements AsyncResponse {

    /**
     * Five fallback pictures; one is drawn at random for a profile with no picture or whose
     * picture fails to load.
     */
    private int [] defaultAvatar = new int[] {
            R.drawable.default_avatar_01,
            R.drawable.default_avatar_02,
            R.drawable.default_avatar_03,
            R.drawable.default_avatar_04,
            R.drawable.default_avatar_05
    };

    /**
     * Each task result starts with one of these tags, and processFinish uses it to choose what to
     * do with the payload.
     */
    private final String [] METHOD_LISTING = {"GET-PROFILE", "GET-POST", "PROCESS-POST"};
    /**
     * Sits between the tag and the payload in a task result, for example "GET-POST;::DIVIDER::;"
     * followed by the server text, and is split on again in processFinish.
     */
    private final String DIVIDER = ";::DIVIDER::;";

    private int OFFSET_POST = 0;
    /**
     * Page size sent to GetUserPostString. The grid listener's lookahead of 6 items assumes pages
     * of this size.
     */
    private final int LIMIT_POST = 30;

    private String UserName = "";
    private LinearLayout LayoutContent;
    private GridView GridPostList;
    private List<Post> MyPostList;
    private ImageAdapter AdapterPost;
    /**
     * Stays null until GET-PROFILE succeeds. The subscribe button and both paging checks read it.
     */
    private Account DataUser;

    private ImageLoader imageLoader;
    private DisplayImageOptions optionLoader;
    /**
     * Set from the profile's is_subscribe value and flipped by the button only when the service
     * call returns true.
     */
    private boolean isSubscribed = false;
    /**
     * True while a page of posts is being fetched or parsed. It is set right after a GET-POST task
     * starts and cleared in onPostExecute once posts have been added.
     */
    private boolean is_alredy_requested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        LinearLayout MenuBar = (LinearLayout) findViewById(R.id.profile_menu);
        // The owner's menu bar is hidden here; only the back button and the subscribe button are
        // offered.
        MenuBar.setVisibility(View.GONE);

        LinearLayout LayoutBackButton = (LinearLayout) findViewById(R.id.back_button_layout);
        LayoutBackButton.setVisibility(View.VISIBLE);
        LayoutBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ImageView btnEdit = (ImageView) findViewById(R.id.edit_or_subscribe_button);
        btnEdit.setImageDrawable(getResources().getDrawable(R.drawable.subscribe));
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null id for the current account means nobody is signed in, so the tap opens
                // the login screen.
                if(PublicParams.CurrentAccount.getID()!=null) {
                    // if not subscribed
                    if(!isSubscribed) {
                        // Taps before the profile has loaded do nothing, because there is no
                        // target id yet.
                        if(DataUser!=null) {
                            // Runs on the UI thread and returns the outcome directly. The icon and
                            // flag change only when it succeeds.
                            boolean isSubscribe = SubscribeServices.doSubscribe(PublicParams.CurrentAccount, PublicParams.CurrentAccount.getID(), DataUser.getID(), PublicProfileActivity.this);
                            if (isSubscribe) {
                                btnEdit.setImageDrawable(getResources().getDrawable(R.drawable.subscribe_active));
                                isSubscribed = true;
                            } else {
                                Toast.makeText(PublicProfileActivity.this, "Oops! There seem to be a problem following this user. Please try again later!", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        boolean isUnsubscribe = SubscribeServices.doUnSubscribe(PublicParams.CurrentAccount, PublicParams.CurrentAccount.getID(), DataUser.getID(), PublicProfileActivity.this);
                        if (isUnsubscribe) {
                            btnEdit.setImageDrawable(getResources().getDrawable(R.drawable.subscribe));
                            isSubscribed = false;
                        } else {
                            Toast.makeText(PublicProfileActivity.this, "Oops! There seem to be a problem unfollowing this user. Please try again later!", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Intent intent = new Intent(PublicProfileActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        LayoutContent = (LinearLayout)findViewById(R.id.profile_content_layout);
        final LinearLayout LayoutProfileDetail = (LinearLayout)findViewById(R.id.profile_detail_layout);

        if(getIntent().hasExtra("username")) {
            UserName = getIntent().getStringExtra("username");
        }
        GetDataAsync asyncLoadData = new GetDataAsync();
        asyncLoadData.delegate = this;
        // Starts the profile load. With no username extra, doInBackground returns
        // "invalid-request", processFinish ignores it, and the page stays empty.
        asyncLoadData.execute(METHOD_LISTING[0], UserName);

        imageLoader = ImageLoader.getInstance();
        // The loader is set up here, before any profile result can arrive, because processFinish
        // uses it for the avatar.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        // Pictures are cached on disk but not in memory, and are decoded as RGB_565, which uses 2
        // bytes per pixel.
        optionLoader = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        Tracker mTracker = ((Dagelan) getApplication()).getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.setScreenName("Public Profile");
        // Sends one screen view, and then an event whose action includes the viewed username.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Profile")
                .setAction("View Public Profile " + UserName)
                .build());

        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_profile);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int visibleContentHeight = scrollView.getHeight();
                int pmHeight = LayoutProfileDetail.getHeight();
                // Measures only the part below the profile header: the scroll child's height minus
                // the header height and a fixed 250 px.
                int totalContentHeight = scrollView.getChildAt(0).getHeight() - pmHeight - 250;

                int scrolledY = scrollView.getScrollY();
                Double lastCountY = totalContentHeight / (double) visibleContentHeight;
                // This reduces to scrolledY / totalContentHeight. For example, with a view height
                // of 1000, a child of 5000 and a header of 750, the total is 4000 and lastCountY
                // is 4.0. A scroll of 3000 gives 3.0 / 4.0 = 0.75, which requests the next page.
                Double readedY = (Double.valueOf((double) scrolledY / (double) visibleContentHeight) / lastCountY);
                if (readedY >= 0.75 && !is_alredy_requested) {
                    // A page is requested only when some posts are shown, fewer than the profile's
                    // post count are loaded, and no request is pending.
                    if ( AdapterPost != null && AdapterPost.getCount() > 0 && AdapterPost.getCount() < DataUser.getPostCount() ) {
                        GetDataAsync asyncLoadData = new GetDataAsync();
                        asyncLoadData.delegate = PublicProfileActivity.this;
                        // The id of the last post in the adapter is sent where the first load
                        // sends "0", and the last argument is empty instead of "update".
                        asyncLoadData.execute(METHOD_LISTING[1], DataUser.getID(), ((Post) AdapterPost.getItem(AdapterPost.getCount() - 1)).getId(), "");
                        is_alredy_requested = true;
                    }
                }
            }
        });
    }

    /**
     * Builds the post grid under the profile details and starts the first page fetch for the given
     * user id.
     */
    private void InitTabPost(final String user_id){
        GetDataAsync asyncLoadData = new GetDataAsync();
        asyncLoadData.delegate = this;
        // The task's onPostExecute runs later on the UI thread, after this method returns, so the
        // adapter created below exists when posts arrive.
        asyncLoadData.execute(METHOD_LISTING[1], user_id, "0", "update");

        GridPostList = new GridView(this);
        GridPostList.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Three columns match the width / 3 cell size that processFinish uses for PROCESS-POST.
        GridPostList.setNumColumns(3);

        MyPostList = new ArrayList<>();
        AdapterPost = new ImageAdapter(this);
        AdapterPost.setDataPost(MyPostList);
        GridPostList.setAdapter(AdapterPost);
        LayoutContent.addView(GridPostList);

        GridPostList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Applies the same guards as the outer scroll listener, so only one of the two
                // listeners can start a given page request.
                if ( AdapterPost != null && AdapterPost.getCount() > 0 && AdapterPost.getCount() < DataUser.getPostCount() && !is_alredy_requested ) {
                    // With 30 items, a first visible position of 24 or more triggers the next
                    // page.
                    if ( firstVisibleItem >= (totalItemCount - 6 )){
                        GetDataAsync asyncLoadData = new GetDataAsync();
                        asyncLoadData.delegate = PublicProfileActivity.this;
                        asyncLoadData.execute(METHOD_LISTING[1], user_id, ((Post) AdapterPost.getItem(AdapterPost.getCount() - 1)).getId(), "");
                        is_alredy_requested = true;
                    }
                }
            }
        });
    }

    @Override
    public void processFinish(String output) {
        if (output!=null && !output.equalsIgnoreCase("invalid-request")) {
            String [] responses = output.split(DIVIDER);
            // String.split drops trailing empty strings, so a result with an empty payload, such
            // as "GET-PROFILE;::DIVIDER::;", gives length 1 and is ignored.
            if(responses.length>1) {
                final String method_result = responses[0];
                String response = responses[1];
                if(method_result.equalsIgnoreCase(METHOD_LISTING[0])) {
                    if(response!=null && response.length()>0) {
                        Account ReturnData = new Account();
                        DeviceInfo deviceData = Utility.getDeviceData(this);
                        // Without stored device data, no key can be recovered, and the response is
                        // dropped without any message.
                        if(deviceData!=null) {
                            try {
                                // The expected payload is a JSON array: element 0 holds an
                                // RSA-encrypted AES key under "private", and element 1 is an array
                                // of account objects whose fields are each AES-encrypted.
                                JSONArray jsonArray = new JSONArray(response);
                                JSONObject first_child = jsonArray.getJSONObject(0);
                                String private_data = first_child.getString("private");
                                // The AES key is recovered with the device's RSA private key, and
                                // every field below is decrypted with it.
                                String key = ClientDataEncryptionManager.RSADecrypt(private_data, deviceData.getPrivateKey(), this);
                                AESEncryption crypto = new AESEncryption(key);
                                JSONArray account_data = jsonArray.getJSONArray(1);
                                if (account_data.length() > 0) {
                                    JSONObject result = account_data.getJSONObject(0);
                                    String id = crypto.Decrypt(result.getString("id"));
                                    ReturnData.setID(id);
                                    ReturnData.setUsername(crypto.Decrypt(result.getString("username")));
                                    ReturnData.setDescription(crypto.Decrypt(result.getString("short_bio")));
                                    ReturnData.setMaritalStatus(crypto.Decrypt(result.getString("marriage_status")));
                                    ReturnData.setLine(crypto.Decrypt(result.getString("line_id")));
                                    ReturnData.setInstagram(crypto.Decrypt(result.getString("instagram_id")));
                                    ReturnData.setPpString(crypto.Decrypt(result.getString("profpict")));

                                    String values = crypto.Decrypt(result.getString("posts"));
                                    try {
                                        // Any count that does not decrypt to an integer is stored
                                        // as 0, so the counters below show 0.
                                        ReturnData.setPostCount(Integer.valueOf(values));
                                    } catch (Exception e) {
                                        ReturnData.setPostCount(0);
                                    }
                                    values = crypto.Decrypt(result.getString("subscriber"));
                                    try {
                                        ReturnData.setSubscriber(Integer.valueOf(values));
                                    } catch (Exception e) {
                                        ReturnData.setSubscriber(0);
                                    }
                                    values = crypto.Decrypt(result.getString("subscribe_to"));
                                    try {
                                        ReturnData.setSubscribeTo(Integer.valueOf(values));
                                    } catch (Exception e) {
                                        ReturnData.setSubscribeTo(0);
                                    }
                                    // A missing is_subscribe key counts as "0", and only the value
                                    // 1 marks the viewer as subscribed.
                                    String isSubscribeReaded = (result.has("is_subscribe") ? crypto.Decrypt(result.getString("is_subscribe")) : "0");
                                    Integer isSubValues = Integer.valueOf(isSubscribeReaded);
                                    ReturnData.setSubscribed(isSubValues == 1);
                                    isSubscribed = ReturnData.isSubscribed();
                                    // Only the active state needs changing, because onCreate
                                    // already set the inactive icon.
                                    if(isSubscribed) {
                                        ((ImageView) findViewById(R.id.edit_or_subscribe_button)).setImageDrawable(getResources().getDrawable(R.drawable.subscribe_active));
                                    }

                                    // Assigned before InitTabPost, so the paging checks can read
                                    // getPostCount once posts exist.
                                    DataUser = ReturnData;
                                    TextView txtTitle = (TextView) findViewById(R.id.topbar_title);
                                    txtTitle.setText(ReturnData.getUsername().toUpperCase());

                                    TextView txtShortBio = (TextView) findViewById(R.id.short_bio);
                                    // The text "None", in any letter case, marks an empty field.
                                    // The bio and marital status are blanked, while the social
                                    // rows below are hidden completely.
                                    if (!ReturnData.getDescription().equalsIgnoreCase("None")) {
                                        txtShortBio.setText(ReturnData.getDescription());
                                    } else {
                                        txtShortBio.setText("");
                                    }

                                    TextView txtMaritalStatus = (TextView) findViewById(R.id.marital_status);
                                    if (!ReturnData.getMaritalStatus().equalsIgnoreCase("None")) {
                                        txtMaritalStatus.setText(ReturnData.getMaritalStatus());
                                    } else {
                                        txtMaritalStatus.setText("");
                                    }

                                    TextView txtLine = (TextView) findViewById(R.id.socmed_line);
                                    if (ReturnData.getLine().equalsIgnoreCase("None")) {
                                        LinearLayout line_layout = (LinearLayout) findViewById(R.id.socmed_line_layout);
                                        line_layout.setVisibility(View.GONE);
                                        txtLine.setText("-");
                                    } else {
                                        txtLine.setText(ReturnData.getLine());
                                    }

                                    TextView txtInstagram = (TextView) findViewById(R.id.socmed_instagram);
                                    if (ReturnData.getInstagram().equalsIgnoreCase("None")) {
                                        LinearLayout ig_layout = (LinearLayout) findViewById(R.id.socmed_instagram_layout);
                                        ig_layout.setVisibility(View.GONE);
                                        txtInstagram.setText("-");
                                    } else {
                                        txtInstagram.setText(ReturnData.getInstagram());
                                    }

                                    ((TextView) findViewById(R.id.post_counts)).setText(Integer.toString(ReturnData.getPostCount()));
                                    ((TextView) findViewById(R.id.subscribe_count)).setText(Integer.toString(ReturnData.getSubscriber()));
                                    ((TextView) findViewById(R.id.subscribe_to_count)).setText(Integer.toString(ReturnData.getSubscribeTo()));

                                    final CircleImageView avatar = (CircleImageView) findViewById(R.id.public_avatar);
                                    // Math.random() * length truncates to an index from 0 to
                                    // length - 1, that is 0 to 4 with five entries. It is picked
                                    // once, so the load-failure fallback shows the same picture as
                                    // the "None" case.
                                    final int avatarIndex = Math.round( Double.valueOf(Math.random()*defaultAvatar.length).intValue() );
                                    if (ReturnData.getPpString().equalsIgnoreCase("None")) {
                                        avatar.setImageDrawable(getApplicationContext().getResources().getDrawable(defaultAvatar[avatarIndex]));
                                    } else {
                                        // The picture address is the fixed upload path, then the
                                        // username, then the stored picture name.
                                        String ppURI = "https://media-host.example/image-api/media/uploads/" + ReturnData.getUsername() + "/" + ReturnData.getPpString();
                                        // The image is loaded through the listener, not bound to
                                        // the view, so a failed load can fall back to the default
                                        // avatar chosen above.
                                        imageLoader.loadImage(ppURI, optionLoader, new ImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String s, View view) {

                                            }

                                            @Override
                                            public void onLoadingFailed(String s, View view, FailReason failReason) {
                                                avatar.setImageDrawable(getApplicationContext().getResources().getDrawable(defaultAvatar[avatarIndex]));
                                            }

                                            @Override
                                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                                avatar.setImageBitmap(bitmap);
                                            }

                                            @Override
                                            public void onLoadingCancelled(String s, View view) {

                                            }
                                        });
                                    }

                                    // Init post tab
                                    InitTabPost(ReturnData.getID());
                                } else {
                                    // An empty account list means the username matched nothing, so
                                    // the screen closes.
                                    Toast.makeText(this, "Oops! It seems like account with that username cannot be found", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (JSONException jse) {
                                // Any JSON field that is missing or of the wrong type ends here
                                // and closes the screen with the same message.
                                jse.printStackTrace();
                                Toast.makeText(this, "Oops! It seems like account with that username cannot be found", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }
                } else if (method_result.equalsIgnoreCase(METHOD_LISTING[1])) {
                    if(response!=null && response.length()>0) {
                        // The raw page text is parsed on a second background task, and its result
                        // comes back to this method tagged PROCESS-POST.
                        GetDataAsync asyncLoadData = new GetDataAsync();
                        asyncLoadData.delegate = this;
                        asyncLoadData.execute(METHOD_LISTING[2], response);
                    }
                } else if (method_result.equalsIgnoreCase(METHOD_LISTING[2])) {
                    // is_alredy_requested is cleared in onPostExecute only when a non-empty page
                    // was added. When the server returns no posts ("NULL-DATA"), the flag stays
                    // true, this relayout is skipped and no further page requests fire.
                    if (!is_alredy_requested) {
                        // Reached only after onPostExecute has added a non-empty page and cleared
                        // the flag.
                        AdapterPost.notifyDataSetChanged();

                        // widthPixels / 3 is integer division, so a 1080 px screen gives 360 px
                        // square cells.
                        Double w_px = Math.floor(getApplicationContext().getResources().getDisplayMetrics().widthPixels / 3);
                        AdapterPost.setImageWidth(w_px.intValue());
                        ViewGroup.LayoutParams vl = GridPostList.getLayoutParams();
                        Double row_count = Math.ceil(MyPostList.size() / 3.0);
                        // Sizes the grid to hold every row, so the outer scroll view does the
                        // scrolling. For example, 31 posts give ceil(31 / 3.0) = 11 rows, and 11 *
                        // 360 + 20 = 3980 px.
                        vl.height = row_count.intValue() * w_px.intValue() + 20;
                        GridPostList.setLayoutParams(vl);
                        AdapterPost.notifyDataSetChanged();

                        // Advances by one page size, 30, after each page is laid out.
                        OFFSET_POST+=LIMIT_POST;
                    }
                }
            }
        }
    }

    /**
     * Runs one request on a background thread, chosen by params[0]. It returns the tag, the
     * divider and the payload, or "invalid-request" when nothing matched.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String> {

        /**
         * The activity itself, which is set by each caller before execute so that onPostExecute
         * can hand the result back.
         */
        public AsyncResponse delegate = null;
        /** A parsed page of posts; onPostExecute adds it to the adapter. */
        private List<Post> NewMyPostList;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // GET-PROFILE takes the username as params[1]. An empty username falls through to
            // "invalid-request".
            if(params[0].equalsIgnoreCase(METHOD_LISTING[0])) {
                String username = params[1];
                if(username.length()>0) {
                    String data = AccountServices.GetProfile(username, PublicProfileActivity.this);
                    return params[0] + DIVIDER + data;
                }
            } else if (params[0].equalsIgnoreCase(METHOD_LISTING[1])) {
                // GET-POST takes the user id, the starting value ("0" or the last post id), and
                // the mode string in params[1] to params[3].
                String list_data = PostServices.GetUserPostString(params[1], params[2], LIMIT_POST, params[3], PublicProfileActivity.this);
                return params[0] + DIVIDER + list_data;
            } else if (params[0].equalsIgnoreCase(METHOD_LISTING[2])) {
                // Posts are parsed on this background thread; onPostExecute adds them to the
                // adapter and clears the paging flag on the UI thread.
                List<Post> NewMyPostList = PostServices.ParseStringToListPost(params[1], PublicProfileActivity.this);
                // A null parse result still reports POST-PROCESSED but leaves the field null, so
                // onPostExecute adds nothing and keeps the flag set.
                if (NewMyPostList != null) {
                    if (NewMyPostList.size() > 0) {
                        this.NewMyPostList = NewMyPostList;
                    } else {
                        // An empty page sends NULL-DATA and leaves the field null.
                        return params[0] + DIVIDER + "NULL-DATA";
                    }
                }
                return params[0] + DIVIDER + "POST-PROCESSED";
            }

            return "invalid-request";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Only PROCESS-POST tasks set this field, so the other tasks skip straight to
            // processFinish.
            if (NewMyPostList != null) {
                for (int i = 0; i < NewMyPostList.size(); i++) {
                    Post item = NewMyPostList.get(i);
                    AdapterPost.addDataPost(item);
                }
                is_alredy_requested = false;
            }
            // Called after the posts are added and the flag cleared, so the PROCESS-POST branch of
            // processFinish sees the new posts and relays out the grid.
            delegate.processFinish(result);
        }
    }

}
