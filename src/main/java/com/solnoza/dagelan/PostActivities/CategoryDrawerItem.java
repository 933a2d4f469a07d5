/*
 * Defines a custom navigation drawer row for a category, built on the MaterialDrawer library. Its
 * fluent with-methods store a name, a description (kept in the email field), an icon and a
 * typeface, and bindView copies them into the views of category_item_layout. It implements
 * IProfile so it can stand where the library expects a profile item. The library creates the row's
 * view holder through getFactory and ItemFactory, then calls bindView each time the row is shown
 * or reused.
 */
package com.solnoza.dagelan.PostActivities;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnoza.dagelan.R;
import com.mikepenz.fastadapter.utils.ViewHolderFactory;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.AbstractDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.mikepenz.materialdrawer.model.interfaces.Tagable;
import com.mikepenz.materialdrawer.model.interfaces.Typefaceable;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;

import java.util.List;

public class CategoryDrawerItem extends AbstractDrawerItem<CategoryDrawerItem, CategoryDrawerItem.ViewHolder> implements IProfile<CategoryDrawerItem>, Tagable<CategoryDrawerItem>, Typefaceable<CategoryDrawerItem> {
    protected StringHolder name;
    protected StringHolder email;
    protected ImageHolder icon;
    protected Typeface typeface;
    private String color;

    /**
     * withName and withEmail must both be called before the item is bound, because their holders
     * are read here without a null check.
     */
    public void bindView(CategoryDrawerItem.ViewHolder viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        viewHolder.itemView.getContext();
        viewHolder.itemView.setId(hashCode());
        // Cancels any image load still pending for this reused icon view, so a late image meant
        // for an earlier item cannot land on this row.
        DrawerImageLoader.getInstance().cancelImage(viewHolder.profileIcon);
        // Loads the icon into the view, or hides the view when no icon was set.
        ImageHolder.applyToOrSetInvisible(getIcon(), viewHolder.profileIcon, DrawerImageLoader.Tags.PROFILE_DRAWER_ITEM.name());

        // For custom set the name
        viewHolder.name.setText(name.getText());

        // For custom set the email
        viewHolder.email.setText(email.getText());

        // A typeface set through withTypeface goes to both texts
        if (getTypeface() != null) {
            viewHolder.name.setTypeface(getTypeface());
            viewHolder.email.setTypeface(getTypeface());
        }

        // Lets any listener set on the base item act after the row has been filled.
        onPostBindView(this, viewHolder.itemView);
    }

    /**
     * A new factory is returned on each call; the holders it makes only look up the layout's
     * views.
     */
    public ViewHolderFactory<ViewHolder> getFactory() {
        return new ItemFactory();
    }

    public CategoryDrawerItem withName(String str) {
        this.name = new StringHolder(str);
        return this;
    }

    public StringHolder getName() {
        return this.name;
    }

    public CategoryDrawerItem withEmail(String str) {
        this.email = new StringHolder(str);
        return this;
    }

    public StringHolder getEmail() {
        return this.email;
    }

    /**
     * Each withIcon overload replaces whatever icon was set before, whichever kind it was.
     */
    public CategoryDrawerItem withIcon(Drawable icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    public CategoryDrawerItem withIcon(Bitmap bitmap) {
        this.icon = new ImageHolder(bitmap);
        return this;
    }

    public CategoryDrawerItem withIcon(@DrawableRes int iconRes) {
        this.icon = new ImageHolder(iconRes);
        return this;
    }

    public CategoryDrawerItem withIcon(String url) {
        this.icon = new ImageHolder(url);
        return this;
    }

    public CategoryDrawerItem withIcon(Uri uri) {
        this.icon = new ImageHolder(uri);
        return this;
    }

    public CategoryDrawerItem withIcon(IIcon icon) {
        this.icon = new ImageHolder(icon);
        return this;
    }

    public ImageHolder getIcon() {
        return this.icon;
    }

    public CategoryDrawerItem withTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public Typeface getTypeface() {
        return this.typeface;
    }

    public CategoryDrawerItem withColor(String color) {
        this.color = color;
        return this;
    }

    @LayoutRes
    public int getLayoutRes() {
        // The layout must contain category_layout, category_icon, category_name and category_desc,
        // which ViewHolder looks up by id.
        return R.layout.category_item_layout;
    }

    public int getType() {
        return 0;
    }

    public static class ItemFactory implements ViewHolderFactory<CategoryDrawerItem.ViewHolder> {
        public CategoryDrawerItem.ViewHolder create(View v) {
            return new CategoryDrawerItem.ViewHolder(v);
        }
    }

    /**
     * Holds the views of one row so bindView does not search for them again. Its constructor is
     * private, and ItemFactory can still call it because both are nested in CategoryDrawerItem.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private ImageView profileIcon;
        private TextView name;
        private TextView email;
        private LinearLayout linearLayout;

        private ViewHolder(View view) {
            super(view);
            this.view = view;
            this.linearLayout = (LinearLayout) view.findViewById(R.id.category_layout);
            this.profileIcon = (ImageView) view.findViewById(R.id.category_icon);
            // Keeps icons whole and centred, scaling down only those larger than the view.
            this.profileIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.name = (TextView) view.findViewById(R.id.category_name);
            this.email = (TextView) view.findViewById(R.id.category_desc);
        }
    }
}
