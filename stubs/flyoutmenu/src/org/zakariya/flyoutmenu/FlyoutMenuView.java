// Stand-in for org.zakariya.flyoutmenu.FlyoutMenuView (not served by any registry): a button that opens its items in a popup grid and reports the one tapped.
package org.zakariya.flyoutmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.List;

public class FlyoutMenuView extends View {

    public abstract static class MenuItem {
        private final int id;

        public MenuItem(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /** Draws the item into its cell, whose bounds are given. */
        public abstract void onDraw(Canvas canvas, RectF bounds, float strokeWidth);
    }

    public abstract static class ButtonRenderer {
        public abstract void onDrawButtonContent(Canvas canvas, RectF bounds, int buttonColor, float peekValue);
    }

    /** Items laid out in a grid; 0 columns (or rows) means as many as the items need. */
    public static class GridLayout {
        final int cols;
        final int rows;

        public GridLayout(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
        }
    }

    public static class ArrayAdapter<T extends MenuItem> {
        private final List<T> items;

        public ArrayAdapter(List<T> items) {
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public T getItem(int position) {
            return items.get(position);
        }
    }

    public interface SelectionListener {
        void onItemSelected(FlyoutMenuView flyoutMenuView, MenuItem item);

        void onDismissWithoutSelection(FlyoutMenuView flyoutMenuView);
    }

    private GridLayout layout;
    private ArrayAdapter<?> adapter;
    private SelectionListener selectionListener;
    private Drawable buttonDrawable;
    private PopupWindow popup;

    public FlyoutMenuView(Context context) {
        this(context, null);
    }

    public FlyoutMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setLayout(GridLayout layout) {
        this.layout = layout;
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setButtonDrawable(Drawable drawable) {
        buttonDrawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            buttonDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (adapter != null && adapter.getCount() > 0 && (popup == null || !popup.isShowing())) {
            showMenu();
            return true;
        }
        return handled;
    }

    private void showMenu() {
        final int count = adapter.getCount();
        int cols = count;
        if (layout != null && layout.cols > 0) {
            cols = layout.cols;
        } else if (layout != null && layout.rows > 0) {
            cols = (count + layout.rows - 1) / layout.rows;
        }
        final int cell = Math.round(40 * getResources().getDisplayMetrics().density);
        final float stroke = getResources().getDisplayMetrics().density;

        android.widget.GridLayout grid = new android.widget.GridLayout(getContext());
        grid.setColumnCount(cols);
        final boolean[] chosen = {false};
        final PopupWindow window = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        for (int i = 0; i < count; i++) {
            final MenuItem item = adapter.getItem(i);
            View itemView = new View(getContext()) {
                @Override
                protected void onDraw(Canvas canvas) {
                    item.onDraw(canvas, new RectF(0, 0, getWidth(), getHeight()), stroke);
                }
            };
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chosen[0] = true;
                    window.dismiss();
                    if (selectionListener != null) {
                        selectionListener.onItemSelected(FlyoutMenuView.this, item);
                    }
                }
            });
            android.widget.GridLayout.LayoutParams params = new android.widget.GridLayout.LayoutParams();
            params.width = cell;
            params.height = cell;
            grid.addView(itemView, params);
        }
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!chosen[0] && selectionListener != null) {
                    selectionListener.onDismissWithoutSelection(FlyoutMenuView.this);
                }
            }
        });
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
        popup = window;
        window.showAsDropDown(this);
    }
}
