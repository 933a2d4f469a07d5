/*
 * Renders comments in a list: each row shows the author name, comment text, posting time and
 * avatar, and row views are reused through a ViewHolder kept in the view's tag. Every @name run in
 * the text becomes a clickable span that opens that user's public profile, and tapping the author
 * name does the same. A long press on a comment written by the current account opens a bottom
 * sheet whose one visible action leads to a confirmation dialog. If CommentServices reports that
 * the delete succeeded, the comment is removed from the adapter. Avatars come from the uploaded
 * picture file when one is set, and otherwise from five bundled defaults picked at random.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.model.Comment;
import com.solnoza.services.CommentServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CommentAdapter extends ArrayAdapter<Comment> {

    /**
     * This is the context given to the constructor; it is used for the inflater lookup, while the
     * other code uses getContext().
     */
    Context context;
    final ImageLoader imageLoader;

    public CommentAdapter(Context context, int resourceID, List<Comment> lists) {
        super(context, resourceID, lists);
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        // Configures the shared ImageLoader singleton with normal thread priority and
        // first-in-first-out loading. Every CommentAdapter that is constructed calls init on that
        // same instance.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .threadPriority(Thread.NORM_PRIORITY)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        imageLoader.init(config);
    }

    /**
     * Holds the four child views of a row, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        CircleImageView imageViewUser;
        TextView txtUsername;
        TextView txtComment;
        TextView txtPostingTime;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Comment commentItem = getItem(position);
        ViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            // With a null parent, the layout_ attributes on the root element of comment_item are
            // not applied.
            convertView = inflater.inflate(R.layout.comment_item, null);
            holder = new ViewHolder();

            holder.imageViewUser = (CircleImageView) convertView.findViewById(R.id.imageView_comment_user);
            holder.txtUsername = (TextView) convertView.findViewById(R.id.textView_username);
            holder.txtComment = (TextView) convertView.findViewById(R.id.textView_comment);
            holder.txtPostingTime = (TextView) convertView.findViewById(R.id.posting_time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is set again on every bind, so a recycled row acts on the comment it now
        // shows, not the one it first displayed.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The username check ignores case. Comments by other users get no sheet, and in
                // both cases the method returns false.
                if (commentItem.getUsername().equalsIgnoreCase(PublicParams.CurrentAccount.getUsername())) {
                    BottomSheet bSheet = new BottomSheet.Builder(getContext(),R.style.BottomSheet_StyleDialog)
                            .sheet(R.menu.report_menu)
                            .listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case R.id.delete_post:
                                            new AlertDialog.Builder(getContext())
                                                .setTitle("Delete Comment")
                                                .setMessage("Do you really want to delete your comment?")
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The delete runs when the dialog's yes button is
                                                    // clicked. The row is removed only when the service
                                                    // returns true; on false nothing changes and no
                                                    // message is shown.
                                                    if (CommentServices.delete(commentItem.getId(), ((Activity)getContext()))) {
                                                        Toast.makeText(getContext() , "Your comment has been deleted",Toast.LENGTH_SHORT).show();

                                                        remove(commentItem);
                                                        notifyDataSetChanged();
                                                    }
                                                }})
                                                 .setNegativeButton(android.R.string.no, null).show();
                                        break;
                                    }
                                }
                            })
                            .build();

                    // Only the fourth menu item stays visible, with a comment-specific title. The
                    // listener above acts only on the delete_post id.
                    bSheet.getMenu().getItem(0).setVisible(false);
                    bSheet.getMenu().getItem(1).setVisible(false);
                    bSheet.getMenu().getItem(2).setVisible(false);
                    bSheet.getMenu().getItem(3).setTitle("DELETE COMMENT");
                    bSheet.show();
                }
                // Returning false leaves the long press unconsumed, even after the sheet has been
                // shown.
                return false;
            }
        });

        // This is the same item as commentItem; both are read from getItem(position).
        final Comment message = getItem(position);
        holder.txtUsername.setText(message.getUsername());
        holder.txtUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PublicProfileActivity.class);
                intent.putExtra("username", message.getUsername());
                getContext().startActivity(intent);
            }
        });

        SpannableString SpannableStringComment = new SpannableString(message.getComment());

        List<Pair<Integer, Integer>> mentions = new ArrayList<Pair<Integer, Integer>>();
        // Scans the text for mentions: an @ starts a mention, which runs until the next @, space,
        // newline or the end of the text. In "hi @bob x", the @ at index 3 stops at the space at
        // index 7, giving the pair (3,7), which covers "@bob". An @ that is the last character
        // starts no mention.
        for (int i=0;i<message.getComment().length();i++) {
            if (message.getComment().charAt(i)=='@' && i+1<message.getComment().length()) {
                int j=i+1;
                while (j<message.getComment().length() && (message.getComment().charAt(j)!='@' && message.getComment().charAt(j)!=' ' && message.getComment().charAt(j)!='\n')) {
                    j++;
                }

                //Set coordinates send to array
                Pair<Integer, Integer> mention = new Pair(i, j);
                mentions.add(mention);
                // Jumping i to j means the loop's i++ then steps past the terminator. If that
                // terminator is an @, it starts no mention, so "@a@b" yields only "@a". A lone @
                // followed by a space yields a one-character span whose profile username is empty.
                i=j;
            }
        }

        for (int k=0;k<mentions.size();k++) {
            Pair<Integer, Integer> mention = mentions.get(k);

            // Each span keeps the mention text including its leading @. EXCLUSIVE_EXCLUSIVE stops
            // the span from growing when text is inserted at its edges.
            SpannableStringComment.setSpan(new myClickableSpan(message.getComment().substring(mention.first, mention.second)), mention.first, mention.second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        holder.txtComment.setText(SpannableStringComment);
        // LinkMovementMethod routes taps on the text to the spans' onClick methods; without it the
        // mentions would be drawn but would not respond.
        holder.txtComment.setMovementMethod(LinkMovementMethod.getInstance());
        holder.txtComment.setHighlightColor(Color.BLUE);

        holder.txtPostingTime.setText(message.getPostingTime());

        int[] AvatarUser = {
            R.drawable.default_avatar_01,
            R.drawable.default_avatar_02,
            R.drawable.default_avatar_03,
            R.drawable.default_avatar_04,
            R.drawable.default_avatar_05,
        };

        String img = message.getPictureFile();
        // The picture is treated as missing when it is null, empty, or the literal string null or
        // none in any case.
        if (img == null || img.length() <= 0 || img.equalsIgnoreCase("null") || img.equalsIgnoreCase("none")) {
            Random rand = new Random();
            // nextInt(5) returns 0 to 4, matching the array indices. A new pick is made on every
            // bind, so the same comment can show a different default avatar after scrolling.
            int s = rand.nextInt(AvatarUser.length);

            holder.imageViewUser.setImageDrawable(getContext().getResources().getDrawable(AvatarUser[s]));
        } else {
            String url = "https://www.memeshare.example/image-api/media/uploads/" + message.getUsername() + "/" + img;
            // The avatar loads at its original size with memory and disk caching off and without
            // clearing the view first, so a recycled row keeps its old image until the new one
            // arrives.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.NONE)
                    .resetViewBeforeLoading(false)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            imageLoader.displayImage(url, holder.imageViewUser, options);
        }

        return convertView;
    }

    public class myClickableSpan extends ClickableSpan {
        String Username;

        public myClickableSpan(String Username) {
            this.Username = Username;
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), PublicProfileActivity.class);
            // substring(1) drops the leading @, since the mention scan always passes text that
            // starts with @.
            intent.putExtra("username", this.Username.substring(1));
            getContext().startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            // linkColor is set before the super call because ClickableSpan.updateDrawState colors
            // the text from linkColor. That call also turns the underline on, so it is turned off
            // afterwards.
            ds.linkColor = Color.rgb(39,170,225);
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
