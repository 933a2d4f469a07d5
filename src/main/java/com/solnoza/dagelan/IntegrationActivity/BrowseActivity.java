/*
 * Pages through an article feed shown in an asymmetric grid and opens ViewPostActivity for a
 * tapped article. Each page takes two background tasks chained through processFinish: a
 * GET-ARTICLE task fetches raw JSON for LIMIT items from OFFSET, then a PROCESS-ARTICLE task
 * parses that JSON into News objects. The PROCESS-ARTICLE task's onPostExecute appends the parsed
 * articles to listItem and moves OFFSET. is_alredy_requested keeps scrolling from starting another
 * page while one is in progress. The first parsed batch is stored in
 * PublicParams.CachedNewsContent, so a later creation starts from it instead of fetching.
 */
package com.solnoza.dagelan.IntegrationActivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;
import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridViewAdapter;
import com.solnoza.adapter.IntegrationAdapter;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.entity.News;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.IntegrationServices;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseActivity extends ToolbarActivity implements AsyncResponse {

    /**
     * Stage names: [0] fetches, [1] parses. Every task reply starts with its stage name and
     * DIVIDER, which is how processFinish tells the stages apart.
     */
    private String[] METHOD_LISTING = {"GET-ARTICLE", "PROCESS-ARTICLE"};
    private final String DIVIDER = ";::DIVIDER::;";
    private final int PADDING_SIZE = 5;

    private List<News> listItem;
    private IntegrationAdapter listAdapter;
    private AsymmetricGridViewAdapter asymmetricAdapter;
    private AsymmetricGridView listView;

    /**
     * Page size sent with every GET-ARTICLE request, paired with OFFSET as the first item asked
     * for.
     */
    private final int LIMIT = 30;
    private int OFFSET = 0;
    private static final int COUNT_BEFORE_ASK_MORE = 15;
    /**
     * Set while a fetch or parse is under way, so scrolling cannot start a second request for the
     * same OFFSET. It is cleared after a batch with articles parses, and when a stage fails.
     */
    private boolean is_alredy_requested = false;

    private int MIN_WIDTH = 150;
    private final int MAX_COLUMN = 6;
    private int COLUMN_COUNT = 3;
    private final int VERTICAL_DIVIDER = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration);

        // Column width and spacing from the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Spreads the pixels left over after dividing the width into columns across the gaps
        // between columns: at 1082 pixels, 1082 % 3 = 2 and 2 / 2 = 1 pixel of spacing.
        // COLUMN_COUNT must be at least 2, or this divides by zero.
        int dividerWidth = metrics.widthPixels % COLUMN_COUNT / (COLUMN_COUNT - 1);
        listView = (AsymmetricGridView) findViewById(R.id.listView);
        // Equal widths from the full screen, for example 1080 / 3 = 360 pixels.
        listView.setRequestedColumnWidth(metrics.widthPixels / COLUMN_COUNT);
        listView.setRequestedHorizontalSpacing(dividerWidth);
        listView.setDividerHeight(VERTICAL_DIVIDER);

        listItem = new ArrayList<News>();
        // Create Adapter
        listAdapter = new IntegrationAdapter(BrowseActivity.this, listItem);
        asymmetricAdapter = new AsymmetricGridViewAdapter<>(BrowseActivity.this, listView, listAdapter);
        listView.setAdapter(asymmetricAdapter);
        listView.setAllowReordering(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes listItem directly, the same list the adapters were built over.
                startActivity(new Intent(BrowseActivity.this, ViewPostActivity.class).putExtra("post", listItem.get(position)));
            }
        });

        // A creation with no cached articles fetches and seeds the shared cache. Later creations
        // reuse the cached articles and continue paging after them.
        if (PublicParams.CachedNewsContent == null || PublicParams.CachedNewsContent.isEmpty()) {
            PublicParams.CachedNewsContent = new ArrayList<News>();
            String[] inf = {METHOD_LISTING[0], Integer.toString(LIMIT), Integer.toString(OFFSET)};
            GetDataAsync task = new GetDataAsync();
            task.delegate = this;
            task.execute(inf);
            is_alredy_requested = true;
        } else {
            listItem.addAll(PublicParams.CachedNewsContent);
            // Paging resumes after the cached articles: with 30 cached, the next request asks from
            // offset 30.
            OFFSET = listItem.size();
        }

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Do Nothing!
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // A grid with no items never asks here, so the first page can come only from
                // onCreate.
                if (listAdapter != null && listAdapter.getCount() > 0 && !is_alredy_requested) {
                    // Asks once fewer than 15 items lie past the visible ones: with 30 items and
                    // 10 visible, scrolling to a first visible item of 5 gives 5 + 10 + 15 = 30,
                    // which starts a request.
                    if (((firstVisibleItem + visibleItemCount + COUNT_BEFORE_ASK_MORE) >= totalItemCount)) {
                        String[] inf = {METHOD_LISTING[0], Integer.toString(LIMIT), Integer.toString(OFFSET)};
                        GetDataAsync task = new GetDataAsync();
                        task.delegate = BrowseActivity.this;
                        task.execute(inf);
                        is_alredy_requested = true;
                    }
                }
            }
        });
    }

    @Override
    public void processFinish(String result) {
        String[] infos;
        String tmp;
        // An empty result comes from a failed stage, which lets a scroll ask for the page again.
        if (result.length() > 0 && result != "0") {
            infos = result.split(DIVIDER);
            // A GET-ARTICLE reply with an empty body (a failed request) splits into one part, since
            // split drops trailing empty strings.
            if (infos.length > 1) {
                if (infos[0].equalsIgnoreCase(METHOD_LISTING[0])) {
                    tmp = infos[1];
                    String[] inf = {METHOD_LISTING[1], tmp};
                    GetDataAsync task = new GetDataAsync();
                    task.delegate = this;
                    task.execute(inf);
                } else {
                    // onPostExecute has already cleared the flag when the batch had articles, so
                    // only a batch that added items refreshes the grid.
                    if (!is_alredy_requested)
                        listAdapter.notifyDataSetChanged();
                }
            } else {
                is_alredy_requested = false;
            }
        } else {
            is_alredy_requested = false;
        }
    }

    private class GetDataAsync extends AsyncTask<String, Void, String> {

        public AsyncResponse delegate = null;
        /**
         * Each task fills its own list. The articles join listItem only in onPostExecute, after
         * the whole batch has parsed.
         */
        private List<News> articles = new ArrayList<News>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The stage name chooses the work, and strings[1] and strings[2] mean different things
            // in each stage.
            String staging = strings[0];
            String result = "";
            if (staging.equalsIgnoreCase(METHOD_LISTING[0])) {
                try {
                    // A bad number or any exception from Browse gives "", which processFinish
                    // treats as a failed stage.
                    int limit = Integer.valueOf(strings[1]);
                    int offset = Integer.valueOf(strings[2]);
                    result = staging + DIVIDER
                            + IntegrationServices.Browse(BrowseActivity.this, limit, offset);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "";
                }
            } else if (staging.equalsIgnoreCase(METHOD_LISTING[1])) {
                String tmp = strings[1];
                if (tmp.length() > 0 && tmp != "0") {
                    try {
                        // Every element needs all six keys, with numeric page_views and
                        // comment_count. One missing key or bad number aborts the batch and
                        // returns "", so none of its articles are shown.
                        JSONArray fullList = new JSONArray(tmp);
                        for (int i = 0; i < fullList.length(); i++) {
                            JSONObject infos = fullList.getJSONObject(i);
                            News article = new News();
                            article.setID(infos.getString("id"));
                            article.setTitle(infos.getString("post_title"));
                            article.setUri(infos.getString("post_name"));
                            article.setCover(infos.getString("featured_image"));
                            article.setPageView(new BigInteger(infos.getString("page_views")));
                            article.setCommentCount(Integer.valueOf(infos.getString("comment_count")));

                            articles.add(article);
                        }
                        // onPostExecute recognises a completed parse by this suffix.
                        result = staging + DIVIDER + "SUCCESSFULLY-PROCESSED";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "";
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String s) {
            // A parsed batch joins the grid's list here, on the UI thread.
            if (s.endsWith("SUCCESSFULLY-PROCESSED")) {
                listItem.addAll(articles);
                // Only the first batch reaches the cache, because later batches find it non-empty;
                // a new activity therefore resumes after the first batch.
                if (PublicParams.CachedNewsContent == null || (PublicParams.CachedNewsContent != null && PublicParams.CachedNewsContent.size() == 0))
                    PublicParams.CachedNewsContent.addAll(listItem);

                // Re calculate OFFSET
                OFFSET = listAdapter.getCount();
                // An empty page is the end of the feed: no more pages are asked for.
                is_alredy_requested = articles.isEmpty();
            }
            // Called for every stage, including "" replies from failures, so processFinish can
            // clear the flag or start the next stage.
            delegate.processFinish(s);
        }
    }
}
