/*
 * Shows one news post in a web view and builds the native panels under it: recommended posts, a
 * comment list with replies, and forms for posting comments and replies. Each network request runs
 * in GetDataAsync, which tags its result with the request type and DIVIDER. processFinish splits
 * the result on DIVIDER and sends it to the matching branch. The comment rows in comments_layout
 * and the entries in listComment are kept in the same order, because addReply finds a parent's
 * list index and uses that same index as a child position in the layout. Replies sent from the
 * reply form skip GetDataAsync and go through a plain background Runnable that posts back to the
 * main thread.
 */
package com.solnoza.dagelan.IntegrationActivity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.entity.IntegrationComment;
import com.solnoza.entity.News;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.IntegrationServices;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own AsyncResponse, so every GetDataAsync started here reports back through
 * processFinish on the UI thread.
 */
public class ViewPostActivity extends ToolbarActivity implements AsyncResponse {
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    private News postData;
    /**
     * Each request tag is matched case-insensitively at both ends. Index 0 is recommendations, 1
     * is posting a comment, 2 is loading comments and 3 is loading replies.
     */
    private final String [] REQUEST_TYPE = {"recommendation", "post-comment", "get-comment", "get-reply"};
    /**
     * Separates the request tag from the payload in a task result. For example,
     * "get-comment;DIVIDER;[...]" splits into the tag "get-comment" and the JSON text.
     */
    private final String DIVIDER = ";DIVIDER;";
    private LinearLayout recommendationLayout;
    private LinearLayout comments_layout;
    private Button comment;
    private EditText comment_text;
    /**
     * Mirrors the order of comment rows in comments_layout; addComment inserts into both at the
     * same position.
     */
    private List<IntegrationComment> listComment;

    /**
     * Page size and start offset for top-level comments; the same LIMIT also caps the number of
     * recommendations requested.
     */
    private final int LIMIT = 10;
    private int OFFSET = 0;
    /**
     * Each comment that reports replies gets one reply request, for at most three replies starting
     * at OFFSET_REPLY.
     */
    private final int LIMIT_REPLY = 3;
    private int OFFSET_REPLY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_viewpost);

        // The launching Intent must carry a parcelable News under "post"; its ID, uri and comment
        // count are all read below.
        postData = getIntent().getParcelableExtra("post");

        // set web view
        final WebView webview = (WebView) findViewById(R.id.viewer);
        WebSettings webSettings = webview.getSettings();
        // JavaScript must be on, or the script injected after each page load would not run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(getCacheDir().getPath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Justifies the text of the first element with class entry-content once the page
                // has loaded; this throws inside the page, not in Java, if no such element exists.
                webview.loadUrl("javascript:(function() { document.getElementsByClassName('entry-content')[0].style.textAlign='justify'; })()");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("REDIRECT", url);
                // Links whose lowercased URL lacks the site's domain go to an external ACTION_VIEW
                // handler.
                if(!url.toLowerCase().contains("news-site.example")){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                // Returning true for every URL means the WebView never navigates by itself;
                // same-site links are consumed without loading anything.
                return true;
            }
        });
        // The post's uri becomes the path segment, and a custom_loader query parameter is appended
        // to the request.
        webview.loadUrl("http://news-site.example/" + postData.getUri() + "/?custom_loader=dagelan-app");

        // back
        LinearLayout back_button = (LinearLayout) findViewById(R.id.back_to_browse);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initialize image loader for recommendation
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Sets a 50 MB disk cache and a FIFO-limited memory cache for the recommendation
        // thumbnails.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .memoryCache(new FIFOLimitedMemoryCache(5));
        // ImageLoader is a process-wide singleton, so the configuration set here is shared with
        // any other screen that uses it.
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader.init(builder.build());


        // get recommendation
        recommendationLayout = (LinearLayout) findViewById(R.id.recommendation_layout);
        // Recommendation requests carry the tag, the post ID and the limit as a string;
        // doInBackground parses the limit back with Integer.valueOf.
        String [] req = {REQUEST_TYPE[0], postData.getID(), Integer.toString(LIMIT)};
        GetDataAsync get = new GetDataAsync();
        get.delegate = this;
        get.execute(req);

        // set comment count
        TextView comment_count = (TextView) findViewById(R.id.comment_count);
        comment_count.setText("Komentar (" + Integer.toString(postData.getCommentCount()) + ")");

        // send comment
        comment = (Button) findViewById(R.id.comment_button);
        comment_text = (EditText) findViewById(R.id.comment_post);
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null account ID counts as logged out and opens LoginActivity instead of
                // sending anything.
                if(PublicParams.CurrentAccount.getID() != null){
                    if(comment_text.getText().toString().length()>0) {
                        // Disabled until processFinish handles the result. It is enabled again on
                        // success, or when the result for this request carries no data after the
                        // divider.
                        comment.setEnabled(false);
                        // The trailing null is the reply_to slot, which marks a top-level comment
                        // rather than a reply.
                        String [] req = {REQUEST_TYPE[1], ViewPostActivity.this.postData.getID(), comment_text.getText().toString(), null};
                        GetDataAsync get = new GetDataAsync();
                        get.delegate = ViewPostActivity.this;
                        get.execute(req);
                    }
                }else{
                    Intent i = new Intent(ViewPostActivity.this, LoginActivity.class);
                    startActivity(i);
                }
            }
        });

        // comment list
        comments_layout = (LinearLayout) findViewById(R.id.comment_list);
        listComment = new ArrayList<>();
        // Loads the first page of comments: tag, post ID, LIMIT, OFFSET.
        String [] commentsRequest = {
                REQUEST_TYPE[2],
                postData.getID(),
                Integer.toString(LIMIT),
                Integer.toString(OFFSET)
        };
        GetDataAsync gets = new GetDataAsync();
        gets.delegate = ViewPostActivity.this;
        gets.execute(commentsRequest);
    }

    /**
     * Runs one tagged request off the UI thread. The first string picks the service call, and the
     * remaining strings are that call's arguments in order.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String> {
        /**
         * Must be set before execute, because onPostExecute calls it without a null check; every
         * caller in this class sets it to the activity.
         */
        public AsyncResponse delegate = null;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // An unrecognised tag matches no branch, leaves RESULT empty, and processFinish
                // then ignores it.
                String REQUEST = strings[0];
                String RESULT = "";

                if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[0])) {
                    // recommendation
                    String postId = strings[1];
                    int LIMIT = Integer.valueOf(strings[2]);
                    RESULT = REQUEST + DIVIDER + IntegrationServices.Recommendation(ViewPostActivity.this, postId, LIMIT);
                }else if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[1])) {
                    // post-comment
                    String post_id = strings[1];
                    String comments = strings[2];
                    String reply_to = strings[3];
                    RESULT = REQUEST + DIVIDER + IntegrationServices.Comments(ViewPostActivity.this, post_id, comments, reply_to);
                }else if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[2])) {
                    // get-comment
                    String post_id = strings[1];
                    int LIMIT = Integer.valueOf(strings[2]);
                    int OFFSET = Integer.valueOf(strings[3]);
                    RESULT = REQUEST + DIVIDER + IntegrationServices.getComments(ViewPostActivity.this, post_id, LIMIT, OFFSET);
                }else if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[3])) {
                    // get-reply
                    String post_id = strings[1];
                    int LIMIT = Integer.valueOf(strings[2]);
                    int OFFSET = Integer.valueOf(strings[3]);
                    RESULT = REQUEST + DIVIDER + IntegrationServices.getReplies(ViewPostActivity.this, post_id, LIMIT, OFFSET);
                }
                // The result has the form tag, DIVIDER, service response, so processFinish can
                // route it without any other state.
                return RESULT;
            }catch(Exception e){
                // Any exception, including a bad number in strings[2] or strings[3], yields the
                // tag followed by DIVIDER with no data. processFinish treats that as a failure.
                return strings[0] + DIVIDER;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the delegate can touch views directly.
            delegate.processFinish(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Builds one comment row with its own lazily attached reply form. position "FIRST" puts the
     * row at the top; any other value appends it.
     */
    public void addComment(IntegrationComment comment, String position) {
        final IntegrationComment mainComment = comment;
        LayoutInflater vi = getLayoutInflater();
        // Inflated with the list as parent only to get its layout params; false keeps it detached
        // until the insertion at the end.
        final View row = vi.inflate(R.layout.news_comment_item, comments_layout, false);
        TextView field;
        field = (TextView) row.findViewById(R.id.username);
        field.setText(comment.getCommenter());
        field = (TextView) row.findViewById(R.id.comment_date);
        field.setText(comment.getCreatedAt());
        field = (TextView) row.findViewById(R.id.comment);
        field.setText(comment.getComment());

        // reply
        TextView reply_btn = (TextView) row.findViewById(R.id.reply_button);
        reply_btn.setText("Balasan (" + comment.getReplyCount() + ")");
        final LinearLayout replyParent = (LinearLayout) row.findViewById(R.id.reply_form_layout);

        LayoutInflater vi_reply = getLayoutInflater();
        // The reply form is inflated once per comment row and attached only on the first tap of
        // the reply button.
        final View reply_row = vi_reply.inflate(R.layout.reply_layout, replyParent, false);

        reply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The child-count check makes repeated taps a no-op once the form is shown.
                if(replyParent.getChildCount()<1) {
                    replyParent.addView(reply_row);
                    // Grows the container by the form's declared height, so it can show the form
                    // if the container has a fixed height.
                    replyParent.getLayoutParams().height += reply_row.getLayoutParams().height;
                    replyParent.invalidate();

                    final EditText reply_text = (EditText) reply_row.findViewById(R.id.reply_post);
                    final Button reply_buton = (Button) reply_row.findViewById(R.id.reply_button);
                    reply_buton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final String text = reply_text.getText().toString();
                            if(PublicParams.CurrentAccount.getID() == null){
                                startActivity(new Intent(ViewPostActivity.this, LoginActivity.class));
                            }else if(reply_text.getText().length() > 0) {
                                reply_buton.setEnabled(false);
                                // Runs the blocking Comments call on the AsyncTask thread pool
                                // instead of GetDataAsync, so the result is handled here and not
                                // in processFinish.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String id = IntegrationServices.Comments(ViewPostActivity.this, postData.getID(), text, mainComment.getID());
                                        // Posts back to the main looper, because the UI updates
                                        // below must not run on the background thread.
                                        Handler handler = new Handler(ViewPostActivity.this.getMainLooper());
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty ID from Comments is read as a failed
                                                // submission.
                                                if(id.length() == 0) {
                                                    // not sent: the text stays for another try
                                                    Toast.makeText(ViewPostActivity.this, "Your comment could not be submitted", Toast.LENGTH_SHORT).show();
                                                    reply_buton.setEnabled(true);
                                                    return;
                                                }
                                                // untuk reply teknik nya sedikit berbeda dengan main comment
                                                // langsung di set value nya
                                                final IntegrationComment newComment = new IntegrationComment();
                                                // The reply gets the fixed ID "999" rather than the
                                                // one the service returned. Only replyTo matters for
                                                // placement, because addReply looks up the parent by
                                                // that field.
                                                newComment.setID("999");
                                                newComment.setPostId(postData.getID());
                                                newComment.setReplyCount(0);
                                                newComment.setReplyTo(mainComment.getID());
                                                newComment.setComment(reply_text.getText().toString());
                                                newComment.setCommenter(PublicParams.CurrentAccount.getUsername());
                                                newComment.setCreatedAt("just now");
                                                // The text is read before the field is cleared two
                                                // lines below, so the new reply keeps what the user
                                                // typed.
                                                addReply(newComment, "FIRST");

                                                reply_text.setText("");
                                                reply_buton.setEnabled(true);
                                                InputMethodManager imm = (InputMethodManager) ViewPostActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(comments_layout.getWindowToken(), 0);
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        // Inserting at index 0 in both the layout and listComment keeps their indexes aligned;
        // addReply depends on this.
        if(position.equalsIgnoreCase("FIRST")){
            comments_layout.addView(row, 0);
            listComment.add(0, comment);
        }else{
            comments_layout.addView(row);
            listComment.add(comment);
        }
    }

    /**
     * Attaches a reply row under the comment whose ID equals the reply's replyTo. If no comment
     * matches, the reply is dropped without any message.
     */
    public void addReply(IntegrationComment comment, String position) {
        // find the position of the comment being replied to
        int index = -1;
        for (int i = 0; i < listComment.size(); i++) {
            // IDs are compared ignoring case, and the first match wins if IDs repeat.
            if(listComment.get(i).getID().equalsIgnoreCase(comment.getReplyTo())) {
                index = i;
                break;
            }
        }

        if(index > -1) {
            // getChildAt(index) is correct only while comments_layout holds exactly the rows of
            // listComment in the same order. Reply rows go into reply_content_layout, not into the
            // reply form container.
            LinearLayout replyParent = (LinearLayout) comments_layout.getChildAt(index).findViewById(R.id.reply_content_layout);
            LayoutInflater vi = getLayoutInflater();
            final View row = vi.inflate(R.layout.reply_item, replyParent, false);
            TextView field;
            field = (TextView) row.findViewById(R.id.username);
            field.setText(comment.getCommenter());
            field = (TextView) row.findViewById(R.id.comment_date);
            field.setText(comment.getCreatedAt());
            field = (TextView) row.findViewById(R.id.comment);
            field.setText(comment.getComment());

            if(position.equalsIgnoreCase("FIRST")){
                replyParent.addView(row, 0);
            }else{
                replyParent.addView(row);
            }
        }
    }

    @Override
    public void processFinish(String RESULT) {
        // Empty results, such as those from an unknown tag, and results without the divider are
        // ignored.
        if(RESULT.length()>0 && RESULT.contains(DIVIDER)) {
            // split drops trailing empty strings. So "post-comment;DIVIDER;" gives one element and
            // falls to the failure branch, while "post-comment;DIVIDER;42" gives two.
            String [] output = RESULT.split(DIVIDER);
            // Only output[1] is used as data, so any text after a second divider in the response
            // is discarded.
            if(output.length > 1) {
                String REQUEST = output[0];
                String DATA = output[1];

                if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[0])) {
                    // recommendation
                    try {
                        // Each recommendation needs id, post_title, post_name and featured_image.
                        // A missing key throws and stops the loop, but items already added stay on
                        // screen.
                        JSONArray jsonArray = new JSONArray(DATA);
                        final List<News> newsList = new ArrayList<News>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject job = jsonArray.getJSONObject(i);
                            final News news = new News();
                            news.setID(job.getString("id"));
                            news.setTitle(job.getString("post_title"));
                            // post_name becomes the uri that a new ViewPostActivity loads when
                            // this item is tapped.
                            news.setUri(job.getString("post_name"));
                            news.setCover(job.getString("featured_image"));
                            news.setPageView(new BigInteger("0"));
                            news.setMODE("LANDSCAPE");
                            newsList.add(news);

                            LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            LinearLayout layout = new LinearLayout(this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            layout.setLayoutParams(paramsLayout);

                            ImageView img;
                            LinearLayout.LayoutParams params;
                            TextView textView;

                            //add imageview per row
                            params = new LinearLayout.LayoutParams(600, 350);
                            img = new ImageView(this);
                            img.setLayoutParams(params);
                            String cover = news.getCover();
                            imageLoader.displayImage(cover, img, options);
                            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            layout.addView(img);

                            //add text
                            params = new LinearLayout.LayoutParams(600, LinearLayout.LayoutParams.WRAP_CONTENT);
                            textView = new TextView(this);
                            textView.setLayoutParams(params);
                            textView.setTextAppearance(this, R.style.FontBold);
                            textView.setTextSize(14);
                            textView.setText(news.getTitle());
                            textView.setPadding(8, 8, 8, 8);
                            layout.addView(textView);

                            // add space
                            layout.setPadding(0, 0, 20, 0);

                            //add layout to parent layout
                            recommendationLayout.addView(layout);

                            // add onClick
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens another instance of this screen for the tapped item,
                                    // passing the News built from the JSON.
                                    Intent i = new Intent(ViewPostActivity.this, ViewPostActivity.class);
                                    i.putExtra("post", news);
                                    startActivity(i);
                                }
                            });
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[1])) {
                    // send comment
                    Toast.makeText(this, "Your comment has been successfully submitted", Toast.LENGTH_SHORT).show();
                    // On success, DATA holds the new comment's ID from the service. For example,
                    // "post-comment;DIVIDER;42" gives a comment with ID 42, shown at the top as
                    // "just now".
                    IntegrationComment comment = new IntegrationComment();
                    comment.setID(DATA);
                    comment.setPostId(postData.getID());
                    comment.setReplyCount(0);
                    comment.setReplyTo(null);
                    // The input still holds the sent text at this point, because it is cleared
                    // only after the row is added.
                    comment.setComment(comment_text.getText().toString());
                    comment.setCommenter(PublicParams.CurrentAccount.getUsername());
                    comment.setCreatedAt("just now");
                    addComment(comment, "FIRST");

                    // Re-enables the button that the click handler disabled, then clears the input
                    // and hides the keyboard.
                    this.comment.setEnabled(true);
                    comment_text.setText("");
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(comments_layout.getWindowToken(), 0);
                }else if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[2])) {
                    // get comment
                    try {
                        JSONArray jsonArray = new JSONArray(DATA);
                        // Comments are appended in response order. Each needs id, username,
                        // comments, created_at and an integer replies.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject job = jsonArray.getJSONObject(i);
                            IntegrationComment comment = new IntegrationComment();
                            comment.setID(job.getString("id"));
                            comment.setCommenter(job.getString("username"));
                            comment.setComment(job.getString("comments"));
                            comment.setCreatedAt(job.getString("created_at"));
                            comment.setReplyTo(null);
                            comment.setReplyCount(job.getInt("replies"));
                            addComment(comment, "LAST");

                            // get-reply
                            if(comment.getReplyCount()>0) {
                                // The comment's own ID goes in the slot that doInBackground reads
                                // as post_id.
                                String [] repliesRequest = {
                                        REQUEST_TYPE[3],
                                        comment.getID(),
                                        Integer.toString(LIMIT_REPLY),
                                        Integer.toString(OFFSET_REPLY)
                                };
                                GetDataAsync gets = new GetDataAsync();
                                gets.delegate = ViewPostActivity.this;
                                gets.execute(repliesRequest);
                            }
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(REQUEST.equalsIgnoreCase(REQUEST_TYPE[3])) {
                    // get reply
                    try {
                        // Each reply needs the same fields as a comment plus reply_to, which
                        // addReply uses to find the parent row.
                        JSONArray jsonArray = new JSONArray(DATA);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject job = jsonArray.getJSONObject(i);
                            IntegrationComment comment = new IntegrationComment();
                            comment.setID(job.getString("id"));
                            comment.setCommenter(job.getString("username"));
                            comment.setComment(job.getString("comments"));
                            comment.setCreatedAt(job.getString("created_at"));
                            comment.setReplyTo(job.getString("reply_to"));
                            comment.setReplyCount(0);
                            addReply(comment, "LAST");
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(output[0].equalsIgnoreCase(REQUEST_TYPE[1])) {
                // comment not sent: the text stays for another try
                Toast.makeText(this, "Your comment could not be submitted", Toast.LENGTH_SHORT).show();
                this.comment.setEnabled(true);
            }
        }
    }
}
