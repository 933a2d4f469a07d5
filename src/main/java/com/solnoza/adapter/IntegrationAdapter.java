/*
 * Implements ListAdapter directly to show news entries, each as a title and a center-cropped cover
 * image loaded with Glide. The adapter keeps its own DataSetObserver list instead of inheriting
 * BaseAdapter's. After AddItem, or any change to the shared list, the caller must invoke
 * notifyDataSetChanged for the attached list view to refresh. A null list counts as empty for
 * getCount, getItem and isEmpty.
 */
package com.solnoza.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solnoza.dagelan.R;
import com.solnoza.entity.News;

import java.util.ArrayList;
import java.util.List;

public class IntegrationAdapter implements ListAdapter {

    private Context mContext;
    private List<News> ListItem;
    /**
     * Observers registered by the list view. notifyDataSetChanged calls onChanged on each one in
     * registration order.
     */
    private List<DataSetObserver> observers;

    public IntegrationAdapter(Context con, List<News> data) {
        mContext = con;
        ListItem = data;
        observers = new ArrayList<>();
    }

    public void AddItem(News item) {
        ListItem.add(item);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only positions that currently hold an item are enabled, so a position past the end is
        // reported disabled.
        return getItem(position) != null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    public void notifyDataSetChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    @Override
    public int getCount() {
        return ListItem != null ? ListItem.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null list or a position at or past the end gives null rather than throwing.
        return (ListItem != null && ListItem.size() > position ? ListItem.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id. Because hasStableIds is false, the list view does not
        // rely on ids surviving data changes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final News item = (News) getItem(position);
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.integration_item, parent, false);
        }
        // Binding happens only for a real item; for null the row is returned as it was inflated or
        // recycled.
        if (item != null) {
            convertView.setPadding(0, 0, 0, 0);
            TextView title = (TextView) convertView.findViewById(com.facebook.R.id.title);
            title.setTextSize(14);
            // Setting the flags to ANTI_ALIAS_FLAG alone replaces any other paint flags the title
            // carried, such as underline or strike-through.
            title.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
            title.setText(item.getTitle());
            ImageView image = (ImageView) convertView.findViewById(R.id.cover);
            String imUrl = item.getCover();
            // thumbnail(0.2f) first shows the image at a fifth of its size while the full cover
            // loads. Glide ties the request to the context's lifecycle.
            Glide.with(mContext)
                    .load(imUrl)
                    .thumbnail(0.2f)
                    .apply(RequestOptions.centerCropTransform())
                    .into(image);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return (ListItem == null) || (ListItem != null && ListItem.isEmpty());
    }
}
