/*
 * Maps reaction codes to drawable resources and draws them inside a flyout menu. REACTION_MAP
 * turns an upper-cased code into an index into REACTION_LIST. Both the menu items and the trigger
 * button look up their image through getReactionByCode on every draw. Menu items scale their image
 * into a 30 dp square and the button into a fixed 100 px square, both anchored at the canvas
 * origin.
 */
package com.solnoza.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.DisplayMetrics;

import com.solnoza.dagelan.R;

import java.util.HashMap;
import java.util.Map;

import org.zakariya.flyoutmenu.FlyoutMenuView;

public class ReactionFlyoutMenu {
    /**
     * Order matters: each entry's index is the value REACTION_MAP stores for its code. Inserting
     * or reordering drawables must be matched in that map.
     */
    private static final int[] REACTION_LIST = {
            R.drawable.reaction_laugh,
            R.drawable.reaction_sad,
            R.drawable.reaction_enlighten,
            R.drawable.reaction_mad,
            R.drawable.reaction_kissface,
            R.drawable.reaction_shocked,
            R.drawable.reaction,
            R.drawable.reaction_remove
    };

    /**
     * Keys are upper-case. Some codes select drawables with other names: ANGEL gives index 2,
     * reaction_enlighten, and DEVIL gives index 3, reaction_mad.
     */
    private static final Map<String, Integer> REACTION_MAP = new HashMap<String, Integer>();

    static {
        REACTION_MAP.put("LAUGH", 0);
        REACTION_MAP.put("SAD", 1);
        REACTION_MAP.put("ANGEL", 2);
        REACTION_MAP.put("DEVIL", 3);
        REACTION_MAP.put("KISSFACE", 4);
        REACTION_MAP.put("SHOCKEDFACE", 5);
        REACTION_MAP.put("REACTION", 6);
        REACTION_MAP.put("REMOVE", 7);
    }

    /**
     * For "laugh", toUpperCase gives "LAUGH", which maps to index 0, so reaction_laugh is
     * returned.
     */
    public static int getReactionByCode(String code) {
        // code must be non-null. A code that is not, once upper-cased, one of REACTION_MAP's keys
        // gives -1.
        Integer pos = REACTION_MAP.get(code.toUpperCase());
        if (pos != null)
            return REACTION_LIST[pos];
        else
            return -1;
    }

    public static class MenuItem extends FlyoutMenuView.MenuItem{

        /**
         * Must be an Activity, because onDraw casts it to read the display metrics.
         */
        Context context;
        String Code;
        public MenuItem(int id, Context con, String code) {
            super(id);
            context = con;
            Code = code;
        }

        public String getReactionCode(){
            return Code;
        }

        public int getImageReaction() {
            return getReactionByCode(Code);
        }

        @Override
        public void onDraw(Canvas canvas, RectF rect, float strokeWidth) {
            // The bitmap is decoded from resources on every draw.
            int imgId = getReactionByCode(Code);
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), imgId);
            Rect src = new Rect(0, 0, img.getWidth()-1, img.getHeight()-1);

            DisplayMetrics dm = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
            // This is 30 dp converted to pixels and rounded up: density 1.5 gives 45 px, and
            // density 2.0 gives 60 px.
            int maxSize = (int)Math.ceil(30 * dm.density);

            Rect dest = new Rect(0, 0, maxSize, maxSize);
            // The whole source bitmap is scaled into that square regardless of its aspect ratio.
            // The rect argument plays no part in placement.
            canvas.drawBitmap(img, src, dest, null);
        }
    }

    public static class ButtonRenderer extends FlyoutMenuView.ButtonRenderer{

        String reactionCode;
        Context context;
        public ButtonRenderer(Context con,String reactionCode){
            super();
            context = con;
            // The initial code is stored through the setter. A later setReactionCode changes the
            // drawn image at the next draw, because each draw looks the code up again.
            setReactionCode(reactionCode);
        }

        public String getReactionCode() {
            return reactionCode;
        }

        public void setReactionCode(String code) {
            reactionCode = code;
        }

        @Override
        public void onDrawButtonContent(Canvas canvas, RectF rect, @ColorInt int buttonColor, float peekValue) {
            // The drawable is decoded from resources on every button draw.
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), getReactionByCode(reactionCode));
            Rect src = new Rect(0, 0, img.getWidth()-1, img.getHeight()-1);
            // The destination is a fixed 100 by 100 pixel square at the origin, scaled neither by
            // density nor by rect.
            Rect dest = new Rect(0, 0, 100, 100);

            canvas.drawBitmap(img,src,dest,null);
        }

    }
}
