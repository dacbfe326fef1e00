/*
 * Stands in for the app builder's content server (api.builder.example and the other names in
 * stubs/hosts), which cannot be had: the settings the app starts from, its sections
 * (controllers), the category lists and the image CDN.
 *
 * Every answer is computed from the request and the content store
 * <stubs.dir>/content/store.json (+ content/images/), nothing is canned. The other *.json files
 * beside store.json add to it (their lists are appended, their objects merged, by name order):
 * - GET /v2/getsettings.php?userid=&dbtimestamp=&... - settings changed after dbtimestamp
 *   (all for 0), keys deleted after it, all controllers when one changed after it (else []),
 *   beacons, booking_settings, and timestamp = the newest change in the store.
 * - GET /v2/getcategories.php?userid=&component=&parent_id=&hasicon= - the categories of
 *   that component under that parent as a list answer {"data":[...],"next":"EOF","deleted":[]}.
 * - GET /cdn/<user_id>/<W>x<H>[c]/<file> - a store image, as stored for 0x0, else
 *   scaled (a 0 side keeps the aspect; c = cropped to W x H).
 * - GET /v2/<service>.php?userid=&... for a service the store's "lists" name: with uniqid=<id>
 *   the row of that uniqueid as an object (404 when there is none); else the rows whose fields
 *   match the request's parameters as the list's "filters" map them (parameter -> field; an
 *   absent or empty parameter does not filter), 10 a page (page=1..), as
 *   {"data":[...],"next":<url of the next page>|"EOF", + the list's other keys (deleted, ...)}.
 * - GET /v2/getinfopoint.php?userid=&section=&anonymous=1|usr=&pwd= - the store's infopoints
 *   whose in_section is the section (none: the top level) as a list answer; anonymous: only the
 *   public ones (public "1"), else usr/pwd must be one of the store's in4u_users (else 403).
 * - POST /v2/bbliverate/ userid, method, city, property_id, checkin_date, checkout_date
 *   (yyyy-MM-dd), pax - the booking site's rooms: getAvailableProperties: the store's hotels in
 *   that city with a room for pax people, {property_id, title, address, price of the cheapest
 *   such room for the stay}; getAvailableRooms: those rooms of one hotel, {room_id, title,
 *   description, price for the stay}; as {"data":[...]}, or {"data":[],"error":{code,message}}
 *   for dates that are not yyyy-MM-dd or a stay of no night.
 * - POST /v2/postpayment.php?userid= token, item_id, amount, currency, confirmation - a paid
 *   e-commerce product (a getproductsext row whose price in that currency is the amount) is
 *   recorded in the store's "payments" and answered {"vcode": code of that payment}; else 400.
 * POST bodies (form URL-encoded) add their fields to the query's.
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
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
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
	/** Rows a list page holds. */
	private static final int PAGE = 10;
	/** Query key under which the request's Host header is handed to the services. */
	private static final String HOST = " host";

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
		mStore = read(new File(mDir, "store.json"));
		File[] more = mDir.listFiles((dir, name) -> name.endsWith(".json") && !name.equals("store.json"));
		Arrays.sort(more);
		for (File file : more) {
			for (Map.Entry<String, JsonElement> e : read(file).entrySet()) {
				JsonElement mine = mStore.get(e.getKey());
				if (mine != null && mine.isJsonArray())
					mine.getAsJsonArray().addAll(e.getValue().getAsJsonArray());
				else if (mine != null && mine.isJsonObject())
					for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet())
						mine.getAsJsonObject().add(f.getKey(), f.getValue());
				else
					mStore.add(e.getKey(), e.getValue());
			}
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
		add("/v2/", this::list);
		add("/v2/getinfopoint.php", this::infoPoints);
		add("/v2/bbliverate/", this::rooms);
		add("/v2/postpayment.php", this::payment);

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

	/** A list service: one row by uniqid, or a page of the rows that match the filters. */
	private synchronized Reply list(String path, Map<String, String> query) {
		String service = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		JsonObject lists = mStore.getAsJsonObject("lists");
		if (!isUser(query.get("userid")) || lists == null || !lists.has(service))
			return Reply.notFound();
		JsonObject list = lists.getAsJsonObject(service);
		JsonArray rows = list.getAsJsonArray("rows");
		if (query.containsKey("uniqid")) {
			for (JsonElement row : rows) {
				if (query.get("uniqid").equals(text(row, "uniqueid")))
					return Reply.json(row);
			}
			return Reply.notFound();
		}
		JsonArray matching = new JsonArray();
		JsonObject filters = list.has("filters") ? list.getAsJsonObject("filters") : new JsonObject();
		for (JsonElement row : rows) {
			boolean match = true;
			for (Map.Entry<String, JsonElement> filter : filters.entrySet()) {
				String wanted = query.get(filter.getKey());
				if (wanted != null && !wanted.isEmpty() && !wanted.equals(text(row, filter.getValue().getAsString())))
					match = false;
			}
			if (match)
				matching.add(row);
		}
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(query.get("page")));
		} catch (NumberFormatException e) {
			// absent: the first page
		}
		JsonObject answer = new JsonObject();
		for (Map.Entry<String, JsonElement> e : list.entrySet()) {
			if (!e.getKey().equals("rows") && !e.getKey().equals("filters"))
				answer.add(e.getKey(), e.getValue());
		}
		JsonArray data = new JsonArray();
		for (int i = (page - 1) * PAGE; i < Math.min(matching.size(), page * PAGE); i++)
			data.add(matching.get(i));
		answer.add("data", data);
		String next = "EOF";
		if (matching.size() > page * PAGE) {
			StringBuilder url = new StringBuilder("http://" + query.get(HOST) + path + "?");
			for (Map.Entry<String, String> e : query.entrySet()) {
				if (!e.getKey().equals("page") && !e.getKey().equals(HOST))
					url.append(URLEncoder.encode(e.getKey(), UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), UTF_8)).append('&');
			}
			next = url.append("page=").append(page + 1).toString();
		}
		answer.addProperty("next", next);
		return Reply.json(answer);
	}

	/** getinfopoint: one section's info points, the public ones or an in4u member's. */
	private synchronized Reply infoPoints(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		boolean anonymous = "1".equals(query.get("anonymous"));
		boolean member = false;
		for (JsonElement user : array("in4u_users"))
			member |= text(user, "usr").equals(query.get("usr")) && text(user, "pwd").equals(query.get("pwd"));
		if (!anonymous && !member)
			return new Reply(403, "text/plain", "forbidden".getBytes(UTF_8));
		JsonArray data = new JsonArray();
		for (JsonElement row : array("infopoints")) {
			if (text(row, "in_section").equals(query.getOrDefault("section", "")) && (!anonymous || "1".equals(text(row, "public"))))
				data.add(row);
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		answer.addProperty("next", "EOF");
		answer.add("deleted", new JsonArray());
		return Reply.json(answer);
	}

	/** The booking site's hotels and rooms for a stay. */
	private synchronized Reply rooms(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		boolean hotels = "getAvailableProperties".equals(query.get("method"));
		if (!hotels && !"getAvailableRooms".equals(query.get("method")))
			return Reply.notFound();
		JsonObject answer = new JsonObject();
		JsonArray data = new JsonArray();
		answer.add("data", data);
		long nights;
		int pax;
		try {
			nights = ChronoUnit.DAYS.between(LocalDate.parse(query.get("checkin_date")), LocalDate.parse(query.get("checkout_date")));
			pax = Integer.parseInt(query.get("pax"));
		} catch (RuntimeException e) {
			nights = 0;
			pax = 0;
		}
		if (nights < 1 || pax < 1) {
			JsonObject error = new JsonObject();
			error.addProperty("code", "400");
			error.addProperty("message", "Invalid stay");
			answer.add("error", error);
			return Reply.json(answer);
		}
		for (JsonElement hotel : array("hotels")) {
			if (hotels ? !text(hotel, "city").equalsIgnoreCase(query.getOrDefault("city", ""))
					: !text(hotel, "property_id").equals(query.get("property_id")))
				continue;
			BigDecimal cheapest = null;
			for (JsonElement room : hotel.getAsJsonObject().getAsJsonArray("rooms")) {
				if (room.getAsJsonObject().get("capacity").getAsInt() < pax)
					continue;
				BigDecimal price = new BigDecimal(text(room, "rate")).multiply(BigDecimal.valueOf(nights));
				if (!hotels) {
					JsonObject row = new JsonObject();
					for (String field : new String[] { "room_id", "title", "description" })
						row.add(field, room.getAsJsonObject().get(field));
					row.addProperty("price", "€ " + price.setScale(2));
					data.add(row);
				}
				cheapest = cheapest == null || price.compareTo(cheapest) < 0 ? price : cheapest;
			}
			if (hotels && cheapest != null) {
				JsonObject row = new JsonObject();
				for (String field : new String[] { "property_id", "title", "address" })
					row.add(field, hotel.getAsJsonObject().get(field));
				row.addProperty("price", "€ " + cheapest.setScale(2));
				data.add(row);
			}
		}
		return Reply.json(answer);
	}

	/** postpayment: records a paid e-commerce product and answers its voucher code. */
	private synchronized Reply payment(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		for (JsonElement row : mStore.getAsJsonObject("lists").getAsJsonObject("getproductsext").getAsJsonArray("rows")) {
			JsonObject prices = row.getAsJsonObject().getAsJsonObject("prices");
			String currency = query.getOrDefault("currency", "").toUpperCase(Locale.ROOT);
			if (!text(row, "uniqueid").equals(query.get("item_id")) || prices == null || !prices.has(currency)
					|| query.getOrDefault("token", "").isEmpty() || query.getOrDefault("confirmation", "").isEmpty())
				continue;
			try {
				if (new BigDecimal(prices.get(currency).getAsString()).compareTo(new BigDecimal(query.get("amount"))) != 0)
					continue;
			} catch (RuntimeException e) {
				continue;
			}
			JsonObject payment = new JsonObject();
			for (String field : new String[] { "token", "item_id", "amount", "currency", "confirmation" })
				payment.addProperty(field, query.get(field));
			JsonArray payments = array("payments");
			payment.addProperty("vcode", String.format("TX%04d%s", payments.size() + 1,
					Integer.toHexString((query.get("token") + query.get("confirmation")).hashCode()).toUpperCase(Locale.ROOT)));
			payments.add(payment);
			mStore.add("payments", payments);
			JsonObject answer = new JsonObject();
			answer.add("vcode", payment.get("vcode"));
			return Reply.json(answer);
		}
		return new Reply(400, "text/plain", "no such sale".getBytes(UTF_8));
	}

	/** The payments recorded so far (postpayment), each with its vcode. */
	public synchronized JsonArray payments() {
		return array("payments").deepCopy();
	}

	/** A top-level array of the store, empty when there is none. */
	private JsonArray array(String name) {
		return mStore.has(name) ? mStore.getAsJsonArray(name) : new JsonArray();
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

	private static JsonObject read(File file) throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(file), UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	private static void handle(HttpExchange exchange, Service service) throws IOException {
		Reply reply;
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			query.putAll(query(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
			query.put(HOST, exchange.getRequestHeaders().getFirst("Host"));
			reply = service.answer(exchange.getRequestURI().getPath(), query);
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
			if (pair.isEmpty())
				continue;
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
