/*
 * Checks that two account calls give no result, and throw nothing, when the server's reply is
 * unusable. A login answered 200 with an HTML page must give null, and a forgot-password request
 * answered 404 with a JSON error must give false. A local HttpServer records each request path,
 * and Services.SERVER_PROPERTY points the services at it. The finally block clears that property
 * and stops the server, so a failed assertion cannot leave later tests aimed at a dead port.
 */
package com.solnoza.services;

import android.app.Activity;

import com.solnoza.database.DagelanRealm;
import com.solnoza.database.DeviceInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @Test
    public void aReplyThatFailsOrDoesNotParseGivesNothing() throws Exception {
        final List<String> paths = new ArrayList<>();
        // Port 0 lets the system pick a free port, which getAddress gives back below when the
        // property is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            // Only paths ending in /login/ get the 200 HTML page; every other path gets the 404
            // JSON error, so each call meets a different kind of bad reply.
            boolean login = exchange.getRequestURI().getPath().endsWith("/login/");
            byte[] body = (login ? "<html>busy</html>" : "{\"error\": \"unknown email\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(login ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            Realm.init(activity);
            Realm realm = DagelanRealm.getRealmInstance(activity);
            DeviceInfo device = new DeviceInfo();
            device.setDeviceID("device-1");
            realm.beginTransaction();
            realm.copyToRealm(device);
            realm.commitTransaction();

            assertNull(AccountServices.do_login("ann@example.com", "secret", activity));
            assertFalse(AccountServices.ForgotPassword("nobody@example.com", activity));
            // The handler records every request, so this proves each call reached the server
            // exactly once, in call order, at paths joined to the base URL that ends in a slash.
            assertEquals(Arrays.asList("/api/accounts/login/", "/api/accounts/password/forgot/"), paths);
        } finally {
            System.clearProperty(Services.SERVER_PROPERTY);
            server.stop(0);
        }
    }
}
