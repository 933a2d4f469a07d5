/*
 * Starts the app the way a launcher would, under Robolectric, and checks that it ends up on
 * Explore with category tabs loaded from a back end. When Services.SERVER_PROPERTY is unset, a
 * BackendServer is started on a free port and its URL is set; the finally block stops it and
 * clears the property again. The launcher activity is read from the manifest, must finish and
 * start ExploreActivity, and Explore is then built and drained until its tabs appear. Finally it
 * prints the texts Explore shows and renders its window to target/start.png.
 */
package com.solnoza.dagelan.OpeningActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.R;
import com.solnoza.server.BackendServer;
import com.solnoza.services.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (also the README's start command): the back end stand-in in-process (unless
 * dagelan.server already names one), the manifest's launcher activity, and the Explore screen it
 * opens, filled from the server. Prints what Explore shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherOpensExploreFilledFromServer() throws Exception {
        BackendServer server = null;
        // An existing value names a running back end, which is then used and left running.
        if (System.getProperty(Services.SERVER_PROPERTY) == null) {
            server = BackendServer.start(0);
            System.setProperty(Services.SERVER_PROPERTY, server.url());
        }
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The launch Intent comes from the manifest's launcher entry, so the test follows
            // whatever activity the manifest names.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // The launcher screen must finish itself and hand over to Explore.
            assertTrue(splash.isFinishing());
            assertEquals(ExploreActivity.class.getName(), next.getComponent().getClassName());

            ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, next).setup().visible().get();
            LinearLayout tabs = (LinearLayout) explore.findViewById(R.id.category_list);
            // Tabs come from the server, so the main looper is drained every 50 ms for up to 30 s
            // until the first tab arrives.
            for (long end = System.currentTimeMillis() + 30000; tabs.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("category tabs from the server", tabs.getChildCount() > 0);
            for (int i = 0; i < tabs.getChildCount(); i++) {
                TextView name = (TextView) tabs.getChildAt(i).findViewById(R.id.category_name);
                assertTrue(name.getText().length() > 0);
            }

            List<String> shown = new ArrayList<>();
            texts(explore.getWindow().getDecorView(), shown);
            System.out.println("Started " + launcher.getSimpleName() + " -> " + explore.getClass().getSimpleName()
                    + " (back end " + System.getProperty(Services.SERVER_PROPERTY) + ")");
            System.out.println("Explore shows: " + shown);
            // Explore can start another screen on a first run; it is reported, not asserted.
            Intent also = shadowOf(explore).getNextStartedActivity();
            if (also != null) {
                System.out.println("It also opened " + also.getComponent().getShortClassName() + " (first run)");
            }

            View root = explore.getWindow().getDecorView();
            // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's factor of 2.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (OutputStream out = new FileOutputStream(png)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // The server and property are removed only when this test created them.
            if (server != null) {
                server.stop();
                System.clearProperty(Services.SERVER_PROPERTY);
            }
        }
    }

    private static void texts(View view, List<String> out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText reports its hint instead, so the list shows what a user would
            // read.
            if (text.length() == 0 && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
