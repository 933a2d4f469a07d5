// Stand-in for the ad SDK's ad server (appconf, appimp, ad, imp, click, conv): in-memory ads, records what it is sent.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * Listens on 127.0.0.1 at the SDK's DEV ports, 5000 (/ad) to 5005 (/appconf); every port answers
 * every path. Images are served under /img/. Run alone: java -cp target/test-classes adserver.AdServer
 */
public class AdServer implements HttpHandler {
	public static final String HOST = "127.0.0.1";
	public static final int FIRST_PORT = 5000, LAST_PORT = 5005;
	private static final String[] CLICK_KEYS = { "ad_id", "advertiser_id", "dat", "url_scheme", "conv_type",
			"redirect_url", "session_id" };

	/** The app conf; "refresh" is the icon refresh map (seconds). */
	public final Map<String, Object> refresh = map("Default", 30, "Minimum", 10, "Maximum", 120);
	public final Map<String, Object> appConf = map("http_timeout", 10, "appconf_retry_interval", 5,
			"IconAdConf", map("maxNum", 4, "refresh", refresh, "width", 80, "height", 100, "imgWidth", 57,
					"imgHeight", 57, "textWidth", 0, "textHeight", 0, "textPadding", 2, "textFontSize", 10));
	/** Icon ads (ad_type 2), in-stream ads per adspot_id (ad_type 5), wall ads (ad_type 0). */
	public final List<Map<String, Object>> iconAds = new CopyOnWriteArrayList<Map<String, Object>>();
	public final Map<String, List<Map<String, Object>>> instreamAds = new ConcurrentHashMap<String, List<Map<String, Object>>>();
	public final List<Map<String, Object>> wallAds = new CopyOnWriteArrayList<Map<String, Object>>();

	private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<String, List<Map<String, String>>>();
	private final Map<String, Integer> failures = new ConcurrentHashMap<String, Integer>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public AdServer() {
		iconAds.add(ad("101", "7", "0", "com.example.game", "creative_url", "/img/icon101.png", "title", "Example Game"));
		iconAds.add(ad("102", "8", "1", "com.example.news", "creative_url", "/img/icon102.png", "title", "Example News"));
		instreamAds.put("zone1", new CopyOnWriteArrayList<Map<String, Object>>(Arrays.asList(
				ad("201", "9", "1", "com.example.shop", "position", 2, "visual_format", "photo_bottom",
						"advertiser_name", "Example Shop", "text", "Seeds and tools for your garden",
						"icon_url", "/img/icon201.png", "image_url", "/img/main201.png"),
				ad("202", "10", "0", "com.example.travel", "position", 6, "visual_format", "web",
						"html", "<p>Example Travel: trips for two</p>", "width", 320, "height", 50))));
		instreamAds.put("zone2", new CopyOnWriteArrayList<Map<String, Object>>(Arrays.asList(
				ad("401", "13", "1", "com.example.books", "position", 3, "visual_format", "thumbnail_small",
						"advertiser_name", "Example Books", "text", "A new story every week",
						"icon_url", "/img/icon401.png", "image_url", "/img/main401.png"))));
		wallAds.add(ad("301", "11", "0", "com.example.puzzle", "title", "Example Puzzle"));
		wallAds.add(ad("302", "12", "1", "com.example.music", "title", "Example Music"));
	}

	public static void main(String[] args) throws IOException {
		new AdServer().start();
		System.out.println("ad server on " + HOST + ":" + FIRST_PORT + "-" + LAST_PORT);
	}

	public AdServer start() throws IOException {
		for (int port = FIRST_PORT; port <= LAST_PORT; port++) {
			HttpServer server = HttpServer.create(new InetSocketAddress(HOST, port), 0);
			server.createContext("/", this);
			server.start();
			servers.add(server);
		}
		return this;
	}

	public void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	/** The next {@code times} requests to {@code path} get a 500. */
	public void fail(String path, int times) {
		failures.put(path, times);
	}

	/** The query parameters of each request to {@code path} so far, oldest first. */
	public List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = received.get(path);
		return list == null ? Collections.<Map<String, String>>emptyList() : list;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		if (path.startsWith("/img/")) {
			reply(exchange, 200, "image/png", png());
			return;
		}
		received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<Map<String, String>>()).add(query);
		Integer fails = failures.get(path);
		if (fails != null && fails > 0) {
			failures.put(path, fails - 1);
			reply(exchange, 500, "text/plain", bytes("error"));
			return;
		}
		if (path.equals("/appconf")) {
			reply(exchange, 200, "application/json", bytes(json(appConf)));
		} else if (path.equals("/ad")) {
			ad(exchange, query, base);
		} else if (path.equals("/click") && !"beacon".equals(query.get("mode"))) {
			// a click opened in the browser goes on to the ad's page
			exchange.getResponseHeaders().set("Location", query.get("redirect_url"));
			reply(exchange, 302, "text/plain", new byte[0]);
		} else if (Arrays.asList("/appimp", "/imp", "/click", "/conv").contains(path)) {
			reply(exchange, 200, "text/plain", bytes("OK"));
		} else {
			reply(exchange, 404, "text/plain", bytes("not found"));
		}
	}

	private void ad(HttpExchange exchange, Map<String, String> query, String base) throws IOException {
		String type = String.valueOf(query.get("ad_type"));
		if (type.equals("0")) {
			StringBuilder html = new StringBuilder("<html><body><ul>\n");
			for (Map<String, Object> ad : wallAds) {
				// a link to the ad carries its click fields, which the SDK reads when it is tapped
				StringBuilder link = new StringBuilder();
				for (String key : CLICK_KEYS) {
					link.append(link.length() == 0 ? "appdavis://wall?" : "&amp;").append(key).append('=')
							.append(URLEncoder.encode((String) ad.get(key), "UTF-8"));
				}
				html.append("<li><a href=\"").append(link).append("\">")
						.append(ad.get("title")).append("</a></li>\n");
			}
			reply(exchange, 200, "text/html", bytes(html.append("</ul></body></html>\n").toString()));
			return;
		}
		List<Map<String, Object>> ads = new ArrayList<Map<String, Object>>();
		int number = query.containsKey("number") ? Integer.parseInt(query.get("number")) : Integer.MAX_VALUE;
		List<Map<String, Object>> held = type.equals("2") ? iconAds
				: type.equals("5") ? instreamAds.get(query.get("adspot_id")) : null;
		if (held == null) {
			reply(exchange, 400, "text/plain", bytes("unknown ad_type or adspot_id"));
			return;
		}
		String[] positions = query.containsKey("positions") && !query.get("positions").isEmpty()
				? query.get("positions").split(",") : new String[0];
		for (Map<String, Object> ad : held) {
			if (ads.size() == number) {
				break;
			}
			Map<String, Object> copy = new LinkedHashMap<String, Object>(ad);
			for (String key : new String[] { "creative_url", "icon_url", "image_url" }) {
				if (copy.containsKey(key)) {
					copy.put(key, base + copy.get(key));
				}
			}
			if (ads.size() < positions.length) {
				copy.put("position", Integer.parseInt(positions[ads.size()].trim()));
			}
			ads.add(copy);
		}
		if (type.equals("5") && ads.isEmpty()) {
			// the SDK takes an empty body as "no in-stream ads"
			reply(exchange, 200, "application/json", new byte[0]);
			return;
		}
		reply(exchange, 200, "application/json", bytes(json(map("ads", ads))));
	}

	/** An ad: its click fields, then the pairs of fields of its kind. */
	private static Map<String, Object> ad(String id, String advertiser, String convType, String pkg, Object... more) {
		Map<String, Object> ad = map("ad_id", id, "advertiser_id", advertiser, "dat", "dat-" + id,
				"url_scheme", pkg, "conv_type", convType, "redirect_url", "https://store.example/apps/" + pkg,
				"session_id", "session-" + id);
		ad.putAll(map(more));
		return ad;
	}

	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> map = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static String json(Object value) {
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) value) {
				sb.append(sb.length() > 1 ? "," : "").append(json(item));
			}
			return sb.append(']').toString();
		}
		if (value instanceof String) {
			return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return String.valueOf(value);
	}

	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	/** A small solid image, so every ad image decodes. */
	private static byte[] png() throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 16; y++) {
				image.setRGB(x, y, 0x3F51B5);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] bytes(String s) throws UnsupportedEncodingException {
		return s.getBytes("UTF-8");
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
