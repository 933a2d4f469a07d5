/*
 * Binds a list of feed items to rows: a post row shows the poster's name, avatar and date, the
 * post image sized to the screen width, up to three top comments with tappable @mentions, a
 * reaction flyout, and comment, report and share buttons, while a null item becomes a bare
 * placeholder row. getView first picks or re-inflates a row by a holder key and then binds it.
 * User actions either start other activities or run GetDataAsync, whose encoded string result
 * comes back on the UI thread to processFinish. A reaction changes the item's like count and
 * reaction code at once, before the server replies, while fetched comments are stored on the item
 * and only show on a later bind.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.MoreActivities.ReportActivity;
import com.solnoza.dagelan.PostActivities.CommentActivity;
import com.solnoza.dagelan.PostActivities.PostSwipeActivity;
import com.solnoza.dagelan.ProfileActivities.ProfileActivity;
import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.model.Comment;
import com.solnoza.model.PostListItem;
import com.solnoza.services.CommentServices;
import com.solnoza.services.PostLikesServices;
import com.solnoza.services.PostServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import io.github.inflationx.calligraphy3.CalligraphyTypefaceSpan;
import io.github.inflationx.calligraphy3.TypefaceUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.zakariya.flyoutmenu.FlyoutMenuView;

/**
 * The adapter is its own AsyncResponse: every GetDataAsync started in this class gets it as
 * delegate, so processFinish receives all like, unlike and comment-fetch results.
 */
public class PostListAdapter extends ArrayAdapter<PostListItem> implements AsyncResponse {
    /**
     * Joins the fields of a GetDataAsync result. processFinish splits on it with String.split,
     * which reads it as a regex, but semicolons and hyphens outside a bracket class are literal,
     * so it matches as plain text.
     */
    private final String SEPARATOR = ";--SEPARATOR--;";
    /**
     * These mode tags are the first task argument and come back as the second field of the result,
     * which is how processFinish tells the replies apart.
     */
    private final String LIKE_MODE = "LIKE";
    private final String COMMENT_MODE = "COMMENT";
    private final String UNLIKE_MODE = "UNLIKE";
    private int LIMIT = 30;
    private int postsCount = 0;
    private int adsCount = 0;
    private boolean isAdRequested = false;
    private int categoryId;

    public void setLimit(int limit) {
        LIMIT = limit;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row gets its own view type, so ListView offers a view used as the last row back
        // only for the last row, and body views only for body rows.
        return (position == getCount() - 1) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match getItemViewType, which returns only 0 or 1; ListView needs every type value
        // to be below this count.
        return 2;
    }

    private int AdsCounter = 0;
    /**
     * The list passed in backs the adapter, so getCount, getItem and remove in this class all work
     * on that same list.
     */
    public PostListAdapter(Context context, int textViewResourceId,
                           ArrayList<PostListItem> items) {
        super(context, textViewResourceId, items);
    }

    /**
     * Works in two phases. First it chooses the row view: with no recycled view it inflates
     * ads_item for an ad and post_item otherwise; with one, it keeps it only if the holder key in
     * its tag equals the key this item would get, and inflates a fresh layout otherwise. Then it
     * makes sure the shared ImageLoader is set up and binds either a post row or, for a null item,
     * a placeholder. Listeners are set again on each bind and capture this call's position and
     * item.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new holder is made on every call; when a recycled view is kept, it is swapped for the
        // holder already stored in that view's tag.
        ViewHolder holder = new ViewHolder();
        final PostListItem postListItem = getItem(position);
        // holder ids tell whether a recycled view still fits this item
        if (v == null) {
            if (postListItem != null) {
                // An item counts as an ad row when its post id contains ADS, tested
                // case-sensitively.
                if (postListItem.getPost().getId().contains("ADS")) {
                    LayoutInflater vi;
                    vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.ads_item, parent, false);

                    // Ad rows are keyed by their post id and fill only the image, title and
                    // advertiser fields of the holder; the others stay null.
                    holder.HolderID = postListItem.getPost().getId();
                    holder.ImagePost = (ImageView) v.findViewById(R.id.cover);
                    holder.PostTitle = (TextView) v.findViewById(R.id.title_ads);
                    holder.PostUserName = (TextView) v.findViewById(R.id.advertiser);
                    holder.position = position;
                    v.setTag(holder);
                }else{
                    LayoutInflater vi;
                    vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.post_item, parent, false);

                    // Post rows are keyed category#username#position. For example, category 4,
                    // poster ann and position 7 give 4#ann#7, so a recycled view is kept only for
                    // the same position in the same category and from the same poster.
                    holder.HolderID = Integer.toString(getCategoryId()) + "#" + postListItem.getPosterUsername() + "#" +
                            Integer.toString(position);
                    holder.position = position;
                    holder.PostUserName = (TextView) v.findViewById(R.id.post_item_poster_username);
                    holder.UserPostAvatar = (ImageView) v.findViewById(R.id.post_item_poster_avatar);
                    holder.PostDate = (TextView) v.findViewById(R.id.post_date);
                    holder.PostTitle = (TextView) v.findViewById(R.id.post_item_title);
                    holder.ImagePost = (ImageView) v.findViewById(R.id.post_item_image);
                    holder.PostStats = (TextView) v.findViewById(R.id.post_item_stats);
                    holder.ViewAllComments = (TextView) v.findViewById(R.id.post_item_view_comments_link);
                    holder.TopCommentLayout = (LinearLayout) v.findViewById(R.id.top_comments);
                    v.setTag(holder);
                }
            }else{
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                v = vi.inflate(R.layout.post_item, parent, false);

                // A null item gets the post layout under the fixed key NULL#POST; the binding at
                // the end of getView turns that layout into a placeholder row.
                holder.HolderID = "NULL#POST";
                holder.position = position;
                holder.PostUserName = (TextView) v.findViewById(R.id.post_item_poster_username);
                holder.UserPostAvatar = (ImageView) v.findViewById(R.id.post_item_poster_avatar);
                holder.PostDate = (TextView) v.findViewById(R.id.post_date);
                holder.PostTitle = (TextView) v.findViewById(R.id.post_item_title);
                holder.ImagePost = (ImageView) v.findViewById(R.id.post_item_image);
                holder.PostStats = (TextView) v.findViewById(R.id.post_item_stats);
                holder.ViewAllComments = (TextView) v.findViewById(R.id.post_item_view_comments_link);
                holder.TopCommentLayout = (LinearLayout) v.findViewById(R.id.top_comments);
                v.setTag(holder);
            }
        } else {
            if (postListItem != null)
            {
                // A recycled view must carry a ViewHolder in its tag. Every inflation in this
                // method sets one before the view is returned.
                ViewHolder viewholder = (ViewHolder)convertView.getTag();
                if (postListItem.getPost().getId().contains("ADS")){
                    // An ad keeps the recycled view only when that view's key equals this ad's id,
                    // ignoring case; otherwise a new ads_item layout replaces it.
                    if (viewholder.HolderID.equalsIgnoreCase(postListItem.getPost().getId()) == false) {
                        LayoutInflater vi;
                        vi = LayoutInflater.from(getContext());
                        v = vi.inflate(R.layout.ads_item, parent, false);

                        holder.HolderID = postListItem.getPost().getId();
                        holder.ImagePost = (ImageView) v.findViewById(R.id.cover);
                        holder.PostTitle = (TextView) v.findViewById(R.id.title_ads);
                        holder.PostUserName = (TextView) v.findViewById(R.id.advertiser);
                        holder.position = position;
                        v.setTag(holder);

                    } else {
                        v = convertView;
                        holder = (ViewHolder) v.getTag();
                    }
                }else{
                    // Rebuilds the same key as the fresh-inflate path. Any mismatch, including a
                    // row that moved to a new position, inflates a new post_item instead of
                    // rebinding the old view.
                    if (viewholder.HolderID.equalsIgnoreCase(Integer.toString(getCategoryId()) + "#" + postListItem.getPosterUsername() + "#" +
                            Integer.toString(position)) == false ) {
                        LayoutInflater vi;
                        vi = LayoutInflater.from(getContext());
                        v = vi.inflate(R.layout.post_item, parent, false);

                        holder.HolderID = Integer.toString(getCategoryId()) + "#" + postListItem.getPosterUsername() + "#" +
                                Integer.toString(position);
                        holder.position = position;
                        holder.PostUserName = (TextView) v.findViewById(R.id.post_item_poster_username);
                        holder.UserPostAvatar = (ImageView) v.findViewById(R.id.post_item_poster_avatar);
                        holder.PostDate = (TextView) v.findViewById(R.id.post_date);
                        holder.PostTitle = (TextView) v.findViewById(R.id.post_item_title);
                        holder.ImagePost = (ImageView) v.findViewById(R.id.post_item_image);
                        holder.PostStats = (TextView) v.findViewById(R.id.post_item_stats);
                        holder.ViewAllComments = (TextView) v.findViewById(R.id.post_item_view_comments_link);
                        holder.TopCommentLayout = (LinearLayout) v.findViewById(R.id.top_comments);
                        v.setTag(holder);
                    } else {
                        v = convertView;
                        holder = (ViewHolder) v.getTag();
                    }
                }
            } else {
                // For a null item, a recycled view with another key (an ad row's among them) is
                // replaced by a fresh post_item layout, and the holder is built from it.
                ViewHolder viewholder = (ViewHolder)convertView.getTag();
                if (viewholder.HolderID.equalsIgnoreCase("NULL#POST") == false) {
                    LayoutInflater vi;
                    vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.post_item, parent, false);

                    holder = new ViewHolder();
                    if (postListItem != null) {
                        holder.HolderID = Integer.toString(getCategoryId()) + "#" + postListItem.getPosterUsername() + "#" +
                                Integer.toString(position);
                    } else {
                        holder.HolderID = "NULL#POST";
                    }

                    holder.position = position;
                    holder.PostUserName = (TextView) v.findViewById(R.id.post_item_poster_username);
                    holder.UserPostAvatar = (ImageView) v.findViewById(R.id.post_item_poster_avatar);
                    holder.PostDate = (TextView) v.findViewById(R.id.post_date);
                    holder.PostTitle = (TextView) v.findViewById(R.id.post_item_title);
                    holder.ImagePost = (ImageView) v.findViewById(R.id.post_item_image);
                    holder.PostStats = (TextView) v.findViewById(R.id.post_item_stats);
                    holder.ViewAllComments = (TextView) v.findViewById(R.id.post_item_view_comments_link);
                    holder.TopCommentLayout = (LinearLayout) v.findViewById(R.id.top_comments);
                    v.setTag(holder);
                } else {
                    v = convertView;
                    holder = (ViewHolder) v.getTag();
                }
            }
        }
        // This final copy lets the listeners and callbacks below reach this row's view after
        // getView has returned.
        final View viewFinal = v;
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // A configuration is built on every call but is used only for the first init of the shared
        // ImageLoader; later calls keep the existing setup. It processes the newest requests first
        // (LIFO) and caps the disk cache at 50 * 1024 * 1024 = 52,428,800 bytes.
        ImageLoaderConfiguration.Builder imgLoadConfigBuilder = new ImageLoaderConfiguration.Builder(getContext())
                .threadPriority(Thread.MIN_PRIORITY + 2)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheSize(50 * 1024 * 1024);

        if (!imageLoader.isInited()){
            imageLoader.init(imgLoadConfigBuilder.build());
        }

        if (postListItem != null)
        {
            // Ad rows get nothing bound beyond their holder; everything from here up to the
            // null-item branch fills a post row.
            if (postListItem.getPost().getId().contains("ADS") == false) {
                final TextView posterUsernameTextView = holder.PostUserName;
                final ImageView posterAvatarImageView = holder.UserPostAvatar;
                final TextView postTitleTextView = holder.PostTitle;
                final ImageView postImageView = holder.ImagePost;
                final TextView postStatsTextView = holder.PostStats;
                final LinearLayout topCommentLayout = holder.TopCommentLayout;

                posterUsernameTextView.setText(postListItem.getPosterUsername());
                // The name is read back from the TextView when tapped. The signed-in user's own
                // name opens ProfileActivity and finishes the hosting activity, so getContext()
                // must be an Activity. Any other name opens PublicProfileActivity with the
                // poster's username and user id. A null current username never matches, because
                // equalsIgnoreCase(null) returns false.
                posterUsernameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String username = posterUsernameTextView.getText().toString();
                        if (username.equalsIgnoreCase(PublicParams.CurrentAccount.getUsername())) {
                            Intent intent = new Intent(getContext(), ProfileActivity.class);
                            getContext().startActivity(intent);
                            ((Activity) getContext()).finish();
                        } else {
                            Intent intent = new Intent(getContext(), PublicProfileActivity.class);
                            intent.putExtra("username", postListItem.getPosterUsername());
                            intent.putExtra("userId", postListItem.getPosterUserId());
                            getContext().startActivity(intent);
                        }
                    }
                });
                postTitleTextView.setText(postListItem.getPostTitle());
                // Shows text such as 12 reactions • 3 comments; the reaction handler below
                // rewrites this text in the same format when the count changes.
                postStatsTextView.setText(Integer.toString(postListItem.getPostLikesCount()) + " reactions • " + Integer.toString(postListItem.getPostCommentsCount()) + " comments");

                String DateNow = "";
                try {
                    TextView TxtPostDate = holder.PostDate;
                    String date = postListItem.getPostDate();
                    // The stored date is read as yyyy-MM-dd with English rules and shown as day,
                    // short month name and year in the device's default locale. A ParseException
                    // is only logged, and the date view keeps whatever text it had before.
                    Date parseDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date);

                    DateFormat format2 = new SimpleDateFormat("dd MMM yyyy");
                    DateNow = format2.format(parseDate);
                    TxtPostDate.setText(DateNow);

                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                // Removes the comment views added by an earlier bind of this row, so the comments
                // are rebuilt rather than appended a second time.
                topCommentLayout.removeAllViews();
                // When the post reports comments but carries no top comments, a background fetch
                // starts for this position and post id. processFinish later stores up to three
                // comments on the item, so they appear on a later bind of the row, not in this
                // one.
                if (postListItem.getPost().getComments() > 0 && postListItem.getPost().getTop_comments().size() == 0) {
                    String[] STR_PARAMS_COMMENT = {COMMENT_MODE, Integer.toString(position), postListItem.getPost().getId()};
                    GetDataAsync asyncTaskComment = new GetDataAsync();
                    asyncTaskComment.delegate = this;
                    asyncTaskComment.execute(STR_PARAMS_COMMENT);
                }

                // Each top comment becomes its own TextView that reads username, a space, then the
                // text. The username part is set in the bold font and made tappable through
                // myClickableSpan2.
                for (int i = 0; i < postListItem.getTopComments().size(); i++) {
                    Comment data_comment = postListItem.getTopComments().get(i);
                    String str_comment = data_comment.getUsername() + " " + data_comment.getComment();
                    SpannableString spanString = new SpannableString(str_comment);
                    List<Pair<Integer, Integer>> listMentionPos = new ArrayList<Pair<Integer,Integer>>();
                    spanString.setSpan(new CalligraphyTypefaceSpan(TypefaceUtils.load(viewFinal.getContext().getAssets(),
                            "fonts/GothamRnd-Bold.ttf")), 0, data_comment.getUsername().length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spanString.setSpan(new myClickableSpan2(data_comment.getUsername()), 0, data_comment.getUsername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // collect "@mention" ranges in the comment text
                    for (int x = -1; x++ < str_comment.length()-1;) {
                        if (str_comment.charAt(x) == '@' && (x+1) < str_comment.length()) {
                            int y = x + 1;
                            for (; y < str_comment.length(); y++) {
                                // The empty branch just keeps scanning; the else branch ends the
                                // scan at the first @, space or newline.
                                if (str_comment.charAt(y) != '@' && str_comment.charAt(y) != ' ' && str_comment.charAt(y) != '\n') {
                                } else {
                                    break;
                                }
                            }
                            listMentionPos.add(new Pair<Integer, Integer>(x,y));
                            x=y;
                        }
                    }

                    // Each range gets a myClickableSpan that holds its text with the leading @;
                    // the span strips the @ when tapped.
                    for (int y=0; y<listMentionPos.size(); y++)
                    {
                        Pair<Integer,Integer> pPos = listMentionPos.get(y);
                        spanString.setSpan(new myClickableSpan(str_comment.substring(pPos.first, pPos.second)),
                                pPos.first,
                                pPos.second,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    TextView tv = new TextView(getContext());
                    tv.setBackgroundColor(getContext().getResources().getColor(R.color.white));
                    tv.setTextSize(13);
                    tv.setText(spanString);
                    // LinkMovementMethod routes taps on the text to its ClickableSpans; without it
                    // the author name and the mentions would not respond.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setHighlightColor(Color.BLUE);
                    tv.setClickable(true);

                    topCommentLayout.addView(tv);
                }

                topCommentLayout.invalidate();

                // Flyout item ids are indexes into this array, so its order fixes which code each
                // cell sends. The REMOVE entry is matched by name in the selection listener.
                final String[] REACTION_CODE = {"LAUGH", "SAD", "ANGEL", "DEVIL", "KISSFACE", "SHOCKEDFACE", "REMOVE" };
                // Toast wording matched by index to the first six codes. REMOVE has no entry
                // because it is handled before this array is read.
                String[] REACTION_CONVERSION = {"LAUGHING", "SAD", "ENLIGHTENED", "MAD", "EXCITED", "SHOCKED"};

                // Item i is created with id i, which is what lets onItemSelected index
                // REACTION_CODE with item.getId().
                List<ReactionFlyoutMenu.MenuItem> flyoutMenuItems = new ArrayList<ReactionFlyoutMenu.MenuItem>();
                for(int i = 0; i < REACTION_CODE.length; ++i ) {
                    String text = REACTION_CODE[i];
                    flyoutMenuItems.add( new ReactionFlyoutMenu.MenuItem(i, getContext(), text));
                }

                final FlyoutMenuView reactionFlyoutMenu = (FlyoutMenuView) viewFinal.findViewById(R.id.post_like_button);
                reactionFlyoutMenu.setLayout(new FlyoutMenuView.GridLayout(REACTION_CODE.length, 0));
                reactionFlyoutMenu.setAdapter(new FlyoutMenuView.ArrayAdapter(flyoutMenuItems));
                ReactionFlyoutMenu.ButtonRenderer renderer  = new ReactionFlyoutMenu.ButtonRenderer( getContext(),"REACTION" );
                // A new selection listener replaces the old one on every bind and captures this
                // bind's position, item and stats view.
                reactionFlyoutMenu.setSelectionListener(new FlyoutMenuView.SelectionListener() {
                    @Override
                    public void onItemSelected(FlyoutMenuView menu, FlyoutMenuView.MenuItem item) {
                        int reactionIndex = item.getId();
                        // Removing sends UNLIKE, resets the button image and lowers the count only
                        // when a reaction was set, then clears the reaction. For example, 10 with
                        // SAD set becomes 9, while 10 with no reaction stays 10.
                        if (REACTION_CODE[reactionIndex].equalsIgnoreCase("REMOVE")) {
                            String[] UNLIKE_PARAMS = {UNLIKE_MODE, Integer.toString(position), postListItem.getPost().getId()};
                            GetDataAsync asyncTask = new GetDataAsync();
                            asyncTask.delegate = PostListAdapter.this;
                            asyncTask.execute(UNLIKE_PARAMS);
                            reactionFlyoutMenu.setButtonDrawable(getContext().getResources().getDrawable(ReactionFlyoutMenu.getReactionByCode("REACTION")));
                            Toast.makeText(getContext(), "Removing reaction from " + postListItem.getPostTitle(), Toast.LENGTH_SHORT).show();
                            if (postListItem.getPost().getIsLiked() != null)
                                postListItem.setPostLikesCount(postListItem.getPostLikesCount() - 1);
                            postListItem.getPost().setIsLiked(null);
                            final String postInfoLabel = Integer.toString(postListItem.getPostLikesCount()) + " reactions • " + Integer.toString(postListItem.getPostCommentsCount()) + " comments";
                            postStatsTextView.setText(postInfoLabel);
                        } else {
                            // Any other reaction needs an account id. When signed in, LIKE is sent
                            // and the count rises only if there was no earlier reaction. Switching
                            // from SAD to LAUGH keeps 10 at 10, while a first reaction turns 10
                            // into 11.
                            if (PublicParams.CurrentAccount.getID() != null) {
                                String[] LIKE_PARAMS = {LIKE_MODE, Integer.toString(position), postListItem.getPost().getId(), REACTION_CODE[reactionIndex]};
                                GetDataAsync asyncTask = new GetDataAsync();
                                asyncTask.delegate = PostListAdapter.this;
                                asyncTask.execute(LIKE_PARAMS);
                                reactionFlyoutMenu.setButtonDrawable(getContext().getResources().getDrawable(ReactionFlyoutMenu.getReactionByCode(REACTION_CODE[reactionIndex])));
                                Toast.makeText(getContext(), "You are " + REACTION_CONVERSION[reactionIndex] + " at " + postListItem.getPostTitle(), Toast.LENGTH_SHORT).show();
                                if (postListItem.getPost().getIsLiked() == null)
                                {
                                    postListItem.setPostLikesCount(postListItem.getPostLikesCount() + 1);
                                    final String postInfoLabel = Integer.toString(postListItem.getPostLikesCount()) + " reactions • " + Integer.toString(postListItem.getPostCommentsCount()) + " comments";
                                    postStatsTextView.setText(postInfoLabel);
                                }
                                postListItem.getPost().setIsLiked(REACTION_CODE[reactionIndex]);
                            } else {
                                try {
                                    // A guest's reaction is queued as JSON text holding the action
                                    // type, post id, category and reaction code, and then the
                                    // login screen opens for a result. If the joined text fails to
                                    // parse, the JSONException is only logged and nothing is
                                    // queued, but login still opens.
                                    String serializedAction = "{ \"type\" : \"" + PublicParams.ACTION_LIST[0] + "\", \"data\" : { \"post\" : \"" + postListItem.getPost().getId() + "\", \"category\": " + categoryId + ", \"value\":\"" + REACTION_CODE[reactionIndex] + "\"} }";
                                    JSONObject pendingAction = new JSONObject(serializedAction);
                                    PublicParams.PENDING_ACTIONS.add(pendingAction.toString());
                                } catch (JSONException ex){
                                    ex.printStackTrace();
                                }
                                Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                                ((Activity) getContext()).startActivityForResult(loginIntent, 666);
                            }
                        }
                    }

                    @Override
                    public void onDismissWithoutSelection(FlyoutMenuView menu) {

                    }
                });
                // Restores the button from the stored reaction. A code found in REACTION_CODE
                // shows its image when getReactionByCode gives a non-negative id, and otherwise
                // the button keeps its current image. An unknown code, or no reaction at all,
                // shows the default reaction image.
                if (postListItem.getPost().getIsLiked() != null) {
                    boolean isFound = false;
                    for (int i=0; i<REACTION_CODE.length; i++) {
                        if (REACTION_CODE[i].equalsIgnoreCase(postListItem.getPost().getIsLiked()))
                        {
                            isFound = true;
                            break;
                        }
                    }
                    if (isFound) {
                        int likeResId = ReactionFlyoutMenu.getReactionByCode(postListItem.getPost().getIsLiked().toUpperCase());
                        if (likeResId > -1) {
                            reactionFlyoutMenu.setButtonDrawable(getContext().getResources().getDrawable(likeResId));
                        }
                    } else {
                        reactionFlyoutMenu.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.reaction));
                    }

                } else {
                    reactionFlyoutMenu.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.reaction));
                }

                final ImageButton commentBtn = (ImageButton) viewFinal.findViewById(R.id.post_comment_button);
                final ImageButton spamBtn = (ImageButton) viewFinal.findViewById(R.id.post_report_button);
                final ImageButton shareBtn = (ImageButton) viewFinal.findViewById(R.id.post_share_button);
                TextView linkLongPost = (TextView) viewFinal.findViewById(R.id.longpost_link);
                // One listener serves the comment, report and share buttons. ACTION_DOWN plays a
                // click sound, darkens the icon and returns false. ACTION_UP restores the tint,
                // acts on the pressed button and returns true. Any other event returns false and
                // changes nothing.
                View.OnTouchListener btnTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if( event.getAction() == MotionEvent.ACTION_DOWN) {
                            // PRESSED
                            Player.Play((Activity)getContext(), R.raw.button);
                            ((ImageButton) view).setColorFilter(getContext().getResources().getColor(R.color.gray2));
                            return false;
                        } else if( event.getAction() == MotionEvent.ACTION_UP) {
                            // RELEASED
                            ((ImageButton) view).setColorFilter(getContext().getResources().getColor(R.color.gray));
                            // Opens the comments for this post id for a result, sliding the new
                            // screen in from the bottom.
                            if (view == commentBtn){
                                String comment_id = postListItem.getPost().getId();
                                Intent intent = new Intent(getContext(), CommentActivity.class);
                                intent.putExtra("postId", comment_id);

                                ((Activity) getContext()).startActivityForResult(intent, 1);
                                ((Activity) getContext()).overridePendingTransition(com.facebook.R.anim.abc_slide_in_bottom, com.facebook.R.anim.abc_slide_out_bottom);

                            } else if (view == spamBtn) {

                                // The report sheet's first three options each open ReportActivity
                                // with their own message string and the post id. The delete option
                                // asks for confirmation first.
                                BottomSheet actionSheet = new BottomSheet.Builder(getContext(), R.style.BottomSheet_StyleDialog)
                                        .sheet(R.menu.report_menu)
                                        .listener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case R.id.report_as_spam:
                                                        Intent report_as_spam_intent = new Intent(view.getContext(), ReportActivity.class);
                                                        report_as_spam_intent.putExtra("REPORT_MESSAGE", view.getContext().getResources().getString(R.string.report_as_spam_title));
                                                        report_as_spam_intent.putExtra("POST_ID", postListItem.getPost().getId());
                                                        view.getContext().startActivity(report_as_spam_intent);
                                                        break;
                                                    case R.id.report_copyright_violation:
                                                        Intent report_copyright_violation_intent = new Intent(view.getContext(), ReportActivity.class);
                                                        report_copyright_violation_intent.putExtra("REPORT_MESSAGE", view.getContext().getResources().getString(R.string.report_copyright_violation_title));
                                                        report_copyright_violation_intent.putExtra("POST_ID", postListItem.getPost().getId());
                                                        view.getContext().startActivity(report_copyright_violation_intent);
                                                        break;
                                                    case R.id.report_offensive_material:
                                                        Intent report_offensive_material_intent = new Intent(view.getContext(), ReportActivity.class);
                                                        report_offensive_material_intent.putExtra("REPORT_MESSAGE", view.getContext().getResources().getString(R.string.report_offensive_material_title));
                                                        report_offensive_material_intent.putExtra("POST_ID", postListItem.getPost().getId());
                                                        view.getContext().startActivity(report_offensive_material_intent);
                                                        break;
                                                    case R.id.delete_post:
                                                        new AlertDialog.Builder(getContext())
                                                                .setTitle("Delete Post")
                                                                .setMessage("Do you really want to delete your post?")
                                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        // The item leaves the list only when delete_post
                                                                        // returns true; notifyDataSetChanged then redraws
                                                                        // the list without it.
                                                                        if (PostServices.delete_post(postListItem.getPost().getId(),
                                                                                postListItem.getPost().getFileName(),
                                                                                postListItem.getPost().getContainer().getName(),
                                                                                (Activity) getContext())) {
                                                                            Toast.makeText(getContext(), "Your post has been deleted", Toast.LENGTH_SHORT).show();
                                                                            PostListAdapter.this.remove(postListItem);
                                                                            notifyDataSetChanged();
                                                                        }
                                                                    }
                                                                })
                                                                .setNegativeButton(android.R.string.no, null).show();
                                                        break;
                                                }
                                            }
                                        })
                                        .build();
                                // Hides the sheet item at index 3 unless the current account id
                                // matches the poster id, ignoring case; a null account id hides it
                                // as well.
                                if (!postListItem.getPosterUserId().equalsIgnoreCase(PublicParams.CurrentAccount.getID())) {
                                    actionSheet.getMenu().getItem(3).setVisible(false);
                                }
                                try {
                                    // Any exception thrown while showing the sheet is swallowed,
                                    // so a failed show leaves no sheet and raises no error.
                                    actionSheet.show();
                                }catch (Exception ex) {}

                            } else if (view == shareBtn) {
                                final Post dataPost = postListItem.getPost();
                                String url_Image = "https://images.app-host.example/image-api/media/uploads/" + dataPost.getContainer().getName() + "/" + dataPost.getFileName();
                                imageLoader.loadImage(url_Image, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View viewFinal, Bitmap loadedImage) {
                                        File bmpUri = Utility.saveForShare(loadedImage);
                                        if (bmpUri != null) {
                                            Uri uri = Uri.fromFile(bmpUri);
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            PostServices.SetSharePoint(dataPost.getId(), PublicParams.CurrentAccount, (Activity) getContext());
                                            shareIntent.setType("image/*");
                                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                                    dataPost.getTitle() + " " + "via :" + "Dagelan App");
                                            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                                    dataPost.getTitle() + " " + "via :" + "Dagelan App");
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

                                            getContext().startActivity(Intent.createChooser(shareIntent, "Share Dagelan Post To ..."));
                                        } else {
                                            Toast.makeText(getContext(), "Oops! We're sorry. It seems like we're unable to share this post now. Please try again later!", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                            return true;
                        }
                        return false;
                    }
                };
                commentBtn.setOnTouchListener(btnTouchListener);
                spamBtn.setOnTouchListener(btnTouchListener);
                shareBtn.setOnTouchListener(btnTouchListener);

                // The row image path is built from the poster's username, whereas the share path
                // above uses the container name.
                String url_Image = "https://images.app-host.example/image-api/media/uploads/" + postListItem.getPost().getUserPost().getUsername() + "/" + postListItem.getPost().getFileName();
                // Images are cached on disk only and decoded as ARGB_8888. The view is cleared
                // before each load, so a reused row shows no stale picture while the new one
                // loads.
                final DisplayImageOptions option = new DisplayImageOptions.Builder()
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888)
                        .preProcessor(new BitmapProcessor() {
                            @Override
                            public Bitmap process(Bitmap loadedImage) {
                                // tall images are cropped to a square from the top
                                if (loadedImage.getHeight() > loadedImage.getWidth()) {
                                    // For example, a 400 x 1200 bitmap becomes its top 400 x 400.
                                    // Wide and square bitmaps pass through unchanged. The row
                                    // sizes tall posts to a square to match this crop.
                                    return Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getWidth());
                                } else {
                                    return loadedImage;
                                }
                            }
                        })
                        .build();
                // The row's own loading listener, set below once the image is sized; a retry
                // reuses it.
                final ImageLoadingListener[] imageListener = new ImageLoadingListener[1];

                // A tap opens PostSwipeActivity with the category, the post id, the comma list of
                // post ids, this post's index in that list and the non-ad posts as parcelables.
                // While a failed load has left the view tagged tap_to_retry, a tap retries the
                // load instead.
                postImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object _tag = postImageView.getTag();
                        // The tag is either null or the tap_to_retry id set by onLoadingFailed,
                        // and onLoadingComplete clears it again.
                        int tag = (_tag==null) ? -1 : (int)_tag;
                        if (tag != R.drawable.tap_to_retry) {
                            Intent pvIntent = new Intent(getContext(), PostSwipeActivity.class);
                            pvIntent.putExtra("categoryId", getCategoryId());
                            pvIntent.putExtra("postId", postListItem.getPost().getId());

                            int _position = 0;
                            // A trailing 0 entry is appended: ids a and b give a,b,0, and split
                            // drops the final empty piece. So position is this post's index (0 if
                            // not found) and postsCount is 3.
                            String listr_post = implodePostId() + "0,";

                            pvIntent.putExtra("listPosts", listr_post);

                            String[] listpost = listr_post.split(",");

                            for (int i=0; i<listpost.length; i++) {
                                if (listpost[i].equalsIgnoreCase(postListItem.getPost().getId())) {
                                    _position = i;
                                    break;
                                }
                            }
                            pvIntent.putExtra("position", _position);
                            pvIntent.putExtra("postsCount", listpost.length);
                            List<Parcelable> parcelablePost = new ArrayList<Parcelable>();
                            // This list leaves out null items and items whose id contains "ads"
                            // in any letter case. implodePostId uses a different test for ads.
                            for(int i =0; i<getCount();i++)
                            {
                                PostListItem _item = getItem(i);
                                if (_item != null && _item.getPost().getId().toLowerCase().contains("ads") == false) {
                                    parcelablePost.add(_item.getPost().convertToParcelable());
                                }
                            }
                            pvIntent.putParcelableArrayListExtra("realListPost", (ArrayList<? extends Parcelable>) parcelablePost);
                            getContext().startActivity(pvIntent);
                        } else {
                            imageLoader.displayImage(url_Image, postImageView, option, imageListener[0]);
                        }
                    }
                });

                final int width;
                // Sizing and loading happen only when the item has a non-empty image URI and a
                // positive stored height; otherwise no image is requested for this row.
                if (postListItem.getImageURI() != null && postListItem.getImageURI().length()>0 && postListItem.getPost().getHeight() > 0) {
                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                    // The side padding is 16 scaled by xdpi over the 160 dpi baseline. For
                    // example, xdpi 320 gives 32 px, and a 1080 px wide screen then leaves a width
                    // of 1048.
                    int padPixel = Math.round(((metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT) * 16));
                    width = metrics.widthPixels - padPixel;
                    // Tall posts get a width x width square, which matches the top-square crop
                    // done by the preprocessor.
                    if (postListItem.getPost().getHeight() > postListItem.getPost().getWidth()) {
                        postImageView.getLayoutParams().width = width;
                        postImageView.getLayoutParams().height = width;
                    } else {
                        double aspect = ((double) postListItem.getPost().getWidth()) / ((double) postListItem.getPost().getHeight());
                        // The current height cancels out, so this is ceil(width / aspect) for any
                        // non-zero height, negative layout constants included. An 800 x 400 post
                        // has aspect 2, so a width of 1048 gives 524.
                        Double newImageH = Math.ceil(((double) postImageView.getLayoutParams().height) * (((double) width) / (aspect * (double) postImageView.getLayoutParams().height)));
                        postImageView.getLayoutParams().height = newImageH.intValue();

                    }
                    postImageView.requestLayout();
                    // This is integer division: 1000 / 400 is 2, so FIT_XY; 1200 / 400 is 3, so
                    // CENTER_CROP. Wide posts give 0 and always use FIT_XY.
                    if (postListItem.getPost().getHeight() / postListItem.getPost().getWidth() < 3) {
                        postImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else {
                        postImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }

                    // The long-post link shows only for posts taller than wide, whose image is cut
                    // to its top square.
                    if (postListItem.getPost().getHeight() > postListItem.getPost().getWidth()) {
                        linkLongPost.setVisibility(View.VISIBLE);
                    } else {
                        linkLongPost.setVisibility(View.GONE);
                    }
                    // The listener is passed with this row's load, so its callbacks act on the row
                    // whose load they report.
                    imageListener[0] = new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            // Callbacks may arrive off the UI thread; toggleLoadingSpinner posts
                            // the change to the UI thread.
                            PostListAdapter.this.toggleLoadingSpinner(true, viewFinal);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            PostListAdapter.this.toggleLoadingSpinner(false, viewFinal);
                            // A failed load makes the view a square of the row width, shows the
                            // placeholder and tags the view, so the next tap retries with this
                            // same listener.
                            postImageView.getLayoutParams().height = width;
                            imageLoader.displayImage("drawable://" + R.drawable.placeholder, postImageView, option);
                            postImageView.setTag(R.drawable.tap_to_retry);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            PostListAdapter.this.toggleLoadingSpinner(false, viewFinal);
                            postImageView.setTag(null);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            PostListAdapter.this.toggleLoadingSpinner(false, viewFinal);
                        }
                    };

                    imageLoader.displayImage(url_Image, postImageView, option, imageListener[0]);
                }
                // The avatar is fetched only for a non-empty name, other than the text null, that
                // contains .jpg, .png or .jpeg in any case; anything else shows the item's
                // fallback drawable. loadImage binds no view, so the callbacks set the avatar by
                // hand: the fallback on start and failure, the bitmap on success.
                String ppString = postListItem.getPost().getUserPost().getPpString();
                if (ppString != null && ppString.length()>0 && !ppString.equalsIgnoreCase("null")) {
                    Account ppUser = postListItem.getPost().getUserPost();
                    if (ppString.toLowerCase().contains(".jpg") || ppString.toLowerCase().contains(".png") || ppString.toLowerCase().contains(".jpeg")) {
                        imageLoader.loadImage("https://images.app-host.example/image-api/media/uploads/" + ppUser.getUsername() + "/" + ppString, new DisplayImageOptions.Builder()
                                        .imageScaleType(ImageScaleType.NONE)
                                        .resetViewBeforeLoading(false)
                                        .cacheInMemory(false)
                                        .cacheOnDisk(true)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .build(),
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {
                                        posterAvatarImageView.setImageDrawable(postListItem.getPosterAvatarDrawable());
                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                                        posterAvatarImageView.setImageDrawable(postListItem.getPosterAvatarDrawable());
                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                                        posterAvatarImageView.setImageBitmap(bitmap);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {

                                    }
                                }
                        );
                    } else {
                        posterAvatarImageView.setImageDrawable(postListItem.getPosterAvatarDrawable());
                    }
                } else {
                    posterAvatarImageView.setImageDrawable(postListItem.getPosterAvatarDrawable());
                }

                // Routes to a profile the same way the username tap does, but takes the name from
                // the item instead of from the text view.
                posterAvatarImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String username = postListItem.getPosterUsername();
                        if (username.equalsIgnoreCase(PublicParams.CurrentAccount.getUsername())) {
                            Intent intent = new Intent(getContext(), ProfileActivity.class);
                            getContext().startActivity(intent);
                            ((Activity) getContext()).finish();
                        } else {
                            Intent intent = new Intent(getContext(), PublicProfileActivity.class);
                            intent.putExtra("username", postListItem.getPosterUsername());
                            intent.putExtra("userId", postListItem.getPosterUserId());
                            getContext().startActivity(intent);
                        }
                    }
                });
            }
        } else {
                // A null item turns the post layout into a placeholder. The poster fields,
                // buttons, header, long-post link and comment area are hidden, and the image shows
                // the ic_adsense drawable with 80 px side padding on a transparent background.
                final ImageView postImageView = holder.ImagePost;
                final TextView posterUsernameTextView = holder.PostUserName;
                final ImageView posterAvatarImageView = holder.UserPostAvatar;
                final TextView postTitleTextView = holder.PostTitle;
                final TextView postStatsTextView = holder.PostStats;
                final TextView postDateTextView = holder.PostDate;
                toggleLoadingSpinner(false, viewFinal);

                posterUsernameTextView.setVisibility(View.GONE);
                posterAvatarImageView.setVisibility(View.GONE);
                postTitleTextView.setVisibility(View.GONE);
                postStatsTextView.setVisibility(View.GONE);
                postDateTextView.setVisibility(View.GONE);

                postImageView.invalidate();
                imageLoader.displayImage("drawable://" + R.drawable.ic_adsense, postImageView);
                postImageView.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

                postImageView.setPadding(80, 0, 80, 0);
                // Taps on the placeholder image do nothing; this replaces any tap handler left
                // from an earlier bind of this view.
                postImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                postImageView.invalidate();

                LinearLayout rootLayout = (LinearLayout)viewFinal.findViewById(R.id.root_parent);
                // applyDimension scales 25 dp by the display density. At density 3 that is 75, so
                // the row's bottom padding becomes -75 px.
                int pixel = -(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getContext().getResources().getDisplayMetrics());
                rootLayout.setPadding(0,0,0,pixel);

                ImageButton commentBtn = (ImageButton) viewFinal.findViewById(R.id.post_comment_button);
                ImageButton spamBtn = (ImageButton) viewFinal.findViewById(R.id.post_report_button);
                ImageButton shareBtn = (ImageButton) viewFinal.findViewById(R.id.post_share_button);
                FlyoutMenuView likePostBtn = (FlyoutMenuView) viewFinal.findViewById(R.id.post_like_button);
                commentBtn.setVisibility(View.GONE);
                spamBtn.setVisibility(View.GONE);
                shareBtn.setVisibility(View.GONE);
                likePostBtn.setVisibility(View.GONE);

                RelativeLayout actionLayout = (RelativeLayout)viewFinal.findViewById(R.id.layout_action);
                actionLayout.setVisibility(View.GONE);

                LinearLayout actionPosterLayout = (LinearLayout)viewFinal.findViewById(R.id.header_post);
                actionPosterLayout.setVisibility(View.GONE);

                TextView linkLongPost = (TextView) viewFinal.findViewById(R.id.longpost_link);
                linkLongPost.setVisibility(View.GONE);

                final LinearLayout topCommentLayout = holder.TopCommentLayout;
                topCommentLayout.removeAllViews();
                topCommentLayout.setVisibility(View.GONE);

                LinearLayout rootViewPost = (LinearLayout)viewFinal.findViewById(R.id.post_item_parent);
                rootViewPost.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                LinearLayout rootViewPostParent = (LinearLayout)viewFinal.findViewById(R.id.post_item_parent_borderbackground);
                rootViewPostParent.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }

        return viewFinal;
    }

    /**
     * categoryId goes into the post row keys, the swipe intent and queued guest reactions.
     * Changing it means existing rows no longer match their keys on recycle, so they are inflated
     * again.
     */
    public void setCategoryId(int id) {categoryId = id;}
    public int getCategoryId() {return categoryId; }
    /**
     * Builds a comma-terminated id list, such as a,b, for ids a and b. An item is left out and
     * counted in adsCount when it is null, or when its poster name and title are both ads in any
     * case and its like count is negative. Every other item adds its id and one to postsCount.
     * Both totals keep growing across calls.
     */
    private String implodePostId() {
        String listPost = "";
        for(int i=0; i<getCount(); i++) {
            PostListItem item = getItem(i);
            if (item != null && (item.getPosterUsername().equalsIgnoreCase("ads") && item.getPostTitle().equalsIgnoreCase("ads") && item.getPostLikesCount()<0) == false) {
                listPost += item.getPost().getId() + ",";
                postsCount++;
            } else {
                adsCount++;
            }
        }
        return listPost;
    }

    /**
     * Can be called from any thread, because the visibility change runs through runOnUiThread,
     * which needs an Activity context. A layout without a loading_spinner view is left as it is.
     */
    private void toggleLoadingSpinner(final boolean isShow, final View viewFinal) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout loadingSpinner = (RelativeLayout)viewFinal.findViewById(R.id.loading_spinner);
                if (loadingSpinner != null) {
                    if (isShow) {
                        loadingSpinner.setVisibility(View.VISIBLE);
                    } else {
                        loadingSpinner.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Output is "position;--SEPARATOR--;mode;--SEPARATOR--;payload"; a COMMENT payload is the post
     * id, the separator and the reply. For LIKE and UNLIKE the payload is empty, and split drops
     * the trailing empty string, giving ["5", "LIKE"]. A null output means the background call
     * failed and is ignored. UNLIKE replies trigger nothing here.
     */
    @Override
    public void processFinish(String output) {
        if (output != null)
        {
            String[] params = output.split(SEPARATOR);
            // params[0] is the row position recorded when the request was made; by the time the
            // reply arrives, that position may hold another post or lie past the end.
            int positionResponse = Integer.valueOf(params[0]);
            String mode = params[1];
            if (mode.equalsIgnoreCase(COMMENT_MODE))
            {
                // With the layout given above, params[2] is the post id the comments belong to and
                // params[3] is the raw reply to parse.
                List<Comment> top_comments = CommentServices.parseStringComment(params[3], (Activity) getContext());
                List<Comment> arrComment = new ArrayList<Comment>();

                // Keeps at most the first three parsed comments, in the order the reply gives
                // them.
                for (int i=0; i<top_comments.size() && i < 3; i++) {
                    arrComment.add(top_comments.get(i));
                }

                // Comments are stored only if the row still holds the post they were asked for and
                // it has none yet, so a reply for a row filled, removed or moved meanwhile is
                // dropped.
                if (arrComment.size() > 0 && positionResponse < getCount()) {
                    PostListItem postListItem = getItem(positionResponse);
                    if (postListItem != null && postListItem.getPost().getId().equals(params[2]) && postListItem.getTopComments() != null && postListItem.getTopComments().size() == 0) {
                        postListItem.setTopComments(arrComment);
                    }
                }
            }else if (mode.equalsIgnoreCase(LIKE_MODE)){
                // A LIKE reply only looks up the row; the count and the reaction code were already
                // set on the item when the user chose the reaction.
                if (positionResponse < getCount())
                {
                    PostListItem postListItem = getItem(positionResponse);
                }
            }
        }
    }

    /**
     * Holds the views found in a row plus its key, HolderID, which getView compares
     * case-insensitively to decide whether a recycled view is reused. Ad holders fill only
     * ImagePost, PostTitle and PostUserName.
     */
    public static class ViewHolder {
        public String HolderID;
        TextView PostUserName;
        ImageView UserPostAvatar;
        public TextView PostDate;
        TextView PostTitle;
        ImageView ImagePost;
        TextView PostStats;
        TextView ViewAllComments;
        LinearLayout TopCommentLayout;
        int position;
    }

    /**
     * Runs one service call off the UI thread. The arguments are mode, row position and post id,
     * plus the reaction code for LIKE. The result is the encoded string read by processFinish, or
     * null when the service call fails or the mode is unknown. onPostExecute hands it to delegate
     * on the UI thread, so delegate must be set before execute, as each caller here does.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String> {
        public AsyncResponse delegate=null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            String mode = strings[0];
            if (mode.equalsIgnoreCase(LIKE_MODE))
            {
                String position = strings[1];
                String postID = strings[2];
                String reaction = strings[3];

                String out = position + SEPARATOR + mode + SEPARATOR;

                // create and delete report whether the server call worked; only on success is the
                // short result returned, and otherwise the method falls through to null.
                if (PostLikesServices.create(PublicParams.CurrentAccount, postID, reaction, (Activity) getContext()))
                {
                    return out;
                }
            } else if(mode.equalsIgnoreCase(UNLIKE_MODE)) {
                String position = strings[1];
                String postID = strings[2];

                String out = position + SEPARATOR + mode + SEPARATOR;

                if (PostLikesServices.delete(PublicParams.CurrentAccount, postID, (Activity) getContext()))
                {
                    return out;
                }
            } else if (mode.equalsIgnoreCase(COMMENT_MODE)) {
                String position = strings[1];
                String postID = strings[2];
                // For example, position 5 and post p1 give 5, COMMENT, p1 and the raw reply,
                // joined by SEPARATOR.
                String out = position + SEPARATOR + mode + SEPARATOR + postID + SEPARATOR;
                String rawResponse = CommentServices.get(postID, (Activity) getContext());
                // A null reply makes the task return null, which processFinish ignores, so the row
                // still has no comments and asks again on its next bind.
                if (rawResponse != null) {
                    out += rawResponse;
                    return out;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            delegate.processFinish(result);
        }
    }

    /**
     * Span over a comment's author name. A tap opens PublicProfileActivity with the stored
     * username only, even when the name belongs to the signed-in user.
     */
    public class myClickableSpan2 extends ClickableSpan {
        String Username;

        public myClickableSpan2(String username) {
            super();
            this.Username = username;
        }

        @Override
        public void onClick(View view) {

            Intent intent = new Intent(getContext(), PublicProfileActivity.class);
            intent.putExtra("username", this.Username);
            getContext().startActivity(intent);

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // linkColor is set before super.updateDrawState, which paints the text in linkColor
            // and turns the underline on; the underline is then switched off.
            ds.linkColor = 0xFF8C8C8C;
            super.updateDrawState(ds);
            ds.setUnderlineText(false); // set to false to remove underline
        }

    }

    public class myClickableSpan extends ClickableSpan {
        String Username;
        public myClickableSpan(String username) {
            super();
            this.Username = username;
        }
        @Override
        public void onClick(View view) {
            if (this.Username.substring(1).equalsIgnoreCase(PublicParams.CurrentAccount.getUsername())) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                getContext().startActivity(intent);
                ((Activity) getContext()).finish();
            } else {
                Intent intent = new Intent(getContext(), PublicProfileActivity.class);
                intent.putExtra("username", this.Username.substring(1));
                getContext().startActivity(intent);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Uses the same drawing order as the author span, with its own link colour.
            ds.linkColor = 0xFF27AAE1;
            super.updateDrawState(ds);
            ds.setUnderlineText(false); // set to false to remove underline
        }
    }
}
