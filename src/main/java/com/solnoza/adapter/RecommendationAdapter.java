package com.solnoza.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solnoza.dagelan.IntegrationActivity.ViewPostActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.News;
import com.nostra13.universalimageloader.cache.memory.impl.FIFOLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ListAdapter directly, so observer registration and change notification live here
 * rather than being inherited.
 */
public class RecommendationAdapter implements ListAdapter {

    /**
     * The list is stored as given, not copied, so AddItem and the caller share it. A null list
     * makes the adapter report zero rows.
     */
    public RecommendationAdapter(Context applicationContext,
                               List<News> news) {
        this.mContext = applicationContext;
        this.DataNews = news;
        observers = new ArrayList<DataSetObserver>();
    }

    private List<DataSetObserver> observers;

    private List<News> DataNews = null;

    private Context mContext = null;


    /**
     * Appends to the shared list without notifying anyone. Call notifyDataSetChanged afterwards so
     * attached views pick up the new row. Throws if the list is null or unmodifiable.
     */
    public void AddItem(News news){
        DataNews.add(news);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        observers.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        observers.remove(dataSetObserver);
    }

    public void notifyDataSetChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public int getCount() {
        return DataNews != null ? DataNews.size() : 0;
    }

    /** Get the data item associated with the specified position in the data set
     * @param position - Position of the item whose data we want within the adapter's data set.
     * @return - The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing. A negative position still
        // reaches List.get and throws IndexOutOfBoundsException.
        if(DataNews != null && position < DataNews.size()){
            return DataNews.get(position);
        }

        return null;
    }

    /** Get the row id associated with the specified position in the list.
     * @return - The id of the item at the specified position.
     */
    @Override
    public long getItemId(int i) {
        // The id is the position, so it changes when rows shift; hasStableIds reports false to
        // match.
        return i;
    }

    /** Get a View that displays the data at the specified position in the data set.
     * @param pos         - The position of the item within the adapter's data set of the item whose view we want.
     * @param convertView - The old view to reuse, if possible. Note: You should check that this view is non-null and of an appropriate type before using. If it is not possible to convert this view to display the correct data, this method can create a new view.
     * @param parent      - The parent that this view will eventually be attached to
     * @return the created page cell view.
     */
    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        View newView = convertView;

        if (null == convertView) {
            newView = LayoutInflater.from(mContext).inflate(R.layout.integration_item, parent, false);
        }

        // The title is looked up with an id from the com.facebook R class, so integration_item
        // must contain a view with that id.
        TextView textView = (TextView)newView.findViewById(com.facebook.R.id.title);
        ImageView cover = (ImageView)newView.findViewById(R.id.cover);

        final News newsItem = (News) getItem(pos);
        // With no item at this position the row is returned untouched, so a recycled row keeps its
        // previous title, cover and click target.
        if(newsItem != null)
        {
            textView.setText(newsItem.getTitle());
            textView.setTextSize(14);
            // Re-attached on every bind so a recycled row opens the post it now shows; the "post"
            // extra carries that item's ID.
            cover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ViewPostActivity.class);
                    intent.putExtra("post", newsItem.getID());
                    mContext.startActivity(intent);
                }
            });

            DisplayImageOptions optionLoader;
            // RGB_565 stores 2 bytes per pixel instead of 4, so a 1000x1000 cover takes 2,000,000
            // bytes rather than 4,000,000. Resetting before loading keeps a recycled cover from
            // showing the old image.
            optionLoader = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.NONE)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            String coverUrl = newsItem.getCover();
            // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache. ImageLoader is a process-wide
            // singleton and init keeps the first configuration it receives, so this one applies
            // only if nothing set it up earlier.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(mContext).diskCacheSize(50 * 1024 * 1024)
                    .memoryCache(new FIFOLimitedMemoryCache(5));
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(config.build());
            imageLoader.displayImage(coverUrl, cover, optionLoader);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        return newView;
    }

    /** Indicates whether all the items in this adapter are enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /** Returns true if there is an item at the specified position.
     */
    @Override
    public boolean isEnabled(int position) {
        // Rows are enabled only where getItem finds an item.
        return getItem(position) != null;
    }

    /** Indicates whether this adapter contains no data.
     */
    @Override
    public boolean isEmpty() {
        return DataNews == null || DataNews.isEmpty();
    }

    /** Get the type of View that will be created by getView for the specified item.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /** Get the view type count.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /** Returns true if this adapter uses stable IDs.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }
}
