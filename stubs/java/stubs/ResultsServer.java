/*
 * Stand-in for the servers the app talks to and that cannot be had here: the results server's v3
 * app API (http://server.example/api/v3/app/...), the network edge load-test host
 * (http://loadtest.example/xtra3rc.bin) and the download host of the Browser chapter's bundles.
 * It runs inside the test JVM on loopback (stubs/hosts maps those names to 127.0.0.1) and answers
 * every API call from what was submitted to it since start(): nothing is canned. Written from the
 * callers (main.comm.ServerLink, DataParsersV3, IServerApiV3, main.scores.ChapterScore,
 * ServerUplink, NetworkEdge*Result, main.ui.cards.BrowserLauncherCard, ChapterScoresPlotCard,
 * main.NetworkEdgeTestActivity).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResultsServer {
	private static final String API = "/api/v3/app/";
	private static final String LOAD_PATH = "/xtra3rc.bin";
	/** NetworkEdgeTestActivity reads 100 copies and reports the average size: 40000 bytes each. */
	static final int LOAD_FILE_SIZE = 40000;
	private static final String[] CFG_KEYS = {"chapter_name", "chapter_flavor", "chapter_fragrance"};
	private static final String[] DEVICE_KEYS = {"Model", "Manufacturer", "Board", "Hardware", "Device name", "Product name", "Serial", "Build version"};

	private static HttpServer sServer;
	private static ExecutorService sExecutor;
	private static File sFilesDir;
	/** One entry per submitted chapter score, with its submission and device ids. */
	private static final List<JSONObject> sChapters = new ArrayList<JSONObject>();
	/** Browser packages named in submissions (system_info.browser_info2.list). */
	private static final HashSet<String> sKnownPkgs = new HashSet<String>();
	/** One entry per crowd submission: type, client code and data. */
	private static final List<JSONObject> sCrowd = new ArrayList<JSONObject>();
	private static int sNextSubmission;
	private static int sFailStatus, sFailCount;

	private ResultsServer() {
	}

	/**
	 * Starts (or restarts, empty) on the address the hosts setting gives server.example (loopback)
	 * and the given port; filesDir (may be null) holds the files served
	 * to GETs. Returns the bound port (useful with port 0).
	 */
	public static synchronized int start(int port, File filesDir) throws IOException {
		stop();
		sFilesDir = filesDir;
		sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("server.example"), port), 128);
		sExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ResultsServer");
			t.setDaemon(true);
			return t;
		});
		sServer.setExecutor(sExecutor);
		sServer.createContext("/", ResultsServer::handle);
		sServer.start();
		return sServer.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
			sExecutor.shutdown();
		}
		sChapters.clear();
		sKnownPkgs.clear();
		sCrowd.clear();
		sFailCount = 0;
	}

	/** For tests: the next API call or load-file fetch is answered with the given HTTP status (e.g. 504). */
	public static void failNext(int status) {
		failNext(status, 1);
	}

	/** For tests: the next count API calls and load-file fetches are answered with the given HTTP status. */
	public static synchronized void failNext(int status, int count) {
		sFailStatus = status;
		sFailCount = count;
	}

	/** Takes one of the failures failNext asked for: its status, or 0 when none is left. */
	private static synchronized int takeFailure() {
		if (sFailCount == 0)
			return 0;
		sFailCount--;
		return sFailStatus;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		int status = 200;
		String answer = null;
		byte[] body = null;
		try {
			if (path.startsWith(API)) {
				if (!"POST".equals(method)) {
					status = 405;
				} else {
					String text = readBody(ex);
					synchronized (ResultsServer.class) {
						status = takeFailure();
						if (status == 0) {
							answer = answer(path.substring(API.length()), text);
							status = answer == null ? 404 : 200;
						}
					}
				}
			} else if (!"GET".equals(method)) {
				status = 405;
			} else if (path.equals(LOAD_PATH)) {
				status = takeFailure();
				if (status == 0) {
					status = 200;
					body = new byte[LOAD_FILE_SIZE];
					for (int i = 0; i < body.length; i++)
						body[i] = (byte) (i * 31 + 7);
				}
			} else {
				File dir = sFilesDir == null ? null : sFilesDir.getCanonicalFile();
				File f = dir == null ? null : new File(dir, path).getCanonicalFile();
				if (f != null && f.isFile() && f.getPath().startsWith(dir.getPath() + File.separator))
					body = Files.readAllBytes(f.toPath());
				else
					status = 404;
			}
		} catch (JSONException | IOException | IllegalArgumentException e) {
			status = 400;
			answer = null;
		} catch (RuntimeException e) {
			status = 500;
			answer = null;
		}
		String type = body != null ? "application/octet-stream" : "application/json; charset=UTF-8";
		if (body == null)
			body = (answer != null ? answer : "{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The body in the charset its Content-Type names (the client's StringEntity says ISO-8859-1). */
	private static String readBody(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
			in = new GZIPInputStream(in);
		byte[] bytes = in.readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		Charset cs = StandardCharsets.UTF_8;
		int at = ct == null ? -1 : ct.toLowerCase().indexOf("charset=");
		if (at >= 0)
			cs = Charset.forName(ct.substring(at + 8).split(";")[0].trim());
		return new String(bytes, cs);
	}

	/** The JSON answer for an endpoint, null for an unknown one; bad input throws JSONException. */
	private static String answer(String endpoint, String text) throws JSONException {
		switch (endpoint) {
			case "result": return submitResult(new JSONObject(text)).toString();
			case "crowd": return submitCrowd(new JSONObject(text)).toString();
			case "resolve": return resolve(new JSONObject(text)).toString();
			case "score": return score(new JSONObject(text)).toString();
			case "top-scores-for-target": return topScores(new JSONObject(text)).toString();
			case "browser": return browsers(new JSONObject(text)).toString();
			case "crowd-aggregate": return crowdAggregate(new JSONObject(text)).toString();
			default: return null;
		}
	}

	private static JSONObject submitResult(JSONObject in) throws JSONException {
		JSONArray chapters = in.getJSONArray("chapters");
		JSONArray benchmarks = in.optJSONArray("benchmarks");
		JSONObject sys = in.optJSONObject("system_info");
		JSONObject dev = sys == null ? null : sys.optJSONObject("device_info");
		JSONObject os = sys == null ? null : sys.optJSONObject("os_info");
		JSONObject ta = new JSONObject();
		ta.put("android_model", dev == null ? "Mystery Device" : dev.optString("Model", "Mystery Device"));
		ta.put("android_build", os == null ? "" : os.optString("OS Build"));
		ta.put("android_version", os == null ? "" : os.optString("OS Version"));
		if (dev != null && dev.has("Product name"))
			ta.put("product_name", dev.optString("Product name"));
		if (dev != null && dev.has("Manufacturer"))
			ta.put("product_maker", dev.optString("Manufacturer").split("  \\(brand")[0]);
		// browser package -> version, to tell which versions ran the Browser chapter
		Map<String, String> versions = new TreeMap<String, String>();
		JSONObject browsers = sys == null ? null : sys.optJSONObject("browser_info2");
		JSONArray list = browsers == null ? null : browsers.optJSONArray("list");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject b = list.optJSONObject(i);
			if (b != null && b.has("pkg"))
				versions.put(b.optString("pkg"), b.optString("ver", ""));
		}
		JSONObject reply = ids(in);
		String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date());
		List<JSONObject> entries = new ArrayList<JSONObject>();
		for (int i = 0; i < chapters.length(); i++) {
			JSONObject c = chapters.getJSONObject(i);
			JSONObject e = cfg(c);
			if (!e.has("chapter_name"))
				throw new JSONException("chapter_name missing");
			e.put("score", c.getDouble("client_score"));
			e.put("complete", c.optBoolean("complete", false));
			e.put("trouble", c.optLong("error_code", 0));
			e.put("date", date);
			e.put("target_attributes", ta);
			e.put("submission_id", reply.get("submission_id"));
			e.put("benchmarks", benchmarksOf(e, benchmarks));
			if (versions.containsKey(e.optString("chapter_flavor")))
				e.put("browser_ver", versions.get(e.optString("chapter_flavor")));
			entries.add(e);
		}
		sChapters.addAll(entries);
		sKnownPkgs.addAll(versions.keySet());
		return reply;
	}

	/** A new submission id, and the device id derived from the device fields the body carries. */
	private static JSONObject ids(JSONObject in) throws JSONException {
		StringBuilder sb = new StringBuilder();
		JSONObject sys = in.optJSONObject("system_info");
		JSONObject dev = sys == null ? null : sys.optJSONObject("device_info");
		JSONObject key = in.optJSONObject("key");
		JSONObject conf = key == null ? null : key.optJSONObject("target_conf");
		for (String k : DEVICE_KEYS)
			sb.append(dev == null ? "" : dev.optString(k)).append('|');
		if (dev == null && conf != null)
			sb.append(conf.optString("model")).append('|').append(conf.optString("api_build")).append('|').append(conf.optString("kernel"));
		JSONObject reply = new JSONObject();
		reply.put("submission_id", "s" + (++sNextSubmission));
		reply.put("device_id", "d" + UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 16));
		return reply;
	}

	/** The submission's benchmarks of this chapter as the network form: id -> mean, count, stdev. */
	private static JSONObject benchmarksOf(JSONObject chapter, JSONArray benchmarks) throws JSONException {
		Map<String, List<Double>> scores = new LinkedHashMap<String, List<Double>>();
		for (int i = 0; benchmarks != null && i < benchmarks.length(); i++) {
			JSONObject b = benchmarks.optJSONObject(i);
			if (b != null && b.has("id") && b.opt("score") instanceof Number && sameCfg(b, chapter))
				scores.computeIfAbsent(b.getString("id"), k -> new ArrayList<Double>()).add(b.getDouble("score"));
		}
		JSONObject out = new JSONObject();
		for (Map.Entry<String, List<Double>> s : scores.entrySet()) {
			double sum = 0, sq = 0;
			for (double v : s.getValue())
				sum += v;
			double mean = sum / s.getValue().size();
			for (double v : s.getValue())
				sq += (v - mean) * (v - mean);
			JSONObject b = new JSONObject();
			b.put("score", mean);
			b.put("score_count", s.getValue().size());
			b.put("score_stdev", Math.sqrt(sq / s.getValue().size()));
			out.put(s.getKey(), b);
		}
		return out;
	}

	/** {chapters:[cfg]} -> {points:[one per target with that chapter, best first], self_points}. */
	private static JSONObject resolve(JSONObject in) throws JSONException {
		JSONArray chapters = in.getJSONObject("query").getJSONArray("chapters");
		JSONObject hints = in.optJSONObject("hints");
		int size = hints == null ? 20 : hints.optInt("size", 20);
		JSONObject conf = in.optJSONObject("target_conf");
		String self = conf == null ? null : conf.optString("model", null);
		JSONArray points = new JSONArray();
		JSONObject selfAttributes = null;
		for (int i = 0; i < chapters.length(); i++) {
			JSONObject q = chapters.getJSONObject(i);
			Map<String, JSONObject> bestPerTarget = new LinkedHashMap<String, JSONObject>();
			for (JSONObject e : ranked(q))
				bestPerTarget.putIfAbsent(target(e), e);
			int n = 0;
			for (JSONObject e : bestPerTarget.values()) {
				if (n++ >= size)
					break;
				JSONObject p = cfg(q);
				p.put("target_key", target(e));
				p.put("target_attributes", e.get("target_attributes"));
				points.put(p);
			}
		}
		for (JSONObject e : sChapters)
			if (target(e).equals(self))
				selfAttributes = e.getJSONObject("target_attributes");
		JSONObject out = new JSONObject();
		if (selfAttributes != null && chapters.length() > 0) {
			JSONObject p = cfg(chapters.getJSONObject(0));
			p.put("target_key", self);
			p.put("target_attributes", selfAttributes);
			out.put("self_points", new JSONArray().put(p));
		}
		out.put("points", points);
		return out;
	}

	/** {points:[submission_id or target_key + cfg]} -> that submission's or target's best score. */
	private static JSONArray score(JSONObject in) throws JSONException {
		JSONArray points = in.getJSONObject("query").getJSONArray("points");
		JSONArray out = new JSONArray();
		for (int i = 0; i < points.length(); i++) {
			JSONObject p = points.getJSONObject(i);
			JSONObject found = null;
			for (JSONObject e : ranked(p))
				if (p.has("submission_id") ? p.getString("submission_id").equals(e.getString("submission_id")) : target(e).equals(p.getString("target_key"))) {
					found = e;
					break;
				}
			JSONObject sp = found == null ? cfg(p) : scorePoint(found);
			if (found == null)
				sp.put("complete", JSONObject.NULL); // the client skips an unknown point
			if (p.has("submission_id"))
				sp.put("submission_id", p.getString("submission_id"));
			else {
				sp.remove("submission_id");
				sp.put("target_key", p.getString("target_key"));
			}
			out.put(sp);
		}
		return out;
	}

	/** {target_conf.model, chapters:[{chapter_name, limit}], local:[cfg]} -> best score per config. */
	private static JSONArray topScores(JSONObject in) throws JSONException {
		String model = in.getJSONObject("target_conf").getString("model");
		JSONObject query = in.getJSONObject("query");
		JSONArray chapters = query.getJSONArray("chapters");
		JSONArray local = query.optJSONArray("local");
		JSONArray out = new JSONArray();
		for (int i = 0; i < chapters.length(); i++) {
			JSONObject q = chapters.getJSONObject(i);
			int limit = q.optInt("limit", 10);
			HashSet<String> configs = new HashSet<String>();
			int n = 0;
			for (JSONObject e : ranked(cfg(q))) {
				if (n >= limit)
					break;
				if (target(e).equals(model) && allowedBy(local, e) && configs.add(cfg(e).toString())) {
					out.put(scorePoint(e));
					n++;
				}
			}
		}
		return out;
	}

	/** A score passes when the local list names no config of its chapter or names one it matches. */
	private static boolean allowedBy(JSONArray local, JSONObject e) throws JSONException {
		boolean chapterListed = false;
		for (int i = 0; local != null && i < local.length(); i++) {
			JSONObject l = local.getJSONObject(i);
			if (l.optString("chapter_name").equals(e.getString("chapter_name"))) {
				chapterListed = true;
				if (matches(l, e))
					return true;
			}
		}
		return !chapterListed;
	}

	/** {pkgs:[...]} -> per package: supported when a stored Browser run of it completed. */
	private static JSONArray browsers(JSONObject in) throws JSONException {
		JSONArray pkgs = in.getJSONArray("pkgs");
		JSONArray out = new JSONArray();
		for (int i = 0; i < pkgs.length(); i++) {
			String pkg = pkgs.getString(i);
			boolean seen = sKnownPkgs.contains(pkg), supported = false;
			TreeSet<String> good = new TreeSet<String>(), bad = new TreeSet<String>();
			for (JSONObject e : sChapters) {
				if (!"Browser".equals(e.getString("chapter_name")) || !pkg.equals(e.optString("chapter_flavor")))
					continue;
				seen = true;
				supported |= e.getBoolean("complete");
				(e.getBoolean("complete") ? good : bad).add(e.optString("browser_ver", ""));
			}
			bad.removeAll(good);
			bad.remove("");
			JSONObject b = new JSONObject();
			b.put("pkg", pkg);
			if (!seen)
				b.put("description", "not found");
			b.put("supported", supported ? "1" : "0");
			// versions whose every stored run failed
			b.put("black_listed_versions", String.join(",", bad));
			out.put(b);
		}
		return out;
	}

	private static JSONObject submitCrowd(JSONObject in) throws JSONException {
		JSONObject key = in.getJSONObject("key");
		JSONObject e = new JSONObject();
		e.put("type", key.getString("type"));
		e.put("code", key.optInt("client_code", in.optInt("client_version_code")));
		e.put("data", in.getJSONObject("data"));
		sCrowd.add(e);
		return ids(in);
	}

	/**
	 * {types, aggregations, min_client_code} -> {type_code: {aggregation: ...}}: "min" gives each
	 * numeric data field's lowest (best) value, "aggr_all" each field's list of all values.
	 */
	private static JSONObject crowdAggregate(JSONObject in) throws JSONException {
		JSONArray types = in.getJSONArray("types");
		JSONArray aggregations = in.getJSONArray("aggregations");
		int minCode = in.optInt("min_client_code", 0);
		JSONObject out = new JSONObject();
		for (int t = 0; t < types.length(); t++) {
			TreeMap<Integer, List<JSONObject>> byCode = new TreeMap<Integer, List<JSONObject>>();
			for (JSONObject e : sCrowd)
				if (e.getString("type").equals(types.getString(t)) && e.getInt("code") >= minCode)
					byCode.computeIfAbsent(e.getInt("code"), k -> new ArrayList<JSONObject>()).add(e.getJSONObject("data"));
			for (Map.Entry<Integer, List<JSONObject>> group : byCode.entrySet()) {
				JSONObject byAggregation = new JSONObject();
				for (int a = 0; a < aggregations.length(); a++) {
					String function = aggregations.getString(a);
					JSONObject result = new JSONObject();
					for (JSONObject data : group.getValue()) {
						for (Iterator<String> it = data.keys(); it.hasNext();) {
							String field = it.next();
							if (!(data.opt(field) instanceof Number))
								continue;
							double v = data.getDouble(field);
							if (function.equals("aggr_all")) {
								if (!result.has(field))
									result.put(field, new JSONArray());
								result.getJSONArray(field).put(v);
							} else if (!result.has(field) || v < result.getDouble(field)) {
								result.put(field, v);
							}
						}
					}
					if (function.equals("aggr_all") || function.equals("min"))
						byAggregation.put(function, result);
				}
				out.put(types.getString(t) + "_" + group.getKey(), byAggregation);
			}
		}
		return out;
	}

	/** The stored scores the query config matches, complete ones first, then by score. */
	private static List<JSONObject> ranked(JSONObject query) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject e : sChapters)
			if (matches(query, e))
				list.add(e);
		list.sort(Comparator.comparing((JSONObject e) -> e.optBoolean("complete"))
				.thenComparing(e -> e.optDouble("score")).reversed());
		return list;
	}

	/** Every config key the query names must be equal in the entry. */
	private static boolean matches(JSONObject query, JSONObject e) {
		if (!query.has("chapter_name"))
			return false;
		for (String k : CFG_KEYS)
			if (query.has(k) && !query.optString(k).equals(e.optString(k, null)))
				return false;
		return true;
	}

	private static boolean sameCfg(JSONObject a, JSONObject b) {
		for (String k : CFG_KEYS)
			if (!a.optString(k, "").equals(b.optString(k, "")))
				return false;
		return true;
	}

	private static JSONObject cfg(JSONObject o) throws JSONException {
		JSONObject c = new JSONObject();
		for (String k : CFG_KEYS)
			if (o.has(k))
				c.put(k, o.getString(k));
		return c;
	}

	private static String target(JSONObject e) {
		return e.optJSONObject("target_attributes").optString("android_model");
	}

	/** A stored score in the form ChapterScore(JSONObject) reads. */
	private static JSONObject scorePoint(JSONObject e) throws JSONException {
		JSONObject sp = cfg(e);
		for (String k : new String[]{"submission_id", "target_attributes", "score", "complete", "trouble", "date"})
			sp.put(k, e.get(k));
		sp.put("benchmark_count", e.getJSONObject("benchmarks").length());
		sp.put("benchmarks", e.getJSONObject("benchmarks"));
		return sp;
	}
}
