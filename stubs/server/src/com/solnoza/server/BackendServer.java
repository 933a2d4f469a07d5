// Stands in for the app's back end (every API host the services call, the image API, news feeds and GCM device groups): one in-memory HTTP server.
package com.solnoza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Routes by path alone. Requests carry a fresh AES key wrapped with the server's RSA key under
 * "private"; replies carry their own key wrapped with the device's public key (sent at device
 * registration). Start it with {@link #start(int)} (0 = a free port) or {@link #main(String[])}.
 */
public class BackendServer {
    private static final String PRIVATE_KEY = ""
            + "MIIEuoGQAXRJDwheimbL2h6KNWKUCNBVMPNorbPkWqFRBxGCTTZOrscWokujmpqUnYCIY3MF/4zfhgMfxjx6TYXcJB1S0GKRtg4G"
            + "Wqho4zPBsxGAhbO+pk/hfMpEB572YCN5kBY8+w1keol4rY5Pqx/5uHpWXmg6LJg066NIUIHwzfNE1IHETEPLZG3AtHogKuhPHoom"
            + "TJGHN8t2qjNPTW8PxLpPSxA3DGF1SWfSIf3xiVX0gwPnNonl/NCAiocb2e1fo6hrNoRz0x/TX1wDeqpl6lfpzJ1yd2oOKdDGZF2N"
            + "OuOfslRN2+1V1WkwP/F1BEwbuzRrx4ZdQaUw6KsNYUj4vHFh4PKwTSGot+7YiOiX7hTgdKu8aeYopD1XMUfLtvLNGasDQdANJVIX"
            + "gf9rer9YNTmi4tQ8LxzSlX1un4p5f3X077+WDSLy7JnlsjUhexNL3P66W6NVwlh6u+LPBUUTxPQEVSXUpklESFiI27Yi+NOfoisQ"
            + "Sx5VbgXrUB/e2Qnsr0p3DhIu2RSvN8MZYluA/6PiMuZOw6ElVEiMyjiex9X5bAn8CxLiMHXsbhQ4DcPYBeOFHJEUuHMk2RMmxzRY"
            + "D4l3qUxTE3Bqcghh5uErLn7Md2teiN0DxLpbG2deephm0jzVH1s/1RsiwS0rABR8i1ZFDg1+kCa4CeDr0eIiq0pGvXl19/SHPpXS"
            + "K5GpmqotdqdEDYYR0F1gPl4/mBOcOktheflhO283z9MGcNAGs75+3DlcDPsWpB2K5mVBmueql/pQN2ByEVBd6xknxvgXMbGvW6Bz"
            + "U9hlVZo706GqPXnGSemZBU9KJi/p7WWV5ed67iHyR0eg57rUnyKxFCgsxusxby5risi5wlPDgvyZXio1DX48s710HpnlM7wTHOh4"
            + "QRLONB/8Hy9Qv4y6tdPUuXOMaku4d/NfO5ZcB7xAMHR3fIwxtZFswiApilQ4bl7pzveQfcRL79WJrugoTEzY7TL+zLMxx7fYkhBr"
            + "+SXTGkHCfawGdVNwm1UQ3lgKmPvKeAD3tyK3BLegjyh73pnUvYtSRa70nAEWz8uP8na7U8dOqtqUk4EbohuZtZb4jDZKMd9GiJGI"
            + "m2FE4l/AaiCLkWvReXzOy5oShF3mECyITkMPuqK/65QxrbVbmCM6jnYe+9/h6m1E+P9MO4xR0sp0uJUNZi+GJNvDfLJHwmgroN6T"
            + "/PNLtqaqJQJAaM2nwb4EgzqVL+p7AVsPZuoOsPPHGEG1XeRrTr097iIC5W8r0kL9qgYw3LLIwXJrfMBA5FgpwdLvBPEt9hFS34Q0"
            + "PlCUuITsGVmnOP9HY67hswiiHVcPjMgjHGJp8KRXuvVinD6ip7v4G2c6AtMmwBmoi89uYhFv2yRzF12KSrB4L9/mH73K+P6iWo7h"
            + "fzjGrf7kn2dekoMZYkeaPmUhvOmJZOCV6nSHilsTRxhdZxOYpTctVzx71Iov3qM3A686WzTAplZLQJOCFOM6AopTDo2Qa2se2a0D"
            + "62Ax2vQSTYnRJPnKReuL2iHKwYtLcGLvQtNzVesp2R64GTiG44LqZDHauYoniCdUoCTR01OK2FXzRUgAvQNCiuPsW9li5W6cCn7S"
            + "SZ4lRJJqPzS1IoUfjL7=";
    /** Points (reactions + comments + shares) that put a post in the hot and in the featured feed. */
    private static final int HOT_POINTS = 1, FEATURED_POINTS = 3;
    private static final String[] ACCOUNT_FIELDS = {"id", "token", "refresh_token", "email", "username", "join_date",
            "short_bio", "marriage_status", "line_id", "instagram_id", "location", "profpict", "is_active", "is_blocked",
            "posts", "subscriber", "subscribe_to", "is_new"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Map<String, PublicKey> devices = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // one-time write tokens -> device id
    private final List<Map<String, String>> accounts = new ArrayList<>(), posts = new ArrayList<>(),
            likes = new ArrayList<>(), comments = new ArrayList<>(), subs = new ArrayList<>(), notifs = new ArrayList<>(),
            logs = new ArrayList<>(), newsComments = new ArrayList<>();
    /** What nothing in the app reads back: reports and the mails the back end would send. */
    public final List<Map<String, String>> reports = new ArrayList<>(), mails = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>(); // "<username>/<name>" -> bytes
    private final Map<String, String> groupKeys = new HashMap<>(); // GCM group name -> notification key
    private final Map<String, Set<String>> groupIds = new HashMap<>();
    private int seq;
    private long lastStamp;

    // Seed data: nothing in the app creates categories or news articles.
    private final List<Map<String, String>> categories = rows(new String[]{"id", "name", "description", "color", "icon"},
            "3", "Funny", "Jokes and everyday gags", "F5A623", "cat_funny.png,cat_funny_on.png",
            "4", "Animals", "Pets and wild things", "7ED321", "cat_animals.png,cat_animals_on.png",
            "5", "Sport", "Wins, fails and fans", "4A90E2", "cat_sport.png,cat_sport_on.png",
            "6", "Daily", "Life as it comes", "9013FE", "cat_daily.png,cat_daily_on.png");
    private final List<Map<String, String>> news = rows(new String[]{"id", "post_title", "post_name", "featured_image", "page_views"},
            "1", "Ten cats who own their humans", "ten-cats-who-own-their-humans", "http://news-site.example/uploads/cats.jpg", "1520",
            "2", "The slowest marathon ever run", "the-slowest-marathon-ever-run", "http://news-site.example/uploads/marathon.jpg", "980",
            "3", "Why toast always lands butter down", "why-toast-always-lands-butter-down", "http://news-site.example/uploads/toast.jpg", "2210",
            "4", "A town that votes for its best joke", "a-town-that-votes-for-its-best-joke", "http://news-site.example/uploads/joke.jpg", "640");

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Back end stand-in on " + server.url() + " (run the app with -Ddagelan.server=" + server.url() + ")");
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: path segments (decoded, empty ones dropped), query, body and the client's AES key. */
    private final class Req {
        final HttpExchange ex;
        final String key;
        final List<String> s = new ArrayList<>();
        final Map<String, String> q = new HashMap<>();
        final byte[] raw;
        JSONObject body;
        String clientKey;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            for (String p : ex.getRequestURI().getRawPath().split("/"))
                if (!p.isEmpty()) s.add(decode(p));
            key = ex.getRequestMethod() + " " + String.join("/", s);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String kv : query.split("&"))
                    if (kv.indexOf('=') > 0) q.put(decode(kv.substring(0, kv.indexOf('='))), decode(kv.substring(kv.indexOf('=') + 1)));
            raw = readAll(ex.getRequestBody());
            String text = new String(raw, UTF_8).trim();
            if (text.startsWith("{")) {
                body = new JSONObject(text);
                if (body.has("private")) clientKey = rsaUnwrap(body.getString("private"));
            }
        }

        String seg(int i) {
            if (i >= s.size()) throw new Fail(404, "no such path");
            return s.get(i);
        }

        int num(int i) {
            return Integer.parseInt(seg(i));
        }

        String plain(String k) {
            return body == null || body.isNull(k) ? null : body.optString(k);
        }

        /** A body field AES-encrypted with the client's key (plain values pass through). */
        String f(String k) {
            String v = plain(k);
            return v == null ? null : aesDecrypt(clientKey, v);
        }

        String bearer() {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            out = route(new Req(ex));
        } catch (Fail f) {
            code = f.code;
            out = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            e.printStackTrace();
            code = 400;
            out = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] b = out instanceof byte[] ? (byte[]) out : out.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/jpeg" : "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private Object route(Req r) throws Exception {
        String k = r.key;
        // devices and tokens
        if (k.equals("POST api/devices")) return device(r);
        if (k.equals("POST api/tokens")) return token(r, r.f("device_id"), "access_token");
        if (k.equals("POST api/comments/tokens")) return token(r, r.plain("device_id"), "token");
        // accounts
        if (k.equals("POST api/accounts")) return createAccount(r);
        if (k.equals("POST api/accounts/login")) return login(r);
        if (k.equals("POST api/accounts/socmed")) return socmed(r);
        if (k.equals("POST api/accounts/socmed/login")) return socmedLogin(r);
        if (k.startsWith("POST api/accounts/")) return accountChange(r);
        if (k.startsWith("GET api/accounts/")) return accountList(r);
        if (k.startsWith("DELETE api/accounts/unsubscribe/")) {
            known(r.seg(3));
            Map<String, String> a = user(r, r.seg(4));
            subs.remove(find(subs, s -> s.get("user_id").equals(a.get("id")) && s.get("subscribe_to").equals(r.seg(5))));
            return ok();
        }
        if (k.equals("POST api/subscribes")) return subscribe(r);
        if (k.equals("POST api/reports")) return report(r);
        // posts, reactions, comments
        if (k.equals("POST api/posts")) return createPost(r);
        if (k.equals("GET api/posts/sharePost")) {
            Map<String, String> p = livePost(r.q.get("post_id"));
            p.put("shares", String.valueOf(Integer.parseInt(p.get("shares")) + 1));
            promote(p);
            return ok();
        }
        if (k.startsWith("GET api/posts/")) return postList(r);
        if (k.equals("POST api/post-likes")) return like(r);
        if (k.startsWith("DELETE api/posts/like/remove/")) {
            known(r.seg(4));
            spend(r.seg(7));
            Map<String, String> a = user(r, r.seg(5));
            if (likes.remove(likeOf(r.seg(6), a.get("id")))) log(a.get("id"), "unlike", r.seg(6));
            return ok();
        }
        if (k.startsWith("DELETE api/posts/")) {
            Map<String, String> a = user(r, null), p = livePost(r.seg(2));
            if (!p.get("user_id").equals(a.get("id"))) throw new Fail(403, "not your post");
            p.put("deleted", "1");
            return ok();
        }
        if (k.equals("POST api/comments")) return comment(r);
        if (k.startsWith("DELETE api/comments/delete/")) {
            spend(r.seg(4));
            Map<String, String> a = user(r, null), c = find(comments, "id", r.seg(3));
            if (c == null) throw new Fail(404, "no such comment");
            if (!a.get("id").equals(c.get("user_id")) && !a.get("id").equals(find(posts, "id", c.get("post_id")).get("user_id")))
                throw new Fail(403, "not your comment");
            comments.remove(c);
            return ok();
        }
        if (k.startsWith("GET api/categories/list/")) {
            known(r.seg(3));
            return envelope(r.seg(3), categories);
        }
        if (k.startsWith("GET api/notifications/")) return notifications(r);
        if (k.equals("POST api/log-activity")) {
            Map<String, String> a = find(accounts, "token", r.q.get("access_token"));
            if (a == null || !a.get("id").equals(r.plain("user_id"))) throw new Fail(401, "bad access token");
            log(a.get("id"), r.plain("perihal"), r.plain("post_id"));
            return ok();
        }
        if (k.equals("GET api/log-activity/getActivity")) return activity(r);
        // images
        if (k.equals("POST image-api/api/image")) return upload(r);
        if (k.startsWith("GET image-api/media/uploads/") || k.startsWith("GET image-api/containers/")) {
            byte[] b = files.get((r.seg(1).equals("media") ? r.seg(3) : r.seg(2)) + "/" + r.seg(4));
            if (b == null) throw new Fail(404, "no such file");
            return b;
        }
        // news feeds and their comments
        if (k.startsWith("GET api/feeds/app/")) return newsList(r);
        if (k.startsWith("POST api/comments/comment")) return newsComment(r);
        if (k.equals("GET gcm/notification") || k.equals("POST gcm/notification")) return gcm(r);
        throw new Fail(404, "no such path: " + k);
    }

    // ---- devices, tokens, accounts

    private Object device(Req r) throws Exception {
        String id = r.f("device_id");
        if (id == null || id.isEmpty()) throw new Fail(400, "no device id");
        devices.put(id, KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(r.f("pubkey_mod")), new BigInteger(r.f("pubkey_exp")))));
        return new JSONObject().put("device_id", id).put("status", "registered");
    }

    private Object token(Req r, String dev, String field) throws Exception {
        known(dev);
        String t = randomKey() + randomKey();
        tokens.put(t, dev);
        return object(dev, map(field, t));
    }

    private Object createAccount(Req r) throws Exception {
        String dev = known(r.f("device_id")), email = r.f("email"), password = r.f("password"), username = r.f("username");
        if (email == null || email.isEmpty() || password == null || password.isEmpty() || username == null || username.isEmpty())
            throw new Fail(400, "email, password and username are needed");
        if (byEmail(email) != null || find(accounts, "username", username) != null) {
            Map<String, String> taken = new LinkedHashMap<>();
            for (String f : ACCOUNT_FIELDS) taken.put(f, "");
            taken.put("id", "unavailable");
            return object(dev, taken);
        }
        return account(dev, newAccount(email, password, username, "0"), null);
    }

    private Object login(Req r) throws Exception {
        String dev = known(r.f("device_id"));
        Map<String, String> a = byEmail(r.f("email"));
        if (a == null || a.get("deleted") != null || !String.valueOf(r.f("password")).equals(a.get("password")))
            throw new Fail(401, "wrong email or password");
        a.put("token", randomKey() + randomKey());
        return account(dev, a, null);
    }

    private Object socmed(Req r) throws Exception {
        String dev = known(r.f("device_id")), email = r.f("email"), name = r.f("name");
        if (email == null || email.isEmpty() || name == null || name.isEmpty()) throw new Fail(400, "email and name are needed");
        Map<String, String> a = byEmail(email);
        String isNew = a == null ? "1" : "0";
        if (a == null)
            a = newAccount(email, null, find(accounts, "username", name) == null ? name : name + "_" + (seq + 1), "1");
        else if (a.get("deleted") != null)
            throw new Fail(401, "account deleted");
        a.put("token_fb", r.f("token_fb"));
        return account(dev, a, isNew);
    }

    private Object socmedLogin(Req r) throws Exception {
        String dev = known(r.f("device_id"));
        Map<String, String> a = byEmail(r.f("email"));
        if (a == null || a.get("deleted") != null || a.get("token_fb") == null || !a.get("token_fb").equals(r.f("token_fb")))
            throw new Fail(401, "unknown social media account");
        a.put("token", randomKey() + randomKey());
        return account(dev, a, null);
    }

    private Object accountChange(Req r) throws Exception {
        String what = r.key.substring("POST api/accounts/".length());
        if (what.equals("password/forgot")) {
            String email = r.f("email");
            if (byEmail(email) == null) throw new Fail(404, "unknown email");
            mails.add(map("to", email, "subject", "password reset"));
            return new JSONObject().put("status", "sent");
        }
        if (what.startsWith("username/change/")) {
            Map<String, String> a = user(r, r.seg(4));
            String text = new String(r.raw, UTF_8).trim(), name = text.startsWith("username=") ? text.substring(9) : "";
            if (name.isEmpty()) throw new Fail(400, "no username");
            Map<String, String> other = find(accounts, "username", name);
            if (other != null && other != a) return new JSONObject().put("error", "taken");
            for (String f : new ArrayList<>(files.keySet()))
                if (f.startsWith(a.get("username") + "/")) files.put(name + f.substring(f.indexOf('/')), files.remove(f));
            a.put("username", name);
            a.put("is_new", "0");
            return ok();
        }
        Map<String, String> a = user(r, r.f("user_id"));
        switch (what) {
            case "invite":
                mails.add(map("to", r.f("email"), "subject", "invitation from " + a.get("username")));
                return new JSONObject().put("status", "sent");
            case "markdelete":
                a.put("deleted", "1");
                a.put("is_active", "0");
                return ok();
            case "password/change":
                if (!String.valueOf(r.f("current_password")).equals(a.get("password"))) throw new Fail(403, "wrong password");
                String pw = r.f("new_password");
                if (pw == null || pw.isEmpty()) throw new Fail(400, "no new password");
                a.put("password", pw);
                return ok();
            case "edit":
                for (String f : new String[]{"short_bio", "marriage_status", "line_id", "instagram_id", "location", "profpict"}) {
                    String v = r.f(f);
                    if (v != null) a.put(f, v.isEmpty() ? "None" : v);
                }
                return account(known(r.f("device_id")), a, null);
            default:
                throw new Fail(404, "no such path");
        }
    }

    private Object accountList(Req r) throws Exception {
        String what = r.seg(2), dev = known(r.seg(3));
        List<Map<String, String>> out = new ArrayList<>();
        if (what.equals("profile")) {
            Map<String, String> a = live(find(accounts, "username", r.seg(5)));
            if (a != null) {
                Map<String, String> item = map("id", a.get("id"), "username", a.get("username"));
                for (String f : new String[]{"short_bio", "marriage_status", "line_id", "instagram_id", "profpict"}) item.put(f, a.get(f));
                item.put("posts", String.valueOf(count(posts, "user_id", a.get("id"))));
                item.put("subscriber", String.valueOf(count(subs, "subscribe_to", a.get("id"))));
                item.put("subscribe_to", String.valueOf(count(subs, "user_id", a.get("id"))));
                item.put("is_subscribe", subscribes(r.seg(4), a.get("id")));
                out.add(item);
            }
        } else if (what.equals("top-contributors") || what.equals("most-active")) {
            List<Map<String, String>> all = where(accounts, a -> a.get("deleted") == null);
            List<Map<String, String>> counted = what.equals("most-active") ? comments : posts;
            all.sort((x, y) -> count(counted, "user_id", y.get("id")) - count(counted, "user_id", x.get("id")));
            for (Map<String, String> a : all.subList(0, Math.min(r.num(4), all.size())))
                out.add(map("username", a.get("username"), "profpict", a.get("profpict")));
        } else if (what.equals("search")) {
            String key = r.seg(5).toLowerCase();
            List<Map<String, String>> found = where(accounts, a -> a.get("deleted") == null && a.get("username").toLowerCase().contains(key));
            for (Map<String, String> a : slice(found, r.num(6), r.num(7)))
                out.add(map("id", a.get("id"), "username", a.get("username"), "profpict", a.get("profpict"),
                        "follower", String.valueOf(count(subs, "subscribe_to", a.get("id"))), "is_subscribe", subscribes(r.seg(4), a.get("id"))));
        } else if (what.equals("subscription")) {
            user(r, r.seg(4));
            for (Map<String, String> s : where(subs, s -> s.get("user_id").equals(r.seg(5)))) {
                Map<String, String> a = live(find(accounts, "id", s.get("subscribe_to")));
                if (a != null)
                    out.add(map("id", a.get("id"), "username", a.get("username"), "profpict", a.get("profpict"),
                            "is_subscribe", subscribes(r.seg(4), a.get("id")), "follower", String.valueOf(count(subs, "subscribe_to", a.get("id")))));
            }
        } else if (what.equals("all")) {
            JSONArray names = new JSONArray();
            for (Map<String, String> a : where(accounts, a -> a.get("deleted") == null))
                names.put(new JSONObject().put("username", a.get("username")));
            return names;
        } else throw new Fail(404, "no such path");
        return envelope(dev, out);
    }

    private Map<String, String> newAccount(String email, String password, String username, String isNew) {
        Map<String, String> a = map("id", next(), "email", email, "password", password, "username", username,
                "token", randomKey() + randomKey(), "refresh_token", randomKey() + randomKey(), "join_date", date(stamp()),
                "short_bio", "None", "marriage_status", "None", "line_id", "None", "instagram_id", "None", "location", "None",
                "profpict", "None", "is_active", "1", "is_blocked", "0", "is_new", isNew);
        accounts.add(a);
        return a;
    }

    private String account(String dev, Map<String, String> a, String isNew) throws Exception {
        Map<String, String> o = new LinkedHashMap<>();
        for (String f : ACCOUNT_FIELDS) o.put(f, a.get(f));
        o.put("posts", String.valueOf(count(posts, "user_id", a.get("id"))));
        o.put("subscriber", String.valueOf(count(subs, "subscribe_to", a.get("id"))));
        o.put("subscribe_to", String.valueOf(count(subs, "user_id", a.get("id"))));
        if (isNew != null) o.put("is_new", isNew);
        return object(dev, o);
    }

    private Map<String, String> byEmail(String email) {
        return find(accounts, a -> a.get("email").equalsIgnoreCase(String.valueOf(email)));
    }

    private String subscribes(String viewer, String to) {
        return find(subs, s -> s.get("user_id").equals(viewer) && s.get("subscribe_to").equals(to)) == null ? "0" : "1";
    }

    private Object subscribe(Req r) throws Exception {
        known(r.f("device_id"));
        Map<String, String> a = user(r, r.f("user_id")), to = live(find(accounts, "id", r.f("subscribe_to")));
        if (to == null || to == a) throw new Fail(404, "no such account");
        if (subscribes(a.get("id"), to.get("id")).equals("0")) subs.add(map("user_id", a.get("id"), "subscribe_to", to.get("id")));
        return ok();
    }

    private Object report(Req r) throws Exception {
        spend(r.f("token"));
        known(r.f("device_id"));
        Map<String, String> a = user(r, r.f("user_id"));
        reports.add(map("user_id", a.get("id"), "type", r.f("type"), "description", r.plain("description"),
                "post_id", r.f("post_id"), "app_version", r.f("app_version"), "phone_version", r.f("phone_version")));
        return ok();
    }

    // ---- posts, reactions, comments, notifications, activity

    private Object createPost(Req r) throws Exception {
        spend(r.f("token"));
        String dev = known(r.f("device_id"));
        Map<String, String> a = user(r, r.f("user_id"));
        if (find(categories, "id", r.f("category_id")) == null) throw new Fail(400, "no such category");
        Map<String, String> p = map("id", next(), "user_id", a.get("id"), "title", r.plain("title"), "image", r.f("image"),
                "image_height", String.valueOf(Integer.parseInt(r.f("image_height"))),
                "image_width", String.valueOf(Integer.parseInt(r.f("image_width"))), "category_id", r.f("category_id"),
                "created_at", date(stamp()), "hot_date", "None", "feature_date", "None", "shares", "0");
        posts.add(p);
        log(a.get("id"), "post", p.get("id"));
        return object(dev, map("uid", p.get("id")));
    }

    /** Every GET under api/posts/: the feeds, one post, a user's posts, search and comments. */
    private Object postList(Req r) throws Exception {
        List<String> a = new ArrayList<>(r.s.subList(2, r.s.size()));
        boolean noAuth = a.get(0).equals("no-auth"), newer = a.get(a.size() - 1).equals("update");
        if (noAuth) a.remove(0);
        if (newer) a.remove(a.size() - 1);
        String kind = a.get(0), post = a.size() > 1 ? a.get(1) : "";
        List<Map<String, String>> src = where(posts, p -> p.get("deleted") == null);
        if (kind.equals("get-comments")) {
            List<Map<String, String>> list = where(comments, c -> c.get("post_id").equals(post));
            if (newer) { // polled without a device: plain values, the oldest after the cursor first
                List<Map<String, String>> after = page(list, "id", a.get(2), list.size(), true);
                Collections.reverse(after);
                return envelope(null, commentItems(after.subList(0, Math.min(Integer.parseInt(a.get(3)), after.size()))));
            }
            List<String> rest = a.subList(noAuth ? 3 : 4, a.size());
            return envelope(known(a.get(2)), commentItems(page(list, "id", rest.isEmpty() ? null : rest.get(0),
                    rest.isEmpty() ? 10 : Integer.parseInt(rest.get(1)), false)));
        }
        String owner = kind.equals("user") ? a.remove(1) : null, dev = known(a.get(1)), viewer = noAuth ? null : a.get(2);
        List<String> rest = a.subList(noAuth ? 2 : 3, a.size());
        List<Map<String, String>> out;
        switch (kind) {
            case "hot":
            case "featured":
                String date = kind.equals("hot") ? "hot_date" : "feature_date";
                out = page(where(src, p -> !p.get(date).equals("None")), date, rest.size() > 1 ? rest.get(1) : null,
                        Integer.parseInt(rest.get(0)), newer);
                break;
            case "grass":
                out = page(src, "id", rest.get(0), Integer.parseInt(rest.get(1)), newer);
                break;
            case "user":
                out = page(where(src, p -> p.get("user_id").equals(owner)), "id", rest.get(0), Integer.parseInt(rest.get(1)), newer);
                break;
            case "subscribe":
                user(r, viewer);
                out = page(where(src, p -> subscribes(viewer, p.get("user_id")).equals("1")), "id", rest.get(0),
                        Integer.parseInt(rest.get(1)), newer);
                break;
            case "category":
                out = page(where(src, p -> p.get("category_id").equals(rest.get(0))), "id", rest.get(1),
                        Integer.parseInt(rest.get(2)), newer);
                break;
            case "search":
                String word = rest.get(0).toLowerCase();
                out = slice(page(where(src, p -> p.get("title").toLowerCase().contains(word)), "id", null, Integer.MAX_VALUE, false),
                        Integer.parseInt(rest.get(1)), Integer.parseInt(rest.get(2)));
                break;
            case "retrieve":
                out = where(src, p -> p.get("id").equals(rest.get(0)));
                break;
            default:
                throw new Fail(404, "no such path");
        }
        List<Map<String, String>> items = new ArrayList<>();
        for (Map<String, String> p : out) {
            Map<String, String> u = find(accounts, "id", p.get("user_id")), like = likeOf(p.get("id"), viewer);
            items.add(map("id", p.get("id"), "title", p.get("title"), "image", p.get("image"), "image_height", p.get("image_height"),
                    "image_width", p.get("image_width"), "likes_count", String.valueOf(count(likes, "post_id", p.get("id"))),
                    "comment_count", String.valueOf(count(comments, "post_id", p.get("id"))), "created_at", p.get("created_at"),
                    "hot_date", p.get("hot_date"), "feature_date", p.get("feature_date"), "username", u.get("username"),
                    "user_id", u.get("id"), "profpict", u.get("profpict"), "reaction", like == null ? "None" : like.get("type")));
        }
        return envelope(dev, items);
    }

    /** Newest first, at most n; with a cursor only the rows after it (newer) or before it (older). "0" is no cursor. */
    private static List<Map<String, String>> page(List<Map<String, String>> src, String key, String cursor, int n, boolean newer) {
        boolean byId = key.equals("id");
        List<Map<String, String>> out = where(src, p -> cursor == null || (byId && cursor.equals("0"))
                || (newer ? compare(p.get(key), cursor, byId) > 0 : compare(p.get(key), cursor, byId) < 0));
        out.sort((x, y) -> compare(y.get(key), x.get(key), byId));
        return out.subList(0, Math.min(n, out.size()));
    }

    private static int compare(String a, String b, boolean numbers) {
        return numbers ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
    }

    private static <T> List<T> slice(List<T> list, int limit, int offset) {
        return list.subList(Math.min(offset, list.size()), Math.min(offset + limit, list.size()));
    }

    private Object like(Req r) throws Exception {
        spend(r.f("token"));
        known(r.f("device_id"));
        Map<String, String> a = user(r, r.f("user_id")), p = livePost(r.f("post_id")), old = likeOf(p.get("id"), a.get("id"));
        String type = r.f("type") == null || r.f("type").isEmpty() ? "LAUGH" : r.f("type");
        if (old != null) {
            old.put("type", type);
        } else {
            likes.add(map("post_id", p.get("id"), "user_id", a.get("id"), "type", type));
            notify(p, a, a.get("username") + " reacted to your post");
            log(a.get("id"), "like", p.get("id"));
            promote(p);
        }
        return ok();
    }

    private Object comment(Req r) throws Exception {
        spend(r.f("token"));
        String dev = known(r.f("device_id")), text = r.plain("description");
        Map<String, String> a = user(r, r.f("user_id")), p = livePost(r.f("post_id"));
        if (text == null || text.trim().isEmpty()) throw new Fail(400, "empty comment");
        Map<String, String> c = map("id", next(), "post_id", p.get("id"), "user_id", a.get("id"), "description", text,
                "created", String.valueOf(System.currentTimeMillis()));
        comments.add(c);
        notify(p, a, a.get("username") + " commented on your post: " + text);
        log(a.get("id"), "comment", p.get("id"));
        promote(p);
        return object(dev, map("uid", c.get("id")));
    }

    private List<Map<String, String>> commentItems(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> c : list) {
            Map<String, String> u = find(accounts, "id", c.get("user_id"));
            out.add(map("id", c.get("id"), "description", c.get("description"), "username", u.get("username"),
                    "profile_picture", u.get("profpict"), "age", String.valueOf((System.currentTimeMillis() - Long.parseLong(c.get("created"))) / 1000)));
        }
        return out;
    }

    private Map<String, String> likeOf(String post, String user) {
        return find(likes, l -> l.get("post_id").equals(post) && l.get("user_id").equals(user));
    }

    private Map<String, String> livePost(String id) {
        Map<String, String> p = find(posts, "id", id);
        if (p == null || p.get("deleted") != null) throw new Fail(404, "no such post");
        return p;
    }

    private void promote(Map<String, String> p) {
        int points = count(likes, "post_id", p.get("id")) + count(comments, "post_id", p.get("id")) + Integer.parseInt(p.get("shares"));
        if (points >= HOT_POINTS && p.get("hot_date").equals("None")) p.put("hot_date", date(stamp()));
        if (points >= FEATURED_POINTS && p.get("feature_date").equals("None")) p.put("feature_date", date(stamp()));
    }

    /** A reaction or comment on someone else's post tells its owner. */
    private void notify(Map<String, String> post, Map<String, String> from, String message) {
        if (!post.get("user_id").equals(from.get("id")))
            notifs.add(map("id", next(), "user_id", post.get("user_id"), "from_id", from.get("id"), "post_id", post.get("id"),
                    "message", message, "status", "false"));
    }

    private Object notifications(Req r) throws Exception {
        String dev = known(r.seg(3)), what = r.seg(2);
        Map<String, String> a = user(r, r.seg(4));
        List<Map<String, String>> mine = where(notifs, n -> n.get("user_id").equals(a.get("id")));
        if (what.equals("markallread")) {
            for (Map<String, String> n : mine) n.put("status", "true");
            return ok();
        }
        mine.sort((x, y) -> compare(y.get("id"), x.get("id"), true));
        if (what.equals("unread")) mine = where(mine, n -> n.get("status").equals("false"));
        else if (what.equals("get")) mine = slice(mine, r.num(5), r.num(6));
        else throw new Fail(404, "no such path");
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> n : mine) {
            Map<String, String> from = find(accounts, "id", n.get("from_id"));
            out.add(map("id", n.get("id"), "message", n.get("message"), "post_id", n.get("post_id"), "status", n.get("status"),
                    "image", find(posts, "id", n.get("post_id")).get("image"), "profile_picture", from.get("profpict"),
                    "username", from.get("username")));
        }
        return envelope(dev, out);
    }

    private void log(String user, String what, String post) {
        logs.add(map("id", next(), "user_id", user, "perihal", what, "post_id", post == null ? "0" : post,
                "created", String.valueOf(System.currentTimeMillis())));
    }

    private Object activity(Req r) throws Exception {
        Map<String, String> a = find(accounts, "token", r.q.get("access_token"));
        if (a == null || !a.get("id").equals(r.q.get("user_id"))) throw new Fail(401, "bad access token");
        String before = r.q.containsKey("log_id") ? r.q.get("log_id") : "0";
        // the entries that concern a post (the app's login entries have post_id 0)
        List<Map<String, String>> mine = page(where(logs, l -> l.get("user_id").equals(a.get("id")) && !l.get("post_id").equals("0")),
                "id", before, Integer.MAX_VALUE, false);
        JSONArray out = new JSONArray();
        for (Map<String, String> l : slice(mine, Integer.parseInt(r.q.get("limit")), Integer.parseInt(r.q.get("offset")))) {
            Map<String, String> p = find(posts, "id", l.get("post_id"));
            long age = (System.currentTimeMillis() - Long.parseLong(l.get("created"))) / 60000;
            JSONObject ago = new JSONObject();
            String[] units = {"years", "months", "days", "hours", "minutes"};
            long[] sizes = {525600, 43200, 1440, 60, 1};
            for (int i = 0; i < units.length && ago.length() == 0; i++)
                if (age >= sizes[i]) ago.put(units[i], age / sizes[i]);
            out.put(new JSONObject().put("perihal", l.get("perihal")).put("post_id", l.get("post_id"))
                    .put("username", p == null ? a.get("username") : find(accounts, "id", p.get("user_id")).get("username"))
                    .put("title", p == null ? "" : p.get("title")).put("image", p == null ? "" : p.get("image")).put("age", ago));
        }
        return out;
    }

    // ---- uploads (multipart/form-data: "file", "device_id" and the caller's fields)

    private Object upload(Req r) throws Exception {
        String type = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = "image.jpg";
        Pattern name = Pattern.compile("\\bname=\"([^\"]*)\""), filename = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : new String(r.raw, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(part.substring(0, Math.max(head, 0)));
            if (head < 0 || !m.find()) continue;
            byte[] content = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(ISO_8859_1);
            if (m.group(1).equals("file")) {
                file = content;
                Matcher fm = filename.matcher(part.substring(0, head));
                if (fm.find()) fileName = fm.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
            } else {
                fields.put(m.group(1), new String(content, UTF_8));
            }
        }
        known(fields.get("device_id"));
        Map<String, String> a = live(find(accounts, "token", fields.get("auth")));
        if (a == null) throw new Fail(401, "not signed in");
        if (file == null) throw new Fail(400, "no file");
        String stored = "img" + next() + "_" + fileName;
        files.put(a.get("username") + "/" + stored, file);
        return new JSONObject().put("image", stored);
    }

    // ---- news feeds and their comments (plain JSON)

    private Object newsList(Req r) throws Exception {
        boolean browse = r.seg(3).equals("browse");
        List<Map<String, String>> list = new ArrayList<>(news);
        if (browse) {
            list.sort((x, y) -> compare(y.get("id"), x.get("id"), true));
            list = slice(list, r.num(4), r.num(5));
        } else {
            list = where(list, n -> !n.get("id").equals(r.seg(4)));
            list.sort((x, y) -> compare(y.get("page_views"), x.get("page_views"), true));
            list = slice(list, r.num(5), 0);
        }
        JSONArray out = new JSONArray();
        for (Map<String, String> n : list) {
            JSONObject o = new JSONObject().put("id", n.get("id")).put("post_title", n.get("post_title"))
                    .put("post_name", n.get("post_name")).put("featured_image", n.get("featured_image"));
            if (browse)
                o.put("page_views", Long.parseLong(n.get("page_views"))).put("comment_count", count(newsComments, "post_id", n.get("id")));
            out.put(o);
        }
        return out;
    }

    /** Publishes an article, as the news site would; returns its id. */
    public String publishNews(String title, int pageViews) {
        String id = String.valueOf(news.size() + 1), name = title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
        news.add(map("id", id, "post_title", title, "post_name", name, "featured_image",
                "http://news-site.example/uploads/" + name + ".jpg", "page_views", String.valueOf(pageViews)));
        return id;
    }

    private Object newsComment(Req r) throws Exception {
        spend(r.plain("token"));
        known(r.plain("device_id"));
        if (r.key.equals("POST api/comments/comment")) {
            Map<String, String> a = user(r, r.plain("user_id"));
            String post = r.plain("post_id"), parent = r.plain("reply_to") == null ? "0" : r.plain("reply_to"), text = r.plain("comments");
            if (find(news, "id", post) == null) throw new Fail(404, "no such article");
            if (!parent.equals("0") && find(newsComments, "id", parent) == null) throw new Fail(404, "no such comment");
            if (text == null || text.trim().isEmpty()) throw new Fail(400, "empty comment");
            Map<String, String> c = map("id", next(), "post_id", post, "user_id", a.get("id"), "comments", text,
                    "created_at", date(stamp()), "reply_to", parent);
            newsComments.add(c);
            return new JSONObject().put("id", c.get("id"));
        }
        boolean replies = r.seg(3).equals("reply");
        List<Map<String, String>> list = replies ? where(newsComments, c -> c.get("reply_to").equals(r.seg(4)))
                : where(newsComments, c -> c.get("post_id").equals(r.seg(4)) && c.get("reply_to").equals("0"));
        list.sort((x, y) -> compare(x.get("id"), y.get("id"), true) * (replies ? 1 : -1));
        JSONArray out = new JSONArray();
        for (Map<String, String> c : slice(list, r.num(5), r.num(6))) {
            JSONObject o = new JSONObject().put("id", c.get("id")).put("username", find(accounts, "id", c.get("user_id")).get("username"))
                    .put("comments", c.get("comments")).put("created_at", c.get("created_at"));
            out.put(replies ? o.put("reply_to", c.get("reply_to")) : o.put("replies", count(newsComments, "reply_to", c.get("id"))));
        }
        return out;
    }

    // ---- GCM device groups

    private Object gcm(Req r) throws Exception {
        // No Authorization or project_id header is checked here, whereas Google's GCM device group
        // endpoint rejects a request that lacks the sender's server key.
        if (r.key.startsWith("GET")) {
            String key = groupKeys.get(r.q.get("notification_key_name"));
            if (key == null) throw new Fail(400, "notification_key not found");
            return new JSONObject().put("notification_key", key);
        }
        String op = r.plain("operation"), name = r.plain("notification_key_name"), key = groupKeys.get(name);
        Set<String> ids = new LinkedHashSet<>();
        JSONArray given = r.body.optJSONArray("registration_ids");
        for (int i = 0; given != null && i < given.length(); i++) ids.add(given.getString(i));
        if ("create".equals(op)) {
            if (key != null) throw new Fail(400, "notification_key already exists");
            key = "APA91" + randomKey() + randomKey();
            groupKeys.put(name, key);
            groupIds.put(name, ids);
        } else if (key == null || !key.equals(r.plain("notification_key"))) {
            throw new Fail(400, "notification_key not found");
        } else if ("add".equals(op)) {
            groupIds.get(name).addAll(ids);
        } else if ("remove".equals(op)) {
            groupIds.get(name).removeAll(ids);
            if (groupIds.get(name).isEmpty()) {
                groupIds.remove(name);
                groupKeys.remove(name);
            }
        } else throw new Fail(400, "unknown operation");
        return new JSONObject().put("notification_key", key);
    }

    // ---- checks

    private String known(String dev) {
        if (dev == null || !devices.containsKey(dev)) throw new Fail(403, "unknown device");
        return dev;
    }

    private void spend(String token) {
        if (token == null || tokens.remove(token) == null) throw new Fail(403, "bad token");
    }

    /** The signed-in account of the Bearer header, which must be the given one (when given). */
    private Map<String, String> user(Req r, String id) {
        Map<String, String> a = live(find(accounts, "token", r.bearer()));
        if (a == null || (id != null && !id.equals(a.get("id")))) throw new Fail(401, "not signed in");
        return a;
    }

    private static Map<String, String> live(Map<String, String> a) {
        return a == null || a.get("deleted") != null ? null : a;
    }

    // ---- replies: an object or an envelope, fields AES-encrypted with a fresh key wrapped for the device

    private String object(String dev, Map<String, String> fields) throws Exception {
        String key = randomKey();
        JSONObject o = new JSONObject().put("private", rsaWrap(dev, key));
        for (Map.Entry<String, String> e : fields.entrySet()) o.put(e.getKey(), aesEncrypt(key, e.getValue()));
        return o.toString();
    }

    /** [{"private": key}, [items]]; without a device the key is "" and the values plain. */
    private String envelope(String dev, List<Map<String, String>> items) throws Exception {
        String key = dev == null ? null : randomKey();
        JSONArray list = new JSONArray();
        for (Map<String, String> item : items) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, String> e : item.entrySet())
                o.put(e.getKey(), key == null ? String.valueOf(e.getValue()) : aesEncrypt(key, e.getValue()));
            list.put(o);
        }
        return new JSONArray().put(new JSONObject().put("private", key == null ? "" : rsaWrap(dev, key))).put(list).toString();
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    // ---- crypto

    private String rsaWrap(String dev, String key) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.ENCRYPT_MODE, devices.get(known(dev)));
        return Base64.getEncoder().encodeToString(c.doFinal(key.getBytes(UTF_8)));
    }

    private static String rsaUnwrap(String wrapped) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(wrapped)), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String aesEncrypt(String key, String value) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] data = c.doFinal(String.valueOf(value == null ? "" : value).getBytes(UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + data.length);
        System.arraycopy(data, 0, out, 16, data.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** Base64(IV16 || AES-CBC); anything that does not decrypt (or no key) comes back as it is. */
    private static String aesDecrypt(String key, String value) {
        try {
            byte[] all = Base64.getDecoder().decode(value.replaceAll("\\s", ""));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"), new IvParameterSpec(all, 0, 16));
            return new String(c.doFinal(all, 16, all.length - 16), UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    private static String randomKey() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    // ---- small helpers

    private String next() {
        return String.valueOf(++seq);
    }

    /** Strictly increasing milliseconds, so date cursors never tie. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static List<Map<String, String>> rows(String[] keys, String... values) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; i < values.length; i += keys.length) {
            Map<String, String> m = new LinkedHashMap<>();
            for (int j = 0; j < keys.length; j++) m.put(keys[j], values[i + j]);
            out.add(m);
        }
        return out;
    }

    private static List<Map<String, String>> where(List<Map<String, String>> rows, Predicate<Map<String, String>> test) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) if (test.test(row)) out.add(row);
        return out;
    }

    private static Map<String, String> find(List<Map<String, String>> rows, Predicate<Map<String, String>> test) {
        List<Map<String, String>> found = where(rows, test);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        return value == null ? null : find(rows, row -> value.equals(row.get(key)));
    }

    /** Rows whose key holds the value (deleted posts left out). */
    private static int count(List<Map<String, String>> rows, String key, String value) {
        return where(rows, row -> value.equals(row.get(key)) && row.get("deleted") == null).size();
    }

    private static String decode(String s) throws Exception {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
