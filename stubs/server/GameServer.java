// Stands in for the game server: api.php (App.*, CoinRequest.*, Dialogs.* methods) and its puzzle pictures,
// as an HTTP server on port 80 of the address stubs/hosts gives live.example (127.0.0.2), in this JVM; players live in memory, the rest comes from /server/*.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class GameServer {
	// State is kept in JDK collections under a system property, so each class loader's copy sees the same.
	static final Object[] shared = sharedState();
	/** The fields of each api.php request, oldest first. */
	public static final List<Map<String, String>> requests = (List<Map<String, String>>) shared[0];
	static final Map<String, Player> players = (Map<String, Player>) shared[1];
	static final Set<String> sentToday = (Set<String>) shared[2];
	static final Set<String> synced = (Set<String>) shared[3];
	public static final JSONObject config = read("config.json");
	public static final JSONObject data = read("data.json");
	static HttpServer server = null;
	static boolean started = false;

	static class Player {
		String id, account, fbUid, hint;
		int coins, level = 1, points;
		List<String> removed = new ArrayList<String>();
		Set<String> pushKeys = new HashSet<String>();
		List<String> requestIds = new ArrayList<String>();
	}

	public static synchronized void start() {
		if (started) {return;}
		try {
			// binds the address that the JVM's hosts file (stubs/hosts) gives live.example
			final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("live.example"), 80), 0);
			s.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {serve(ex);}
			});
			// started from a daemon thread, so its dispatcher thread is a daemon too
			Thread t = new Thread() {public void run() {s.start();}};
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (BindException e) {
			// another class loader's copy already serves
		} catch (Exception e) {throw new RuntimeException(e);}
		started = true;
	}

	/** Stops serving, so the app finds the server unreachable until start() runs again. */
	public static synchronized void stop() {
		if (server != null) {server.stop(0);}
		server = null;
		started = false;
	}

	/** Forgets players, requests and coins sent. */
	public static void reset() {
		requests.clear();
		players.clear();
		sentToday.clear();
		synced.clear();
	}

	/** The fields of the last request of the method, or null. */
	public static Map<String, String> last(String method) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (method.equals(requests.get(i).get("method"))) {return requests.get(i);}
			}
		}
		return null;
	}

	static Object[] sharedState() {
		Properties p = System.getProperties();
		synchronized (p) {
			Object[] s = (Object[]) p.get("server.GameServer");
			if (s == null) {
				s = new Object[] {Collections.synchronizedList(new ArrayList<Object>()), Collections.synchronizedMap(new HashMap<String, Object>()),
					Collections.synchronizedSet(new HashSet<String>()), Collections.synchronizedSet(new HashSet<String>())};
				p.put("server.GameServer", s);
			}
			return s;
		}
	}

	static JSONObject read(String name) {
		try {
			InputStream in = GameServer.class.getResourceAsStream("/server/" + name);
			JSONObject json = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			in.close();
			return json;
		} catch (Exception e) {throw new RuntimeException(e);}
	}

	static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		int code = 200;
		try {
			if (path.endsWith("api.php")) {
				Map<String, String> fields = readFields(ex);
				requests.add(fields);
				body = answer(fields).toString().getBytes("UTF-8");
			} else if (path.contains("/images/")) {
				InputStream in = GameServer.class.getResourceAsStream("/server/images/" + path.substring(path.lastIndexOf('/') + 1));
				if (in != null) {
					body = in.readAllBytes();
					in.close();
					type = "image/png";
				}
			}
			if (body == null) {code = 404;}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = null;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {ex.getResponseBody().write(body);}
		ex.close();
	}

	// multipart/form-data: one part per field, value in UTF-8
	static Map<String, String> readFields(HttpExchange ex) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		for (String part : body.split("--" + Pattern.quote(boundary))) {
			int start = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (start < 0 || name < 0 || name > start) {continue;}
			String value = part.substring(start + 4, part.length() - 2);
			fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(value.getBytes("ISO-8859-1"), "UTF-8"));
		}
		return fields;
	}

	static JSONObject answer(Map<String, String> f) throws JSONException {
		String m = f.get("method");
		Player p = players.get(f.get("user_id"));
		if (p == null) {
			p = new Player();
			p.id = String.valueOf(1001 + players.size());
			p.account = String.valueOf(5001 + players.size());
			p.coins = config.getInt("starting_coins");
			players.put(p.id, p);
		}
		if (f.get("fb_uid") != null) {p.fbUid = f.get("fb_uid");}
		JSONObject puzzle = puzzle(p.level);
		String word = puzzle == null ? null : puzzle.getString("word");
		JSONObject r = new JSONObject();
		if ("App.config".equals(m)) {
			r = new JSONObject(config.toString());
		} else if ("App.getUserInfo".equals(m)) {
			JSONObject accounts = data.getJSONObject("web_accounts");
			if ("1".equals(f.get("fb_sync")) && p.fbUid != null && accounts.has(p.fbUid) && synced.add(p.fbUid)) {p.coins += accounts.getInt(p.fbUid);}
			r.putOpt("question", question(p));
			status(r, p);
		} else if ("App.getQuestion".equals(m)) {
			r.putOpt("question", question(p));
			r.put("interstitial", new JSONObject().put("frequency", config.getInt("interstitial_frequency")).put("interstitial_on", config.getBoolean("interstitial_on")));
		} else if ("App.getQuestionImages".equals(m)) {
			JSONObject q = puzzle(Integer.parseInt(f.get("question_level")));
			r.put("images", q == null ? new JSONObject() : images(q));
		} else if ("App.checkResult".equals(m)) {
			boolean ok = word != null && word.equalsIgnoreCase(f.get("answer"));
			if (ok) {
				next(p);
				p.coins += config.getInt("win_coins");
				p.points += config.getInt("win_points");
			}
			r.put("success", ok);
			status(r, p);
		} else if ("App.removeLetter".equals(m)) {
			String letter = null;
			JSONArray possible = puzzle == null ? new JSONArray() : puzzle.getJSONArray("possible_letters");
			for (int i = 0; i < possible.length() && letter == null; i++) {
				String l = possible.getString(i);
				if (word.indexOf(l) < 0 && !p.removed.contains(l)) {letter = l;}
			}
			boolean ok = letter != null && pay(p, "remove_letter_cost");
			if (ok) {
				p.removed.add(letter);
				r.put("removed_letter", letter);
			}
			r.put("success", ok);
			status(r, p);
		} else if ("App.revealLetter".equals(m)) {
			int i = word == null ? -1 : hint(p, word).indexOf('#');
			boolean ok = i >= 0 && pay(p, "reveal_letter_cost");
			if (ok) {
				p.hint = p.hint.substring(0, i) + word.charAt(i) + p.hint.substring(i + 1);
				r.put("hint", p.hint);
			}
			r.put("success", ok);
			status(r, p);
		} else if ("App.skipQuestion".equals(m)) {
			boolean ok = word != null && pay(p, "skip_cost");
			if (ok) {next(p);}
			r.put("success", ok);
			status(r, p);
		} else if ("App.purchase".equals(m)) {
			String product = f.get("product_id");
			JSONObject coins = config.getJSONObject("purchase_coins");
			String purchase = f.get("android_purchase_data");
			boolean ok = product != null && coins.has(product) && purchase != null && product.equals(new JSONObject(purchase).optString("productId"));
			if (ok) {p.coins += coins.getInt(product);}
			r.put("success", ok);
			status(r, p);
		} else if ("App.getFriendScores".equals(m)) {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (String uid : f.get("friend_list").split(",")) {
				int level = data.getJSONObject("players").optInt(uid, 0);
				synchronized (players) {
					for (Player o : players.values()) {
						if (uid.equals(o.fbUid)) {level = o.level;}
					}
				}
				if (level > 0) {rows.add(new JSONObject().put("uid", uid).put("level", level));}
			}
			Collections.sort(rows, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {return b.optInt("level") - a.optInt("level");}
			});
			r.put("friend_list_sorted", new JSONArray(rows));
		} else if ("App.hasFBWebAccount".equals(m)) {
			r.put("success", f.get("fb_uid") != null && data.getJSONObject("web_accounts").has(f.get("fb_uid")));
		} else if ("App.trackRequests".equals(m) || "CoinRequest.coins_sent".equals(m)) {
			for (String id : f.get("request_ids").split(",")) {
				p.requestIds.add(id);
				if (m.startsWith("CoinRequest")) {sentToday.add(sentKey(p, id.substring(id.lastIndexOf('_') + 1)));}
			}
			r.put("success", true);
		} else if ("CoinRequest.coins_recipients".equals(m)) {
			JSONArray left = new JSONArray();
			String recipients = f.get("recipients");
			for (String uid : (recipients == null ? "" : recipients).split(",")) {
				if (uid.length() > 0 && !sentToday.contains(sentKey(p, uid))) {left.put(uid);}
			}
			r.put("recipients", left);
		} else if ("Dialogs.info".equals(m)) {
			r.putOpt("dialog", data.getJSONObject("dialogs").optJSONObject(f.get("content_id")));
		} else if ("App.updatePushKey".equals(m)) {
			if (f.get("unregister_push_key") != null) {p.pushKeys.remove(f.get("unregister_push_key"));}
			if (f.get("push_key") != null) {p.pushKeys.add(f.get("push_key"));}
			r.put("success", true);
		} else {
			r.put("error", "unknown method");
			r.put("success", false);
		}
		r.put("user_id", p.id);
		r.put("account_id", p.account);
		return r;
	}

	// coins sent by a player to a recipient, today
	static String sentKey(Player p, String uid) {return p.id + " " + LocalDate.now() + " " + uid;}

	static JSONObject puzzle(int level) throws JSONException {
		JSONArray puzzles = data.getJSONArray("puzzles");
		for (int i = 0; i < puzzles.length(); i++) {
			if (puzzles.getJSONObject(i).getInt("level") == level) {return puzzles.getJSONObject(i);}
		}
		return null;
	}

	static JSONObject images(JSONObject puzzle) throws JSONException {
		return new JSONObject().put("1", data.getString("image_url") + puzzle.getString("image"));
	}

	// the revealed pattern: '#' for each hidden letter
	static String hint(Player p, String word) {
		if (p.hint == null) {p.hint = "#".repeat(word.length());}
		return p.hint;
	}

	static JSONObject question(Player p) throws JSONException {
		JSONObject puzzle = puzzle(p.level);
		if (puzzle == null) {return null;}
		String word = puzzle.getString("word");
		JSONObject q = new JSONObject();
		q.put("level", p.level);
		q.put("num_pictures", 1);
		q.put("num_letters", word.length());
		q.put("images", images(puzzle));
		q.put("possible_letters", puzzle.getJSONArray("possible_letters"));
		q.put("removed_letters", new JSONArray(p.removed));
		q.put("hint", hint(p, word));
		q.putOpt("target_word", puzzle.optString("target_word", null));
		return q;
	}

	static void next(Player p) {
		p.level++;
		p.removed.clear();
		p.hint = null;
	}

	static boolean pay(Player p, String cost) throws JSONException {
		if (p.coins < config.getInt(cost)) {return false;}
		p.coins -= config.getInt(cost);
		return true;
	}

	static void status(JSONObject r, Player p) throws JSONException {
		r.put("coins", p.coins);
		r.put("level", p.level);
		r.put("points", p.points);
	}
}
