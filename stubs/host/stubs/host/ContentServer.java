/*
 * Stands in for the app builder's content server (api.builder.example and the other names in
 * stubs/hosts), which cannot be had: the settings the app starts from, its sections
 * (controllers), the category lists and the image CDN.
 *
 * Every answer is computed from the request and the content store
 * <stubs.dir>/content/store.json (+ content/images/), nothing is canned. The other *.json files
 * beside store.json add to it (their arrays are appended, their objects merged alike, by name order):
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
 * - GET /v2/loyalty_redeem.php?userid=&id= - swaps a reward of the list loyalty_rewards for its
 *   points: takes them from that list's loyalty_center balance, adds a voucher (uniqueid = its
 *   code) to the list loyalty_vouchers and answers the action that shows it: ShowController of a
 *   ComponentContainer whose controller_args are the store's loyalty_voucher_screen with the
 *   vcode and status 0; {"error":...} when the reward is unknown or the balance too low.
 * - The user accounts, checked against the store's "users" (pwd = MD5 of the password); a login
 *   answers a new session token (kept while the server runs); the services of a user's own data
 *   (comments posted, vouchers, course bookings, payments) know the user by that token and keep
 *   the data under the user's e-mail (usr):
 *   POST /auth/dologin.php usr, pwd (MD5), appid - the user (profile fields, token) or
 *   {"code":104,"message"} for wrong credentials; POST /auth/doregister.php usr, pwd (MD5), appid,
 *   fb_user_id, name, surname, ... - adds the user: {"code":"200"|"404" (e-mail taken)|"400"
 *   (e-mail or password missing),"message"}; POST /auth/dofblogin.php email (MD5 of the e-mail),
 *   fb_user_id, appid - the user registered with that Facebook id, or {"code":"404","message"};
 *   POST /auth/doin4ulogin.php usr, pwd (plain), appid - {"code":200,"token"} or
 *   {"code":104,"message"}; GET /auth/doin4ulogout.php[?in4u_token=] - ends that session:
 *   {"code":200|404,"message"}; GET /v2/authin4u.php?userid=[&in4u_token=] - {"code":200,"token"}
 *   for a live session, else {"code":404,"message"}.
 * - GET /v2/getgalleries.php?userid=&uniqid=<gid> - the photos of that gallery (the store's
 *   "gallery_photos" whose gid is <gid>, without it) as a top-level JSON array, 404 when the
 *   store's getgalleries list has no such gallery; without uniqid the galleries as a list service.
 * - GET /getbiography.php?userid=&lastupdate=<time> - the store's "biography" rows changed after
 *   that time, as {"insert":[...]} for lastupdate 0, else {"update":[...]}, with "delete":[].
 * - GET /v2/getnews.php?userid=&filter_type=locations - the news' locations to filter by,
 *   {"data":[{"uniqueid":<location_id>,"name":<location_name>}]}, each once, from the rows of the
 *   list "getnews"; without filter_type it is that list service.
 * - GET /v2/comments/getcomments.php?userid=&section=&instance=&contentid=[&limit=] - the store's
 *   "comments" of that item, newest first, at most limit, as {"data":[{"name","comment","date"}]};
 *   POST /v2/comments/postcomment.php (userid, section, instance, contentid, token, comment) adds
 *   one under the name of the session's user ({"result":"ok"}); a token of no live session answers
 *   403. The path's slashes may be doubled.
 * - GET /v2/getinfopoint.php?userid=&section=&anonymous=1|usr=&pwd= - the store's infopoints
 *   whose in_section is the section (none: the top level) as a list answer; anonymous: only the
 *   public ones (public "1"), else usr/pwd (plain) must be one of the store's users (else 403).
 * - POST /v2/bbliverate/ userid, method, city, property_id, checkin_date, checkout_date
 *   (yyyy-MM-dd), pax - the booking site's rooms: getAvailableProperties: the store's hotels in
 *   that city with a room for pax people, {property_id, title, address, price of the cheapest
 *   such room for the stay}; getAvailableRooms: those rooms of one hotel, {room_id, title,
 *   description, price for the stay}; as {"data":[...]}, or {"data":[],"error":{code,message}}
 *   for dates that are not yyyy-MM-dd or a stay of no night.
 * - POST /v2/postpayment.php?userid= token, item_id, amount, currency, confirmation[, a gift's
 *   reciver_name, sender_name, message, reciver_email, delivery_mode] - a paid e-commerce product
 *   (a getproductsext row whose price in that currency is the amount) bought in a live session is
 *   recorded in the store's "payments" under its user and answered {"vcode": code of that
 *   payment}; else 400. A gift is also added to the list getuservouchers as the buyer's gift
 *   voucher (status 3, that vcode, the product, its price and the gift's details).
 * - GET /v2/getplanner.php?uniqid=<slot>&token= (in4u: in4u_token=) - a slot of the booking
 *   planner (the list "getplanner") with the weekly slots of its course (activities) and, when it
 *   is bookable, booking_options: counts of the store's "course_bookings" and the status of the
 *   session's user; without uniqid a list page as above.
 * - POST /v2/bookingprovider.php task=userreservation|addusertoqueue|canceluserreservation|
 *   canceluserfromqueue, booking_id=<slot>, token= (in4u: in4u_token=) - makes or cancels the
 *   session's user's booking (or queue place) in "course_bookings"; answers {"data":{counts,
 *   message when one is made}} or {"error":{"code","message"}} (401 without a live session).
 * - GET /v2/getbookedusers.php?instance_id=<slot>&token= - the others booked on the slot (name,
 *   surname) as a list answer.
 * - GET /v2/getevents.php?userid=&date=<yyyy-MM-dd>&request_type=<kind>&... - for a kind of the
 *   events' pages, a list page of the events of that kind on that date: future_events start after
 *   it, past_events ended before it, occurrent_events run through it (an event without date_stop
 *   ends on its date); any other request_type (or none), or with uniqid, it is that list service.
 * - GET /v2/getuservouchers.php?vcode=&status=&token= - the session's user's voucher of that code
 *   as an object (404 for another user's); without vcode a list page of that user's rows of the
 *   list "getuservouchers" (none without a live session).
 * - GET /getform.php?userid=&request_type= - the store's "forms" entry of that request type;
 *   POST /postform.php (its post_url) checks the required and e-mail fields, keeps the request in
 *   "form_requests" and answers {"code":200|201,"message"}.
 * - GET|POST /v2/registerdevice.php userid, device_token, platform[, action=unregister] - keeps the
 *   device's push token in the store's "devices" (once per token; unregister drops it) and
 *   answers {"code":200,"message"}; 400 without a token.
 * - Facebook (m.facebook.com, graph.facebook.com), for the sign-in stand-in: the device's Facebook
 *   account is the store's "facebook_account" (id, name, first_name, last_name, email, birthday,
 *   gender, city, picture); its sign-ins open Facebook sessions (token -> account, kept
 *   while the server runs). GET /dialog/oauth - signs that account in: {"access_token","expires_in"};
 *   GET /dialog/feed?access_token=&name=&caption=&description=&link=&picture= - keeps the post in
 *   the store's "facebook_posts" (id "<account id>_<n>", from, its fields) and answers {"post_id"},
 *   {"error_code":"190","error_message"} for a token of no live session; GET /me?access_token=
 *   [&fields=a,b] - the account's fields asked (all without fields; location {"name": city},
 *   picture {"data":{"url": its CDN address}}), 400 with a Graph error for a token of no live session.
 * POST bodies (form URL-encoded) add their fields to the query's.
 * An unknown user id answers 404. HTTP listens on 127.0.0.1:80, HTTPS on 127.0.0.1:443 with the
 * PKCS12 keystore named by the system property stubs.keystore (password "changeit"); HTTPS is
 * skipped when that keystore is absent. The names of the parameters that came over plain HTTP are
 * kept, per service, for sentInClear.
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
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
	/** Session tokens of the logins so far -> the user's e-mail. */
	private final Map<String, String> mSessions = new HashMap<String, String>();
	/** Facebook session tokens of the sign-ins so far -> the Facebook account's id. */
	private final Map<String, String> mFacebookSessions = new HashMap<String, String>();
	/** "service?parameter" of each parameter that came over plain HTTP. */
	private final Set<String> mInClear = ConcurrentHashMap.newKeySet();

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
		for (File file : more)
			merge(mStore, read(file));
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
		add("/v2/getnews.php", this::news);
		add("/v2/getevents.php", this::events);
		add("/v2/comments/", this::comments);
		add("/v2/", this::list);
		add("/v2/loyalty_redeem.php", this::redeem);
		add("/auth/", this::account);
		add("/v2/authin4u.php", this::account);
		add("/v2/getgalleries.php", this::galleries);
		add("/getbiography.php", this::biography);
		add("/v2/getinfopoint.php", this::infoPoints);
		add("/v2/bbliverate/", this::rooms);
		add("/v2/postpayment.php", this::payment);
		add("/v2/getplanner.php", this::planner);
		add("/v2/bookingprovider.php", this::booking);
		add("/v2/getbookedusers.php", this::bookedUsers);
		add("/v2/getuservouchers.php", this::vouchers);
		add("/getform.php", this::form);
		add("/postform.php", this::formRequest);
		add("/v2/registerdevice.php", this::device);
		add("/dialog/", this::facebookDialog);
		add("/me", this::facebookMe);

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

	/** Changes a booking setting (e.g. in4u_integration); every getsettings answer carries them. */
	public synchronized void setBookingSetting(String key, String value) {
		mStore.getAsJsonObject("booking_settings").addProperty(key, value);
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
		return list(path, query, row -> true);
	}

	/** A list service whose pages hold only the rows that match the filters and are kept. */
	private synchronized Reply list(String path, Map<String, String> query, java.util.function.Predicate<JsonElement> kept) {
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
			if (match && kept.test(row))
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

	/** loyalty_redeem: a reward swapped for points, answered by the action that shows its voucher. */
	private synchronized Reply redeem(String path, Map<String, String> query) {
		JsonObject lists = mStore.getAsJsonObject("lists");
		if (!isUser(query.get("userid")) || lists == null || !lists.has("loyalty_rewards"))
			return Reply.notFound();
		JsonObject rewards = lists.getAsJsonObject("loyalty_rewards");
		JsonObject answer = new JsonObject();
		JsonElement reward = null;
		for (JsonElement row : rewards.getAsJsonArray("rows")) {
			if (text(row, "uniqueid").equals(query.get("id")))
				reward = row;
		}
		JsonObject balance = rewards.getAsJsonObject("loyalty_center");
		int points = balance.get("points").getAsInt();
		if (reward == null || points < Integer.parseInt(text(reward, "points"))) {
			answer.addProperty("error", reward == null ? "unknown reward" : "not enough points");
			return Reply.json(answer);
		}
		balance.addProperty("points", points - Integer.parseInt(text(reward, "points")));
		if (!lists.has("loyalty_vouchers"))
			lists.add("loyalty_vouchers", JsonParser.parseString("{\"rows\":[],\"deleted\":[]}"));
		JsonArray vouchers = lists.getAsJsonObject("loyalty_vouchers").getAsJsonArray("rows");
		String code = String.format("RW%s-%04d", text(reward, "uniqueid"), vouchers.size() + 1);
		JsonObject voucher = new JsonObject();
		voucher.addProperty("uniqueid", code);
		voucher.addProperty("reward", text(reward, "uniqueid"));
		voucher.addProperty("title", text(reward, "title"));
		vouchers.add(voucher);

		JsonObject screen = mStore.getAsJsonObject("loyalty_voucher_screen").deepCopy();
		screen.addProperty("vcode", code);
		screen.addProperty("status", 0);
		JsonObject args = new JsonObject();
		args.addProperty("controller_class", "ComponentContainer");
		args.add("controller_args", screen);
		answer.addProperty("class", "ShowController");
		answer.add("args", args);
		return Reply.json(answer);
	}

	/** The account services: logins, registration, the in4u session check and logout. */
	private synchronized Reply account(String path, Map<String, String> query) {
		String service = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
		if (!isUser(query.get(service.equals("authin4u") ? "userid" : "appid")) && !service.equals("doin4ulogout"))
			return Reply.notFound();
		JsonObject user = user("usr", query.get("usr"));
		String token = query.getOrDefault("in4u_token", "");
		switch (service) {
		case "dologin":
			if (user == null || !text(user, "pwd").equals(query.get("pwd")))
				return status("104", "Wrong e-mail or password.");
			return Reply.json(session(user));
		case "doin4ulogin":
			if (user == null || !text(user, "pwd").equals(md5(query.getOrDefault("pwd", ""))))
				return status("104", "Wrong username or password.");
			JsonObject answer = new JsonObject();
			answer.addProperty("code", 200);
			answer.addProperty("token", session(user).get("token").getAsString());
			return Reply.json(answer);
		case "doregister":
			if (query.getOrDefault("usr", "").isEmpty() || query.getOrDefault("pwd", "").isEmpty())
				return status("400", "E-mail and password are required.");
			if (user != null)
				return status("404", "An account with this e-mail exists.");
			JsonObject added = new JsonObject();
			added.addProperty("uniqid", String.valueOf(3100 + mStore.getAsJsonArray("users").size() + 1));
			for (String field : new String[] { "usr", "pwd", "name", "surname", "bdate", "fb_user_id" })
				added.addProperty(field, query.getOrDefault(field, ""));
			added.addProperty("nickname", query.getOrDefault("name", ""));
			added.addProperty("email", query.get("usr"));
			added.addProperty("gender", query.getOrDefault("sex", ""));
			mStore.getAsJsonArray("users").add(added);
			return status("200", "Registered.");
		case "dofblogin":
			for (JsonElement e : mStore.getAsJsonArray("users")) {
				if (md5(text(e, "usr")).equals(query.get("email")) && !text(e, "fb_user_id").isEmpty()
						&& text(e, "fb_user_id").equals(query.get("fb_user_id")))
					return Reply.json(session(e.getAsJsonObject()));
			}
			return status("404", "No account for this Facebook user.");
		case "authin4u":
			if (!mSessions.containsKey(token))
				return status("404", "No InForYou session.");
			JsonObject live = new JsonObject();
			live.addProperty("code", 200);
			live.addProperty("token", token);
			return Reply.json(live);
		case "doin4ulogout":
			if (!token.isEmpty() && mSessions.remove(token) == null)
				return status("404", "No InForYou session.");
			return status("200", "Logged out.");
		default:
			return Reply.notFound();
		}
	}

	/** The store user whose field has the value (ignoring case), or null. */
	private JsonObject user(String field, String value) {
		for (JsonElement e : mStore.getAsJsonArray("users")) {
			if (value != null && !value.isEmpty() && value.equalsIgnoreCase(text(e, field)))
				return e.getAsJsonObject();
		}
		return null;
	}

	/** A copy of what the store holds under key (e.g. what the app sent), null when nothing. */
	public synchronized JsonElement stored(String key) {
		return mStore.has(key) ? mStore.get(key).deepCopy() : null;
	}

	/** Whether a request to the service (e.g. "getform.php") sent the parameter over plain HTTP. */
	public boolean sentInClear(String service, String parameter) {
		return mInClear.contains(service + "?" + parameter);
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
			JsonObject mine = myBooking(slot, bookingUser(query));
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
		JsonObject user = bookingUser(query);
		if (!isUser(query.get("userid")) || slot == null || !"1".equals(text(slot, "is_bookable")))
			return bookingError("404", "This course cannot be booked.");
		if (user == null)
			return bookingError("401", "Please log in to book.");
		JsonArray bookings = mStore.getAsJsonArray("course_bookings");
		JsonObject mine = myBooking(slot, user);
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
			booking.addProperty("user", text(user, "usr"));
			booking.addProperty("name", text(user, "name"));
			booking.addProperty("surname", text(user, "surname"));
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
		JsonObject me = sessionUser(query.get("token"));
		JsonArray data = new JsonArray();
		for (JsonElement e : mStore.getAsJsonArray("course_bookings")) {
			if (text(e, "instance_id").equals(text(slot, "uniqueid")) && text(e, "status").equals("booked")
					&& (me == null || !text(e, "user").equals(text(me, "usr")))) {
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

	/** Opens a session for the user: the user's profile (no credentials) with a new token. */
	private JsonObject session(JsonObject user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		mSessions.put(token, text(user, "usr"));
		JsonObject profile = user.deepCopy();
		for (String field : new String[] { "usr", "pwd", "fb_user_id" })
			profile.remove(field);
		profile.addProperty("token", token);
		return profile;
	}

	/** The store user of a live session's token, or null. */
	private JsonObject sessionUser(String token) {
		return token == null ? null : user("usr", mSessions.get(token));
	}

	/** The booking's user: the session of its token, or (with in4u integration) of its in4u_token. */
	private JsonObject bookingUser(Map<String, String> query) {
		return sessionUser(query.getOrDefault("token", query.get("in4u_token")));
	}

	/** {"code": code, "message": message} */
	private static Reply status(String code, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("code", code);
		answer.addProperty("message", message);
		return Reply.json(answer);
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** getgalleries: with uniqid the gallery's photos as an array, else the list of galleries. */
	private synchronized Reply galleries(String path, Map<String, String> query) {
		if (!query.containsKey("uniqid"))
			return list(path, query);
		if (list(path, query).status != 200)
			return Reply.notFound();
		JsonArray photos = new JsonArray();
		for (JsonElement e : mStore.getAsJsonArray("gallery_photos")) {
			if (query.get("uniqid").equals(text(e, "gid"))) {
				JsonObject photo = e.getAsJsonObject().deepCopy();
				photo.remove("gid");
				photos.add(photo);
			}
		}
		return Reply.json(photos);
	}

	/** getbiography (first API version): the biography rows changed after lastupdate. */
	private synchronized Reply biography(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		long since = 0;
		try {
			since = Long.parseLong(query.get("lastupdate"));
		} catch (NumberFormatException e) {
			// absent or not a number: everything
		}
		JsonArray rows = new JsonArray();
		for (JsonElement e : mStore.getAsJsonArray("biography")) {
			if (time(e, "updated") > since)
				rows.add(row(e));
		}
		JsonObject answer = new JsonObject();
		answer.add(since == 0 ? "insert" : "update", rows);
		answer.add("delete", new JsonArray());
		return Reply.json(answer);
	}

	/** getnews: the news' locations for filter_type=locations, else the list service. */
	private synchronized Reply news(String path, Map<String, String> query) {
		if (!"locations".equals(query.get("filter_type")))
			return list(path, query);
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		JsonArray data = new JsonArray();
		java.util.Set<String> seen = new java.util.HashSet<String>();
		for (JsonElement row : mStore.getAsJsonObject("lists").getAsJsonObject("getnews").getAsJsonArray("rows")) {
			if (!text(row, "location_id").isEmpty() && seen.add(text(row, "location_id"))) {
				JsonObject location = new JsonObject();
				location.addProperty("uniqueid", text(row, "location_id"));
				location.addProperty("name", text(row, "location_name"));
				data.add(location);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		return Reply.json(answer);
	}

	/** getevents: the events of one kind (request_type) on the request's date, else the list service. */
	private synchronized Reply events(String path, Map<String, String> query) {
		String day = query.getOrDefault("date", "");
		String kind = query.getOrDefault("request_type", "");
		if (query.containsKey("uniqid") || !day.matches("\\d{4}-\\d{2}-\\d{2}")
				|| !Arrays.asList("future_events", "past_events", "occurrent_events").contains(kind))
			return list(path, query);
		return list(path, query, row -> {
			String start = text(row, "date");
			String stop = text(row, "date_stop").isEmpty() ? start : text(row, "date_stop");
			switch (kind) {
			case "future_events":
				return start.compareTo(day) > 0;
			case "past_events":
				return stop.compareTo(day) < 0;
			default:
				return start.compareTo(day) <= 0 && stop.compareTo(day) >= 0;
			}
		});
	}

	/** Comments of an item: getcomments lists them, postcomment adds one in a live session. */
	private synchronized Reply comments(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		String[] item = { "section", "instance", "contentid" };
		JsonArray comments = mStore.getAsJsonArray("comments");
		if (path.endsWith("/postcomment.php")) {
			JsonObject user = sessionUser(query.get("token"));
			if (user == null || query.getOrDefault("comment", "").trim().isEmpty())
				return new Reply(403, "text/plain", "no session".getBytes(UTF_8));
			JsonObject comment = new JsonObject();
			for (String field : item)
				comment.addProperty(field, query.getOrDefault(field, ""));
			comment.addProperty("name", text(user, "name") + " " + text(user, "surname"));
			comment.addProperty("comment", query.get("comment").trim());
			comment.addProperty("date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			comments.add(comment);
			JsonObject answer = new JsonObject();
			answer.addProperty("result", "ok");
			return Reply.json(answer);
		}
		if (!path.endsWith("/getcomments.php"))
			return Reply.notFound();
		java.util.List<JsonObject> found = new java.util.ArrayList<JsonObject>();
		for (JsonElement e : comments) {
			boolean match = true;
			for (String field : item)
				match &= text(e, field).equals(query.getOrDefault(field, ""));
			if (match) {
				JsonObject comment = new JsonObject();
				for (String field : new String[] { "name", "comment", "date" })
					comment.addProperty(field, text(e, field));
				found.add(comment);
			}
		}
		found.sort((a, b) -> text(b, "date").compareTo(text(a, "date")));
		int limit = found.size();
		try {
			limit = Math.min(limit, Integer.parseInt(query.get("limit")));
		} catch (NumberFormatException e) {
			// absent: all
		}
		JsonArray data = new JsonArray();
		for (JsonObject comment : found.subList(0, limit))
			data.add(comment);
		JsonObject answer = new JsonObject();
		answer.add("data", data);
		return Reply.json(answer);
	}

	/** getinfopoint: one section's info points, the public ones or an in4u member's. */
	private synchronized Reply infoPoints(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		boolean anonymous = "1".equals(query.get("anonymous"));
		JsonObject member = user("usr", query.get("usr"));
		if (!anonymous && (member == null || !text(member, "pwd").equals(md5(query.getOrDefault("pwd", "")))))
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
		JsonObject buyer = sessionUser(query.get("token"));
		String currency = query.getOrDefault("currency", "").toUpperCase(Locale.ROOT);
		for (JsonElement row : mStore.getAsJsonObject("lists").getAsJsonObject("getproductsext").getAsJsonArray("rows")) {
			JsonObject prices = row.getAsJsonObject().getAsJsonObject("prices");
			if (!text(row, "uniqueid").equals(query.get("item_id")) || prices == null || !prices.has(currency)
					|| buyer == null || query.getOrDefault("confirmation", "").isEmpty())
				continue;
			try {
				if (new BigDecimal(prices.get(currency).getAsString()).compareTo(new BigDecimal(query.get("amount"))) != 0)
					continue;
			} catch (RuntimeException e) {
				continue;
			}
			JsonObject payment = new JsonObject();
			payment.addProperty("user", text(buyer, "usr"));
			for (String field : new String[] { "item_id", "amount", "currency", "confirmation" })
				payment.addProperty(field, query.get(field));
			if (query.containsKey("delivery_mode"))
				for (String field : GIFT_FIELDS)
					payment.addProperty(field, query.getOrDefault(field, ""));
			JsonArray payments = array("payments");
			payment.addProperty("vcode", String.format("TX%04d%s", payments.size() + 1,
					Integer.toHexString((query.get("token") + query.get("confirmation")).hashCode()).toUpperCase(Locale.ROOT)));
			payments.add(payment);
			mStore.add("payments", payments);
			if (payment.has("delivery_mode"))
				gift(payment, row.getAsJsonObject(), currency);
			JsonObject answer = new JsonObject();
			answer.add("vcode", payment.get("vcode"));
			return Reply.json(answer);
		}
		return new Reply(400, "text/plain", "no such sale".getBytes(UTF_8));
	}

	/** The details of a gift's payment (postpayment). */
	private static final String[] GIFT_FIELDS = { "reciver_name", "sender_name", "message", "reciver_email", "delivery_mode" };

	/** A paid gift as its buyer's gift voucher (status 3) in the list getuservouchers. */
	private void gift(JsonObject payment, JsonObject product, String currency) {
		JsonObject voucher = new JsonObject();
		for (String field : new String[] { "vcode", "user" })
			voucher.add(field, payment.get(field));
		voucher.add("uniqueid", payment.get("vcode"));
		voucher.addProperty("status", "3");
		voucher.addProperty("creation_date", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
		voucher.addProperty("redemption_date", "");
		voucher.addProperty("expiration_date", LocalDate.now().plusYears(1).toString());
		voucher.addProperty("qty", "1");
		JsonObject data = new JsonObject();
		data.addProperty("currency", currency);
		data.add("value", product.getAsJsonObject("prices").get(currency));
		JsonObject price = new JsonObject();
		price.add("data", data);
		voucher.add("price", price);
		JsonObject item = new JsonObject();
		for (String field : new String[] { "uniqueid", "title", "image" })
			item.add(field, product.get(field));
		voucher.add("product", item);
		for (String field : GIFT_FIELDS)
			voucher.add(field, payment.get(field));
		mStore.getAsJsonObject("lists").getAsJsonObject("getuservouchers").getAsJsonArray("rows").add(voucher);
	}

	/** The payments recorded so far (postpayment), each with its vcode. */
	public synchronized JsonArray payments() {
		return array("payments").deepCopy();
	}

	/** registerdevice: a device's push token kept in (or, to unregister, dropped from) "devices". */
	private synchronized Reply device(String path, Map<String, String> query) {
		if (!isUser(query.get("userid")))
			return Reply.notFound();
		String token = query.getOrDefault("device_token", "");
		if (token.isEmpty())
			return new Reply(400, "text/plain", "no device_token".getBytes(UTF_8));
		JsonArray devices = array("devices");
		for (int i = devices.size() - 1; i >= 0; i--) {
			if (token.equals(text(devices.get(i), "device_token")))
				devices.remove(i);
		}
		boolean unregister = "unregister".equals(query.get("action"));
		if (!unregister) {
			JsonObject device = new JsonObject();
			for (String field : new String[] { "userid", "device_token", "platform" })
				device.addProperty(field, query.getOrDefault(field, ""));
			devices.add(device);
		}
		mStore.add("devices", devices);
		JsonObject answer = new JsonObject();
		answer.addProperty("code", 200);
		answer.addProperty("message", unregister ? "unregistered" : "registered");
		return Reply.json(answer);
	}

	/** Facebook's dialogs: the login signs the device's account in, the feed keeps a post of a signed-in account. */
	private synchronized Reply facebookDialog(String path, Map<String, String> query) {
		String account = text(mStore.getAsJsonObject("facebook_account"), "id");
		JsonObject answer = new JsonObject();
		switch (path) {
		case "/dialog/oauth":
			String token = UUID.randomUUID().toString().replace("-", "");
			mFacebookSessions.put(token, account);
			answer.addProperty("access_token", token);
			answer.addProperty("expires_in", "5183999");
			return Reply.json(answer);
		case "/dialog/feed":
			if (!account.equals(mFacebookSessions.get(query.get("access_token")))) {
				answer.addProperty("error_code", "190");
				answer.addProperty("error_message", "Invalid OAuth access token.");
				return Reply.json(answer);
			}
			JsonArray posts = array("facebook_posts");
			JsonObject post = new JsonObject();
			post.addProperty("id", account + "_" + (posts.size() + 1));
			post.addProperty("from", account);
			for (String field : new String[] { "name", "caption", "description", "link", "picture" }) {
				if (query.containsKey(field))
					post.addProperty(field, query.get(field));
			}
			posts.add(post);
			mStore.add("facebook_posts", posts);
			answer.add("post_id", post.get("id"));
			return Reply.json(answer);
		default:
			return Reply.notFound();
		}
	}

	/** Graph /me: the fields asked of the account a live token signed in. */
	private synchronized Reply facebookMe(String path, Map<String, String> query) {
		JsonObject account = mStore.getAsJsonObject("facebook_account");
		if (!path.equals("/me") || !text(account, "id").equals(mFacebookSessions.get(query.get("access_token"))))
			return new Reply(400, "application/json; charset=utf-8",
					"{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}".getBytes(UTF_8));
		JsonObject me = new JsonObject();
		for (String field : query.getOrDefault("fields", String.join(",", account.keySet()) + ",location").split(",")) {
			if (field.equals("location")) {
				JsonObject location = new JsonObject();
				location.addProperty("name", text(account, "city"));
				me.add(field, location);
			} else if (field.equals("picture")) {
				String cdn = "";
				for (JsonElement e : mStore.getAsJsonArray("settings")) {
					if (text(e, "key").equals("base_cdn"))
						cdn = text(e, "value");
				}
				JsonObject data = new JsonObject();
				data.addProperty("url", cdn + text(mStore, "user_id") + "/0x0/" + text(account, "picture"));
				data.addProperty("is_silhouette", false);
				JsonObject picture = new JsonObject();
				picture.add("data", data);
				me.add(field, picture);
			} else if (account.has(field) && !field.equals("city")) {
				me.add(field, account.get(field));
			}
		}
		return Reply.json(me);
	}

	/** A top-level array of the store, empty when there is none. */
	private JsonArray array(String name) {
		return mStore.has(name) ? mStore.getAsJsonArray(name) : new JsonArray();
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

	/** The user's booking on the slot with its index and queue position, or null. */
	private JsonObject myBooking(JsonObject slot, JsonObject user) {
		JsonArray bookings = mStore.getAsJsonArray("course_bookings");
		int position = 0;
		for (int i = 0; i < bookings.size(); i++) {
			JsonObject e = bookings.get(i).getAsJsonObject();
			if (!text(e, "instance_id").equals(text(slot, "uniqueid")))
				continue;
			if (text(e, "status").equals("enqueued"))
				position++;
			if (user != null && text(user, "usr").equals(text(e, "user"))) {
				JsonObject mine = e.deepCopy();
				mine.addProperty("index", i);
				mine.addProperty("position", String.valueOf(position));
				return mine;
			}
		}
		return null;
	}

	/** getuservouchers: the session's user's voucher of a code as an object, else a page of theirs. */
	private synchronized Reply vouchers(String path, Map<String, String> query) {
		JsonObject user = sessionUser(query.get("token"));
		if (!query.containsKey("vcode"))
			return list(path, query, row -> user != null && text(row, "user").equals(text(user, "usr")));
		JsonObject lists = mStore.getAsJsonObject("lists");
		if (!isUser(query.get("userid")) || lists == null || !lists.has("getuservouchers"))
			return Reply.notFound();
		for (JsonElement e : lists.getAsJsonObject("getuservouchers").getAsJsonArray("rows")) {
			if (query.get("vcode").equals(text(e, "vcode")) && user != null && text(e, "user").equals(text(user, "usr"))) {
				JsonObject voucher = e.getAsJsonObject().deepCopy();
				voucher.remove("user");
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

	/** Adds more to the store: arrays are appended, objects merged the same way, anything else replaced. */
	private static void merge(JsonObject store, JsonObject more) {
		for (Map.Entry<String, JsonElement> e : more.entrySet()) {
			JsonElement mine = store.get(e.getKey());
			if (mine != null && mine.isJsonArray())
				mine.getAsJsonArray().addAll(e.getValue().getAsJsonArray());
			else if (mine != null && mine.isJsonObject())
				merge(mine.getAsJsonObject(), e.getValue().getAsJsonObject());
			else
				store.add(e.getKey(), e.getValue());
		}
	}

	private static JsonObject read(File file) throws IOException {
		try (Reader in = new InputStreamReader(new FileInputStream(file), UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	private void handle(HttpExchange exchange, Service service) throws IOException {
		Reply reply;
		try {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			query.putAll(query(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
			if (!(exchange instanceof HttpsExchange)) {
				String path = exchange.getRequestURI().getPath();
				for (String key : query.keySet())
					mInClear.add(path.substring(path.lastIndexOf('/') + 1) + "?" + key);
			}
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
