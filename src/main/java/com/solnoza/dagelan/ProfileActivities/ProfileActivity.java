/*
 * Shows the signed-in user's own profile: a header with bio, social handles, counts and avatar,
 * and a content area that holds one of four tabs (a three-column post grid, a subscription list, a
 * notification list and a menu of further actions). Data requests run in GetDataAsync tasks, each
 * of which returns a request name and payload joined by DIVIDER to processFinish, which dispatches
 * on the name to update the views. onCreate starts the profile, unread-check and first-page
 * requests and builds every tab before any reply can arrive. A scroll listener asks for further
 * pages of posts or notifications, with is_alredy_requested and is_notif_requested keeping one
 * page request in flight. A post page is fetched as text, then parsed in a second task before it
 * reaches the grid.
 */
package com.solnoza.dagelan.ProfileActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.adapter.ImageAdapter;
import com.solnoza.adapter.NotificationAdapter;
import com.solnoza.adapter.SubscribeAdapter;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.MoreActivities.AboutActivity;
import com.solnoza.dagelan.MoreActivities.InviteActivity;
import com.solnoza.dagelan.MoreActivities.OptionActivity;
import com.solnoza.dagelan.MoreActivities.ReportActivity;
import com.solnoza.dagelan.MoreActivities.ShareActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.model.NotificationItem;
import com.solnoza.model.SubscribeItem;
import com.solnoza.notification.MyFireBase;
import com.solnoza.services.AccountServices;
import com.solnoza.services.NotificationServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.SubscribeServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AsyncResponse delegate for every GetDataAsync it starts, so all results reach
 * processFinish on the UI thread. The fields below hold the tab views, their backing lists and the
 * paging state that the scroll listener and processFinish share.
 */
public class ProfileActivity extends ToolbarActivity implements AsyncResponse {

    /**
     * Decides whether a tap on the notification tab sends a MARK-READ-NOTIF request; only that
     * request's reply sets it to false. It starts true, so the first tap after launch always sends
     * the request, even when the unread check found nothing.
     */
    public boolean NotifUnread = true;
    /**
     * Filled from the GET-PROFILE reply and null until then; the scroll listener compares the
     * grid's item count with its post count to tell whether more post pages exist.
     */
    private Account DataUser;
    /**
     * Backing list handed to AdapterPost in InitTabPost; the post grid's height is computed from
     * its size after each page.
     */
    private List<Post> MyPostList;

    private ImageAdapter AdapterPost;
    /**
     * Created in code rather than taken from the layout, and only one of them is in LayoutContent
     * at a time. Each is given an explicit pixel height from its item count whenever items are
     * added, so the whole list is laid out inside the profile ScrollView and scrolls with it.
     */
    private GridView GridPostList, GridSubscription, GridNotification;
    private List<SubscribeItem> MySubscriptionList;
    private List<NotificationItem> MyNotificationList;
    private NotificationAdapter NotificationAdapter;
    private SubscribeAdapter SubscribeAdapter;
    /**
     * Container that SetActiveTab empties and refills with the selected tab's view.
     */
    private LinearLayout LayoutContent;
    /**
     * Inflated once in InitMoreMenuTab and kept, so switching back to the menu tab reuses the same
     * view and its click listeners.
     */
    private View MoreMenuView;
    /**
     * Fallback avatars. One is picked at random on each profile load and is used both when no
     * picture is set and when loading the picture fails.
     */
    private int[] defaultAvatar = new int[]{R.drawable.default_avatar_01, R.drawable.default_avatar_02, R.drawable.default_avatar_03, R.drawable.default_avatar_04, R.drawable.default_avatar_05};

    /**
     * LIMIT_POST is passed to the post service with every page request, and LIMIT_NOTIF is sent
     * with every notification request; each is also the step by which its offset advances.
     */
    private final int LIMIT_POST = 12, LIMIT_NOTIF = 30;
    /**
     * Each offset advances by one page size when a page is handled. OFFSET_NOTIF is read when the
     * notification task runs, so the first request goes out with 0 and, after one non-empty page,
     * the next goes out with 30.
     */
    private int OFFSET_POST = 0, OFFSET_NOTIF = 0;
    /**
     * Paging guards. is_alredy_requested blocks further post page requests and is_notif_requested
     * blocks further notification page requests until the reply that clears the guard arrives. A
     * reply that adds nothing leaves the guard set, which stops further paging of that list. A
     * non-empty subscription reply also clears is_alredy_requested.
     */
    private boolean is_alredy_requested = false, is_notif_requested = false;

    // AsyncTask Methods
    private final String[] METHOD_LISTING = new String[]{"GET-PROFILE", "GET-UNREAD-NOTIFICATION", "GET-POST", "GET-SUBSCRIPTION", "GET-NOTIFICATION", "MARK-READ-NOTIF", "PROCESS-POST"};
    /**
     * ACTIVE_TAB holds one of these names; each tab button sets it and the scroll listener reads
     * it to choose which list to page. Every task result starts with one of the METHOD_LISTING
     * names above, which processFinish matches case-insensitively.
     */
    private final String[] TAB_LIST = new String[]{"POST", "SUBSCRIPTION", "NOTIFICATION", "MORE-MENU"};
    private String ACTIVE_TAB = TAB_LIST[0];

    /**
     * Joins the request name to its payload. processFinish splits on it with String.split, which
     * takes a regular expression; this text has no regex metacharacters, so it matches literally.
     */
    private final String DIVIDER = ";::DIVIDER::;";



    /**
     * Builds the screen and fires all initial requests at once. Their replies can arrive in any
     * order, so each processFinish branch touches only the views and lists its own request feeds;
     * post paging waits on DataUser, which exists only after the GET-PROFILE reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        LayoutContent = (LinearLayout) findViewById(R.id.profile_content_layout);
        final LinearLayout LayoutProfileDetail = (LinearLayout) findViewById(R.id.profile_detail_layout);

        // Looks the profile up by the signed-in username, so PublicParams.CurrentAccount must
        // already be set when this screen opens.
        GetDataAsync GetProfileAsync = new GetDataAsync();
        GetProfileAsync.delegate = this;
        GetProfileAsync.execute(METHOD_LISTING[0], PublicParams.CurrentAccount.getUsername());

        // Only asks whether unread notifications exist, to show or leave hidden the dot on the
        // notification tab.
        GetDataAsync GetNotifUnread = new GetDataAsync();
        GetNotifUnread.delegate = this;
        GetNotifUnread.execute(METHOD_LISTING[1]);

        // init all tab
        InitTabPost(PublicParams.CurrentAccount.getID());
        // All tab views and adapters exist once onCreate returns, before any reply can be
        // delivered on the UI thread, so processFinish and the tab handlers can use them directly.
        InitTabSubscription(PublicParams.CurrentAccount.getID());
        InitTabNotification();
        InitTabButton();
        InitMoreMenuTab();


        ImageView EditButton = (ImageView) findViewById(R.id.edit_or_subscribe_button);
        EditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EditProfileActivity.class);
                startActivity(intent);
            }
        });


        final ScrollView scroll = (ScrollView) findViewById(R.id.scroll_profile);

        // Runs on every scroll change of the profile ScrollView, even while a request is pending;
        // the guard flags below keep repeated events from starting duplicate page requests.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                int sv_height = scroll.getHeight();
                int header_height =  LayoutProfileDetail.getHeight();
                int scroll_height = scroll.getChildAt(0).getHeight();

                scroll_height = scroll_height - header_height;
                scroll_height = scroll_height - 250;

                // sv_height cancels out of the ratios, so myNewRatio equals scrollY divided by
                // (content height − header height − 250). For example, with content 3000 px and
                // header 600 px the span is 2150, and a page is requested once scrollY reaches
                // 1612.5.
                int scroll_position = scroll.getScrollY();
                Double scroll_ratio =  scroll_height / (double) sv_height;
                Double scroll_position_ratio =  scroll_position / (double) sv_height;
                Double myNewRatio = scroll_position_ratio / scroll_ratio;

                // load the next page once the list is scrolled near its end
                if (myNewRatio >= 0.75) {
                    // The notification tab bypasses the post guard because it has its own
                    // is_notif_requested check; nothing is paged on the subscription or menu tabs.
                    if (!is_alredy_requested || ACTIVE_TAB.equalsIgnoreCase(TAB_LIST[2])) {
                        if (ACTIVE_TAB.equalsIgnoreCase(TAB_LIST[0])) {
                            if (AdapterPost != null) {
                                // More posts exist only while the grid holds fewer than the
                                // profile's post count, and that count is 0 when it did not parse,
                                // which stops paging. The id of the last post shown goes out as
                                // the cursor for the next page, with an empty last argument
                                // instead of the value the first load sends.
                                if (AdapterPost.getCount() > 0 && AdapterPost.getCount() < DataUser.getPostCount()) {
                                    String[] params = new String[]{METHOD_LISTING[2], DataUser.getID(), ((Post) AdapterPost.getItem(AdapterPost.getCount() - 1)).getId(), ""};

                                    GetDataAsync GetPost = new GetDataAsync();
                                    GetPost.delegate = ProfileActivity.this;
                                    GetPost.execute(params);

                                    // Set before the reply arrives so further scroll events do not
                                    // start duplicate requests. It is cleared in onPostExecute
                                    // only when a page actually added posts.
                                    is_alredy_requested = true;
                                }
                            }
                        } else if (ACTIVE_TAB.equalsIgnoreCase(TAB_LIST[2])) {
                            if (NotificationAdapter != null) {
                                // Needs at least one notification already shown, so an empty first
                                // page never triggers paging.
                                if (NotificationAdapter.getCount() > 0 && !is_notif_requested) {
                                    String[] params = new String[]{METHOD_LISTING[4]};

                                    GetDataAsync GetNotification = new GetDataAsync();
                                    GetNotification.delegate = ProfileActivity.this;
                                    GetNotification.execute(params);

                                    is_notif_requested = true;
                                }
                            }
                        }
                    }
                }

            }
        });

        // Records a screen view and a profile-view event with the application's analytics tracker,
        // after enabling advertising id collection on that tracker.
        Tracker t = ((Dagelan) getApplication()).getDefaultTracker();
        t.enableAdvertisingIdCollection(true);

        t.setScreenName("Private Profile");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        t.send(new HitBuilders.EventBuilder()
                .setCategory("Profile")
                .setAction("View Private Profile")
                .build());
    }

    /**
     * Handles a result only when it is not "invalid-request" and splitting on DIVIDER gives at
     * least two parts: part 0 names the request and part 1 is its payload. For example,
     * GET-UNREAD-NOTIFICATION with payload "notif_1" yields those two parts. A payload of ""
     * leaves one part because split drops trailing empty strings, so that reply is ignored.
     */
    @Override
    public void processFinish(String result) {
        if (result != null && !result.equalsIgnoreCase("invalid-request")) {
            String[] data_parsed = result.split(DIVIDER);
            if (data_parsed.length > 1) {
                String method = data_parsed[0];
                String output = data_parsed[1];

                // The profile payload is a JSON array. Element 0 holds an RSA-encrypted AES key
                // under "private", which is decrypted with the device's private key. Element 1 is
                // an array of records whose fields are all AES-encrypted under that key. Nothing
                // happens when device data is unavailable.
                if (method.equalsIgnoreCase(METHOD_LISTING[0])) {

                    if (output != null && output.length() > 0) {
                        Account data = new Account();

                        DeviceInfo device = Utility.getDeviceData(this);
                        if (device != null) {
                            JSONArray response;
                            try {
                                response = new JSONArray(output);
                                JSONObject jsonKey = response.getJSONObject(0);

                                // Get Private Key
                                String privateKey = ClientDataEncryptionManager.RSADecrypt(jsonKey.getString("private"), device.getPrivateKey(), this);
                                AESEncryption AESCrypt = new AESEncryption(privateKey);

                                JSONArray response_data = response.getJSONArray(1);
                                // An empty record array means no such account: the user is told so
                                // and the screen closes.
                                if (response_data.length() > 0) {
                                    JSONObject jsonData = response_data.getJSONObject(0);

                                    data.setID(AESCrypt.Decrypt(jsonData.getString("id")));

                                    data.setUsername(AESCrypt.Decrypt(jsonData.getString("username")));
                                    data.setDescription(AESCrypt.Decrypt(jsonData.getString("short_bio")));
                                    data.setMaritalStatus(AESCrypt.Decrypt(jsonData.getString("marriage_status")));
                                    data.setLine(AESCrypt.Decrypt(jsonData.getString("line_id")));
                                    data.setInstagram(AESCrypt.Decrypt(jsonData.getString("instagram_id")));
                                    data.setPpString(AESCrypt.Decrypt(jsonData.getString("profpict")));

                                    // A count that is not a valid integer becomes 0 instead of
                                    // failing the whole profile.
                                    String postCount = AESCrypt.Decrypt(jsonData.getString("posts"));
                                    try {
                                        data.setPostCount(Integer.valueOf(postCount));
                                    } catch (Exception e) {
                                        data.setPostCount(0);
                                    }

                                    String subsCount = AESCrypt.Decrypt(jsonData.getString("subscriber"));
                                    try {
                                        data.setSubscriber(Integer.valueOf(subsCount));
                                    } catch (Exception e) {
                                        data.setSubscriber(0);
                                    }

                                    String subsToCount = AESCrypt.Decrypt(jsonData.getString("subscribe_to"));
                                    try {
                                        data.setSubscribeTo(Integer.valueOf(subsToCount));
                                    } catch (Exception e) {
                                        data.setSubscribeTo(0);
                                    }

                                    // Stored before the header is filled, so the scroll listener
                                    // can page posts against the post count.
                                    DataUser = data;

                                    TextView ShortDesc = (TextView) findViewById(R.id.short_bio);
                                    // The text "None" marks an empty field. Bio and marital status
                                    // are blanked, while Line and Instagram hide their whole row.
                                    if (!data.getDescription().equalsIgnoreCase("None"))
                                        ShortDesc.setText(data.getDescription());
                                    else
                                        ShortDesc.setText("");

                                    TextView MaritalStat = (TextView) findViewById(R.id.marital_status);
                                    if (!data.getMaritalStatus().equalsIgnoreCase("None"))
                                        MaritalStat.setText(data.getMaritalStatus());
                                    else
                                        MaritalStat.setText("");

                                    TextView LineID = (TextView) findViewById(R.id.socmed_line);
                                    if (data.getLine().equalsIgnoreCase("None")) {
                                        LinearLayout LineLayout = (LinearLayout) findViewById(R.id.socmed_line_layout);
                                        LineLayout.setVisibility(View.GONE);
                                        LineID.setText("-");
                                    } else {
                                        LineID.setText(data.getLine());
                                    }

                                    TextView IgID = (TextView) findViewById(R.id.socmed_instagram);
                                    if (data.getInstagram().equalsIgnoreCase("None")) {
                                        LinearLayout InstagramLayout = (LinearLayout) findViewById(R.id.socmed_instagram_layout);
                                        InstagramLayout.setVisibility(View.GONE);
                                        IgID.setText("-");
                                    } else {
                                        IgID.setText(data.getInstagram());
                                    }

                                    TextView PostCount = (TextView) findViewById(R.id.post_counts);
                                    PostCount.setText(Integer.toString(data.getPostCount()));

                                    TextView SubsCount = (TextView) findViewById(R.id.subscribe_count);
                                    SubsCount.setText(Integer.toString(data.getSubscriber()));

                                    TextView SubsToCount = (TextView) findViewById(R.id.subscribe_to_count);
                                    SubsToCount.setText(Integer.toString(data.getSubscribeTo()));

                                    CircleImageView PublicAvatar = (CircleImageView) findViewById(R.id.public_avatar);
                                    // The random fallback is chosen before loading, so the failure
                                    // callback uses the same choice.
                                    Random rand = new Random();
                                    int pos_rnd = rand.nextInt(defaultAvatar.length);
                                    if (data.getPpString().equalsIgnoreCase("None")) {
                                        PublicAvatar.setImageDrawable(getApplicationContext().getResources().getDrawable(defaultAvatar[pos_rnd]));
                                    } else {
                                        // The avatar address is built from the account's username
                                        // and picture name under a fixed upload path.
                                        final String AvatarURI =
                                                "https://www.app-host.example/image-api/media/uploads/" +
                                                        data.getUsername() +
                                                        "/" + data.getPpString();

                                        final CircleImageView imageView = PublicAvatar;
                                        ImageLoader imageLoader = ImageLoader.getInstance();
                                        // The loader is initialised with default settings before
                                        // use. The options stretch the image to the view, cache it
                                        // on disk but not in memory, and decode it as RGB_565.
                                        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
                                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                                                .resetViewBeforeLoading(true)
                                                .cacheInMemory(false)
                                                .cacheOnDisk(true)
                                                .bitmapConfig(Bitmap.Config.RGB_565)
                                                .build();
                                        final int finalPos_rnd = pos_rnd;

                                        // loadImage delivers the bitmap through the listener
                                        // instead of binding a view, so the success and failure
                                        // callbacks each set the CircleImageView themselves.
                                        imageLoader.loadImage(AvatarURI, options, new ImageLoadingListener() {
                                            @Override
                                            public void onLoadingStarted(String imageUri, View view) {

                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                imageView.setImageDrawable(getApplicationContext().getResources().getDrawable(defaultAvatar[finalPos_rnd]));
                                            }

                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                imageView.setImageBitmap(loadedImage);
                                            }

                                            @Override
                                            public void onLoadingCancelled(String imageUri, View view) {
                                            }
                                        });
                                    }

                                } else {
                                    Toast.makeText(this, "Oops! It seems like account with that username cannot be found", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(this, "Oops! It seems like account with that username cannot be found", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    }
                } else if (method.equalsIgnoreCase(METHOD_LISTING[1])) {
                    // The payload is "notif_1" or "notif_0", and the text after the underscore
                    // decides. Only the "1" case changes anything, so NotifUnread keeps its value
                    // when there is no unread notification.
                    if (output.contains("notif_")) {
                        String status = output.substring(output.indexOf("_") + 1);
                        if (status.contains("1")) {
                            NotifUnread = true;
                            ImageView NotifIcon = (ImageView) findViewById(R.id.is_exist_unread);
                            NotifIcon.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (method.equalsIgnoreCase(METHOD_LISTING[2])) {
                    // The raw page is not parsed here. It goes to a second task so parsing also
                    // runs off the UI thread, and that task's onPostExecute appends the posts to
                    // the adapter before this method sees PROCESS-POST.
                    if (output != null && output.length() > 0) {
                        GetDataAsync ProcessPost = new GetDataAsync();
                        ProcessPost.delegate = this;
                        ProcessPost.execute(METHOD_LISTING[6], output);
                    }
                } else if (method.equalsIgnoreCase(METHOD_LISTING[6])) {

                    // Skipped while a scroll-started page is still pending, which is also the
                    // state after a page that parsed to no posts. Otherwise each cell is a third
                    // of the screen width, and the grid height is whole rows times that width plus
                    // 20. For example, a 1080 px screen with 14 posts gives 360 px cells, 5 rows
                    // and a height of 1820.
                    if (!is_alredy_requested) {
                        AdapterPost.notifyDataSetChanged();

                        Double image_width = Math.floor(getApplicationContext().getResources().getDisplayMetrics().widthPixels / 3);

                        AdapterPost.setImageWidth(image_width.intValue());

                        ViewGroup.LayoutParams params = GridPostList.getLayoutParams();
                        Double image_height = Math.ceil(MyPostList.size() / 3.0) * image_width.intValue();
                        image_height += 20;
                        params.height = image_height.intValue();
                        GridPostList.setLayoutParams(params);

                        AdapterPost.notifyDataSetChanged();

                        OFFSET_POST += LIMIT_POST;
                    }


                } else if (method.equalsIgnoreCase(METHOD_LISTING[3])) {
                    // Decoded the same way as the profile, with the key in element 0 and encrypted
                    // records in element 1. Each record becomes one row, and a subscribe status or
                    // follower count that is not an integer becomes 0.
                    if (output != null && output.length() > 0) {
                        DeviceInfo device = Utility.getDeviceData(this);
                        if (device != null) {
                            JSONArray response;
                            try {
                                response = new JSONArray(output);
                                JSONObject jsonKey = response.getJSONObject(0);

                                // Get Private Key
                                String privateKey = ClientDataEncryptionManager.RSADecrypt(jsonKey.getString("private"), device.getPrivateKey(), this);
                                AESEncryption AESCrypt = new AESEncryption(privateKey);

                                JSONArray response_data = response.getJSONArray(1);
                                if (response_data.length() > 0) {
                                    for (int i = 0; i < response_data.length(); i++) {
                                        JSONObject jsonData = response_data.getJSONObject(i);

                                        SubscribeItem item = new SubscribeItem();

                                        // id subscriber
                                        item.setUserId(AESCrypt.Decrypt(jsonData.getString("id")));

                                        item.setUserName(AESCrypt.Decrypt(jsonData.getString("username")));
                                        item.setUriProfpict(AESCrypt.Decrypt(jsonData.getString("profpict")));

                                        String status_sub = AESCrypt.Decrypt(jsonData.getString("is_subscribe"));
                                        String followers = AESCrypt.Decrypt(jsonData.getString("follower"));
                                        try {
                                            item.setIsSubscribed(Integer.valueOf(status_sub));
                                        } catch (Exception e) {
                                            item.setIsSubscribed(0);
                                        }

                                        try {
                                            item.setSubscribeCount(Integer.valueOf(followers));
                                        } catch (Exception e) {
                                            item.setSubscribeCount(0);
                                        }

                                        SubscribeAdapter.add(item);
                                    }

                                    // Each row counts as 175 px, plus 20 overall, so 4
                                    // subscriptions give a height of 720.
                                    ViewGroup.LayoutParams params = GridSubscription.getLayoutParams();
                                    params.height = 20 + (175 * SubscribeAdapter.getCount());
                                    GridSubscription.setLayoutParams(params);

                                    SubscribeAdapter.notifyDataSetChanged();

                                    // This clears the shared post paging guard too, so a post page
                                    // can be requested again after the subscription list loads.
                                    is_alredy_requested = false;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (method.equalsIgnoreCase(METHOD_LISTING[4])) {
                    // Notifications are parsed here on the UI thread by NotificationServices. A
                    // null or empty result adds nothing and leaves is_notif_requested set, so no
                    // further page is requested.
                    List<NotificationItem> notif = NotificationServices.ParseStringNotification(output, this);
                    if (notif != null) {
                        if (notif.size() > 0) {
                            for (NotificationItem item : notif) {
                                NotificationAdapter.add(item);
                            }


                            ViewGroup.LayoutParams params = GridNotification.getLayoutParams();
                            // Each notification row counts as 200 px, plus 20 overall, so 30 items
                            // give a height of 6020.
                            params.height = 20 + (200 * NotificationAdapter.getCount());
                            GridNotification.setLayoutParams(params);

                            NotificationAdapter.notifyDataSetChanged();

                            // Advanced only after a non-empty page, so an empty or failed reply
                            // does not skip an offset.
                            OFFSET_NOTIF += LIMIT_NOTIF;

                            is_notif_requested = false;
                        }
                    }


                } else if (method.equalsIgnoreCase(METHOD_LISTING[5])) {
                    // mark_read has already run in the background. Here every shown item is
                    // flipped to read locally so the list matches without a reload, and the unread
                    // dot is hidden.
                    for (int i = 0; i < NotificationAdapter.getCount(); i++) {
                        if (NotificationAdapter.getItem(i).getIsRead() == 0)
                            NotificationAdapter.getItem(i).setIsRead(1);
                    }

                    NotificationAdapter.notifyDataSetChanged();


                    NotifUnread = false;

                    ImageView NotifIcon = (ImageView) findViewById(R.id.is_exist_unread);
                    NotifIcon.setVisibility(View.GONE);
                }
            }

        }
    }



    /**
     * Inflates the menu without attaching it, so SetActiveTab can add it later, then wires each
     * entry. Most entries start another activity, the activity log swaps in a fragment, and logout
     * ends the session.
     */
    private void InitMoreMenuTab() {
        MoreMenuView = getLayoutInflater().inflate(R.layout.profile_more_option, LayoutContent, false);


        LinearLayout OptionMenu = (LinearLayout) MoreMenuView.findViewById(R.id.option);
        OptionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, OptionActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout ActivityLog = (LinearLayout) MoreMenuView.findViewById(R.id.activity_log_option);
        ActivityLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log takes the menu's place, in a frame as high as the visible scroll area;
                // its list scrolls inside the profile's ScrollView.
                FrameLayout LogFrame = new FrameLayout(ProfileActivity.this);
                // The frame gets this id and is attached by SetActiveTab before the transaction,
                // so replace finds its container in the view hierarchy. The frame's height is read
                // from the ScrollView at tap time, after layout has happened.
                LogFrame.setId(R.id.profile_activity_frame);
                LogFrame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, findViewById(R.id.scroll_profile).getHeight()));
                SetActiveTab(LogFrame);
                getSupportFragmentManager().beginTransaction().replace(R.id.profile_activity_frame, new ProfileActivityFragment()).commit();
            }
        });

        LinearLayout Share = (LinearLayout) MoreMenuView.findViewById(R.id.share_option);
        Share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ShareActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout Invite = (LinearLayout) MoreMenuView.findViewById(R.id.invite_option);
        Invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, InviteActivity.class);
                startActivity(intent);
            }
        });



        LinearLayout AboutMenu = (LinearLayout) MoreMenuView.findViewById(R.id.about_option);
        AboutMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout BugReport = (LinearLayout) MoreMenuView.findViewById(R.id.report_option);
        BugReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileActivity.this, ReportActivity.class);
                startActivity(intent);
            }
        });

        LinearLayout LogoutMenu = (LinearLayout) MoreMenuView.findViewById(R.id.logout_option);
        LogoutMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logout runs in this order: the notification key is removed while the email is
                // still set, then the stored AccountInfo rows are deleted inside a Realm
                // transaction, and only then are the in-memory account fields cleared.
                MyFireBase.removeNotificationKey(PublicParams.CurrentAccount.getEmail(), ProfileActivity.this);
                Realm realm = DagelanRealm.getRealmInstance(ProfileActivity.this);
                realm.beginTransaction();
                realm.delete(AccountInfo.class);
                realm.commitTransaction();

                PublicParams.CurrentAccount.setID(null);
                PublicParams.CurrentAccount.setEmail(null);
                PublicParams.CurrentAccount.setUsername(null);

                // Editor.clear is applied before any put in the same commit, whatever the call
                // order, so this leaves the "sound_pref" file holding only the key sound_pref set
                // to true.
                SharedPreferences sharedPref = getSharedPreferences("sound_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("sound_pref", true);
                editor.clear();
                editor.commit();

                // Finishing keeps the logged-out account's profile out of the back stack.
                Intent intent = new Intent(ProfileActivity.this, ExploreActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Requests the first notification page at once and sets is_notif_requested, so scrolling
     * cannot ask for the next page before this one arrives; a non-empty reply clears the flag.
     */
    private void InitTabNotification() {
        GetDataAsync GetNotification = new GetDataAsync();
        GetNotification.delegate = this;
        GetNotification.execute(METHOD_LISTING[4]);

        is_notif_requested = true;

        GridNotification = new GridView(this);
        GridNotification.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
        GridNotification.setNumColumns(1);
        MyNotificationList = new ArrayList<NotificationItem>();
        NotificationAdapter = new NotificationAdapter(this, R.layout.notification_item, MyNotificationList);

        GridNotification.setAdapter(NotificationAdapter);
    }

    /**
     * Requests the whole subscription list of the given user once; this list is not paged.
     */
    private void InitTabSubscription(String user_id) {
        GetDataAsync GetSubscription = new GetDataAsync();
        GetSubscription.delegate = this;
        GetSubscription.execute(METHOD_LISTING[3], user_id);

        GridSubscription = new GridView(this);
        GridSubscription.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
        GridSubscription.setNumColumns(1);
        MySubscriptionList = new ArrayList<SubscribeItem>();
        SubscribeAdapter = new SubscribeAdapter(this, R.layout.following_item, MySubscriptionList);

        GridSubscription.setAdapter(SubscribeAdapter);
    }

    /**
     * Requests the first page of the user's posts with "0" and "update" as its last two arguments,
     * builds the three-column grid and shows it as the starting tab, matching the initial
     * ACTIVE_TAB.
     */
    private void InitTabPost(String user_id) {


        GetDataAsync GetPostList = new GetDataAsync();
        GetPostList.delegate = this;
        GetPostList.execute(METHOD_LISTING[2], user_id, "0", "update");

        GridPostList = new GridView(this);
        GridPostList.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.WRAP_CONTENT));
        GridPostList.setNumColumns(3);
        MyPostList = new ArrayList<Post>();
        AdapterPost = new ImageAdapter(this);
        AdapterPost.setDataPost(MyPostList);

        GridPostList.setAdapter(AdapterPost);

        SetActiveTab(GridPostList);

    }

    /**
     * Keeps exactly one tab view in LayoutContent. Tab views are held in fields, not recreated, so
     * their loaded items survive switching. removeAllViews detaches the previous view, so a view
     * shown earlier can be added again without already having a parent.
     */
    private void SetActiveTab(View current) {
        LayoutContent.removeAllViews();
        LayoutContent.invalidate();
        LayoutContent.addView(current);


    }

    /**
     * Each tab button resets all icons and selectors, swaps in its view, marks its own icon
     * active, appends the selector bar and records ACTIVE_TAB for the scroll listener.
     * ResetTabIcon must run before AddSelector so the previous selector is gone before the new one
     * is added.
     */
    private void InitTabButton() {
        final LinearLayout layoutPost = (LinearLayout) findViewById(R.id.layout_my_post);
        layoutPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetTabIcon();
                SetActiveTab(GridPostList);

                ImageView icon_post = (ImageView) findViewById(R.id.icon_my_post);
                icon_post.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.my_post_active));

                AddSelector(layoutPost);
                ACTIVE_TAB = TAB_LIST[0];
            }
        });

        final LinearLayout layoutSubscription = (LinearLayout) findViewById(R.id.layout_my_subscription);
        layoutSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetTabIcon();
                SetActiveTab(GridSubscription);

                ImageView icon_subscription = (ImageView) findViewById(R.id.icon_my_subscription);
                icon_subscription.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.my_subscription_active));

                AddSelector(layoutSubscription);
                ACTIVE_TAB = TAB_LIST[1];
            }
        });



        final LinearLayout layoutMore = (LinearLayout) findViewById(R.id.layout_more_menu);
        layoutMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetTabIcon();
                SetActiveTab(MoreMenuView);

                ImageView icon_more = (ImageView) findViewById(R.id.icon_more_menu);
                icon_more.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.more_menu_active));

                AddSelector(layoutMore);
                ACTIVE_TAB = TAB_LIST[3];
            }
        });


        final LinearLayout layoutNotification = (LinearLayout) findViewById(R.id.layout_my_notification);
        layoutNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mark-read request is sent before the tab is shown; the items and the unread
                // dot change only when its reply reaches processFinish.
                if (NotifUnread) {
                    GetDataAsync MarkRead = new GetDataAsync();
                    MarkRead.delegate = ProfileActivity.this;
                    MarkRead.execute(METHOD_LISTING[5]);
                }

                ResetTabIcon();
                SetActiveTab(GridNotification);

                ImageView icon_notification = (ImageView) findViewById(R.id.icon_my_notification);
                icon_notification.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.my_notification_active));

                AddSelector(layoutNotification);
                ACTIVE_TAB = TAB_LIST[2];
            }
        });

    }

    /**
     * Appends a 20 px high indicator image as the last child of the tab's layout; ResetTabIcon
     * later removes it by index.
     */
    private void AddSelector(LinearLayout parent) {
        ImageView ImgSelector = new ImageView(this);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 20);
        ImgSelector.setLayoutParams(layoutParams);
        ImgSelector.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.selector));

        parent.addView(ImgSelector);

    }

    /**
     * Expects each tab layout to hold its icon at index 0 and at most one selector after it, so
     * removing index 1 when there are two or more children undoes AddSelector. Every icon is then
     * set back to its inactive drawable.
     */
    private void ResetTabIcon() {
        LinearLayout layoutPost = (LinearLayout) findViewById(R.id.layout_my_post);
        if (layoutPost.getChildCount() > 1) {
            layoutPost.removeViewAt(1);
        }
        ImageView icon_post = (ImageView) findViewById(R.id.icon_my_post);
        icon_post.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.my_post));

        LinearLayout layoutSubscription = (LinearLayout) findViewById(R.id.layout_my_subscription);
        if (layoutSubscription.getChildCount() > 1) {
            layoutSubscription.removeViewAt(1);
        }
        ImageView icon_subscription = (ImageView) findViewById(R.id.icon_my_subscription);
        icon_subscription.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.my_subscription));

        LinearLayout LayoutNotification = (LinearLayout) findViewById(R.id.layout_my_notification);
        if (LayoutNotification.getChildCount() > 1) {
            LayoutNotification.removeViewAt(1); // notification
        }
        ImageView icon_notification = (ImageView) findViewById(R.id.icon_my_notification);
        icon_notification.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.my_notification));

        LinearLayout MenuLayout = (LinearLayout) findViewById(R.id.layout_more_menu);
        if (MenuLayout.getChildCount() > 1) {
            MenuLayout.removeViewAt(1);
        }
        ImageView icon_more = (ImageView) findViewById(R.id.icon_more_menu);
        icon_more.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.more_menu));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets NotifUnread to true, so the next tap on the notification tab sends a mark-read request
     * again.
     */
    public void setNotifRead() {
        NotifUnread = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    // Async Methods
    private class GetDataAsync extends AsyncTask<String, Void, String> {

        /**
         * Must be set before execute, because onPostExecute hands every result to it.
         */
        public AsyncResponse delegate = null;
        /** A parsed page of posts; onPostExecute appends it to the adapter. */
        private List<Post> posts;

        @Override
        protected void onPreExecute() {

        }

        /**
         * method[0] is a METHOD_LISTING name. Index 0 is the profile by username; 1 is the unread
         * check; 2 is a post page (user id, last post id, mode); 3 is the subscriptions of a user
         * id; 4 is the next notification page; 5 marks all as read; 6 parses a raw post page. Each
         * known name returns the name, DIVIDER and a payload. An empty username or user id, or an
         * unknown name, falls through to "invalid-request", which processFinish ignores.
         */
        @Override
        protected String doInBackground(String... method) {
            if (method[0].equalsIgnoreCase(METHOD_LISTING[0])) {
                String username = method[1];
                if (username.length() > 0) {
                    String output = AccountServices.GetProfile(username, ProfileActivity.this);
                    return method[0] + DIVIDER + output;
                }
            } else if (method[0].equalsIgnoreCase(METHOD_LISTING[2])) {
                String output = PostServices.GetUserPostString(method[1], method[2], LIMIT_POST, method[3], ProfileActivity.this);
                return method[0] + DIVIDER + output;
            } else if (method[0].equalsIgnoreCase(METHOD_LISTING[1])) {
                // The answer is encoded as "notif_1" or "notif_0" so it travels the same string
                // path as every other reply.
                boolean is_unread = NotificationServices.IsExistNotifUnread(PublicParams.CurrentAccount, ProfileActivity.this);
                if (is_unread) {
                    return method[0] + DIVIDER +  "notif_1";
                } else {
                    return method[0] + DIVIDER + "notif_0";
                }
            } else if (method[0].equalsIgnoreCase(METHOD_LISTING[3])) {
                if (method[1] != null && method[1].length() > 0) {
                    String output = SubscribeServices.getUserSubscribe(PublicParams.CurrentAccount, method[1], ProfileActivity.this);
                    return method[0] + DIVIDER + output;
                }
            } else if (method[0].equalsIgnoreCase(METHOD_LISTING[4])) {
                // OFFSET_NOTIF is read here on the background thread, at the time the task runs.
                String output = NotificationServices.get(PublicParams.CurrentAccount, Integer.toString(LIMIT_NOTIF), Integer.toString(OFFSET_NOTIF), ProfileActivity.this);
                return method[0] + DIVIDER + output;
            } else if (method[0].equalsIgnoreCase(METHOD_LISTING[5])) {
                NotificationServices.mark_read(PublicParams.CurrentAccount, ProfileActivity.this);
                return method[0] + DIVIDER + "READ";
            } else if (method[0].equalsIgnoreCase(METHOD_LISTING[6])) {

                // Posts are parsed here; onPostExecute appends them to the adapter and clears the
                // paging flag on the UI thread.
                List<Post> posts = PostServices.ParseStringToListPost(method[1], ProfileActivity.this);
                // A null parse still reports POST-PROCESSED but leaves posts null, so nothing is
                // appended and the post guard stays set. An empty list reports NULL-DATA, with the
                // same effect.
                if (posts != null) {
                    if (posts.size() > 0) {
                        this.posts = posts;
                    } else {
                        return method[0] + DIVIDER + "NULL-DATA";
                    }
                }
                return method[0] + DIVIDER + "POST-PROCESSED";

            }
            return "invalid-request";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * Runs on the UI thread for every task, but only a PROCESS-POST task has posts. They are
         * appended and the post guard is cleared before processFinish runs, so processFinish sees
         * is_alredy_requested as false and resizes the grid.
         */
        @Override
        protected void onPostExecute(String s) {
            if (posts != null) {
                for (int i = 0; i < posts.size(); i++) {
                    AdapterPost.addDataPost(posts.get(i));
                }
                is_alredy_requested = false;
            }
            delegate.processFinish(s);
        }
    }
}
