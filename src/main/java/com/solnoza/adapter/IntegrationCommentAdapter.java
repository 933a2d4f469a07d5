/*
 * Shows a list of comments. Each row shows one IntegrationComment from the list given at
 * construction: its commenter, creation time, text, and a reply button label. The list is held by
 * reference, so changes to it appear after the usual BaseAdapter notifyDataSetChanged call.
 */
package com.solnoza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnoza.dagelan.R;
import com.solnoza.entity.IntegrationComment;

import java.util.List;

public class IntegrationCommentAdapter extends BaseAdapter {

    private Context mContext;
    private List<IntegrationComment> ListItem;
    public IntegrationCommentAdapter(Context con, List<IntegrationComment> data){
        ListItem = data;
        mContext = con;
    }

    @Override
    public int getCount() {
        return (ListItem != null)?ListItem.size():0;
    }

    @Override
    public Object getItem(int position) {
        return (ListItem != null && position<ListItem.size())?ListItem.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal the position for valid rows. They fall back to 0 past the end or with a null
        // list.
        return ListItem == null || position >= ListItem.size() ? 0 : position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.news_comment_item, parent, false);
        }
        // getView expects a position that holds a comment, because the fields below are read from
        // it without a null check.
        IntegrationComment comment = (IntegrationComment) getItem(position);

        LinearLayout parent_layout = (LinearLayout) convertView.findViewById(R.id.comment_parent_layout);
        TextView username = (TextView) convertView.findViewById(R.id.username);
        TextView comment_date = (TextView) convertView.findViewById(R.id.comment_date);
        TextView comment_content = (TextView) convertView.findViewById(R.id.comment);
        Button reply_butt = (Button)convertView.findViewById(R.id.reply_button);

        username.setText(comment.getCommenter());
        comment_date.setText(comment.getCreatedAt());
        comment_content.setText(comment.getComment());
        // The button text carries the reply count, so a comment with 3 replies reads "Balasan
        // (3)".
        reply_butt.setText("Balasan ("+comment.getReplyCount()+")");

        return convertView;
    }
}
