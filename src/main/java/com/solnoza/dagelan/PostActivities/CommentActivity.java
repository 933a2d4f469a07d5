/*
 * Shows the comments of one post, identified by the postId intent extra, and lets a signed-in user
 * write new ones with @-mention completion. Comment loads go through GetDataAsync, whose string
 * result returns to processFinish on the UI thread. Older pages are put at the top of rowItems,
 * while a runnable polled every five seconds appends newer comments at the bottom. The isAsked
 * flag keeps only one older-page load out at a time, and isPolling does the same for the poll. A
 * submitted comment is shown at once and removed again if the server returns no id. Polling starts
 * at the end of onCreate and is stopped in onBackPressed and onDestroy.
 */
package com.solnoza.dagelan.PostActivities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.adapter.CommentAdapter;
import com.solnoza.dagelan.BaseActivity;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.R;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.Comment;
import com.solnoza.services.AccountServices;
import com.solnoza.services.CommentServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity
        implements ListView.OnItemClickListener, AsyncResponse {
    MultiAutoCompleteTextView textComment;
    ListView listView;
    ProgressBar pBar;
    FrameLayout layoutLoadMore;
    TextView textLoadMore;

    List<Comment> rowItems;
    private CommentAdapter adapter;
    private ArrayAdapter<String> adapter_autocomplete;
    /**
     * Empty, so mention suggestions start with nothing until the account list arrives in
     * processFinish.
     */
    private static final String[] USERS = new String[]{

    };

    /**
     * Used only to schedule mHandlerTask; it must exist before startRepeatingTask runs, since each
     * round reposts itself through it.
     */
    Handler mHandler;
    private static final int INTERVAL = 5000;

    /**
     * Grows by limit, e.g. by 10, each time a non-empty page of older comments arrives.
     */
    int offset = 0;
    /**
     * Page size as a string, the form the comment services take; processFinish parses it to
     * compare with the number of comments received.
     */
    String limit = "10";
    /**
     * True from the moment a page of comments is requested until processFinish handles the comment
     * result; the load-more touch and the poll both wait on it.
     */
    boolean isAsked = false;
    /** Set while a poll's request is out, so a slow one is not sent again with the same id. */
    boolean isPolling = false;
    private String postId;

    /**
     * Prefixed to comment results in doInBackground so processFinish can tell them apart from the
     * account list, which arrives as bare JSON.
     */
    private String COMMENT_MARK = "Data#Comment";

    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            // A run that finds a request outstanding skips this round; the next one is always
            // scheduled.
            if (!isAsked && !isPolling) {
                // With no comments yet "0" is sent as the last id; otherwise it is the id of the
                // last row in the list.
                String id = "0";
                if (rowItems != null && rowItems.size() > 0) {
                    id = rowItems.get(rowItems.size() - 1).getId();
                }
                // Copied to a final local so the background runnable can capture it.
                final String lastId = id;
                isPolling = true;

                // The request runs off the UI thread; the comments it brings join the list on it.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        final String listComment = CommentServices.getStringComment(postId, lastId, limit, CommentActivity.this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Parsing and merging happen on the UI thread, so rowItems and the
                                // adapter are changed only there.
                                List<Comment> listCmtLoadMore = CommentServices.parseStringComment(listComment, CommentActivity.this);
                                if (listCmtLoadMore != null) {
                                    rowItems.addAll(listCmtLoadMore);
                                    adapter.notifyDataSetChanged();
                                }
                                // Cleared only after the result has been handled, so the next
                                // round cannot fetch the same comments before these are in the
                                // list.
                                isPolling = false;
                            }
                        });
                    }
                });
            }
            // Rescheduled every round, whether or not a request was sent, so polling continues
            // until stopRepeatingTask removes the callback.
            mHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // The post whose comments are loaded and to which new comments are sent; every comment
        // service call in this class passes it.
        postId = getIntent().getStringExtra("postId");
        final Button buttonSubmitComment = (Button) findViewById(R.id.submit_button);

        FrameLayout layoutLoadMore = (FrameLayout) findViewById(R.id.load_more_comment);

        pBar = (ProgressBar) findViewById(R.id.progressBar);
        this.layoutLoadMore = (FrameLayout) findViewById(R.id.load_more_comment);
        textLoadMore = (TextView) findViewById(R.id.text_load_more);

        // Requests the first page of comments; isAsked blocks the load-more touch until
        // processFinish handles the result.
        GetDataAsync getDataAsync = new GetDataAsync();
        getDataAsync.delegate = this;
        getDataAsync.execute("comment");
        pBar.setVisibility(View.VISIBLE);
        textLoadMore.setVisibility(View.GONE);
        isAsked = true;

        listView = (ListView) findViewById(R.id.listView);
        rowItems = new ArrayList<Comment>();

        adapter = new CommentAdapter(this,
                R.layout.comment_item, rowItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        //Autocomplete
        List<String> wordList = new ArrayList<>(Arrays.asList(USERS));
        adapter_autocomplete = new ArrayAdapter<>
                (this, android.R.layout.simple_dropdown_item_1line, wordList);

        //Load account names for mentions
        if (PublicParams.CurrentAccount.getID() != null) {
            GetDataAsync get_ls_account = new GetDataAsync();
            get_ls_account.delegate = this;
            get_ls_account.execute("");
        }

        textComment = ((MultiAutoCompleteTextView) findViewById(R.id.write_comment));
        textComment.setAdapter(adapter_autocomplete);
        textComment.setTokenizer(new CustomTokenizer());
        // A guest who focuses the field is sent to the login screen, and the field loses focus
        // again.
        textComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (PublicParams.CurrentAccount.getID() == null) {
                        Intent intent = new Intent(CommentActivity.this, LoginActivity.class);
                        startActivity(intent);
                        textComment.clearFocus();
                    }
                }
            }
        });

        buttonSubmitComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PublicParams.CurrentAccount.getID() == null) {
                    Intent intent = new Intent(CommentActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Player.Play(CommentActivity.this, R.raw.button);

                    listView.setSelection(adapter.getCount() - 1);
                    Animation pushLeftIn = AnimationUtils.loadAnimation(CommentActivity.this, android.R.anim.slide_in_left);
                    pushLeftIn.setDuration(600);

                    String cmtContent = textComment.getText().toString();
                    // The row is built locally with the current user's name, their picture and the
                    // label "just now"; its id stays null until the server answers.
                    final Comment cmt = new Comment(PublicParams.CurrentAccount.getUsername(), cmtContent, "just now");
                    cmt.setPictureFile(PublicParams.CurrentAccount.getPpString());
                    // The comment goes to the end, after the newest, e.g. 3 items gives position 3.
                    int insertPosition = 0;
                    if (adapter.getCount() > 0) {
                        insertPosition = adapter.getCount();
                    }
                    adapter.insert(cmt, insertPosition);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(insertPosition);
                    textComment.setText("");

                    // A fresh task is used for each comment, since an AsyncTask can run only once;
                    // created lets onPostExecute find this row again.
                    GetDataAsync submitComment = new GetDataAsync();
                    submitComment.delegate = CommentActivity.this;
                    submitComment.created = cmt;
                    // The row is shown before the server call; onPostExecute takes it back if the
                    // server does not save the comment.
                    submitComment.execute("create", cmt.getComment());
                }
            }
        });

        // Touching the load-more bar requests the next page of older comments unless one is
        // already out; returning false leaves the touch unconsumed.
        layoutLoadMore.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                {
                    if (!isAsked) {
                        if (!isAsked) {
                            GetDataAsync getDataAsync = new GetDataAsync();
                            getDataAsync.delegate = CommentActivity.this;
                            getDataAsync.execute("comment");

                            pBar.setVisibility(View.VISIBLE);
                            textLoadMore.setVisibility(View.GONE);
                            isAsked = true;
                        }

                        isAsked = true;
                    }
                    return false;
                }
            }
        });

        // The callback handles no messages; the handler only runs posted runnables.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });

        // The first round runs at once on this thread, and later rounds follow every INTERVAL
        // milliseconds.
        startRepeatingTask();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The toast shows the 1-based position, so the top row is "Item 1", followed by the
        // comment's string form.
        Toast toast = Toast.makeText(getApplicationContext(),
                "Item " + (position + 1) + ": " + rowItems.get(position),
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        //stop the periodic comment refresh
        stopRepeatingTask();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen another way than back also ends the polling.
        stopRepeatingTask();
    }

    public static class CustomTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;

            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }

            return i;
        }

        /**
         * Returns the index of the first space at or after the cursor, or the text length when
         * there is none.
         */
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        /**
         * Returns the chosen suggestion with a space added after it, copying its spans when it is
         * Spanned, so the next word starts a new token.
         */
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }
            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    }


    @Override
    public void processFinish(String str) {
        // Empty results are ignored here, including the "" that doInBackground returns for a
        // comment submission or for a load that brought nothing.
        if (str != null && str.length() > 0) {
            if (str.length() > 0 && str.contains(COMMENT_MARK)) {
                //IS COMMENT
                List<Comment> tempArray = CommentServices.parseStringComment(str.substring(str.indexOf(COMMENT_MARK) + COMMENT_MARK.length()), this);
                // The page is reversed before being put at the top, so a page [c3, c2, c1] appears
                // as c1, c2, c3 above the rows already shown.
                List<Comment> reverseList = new ArrayList<Comment>();
                if (tempArray != null && tempArray.size() > 0) {
                    //reverse list
                    for (int i = tempArray.size() - 1; i >= 0; i--) {
                        reverseList.add(tempArray.get(i));
                    }
                    offset += Integer.valueOf(limit);
                    rowItems.addAll(0, reverseList);
                    adapter.notifyDataSetChanged();
                }
                // Scrolls to the top, where the newly loaded older comments sit.
                listView.smoothScrollToPosition(0);

                pBar.setProgress(25);
                pBar.setProgress(50);
                pBar.setProgress(100);
                pBar.setVisibility(View.GONE);

                //If the number of comment loaded is less than limit number
                if (tempArray == null || tempArray.size() < Integer.valueOf(limit)) {
                    layoutLoadMore.setVisibility(View.GONE);
                } else {
                    textLoadMore.setVisibility(View.VISIBLE);
                    layoutLoadMore.setVisibility(View.VISIBLE);
                }

                // Releases the guard so the load-more bar and the poll may request again.
                isAsked = false;
            } else {
                //IS ACCOUNT
                if (str.length() > 0) {
                    // Any result without COMMENT_MARK is read as a JSON array of accounts, each
                    // with a username field.
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(str);
                        ArrayList<String> listUser = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String wordUser = jsonObject.getString("username");
                            if (wordUser != null && wordUser.length() > 0)
                                listUser.add(wordUser);
                        }
                        if (listUser.size() > 0) {
                            ArrayList<String> autoCompleteList = new ArrayList<>();
                            for (String word : listUser) {
                                // Spaces become underscores so each mention is one token for
                                // CustomTokenizer, e.g. "big fan" becomes "@big_fan".
                                autoCompleteList.add("@" + word.replaceAll(" ", "_"));
                            }
                            adapter_autocomplete.addAll(autoCompleteList);
                            adapter_autocomplete.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Background Async Task
     */
    private class GetDataAsync extends AsyncTask<String, Void, String> {
        /**
         * Receives the result string in onPostExecute; each caller sets it to the activity before
         * calling execute.
         */
        public AsyncResponse delegate = null;
        /** The row of a comment being created; it gets the id the server gives the comment. */
        Comment created;

        @Override
        protected String doInBackground(String... task) {
            // task[0] picks the job: an empty string loads accounts, "comment" loads comments, and
            // "create" posts task[1] as a new comment.
            if (task[0].length() == 0) {
                return AccountServices.getAllAccount(PublicParams.CurrentAccount, CommentActivity.this);
            } else if (task[0].equalsIgnoreCase("comment")) {
                // With no rows yet, the first page is fetched; otherwise the top row's id and
                // limit are sent with the request.
                if (rowItems != null && rowItems.size() == 0) {
                    String str = CommentServices.get(postId, CommentActivity.this);
                    if (str != null) {
                        return COMMENT_MARK + str;
                    }
                } else {
                    String str = "";
                    if (rowItems != null) {
                        str = CommentServices.get(postId, rowItems.get(0).getId(), limit, CommentActivity.this);
                    } else {
                        str = CommentServices.get(postId, CommentActivity.this);
                    }
                    if (str != null) {
                        return COMMENT_MARK + str;
                    }
                }
            } else if (task[0].equalsIgnoreCase("create")) {
                String id = CommentServices.create(PublicParams.CurrentAccount, postId, task[1], CommentActivity.this);
                // A non-null id means the server saved the comment; only then does the row get its
                // id and the analytics event get sent.
                if (id != null) {
                    created.setId(id);
                    Tracker mTracker = ((Dagelan) getApplication()).getDefaultTracker();
                    mTracker.enableAdvertisingIdCollection(true);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Post")
                            .setAction("Comment")
                            .setLabel("User " + PublicParams.CurrentAccount.getUsername() + " commented on a post")
                            .build());
                }
            }
            // Every path that has no data to pass on returns "", which processFinish ignores.
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // A comment the server did not save (no id) leaves the list; its text goes back to the
            // field.
            if (created != null && created.getId() == null) {
                adapter.remove(created);
                textComment.setText(created.getComment());
                Toast.makeText(CommentActivity.this, "Oops! It seems like we can't post your comment due to connectivity problem. Please try again later.", Toast.LENGTH_LONG).show();
            }
            delegate.processFinish(result);
        }

        @Override
        protected void onPreExecute() {

        }
    }

    /**
     * Must be called after mHandler is created, because the first round reposts itself through it.
     */
    void startRepeatingTask() {
        mHandlerTask.run();
    }

    void stopRepeatingTask() {
        // Removes only the pending round; a request already running still merges its result when
        // it returns.
        mHandler.removeCallbacks(mHandlerTask);
    }
}
