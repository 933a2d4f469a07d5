package com.solnoza.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.server.BackendServer;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

/**
 * Runs the back end stand-in for each test, points the app at it and registers this device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected BackendServer server;
    protected Activity activity;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        System.setProperty(Services.SERVER_PROPERTY, server.url());
        activity = Robolectric.buildActivity(Activity.class).get();
        Realm.init(activity);
        Utility.registerDevice(activity);
        PublicParams.CurrentAccount = new Account();
    }

    @After
    public void stopServer() {
        PublicParams.CurrentAccount = new Account();
        System.clearProperty(Services.SERVER_PROPERTY);
        server.stop();
    }

    /** Signs up and logs in as the sign-up screen does; the account becomes the current one. */
    protected Account signUp(String name) {
        AccountServices.create(name + "@example.com", "secret", name, activity);
        PublicParams.CurrentAccount = AccountServices.do_login(name + "@example.com", "secret", activity);
        return PublicParams.CurrentAccount;
    }

    /** Posts a picture as the current account in the first category. */
    protected Post postPicture(String title) {
        Post p = new Post();
        p.setTitle(title);
        p.setFileName("picture.jpg");
        p.setHeight(300);
        p.setWidth(400);
        p.setCategory(PostCategoryServices.parseCategory(PostCategoryServices.getCategory(PublicParams.CurrentAccount, activity), activity).get(0).getID());
        return PostServices.Create(PublicParams.CurrentAccount, p, activity);
    }

    /** A field of an item of an envelope reply, decrypted as the screens do. */
    protected String field(String envelope, int item, String key) throws JSONException {
        JSONArray root = new JSONArray(envelope);
        AESEncryption aes = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(root.getJSONObject(0).getString("private"),
                Utility.getDeviceData(activity).getPrivateKey(), activity));
        return aes.Decrypt(root.getJSONArray(1).getJSONObject(item).getString(key));
    }

    protected int items(String envelope) throws JSONException {
        return new JSONArray(envelope).getJSONArray(1).length();
    }

    /** Runs the main looper (replies of background tasks) until the screen shows what is awaited. */
    protected static void untilShown(Callable<Boolean> shown) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !shown.call() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shown.call());
    }
}
