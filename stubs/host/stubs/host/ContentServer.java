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
 * - GET /v2/getplanner.php?uniqid=<slot>&token= - a slot of the booking planner (the list
 *   "getplanner") with the weekly slots of its course (activities) and, when it is bookable,
 *   booking_options: counts of the store's "course_bookings" and the status of the token's user;
 *   without uniqid a list page as above.
 * - POST /v2/bookingprovider.php task=userreservation|addusertoqueue|canceluserreservation|
 *   canceluserfromqueue, booking_id=<slot>, token= - makes or cancels the user's booking (or
 *   queue place) in "course_bookings"; answers {"data":{counts, message when one is made}} or
 *   {"error":{"code","message"}}.
 * - GET /v2/getbookedusers.php?instance_id=<slot>&token= - the others booked on the slot (name,
 *   surname) as a list answer.
 * - GET /v2/getuservouchers.php?vcode=&status=&token= - the token's voucher of that code as an
 *   object (404 for another user's); without vcode a list page of the list "getuservouchers".
 * - GET /getform.php?userid=&request_type= - the store's "forms" entry of that request type;
 *   POST /postform.php (its post_url) checks the required and e-mail fields, keeps the request in
 *   "form_requests" and answers {"code":200|201,"message"}.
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
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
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
		add("/v2/getplanner.php", this::planner);
		add("/v2/bookingprovider.php", this::booking);
		add("/v2/getbookedusers.php", this::bookedUsers);
		add("/v2/getuservouchers.php", this::vouchers);
		add("/getform.php", this::form);
		add("/postform.php", this::formRequest);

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

	/** A copy of what the store holds under key (e.g. what the app sent), null when nothing. */
	public synchronized JsonElement stored(String key) {
		return mStore.has(key) ? mStore.get(key).deepCopy() : null;
	}

	/** getplanner: one slot with its course's weekly slots and its booking state, else a list page. */
	private synchronized Reply planner(String path, Map<String, String> query) {
		JsonObject slot = slot(query.get("uniqid"));
		if (!query.containsKey("uniqid") || !isUser(query.get("userid")) || slot == null)
			return list(path, query);
		JsonObject answer = slot.deepCopy();
		answer.remove("places");
		JsonArray activities = new JsonArray();
		for (JsonElement e : mStore.getAsJsonObject("lists").getAsJsonObject("getplanner").getAsJsonArray("rows")) {
			if (text(e, "name").equals(text(slot, "name")) && text(e, "location_id").equals(text(slot, "location_id"))) {
				JsonObject activity = new JsonObject();
				for (String field : new String[] { "uniqueid", "weekday", "hour", "hour_stop", "area" })
					activity.add(field, e.getAsJsonObject().get(field));
				activities.add(activity);
			}
		}
		answer.add("activities", activities);
		if ("1".equals(text(slot, "is_bookable"))) {
			int[] counts = bookingCounts(slot);
			JsonObject booking = new JsonObject();
			JsonObject mine = myBooking(slot, query.get("token"));
			booking.addProperty("booking_id", text(slot, "uniqueid"));
			booking.addProperty("booked", String.valueOf(counts[0]));
			booking.addProperty("queue", String.valueOf(counts[1]));
			booking.addProperty("available", String.valueOf(counts[2]));
			booking.addProperty("user_status", mine == null ? "available" : text(mine, "status"));
			booking.addProperty("queue_position", mine == null ? "" : text(mine, "position"));
			answer.add("booking_options", booking);
		}
		return Reply.json(answer);
	}

	/** bookingprovider: the user's booking or queue place on a slot made or cancelled. */
	private synchronized Reply booking(String path, Map<String, String> query) {
		JsonObject slot = slot(query.get("booking_id"));
		String token = query.getOrDefault("token", "");
		if (!isUser(query.get("userid")) || slot == null || !"1".equals(text(slot, "is_bookable")))
			return bookingError("404", "This course cannot be booked.");
		if (token.isEmpty() || token.equals("null"))
			return bookingError("401", "Please log in to book.");
		JsonArray bookings = mStore.getAsJsonArray("course_bookings");
		JsonObject mine = myBooking(slot, token);
		String task = query.getOrDefault("task", "");
		String message = null;
		if (task.equals("userreservation") || task.equals("addusertoqueue")) {
			boolean full = bookingCounts(slot)[2] == 0;
			if (mine != null)
				return bookingError("409", "You are already on this course.");
			if (full != task.equals("addusertoqueue"))
				return bookingError("409", full ? "The course is full." : "There are free places: book one.");
			JsonObject booking = new JsonObject();
			booking.addProperty("instance_id", text(slot, "uniqueid"));
			booking.addProperty("token", token);
			booking.addProperty("status", full ? "enqueued" : "booked");
			bookings.add(booking);
			message = full ? "You joined the queue for " + text(slot, "name") + "." : "You are booked for " + text(slot, "name") + ".";
		} else if (task.equals("canceluserreservation") || task.equals("canceluserfromqueue")) {
			if (mine == null || !text(mine, "status").equals(task.equals("canceluserreservation") ? "booked" : "enqueued"))
				return bookingError("404", "There is nothing to cancel.");
			bookings.remove(mine.get("index").getAsInt());
		} else {
			return bookingError("400", "Unknown task.");
		}
		int[] counts = bookingCounts(slot);
		JsonObject data = new JsonObject();
		data.addProperty("reservation_count", String.valueOf(counts[0]));
		data.addProperty("queue_count", String.valueOf(counts[1]));
		data.addProperty("available_units", String.valueOf(counts[2]));
		data.addProperty("is_bookable", "1");
		data.addProperty("published", "1");
		if (message != null)
			data.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		return Reply.json(answer);
	}

	private static Reply bookingError(String code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		return Reply.json(answer);
	}

	/** getbookedusers: name and surname of the others booked on the slot. */
	private synchronized Reply bookedUsers(String path, Map<String, String> query) {
		JsonObject slot = slot(query.get("instance_id"));
		if (!isUser(query.get("userid")) || slot == null)
			return Reply.notFound();
		JsonArray data = new JsonArray();
		for (JsonElement e : mStore.getAsJsonArray("course_bookings")) {
			if (text(e, "instance_id").equals(text(slot, "uniqueid")) && text(e, "status").equals("booked")
					&& !text(e, "token").equals(query.getOrDefault("token", ""))) {
				JsonObject user = new JsonObject();
				user.addProperty("name", text(e, "name"));
				user.addProperty("surname", text(e, "surname"));
				data.add(user);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		answer.addProperty("next", "EOF");
		return Reply.json(answer);
	}

	/** The planner slot of that uniqueid, or null. */
	private JsonObject slot(String uniqueid) {
		JsonObject lists = mStore.getAsJsonObject("lists");
		if (uniqueid == null || lists == null || !lists.has("getplanner"))
			return null;
		for (JsonElement e : lists.getAsJsonObject("getplanner").getAsJsonArray("rows")) {
			if (uniqueid.equals(text(e, "uniqueid")))
				return e.getAsJsonObject();
		}
		return null;
	}

	/** Booked, queued and free places of a slot. */
	private int[] bookingCounts(JsonObject slot) {
		int booked = 0, queued = 0;
		for (JsonElement e : mStore.getAsJsonArray("course_bookings")) {
			if (text(e, "instance_id").equals(text(slot, "uniqueid"))) {
				if (text(e, "status").equals("booked"))
					booked++;
				else
					queued++;
			}
		}
		return new int[] { booked, queued, Math.max(0, Integer.parseInt(text(slot, "places")) - booked) };
	}

	/** The token's booking on the slot with its index and queue position, or null. */
	private JsonObject myBooking(JsonObject slot, String token) {
		JsonArray bookings = mStore.getAsJsonArray("course_bookings");
		int position = 0;
		for (int i = 0; i < bookings.size(); i++) {
			JsonObject e = bookings.get(i).getAsJsonObject();
			if (!text(e, "instance_id").equals(text(slot, "uniqueid")))
				continue;
			if (text(e, "status").equals("enqueued"))
				position++;
			if (token != null && !token.isEmpty() && token.equals(text(e, "token"))) {
				JsonObject mine = e.deepCopy();
				mine.addProperty("index", i);
				mine.addProperty("position", String.valueOf(position));
				return mine;
			}
		}
		return null;
	}

	/** getuservouchers: the token's voucher of a code as an object, else a list page. */
	private synchronized Reply vouchers(String path, Map<String, String> query) {
		if (!query.containsKey("vcode"))
			return list(path, query);
		JsonObject lists = mStore.getAsJsonObject("lists");
		if (!isUser(query.get("userid")) || lists == null || !lists.has("getuservouchers"))
			return Reply.notFound();
		for (JsonElement e : lists.getAsJsonObject("getuservouchers").getAsJsonArray("rows")) {
			if (query.get("vcode").equals(text(e, "vcode")) && text(e, "token").equals(query.get("token"))) {
				JsonObject voucher = e.getAsJsonObject().deepCopy();
				voucher.remove("token");
				return Reply.json(voucher);
			}
		}
		return Reply.notFound();
	}

	/** getform: the form of a request type. */
	private synchronized Reply form(String path, Map<String, String> query) {
		JsonObject form = formOf(query.get("request_type"));
		return isUser(query.get("userid")) && form != null ? Reply.json(form) : Reply.notFound();
	}

	/** postform: a filled form checked against its definition and kept. */
	private synchronized Reply formRequest(String path, Map<String, String> query) {
		JsonObject form = formOf(query.get("request_type"));
		if (form == null)
			return Reply.notFound();
		StringBuilder missing = new StringBuilder();
		for (JsonElement e : form.getAsJsonArray("fields")) {
			String value = query.getOrDefault(text(e, "name"), "").trim();
			boolean required = text(e, "required").equals("1") || text(e, "required").equals("true");
			if ((required && value.isEmpty()) || (text(e, "control_type").equals("email") && !value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")))
				missing.append(missing.length() == 0 ? "" : ", ").append(text(e, "placeholder"));
		}
		JsonObject answer = new JsonObject();
		if (missing.length() > 0) {
			answer.addProperty("code", 201);
			answer.addProperty("message", "Please check: " + missing + ".");
			return Reply.json(answer);
		}
		JsonObject request = new JsonObject();
		for (Map.Entry<String, String> field : query.entrySet()) {
			if (!field.getKey().equals(HOST))
				request.addProperty(field.getKey(), field.getValue());
		}
		if (!mStore.has("form_requests"))
			mStore.add("form_requests", new JsonArray());
		mStore.getAsJsonArray("form_requests").add(request);
		answer.addProperty("code", 200);
		answer.addProperty("message", text(form, "success_message"));
		return Reply.json(answer);
	}

	private JsonObject formOf(String requestType) {
		if (!mStore.has("forms"))
			return null;
		for (JsonElement e : mStore.getAsJsonArray("forms")) {
			if (text(e, "request_type").equals(requestType))
				return e.getAsJsonObject();
		}
		return null;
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
