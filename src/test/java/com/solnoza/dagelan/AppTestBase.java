package com.solnoza.dagelan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.server.BackendServer;
import com.solnoza.services.Services;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the back end stand-in for each test and opens the app's first screen, signed out, as a new
 * user does; an exception in any thread fails the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;
    protected Application app;
    protected final List<Throwable> crashes = new ArrayList<>();
    private Thread.UncaughtExceptionHandler handler;
    protected Activity explore;

    @Before
    public void startApp() throws Exception {
        // an exception in a background task would end the app
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        server = BackendServer.start(0);
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // a phone is used by touch: no field gets the focus before it is tapped
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        PublicParams.CurrentAccount = new Account();
        // the first screen registers the device (and shows the tutorial once)
        explore = open(ExploreActivity.class, new Intent());
    }

    @After
    public void stopApp() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        server.stop();
        System.clearProperty(Services.SERVER_PROPERTY);
    }

    /** Creates, starts and shows the screen, then lets its background requests finish. */
    protected Activity open(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        settle();
        return activity;
    }

    /** Lets background requests finish and their results reach the screens. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no crash", new ArrayList<Throwable>(), crashes);
    }
}
