/*
 * Stands in for the app builder's content server (api.builder.example and the other names in
 * stubs/hosts), which cannot be had: the settings the app starts from, its sections
 * (controllers), the category lists and the image CDN.
 *
 * Every answer is computed from the request and the content store
 * <stubs.dir>/content/store.json (+ content/images/), nothing is canned:
 * - GET /v2/getsettings.php?userid=&dbtimestamp=&... - settings changed after dbtimestamp
 *   (all for 0), keys deleted after it, all controllers when one changed after it (else []),
 *   beacons, booking_settings, and timestamp = the newest change in the store.
 * - GET /v2/getcategories.php?userid=&component=&parent_id=&hasicon= - the categories of
 *   that component under that parent as a list answer {"data":[...],"next":"EOF","deleted":[]}.
 * - GET /cdn/<user_id>/<W>x<H>[c]/<file> - a store image, as stored for 0x0, else
 *   scaled (a 0 side keeps the aspect; c = cropped to W x H).
 * An unknown user id answers 404. HTTP listens on 127.0.0.1:80, HTTPS on 127.0.0.1:443 with the
 * PKCS12 keystore named by the system property stubs.keystore (password "changeit"); HTTPS is
 * skipped when that keystore is absent.
 */
package stubs.host;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ContentServer {

	/** One service: the reply to a request on its path. */
	private interface Service {
		Reply answer(String path, Map<String, String> query) throws IOException;
	}

	/** Status, content type and body of a reply. */
	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		private Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		/** JSON answer; private-use glyph codes (category icons) go out as backslash-u escapes. */
		private static Reply json(JsonElement element) {
			StringBuilder json = new StringBuilder();
			for (char c : GSON.toJson(element).toCharArray()) {
				if (c >= 0xE000 && c <= 0xF8FF)
					json.append(String.format("\\u%04x", (int) c));
				else
					json.append(c);
			}
			return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
		}

		private static Reply notFound() {
			return new Reply(404, "text/plain", "not found".getBytes(UTF_8));
		}
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern CDN_PATH = Pattern.compile("/cdn/([^/]+)/(\\d+)x(\\d+)(c?)/([^/]+)");
	private static final String PASSWORD = "changeit";

	private static ContentServer sInstance;

	private final File mDir;
	private final JsonObject mStore;
	private final ExecutorService mPool;
	private final HttpServer mHttp;
	private final HttpsServer mHttps;

	/** Starts the server (once per JVM; later calls return the running one). */
	public static synchronized ContentServer start() throws IOException {
		if (sInstance == null)
			sInstance = new ContentServer();
		return sInstance;
	}

	private ContentServer() throws IOException {
		mDir = new File(System.getProperty("stubs.dir", "stubs"), "content");
		try (Reader in = new InputStreamReader(new FileInputStream(new File(mDir, "store.json")), UTF_8)) {
			mStore = JsonParser.parseReader(in).getAsJsonObject();
		}
		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		});
		mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mHttp.setExecutor(mPool);
		mHttps = createHttps();

		add("/v2/getsettings.php", this::settings);
		add("/v2/getcategories.php", this::categories);
		add("/cdn/", this::image);

		mHttp.start();
		if (mHttps != null)
			mHttps.start();
	}

	public void stop() {
		synchronized (ContentServer.class) {
			if (sInstance == this)
				sInstance = null;
		}
		mHttp.stop(0);
		if (mHttps != null)
			mHttps.stop(0);
		mPool.shutdownNow();
	}

	/** Serves the path (and all below it) with the service, over HTTP and HTTPS. */
	private void add(String path, Service service) {
		HttpHandler handler = exchange -> handle(exchange, service);
		mHttp.createContext(path, handler);
		if (mHttps != null)
			mHttps.createContext(path, handler);
	}

	/**
	 * Changes the value of a served setting (or adds it as a text setting) and marks it updated
	 * after every change so far, so the next getsettings with an older dbtimestamp carries it.
	 */
	public synchronized void setSetting(String key, String value) {
		long updated = Math.max(System.currentTimeMillis() / 1000, newest() + 1);
		JsonArray settings = mStore.getAsJsonArray("settings");
		JsonObject setting = null;
		for (JsonElement e : settings) {
			if (key.equals(text(e, "key")))
				setting = e.getAsJsonObject();
		}
		if (setting == null) {
			setting = new JsonObject();
			setting.addProperty("key", key);
			setting.addProperty("type", "text");
			settings.add(setting);
		}
		setting.addProperty("value", value);
		setting.addProperty("updated", updated);
		JsonArray deleted = mStore.getAsJsonArray("deleted_settings");
		for (int i = deleted.size() - 1; i >= 0; i--) {
			if (key.equals(text(deleted.get(i), "key")))
				deleted.remove(i);
		}
	}

	/** getsettings: what changed in the store after dbtimestamp. */
	private synchronized Reply settings(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		long since = 0;
		try {
			since = Long.parseLong(query.get("dbtimestamp"));
		} catch (NumberFormatException e) {
			// absent or not a number: everything
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("timestamp", newest());

		JsonArray settings = new JsonArray();
		for (JsonElement e : mStore.getAsJsonArray("settings")) {
			if (time(e, "updated") > since) {
				JsonObject setting = new JsonObject();
				for (String field : new String[] { "key", "value", "type" })
					setting.add(field, e.getAsJsonObject().get(field));
				settings.add(setting);
			}
		}
		answer.add("settings", settings);

		JsonArray deleted = new JsonArray();
		for (JsonElement e : mStore.getAsJsonArray("deleted_settings")) {
			if (time(e, "deleted") > since)
				deleted.add(text(e, "key"));
		}
		answer.add("deleted_settings", deleted);

		JsonArray controllers = new JsonArray();
		if (newestOf("controllers", "updated") > since) {
			for (JsonElement e : mStore.getAsJsonArray("controllers"))
				controllers.add(row(e));
		}
		answer.add("controllers", controllers);
		answer.add("beacons", mStore.get("beacons"));
		answer.add("booking_settings", mStore.get("booking_settings"));
		return Reply.json(answer);
	}

	/** getcategories: the rows of a component under one parent (root "0"). */
	private synchronized Reply categories(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		String component = query.getOrDefault("component", "");
		String parent = query.getOrDefault("parent_id", "0");
		JsonArray data = new JsonArray();
		for (JsonElement e : mStore.getAsJsonArray("categories")) {
			if (!component.equals(text(e, "component")) || !parent.equals(text(e, "parent_id")))
				continue;
			int children = 0;
			for (JsonElement c : mStore.getAsJsonArray("categories")) {
				if (component.equals(text(c, "component")) && text(e, "uniqueid").equals(text(c, "parent_id")))
					children++;
			}
			JsonObject row = row(e);
			row.addProperty("childrens", String.valueOf(children));
			if ("1".equals(query.get("hasicon")))
				row.addProperty("icon", String.valueOf((char) Integer.parseInt(text(e, "icon"), 16)));
			else
				row.remove("icon");
			data.add(row);
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		answer.addProperty("next", "EOF");
		answer.add("deleted", new JsonArray());
		return Reply.json(answer);
	}

	/** CDN: a store image, as stored (0x0) or scaled. */
	private Reply image(String path, Map<String, String> query) throws IOException {
		Matcher m = CDN_PATH.matcher(path);
		if (!m.matches() || !isUser(m.group(1)) || m.group(5).startsWith("."))
			return Reply.notFound();
		File file = new File(new File(mDir, "images"), m.group(5));
		if (!file.isFile())
			return Reply.notFound();
		String format = file.getName().toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpeg";
		int width = Integer.parseInt(m.group(2));
		int height = Integer.parseInt(m.group(3));
		if (width == 0 && height == 0)
			return new Reply(200, "image/" + format, Files.readAllBytes(file.toPath()));
		return new Reply(200, "image/" + format, scale(ImageIO.read(file), width, height, !m.group(4).isEmpty(), format));
	}

	/** The image drawn at w x h (a 0 side keeps the aspect); crop covers w x h and cuts the rest evenly. */
	private static byte[] scale(BufferedImage src, int w, int h, boolean crop, String format) throws IOException {
		int sw = src.getWidth(), sh = src.getHeight();
		if (w == 0)
			w = Math.max(1, Math.round((float) h * sw / sh));
		if (h == 0)
			h = Math.max(1, Math.round((float) w * sh / sw));
		int dw = w, dh = h;
		if (crop) {
			double f = Math.max((double) w / sw, (double) h / sh);
			dw = (int) Math.ceil(sw * f);
			dh = (int) Math.ceil(sh * f);
		}
		BufferedImage out = new BufferedImage(w, h,
				"png".equals(format) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, format, bytes);
		return bytes.toByteArray();
	}

	/** A store row as served: its fields, the `updated` time becoming the string column lastupdate. */
	private static JsonObject row(JsonElement stored) {
		JsonObject row = stored.getAsJsonObject().deepCopy();
		row.remove("updated");
		row.addProperty("lastupdate", String.valueOf(time(stored, "updated")));
		return row;
	}

	/** The newest change the settings answer covers: settings, deletions, controllers. */
	private long newest() {
		return Math.max(newestOf("settings", "updated"),
				Math.max(newestOf("deleted_settings", "deleted"), newestOf("controllers", "updated")));
	}

	private long newestOf(String list, String field) {
		long newest = 0;
		for (JsonElement e : mStore.getAsJsonArray(list))
			newest = Math.max(newest, time(e, field));
		return newest;
	}

	private boolean isUser(String userId) {
		return text(mStore, "user_id").equals(userId);
	}

	private static String text(JsonElement object, String field) {
		JsonElement value = object.getAsJsonObject().get(field);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static long time(JsonElement object, String field) {
		return object.getAsJsonObject().get(field).getAsLong();
	}

	private static void handle(HttpExchange exchange, Service service) throws IOException {
		Reply reply;
		try {
			reply = service.answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
		exchange.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			query.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
		return query;
	}

	/** HTTPS on 443 with the build's keystore, or null when there is none. */
	private HttpsServer createHttps() throws IOException {
		String path = System.getProperty("stubs.keystore");
		if (path == null || !new File(path).isFile())
			return null;
		try (InputStream in = new FileInputStream(path)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, PASSWORD.toCharArray());
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(managers.getKeyManagers(), null, null);
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.setExecutor(mPool);
			return server;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
