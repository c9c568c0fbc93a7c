package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the takeaway server, on 127.0.0.1:8765 where the app's string resources point. It
 * answers the app's requests from the shops and apps in takeaway.json beside it:
 * /query (shops near pt within d km, by keyword q, by district or bussdist, one page of rows from
 * start), /dist (shop counts per district and business circle), /menu?id= (a shop's menu),
 * /latest?app_id= (an app's download address) and /version (a newer version of an app, if any).
 * Start: mvn -q exec:java -Dexec.mainClass=server.TakeawayServer
 */
public class TakeawayServer {
	public static final int PORT = 8765;
	/** Fields that a keyword is looked for in. */
	private static final String[] TEXT = { "name", "address", "landmarks", "field_indexed_cat", "field_indexed_dish" };

	private final JsonObject data;

	public TakeawayServer(int port) throws IOException {
		data = JsonParser.parseReader(new InputStreamReader(
				TakeawayServer.class.getResourceAsStream("takeaway.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String path = exchange.getRequestURI().getPath();
		String body = path.equals("/query") ? query(params)
				: path.equals("/dist") ? dist()
				: path.equals("/menu") ? menu(params.get("id"))
				: path.equals("/latest") ? latest(params.get("app_id"))
				: path.equals("/version") ? version(params.get("app_id"), params.get("version"))
				: null;
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String query(Map<String, String> params) {
		String[] pt = params.containsKey("pt") ? params.get("pt").split(",") : null;
		String q = params.get("q");
		final List<JsonObject> hits = new ArrayList<JsonObject>();
		for (JsonElement element : data.getAsJsonArray("shops")) {
			JsonObject shop = element.getAsJsonObject();
			if (!matches(shop, "district", params.get("district")) || !matches(shop, "bussdist", params.get("bussdist"))
					|| (q != null && !text(shop).contains(q))) {
				continue;
			}
			JsonObject doc = shop.deepCopy();
			if (shop.has("menu")) {
				doc.addProperty("menu", shop.get("menu").toString());
			}
			if (pt != null) {
				if (!shop.has("latitude")) {
					continue;
				}
				double km = distance(Double.parseDouble(pt[0]), Double.parseDouble(pt[1]),
						shop.get("latitude").getAsDouble(), shop.get("longitude").getAsDouble());
				if (km > Double.parseDouble(params.get("d"))) {
					continue;
				}
				doc.addProperty("bbdtek_distance", String.format(Locale.ROOT, "%.3f", km));
			}
			hits.add(doc);
		}
		if (hits.isEmpty()) {
			return "-2";
		}
		String sort = params.get("sort");
		if (sort != null) {
			Comparator<JsonObject> byDistance = Comparator.comparingDouble(doc -> doc.get("bbdtek_distance").getAsDouble());
			Collections.sort(hits, sort.equals("desc") ? byDistance.reversed() : byDistance);
		}
		int start = Math.min(Integer.parseInt(params.getOrDefault("start", "0")), hits.size());
		int end = Math.min(start + Integer.parseInt(params.getOrDefault("rows", "10")), hits.size());
		JsonArray docs = new JsonArray();
		for (JsonObject doc : hits.subList(start, end)) {
			docs.add(doc);
		}
		JsonObject response = new JsonObject();
		response.addProperty("numFound", hits.size());
		response.add("docs", docs);
		JsonObject result = new JsonObject();
		result.add("response", response);
		return result.toString();
	}

	private static boolean matches(JsonObject shop, String field, String value) {
		return value == null || (shop.has(field) && shop.get(field).getAsString().equals(value));
	}

	private static String text(JsonObject shop) {
		StringBuilder text = new StringBuilder();
		for (String field : TEXT) {
			if (shop.has(field)) {
				text.append(shop.get(field).toString()).append(' ');
			}
		}
		return text.toString();
	}

	/** Great-circle distance in km. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private String dist() {
		JsonObject result = new JsonObject();
		for (String field : new String[] { "district", "bussdist" }) {
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (JsonElement shop : data.getAsJsonArray("shops")) {
				counts.merge(shop.getAsJsonObject().get(field).getAsString(), 1, Integer::sum);
			}
			JsonObject group = new JsonObject();
			for (Map.Entry<String, Integer> count : counts.entrySet()) {
				group.addProperty(count.getKey(), count.getValue());
			}
			result.add(field, group);
		}
		return result.toString();
	}

	private String menu(String id) {
		for (JsonElement shop : data.getAsJsonArray("shops")) {
			JsonObject s = shop.getAsJsonObject();
			if (s.get("id").getAsString().equals(id)) {
				return s.has("menu") ? s.get("menu").toString() : "-2";
			}
		}
		return "-2";
	}

	private String latest(String appId) {
		JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(appId);
		return app == null ? "-1" : app.get("url").getAsString();
	}

	private String version(String appId, String version) {
		JsonObject app = data.getAsJsonObject("apps").getAsJsonObject(appId);
		if (app == null || !app.has("version") || !newer(app.get("version").getAsString(), version)) {
			return "0";
		}
		JsonObject result = new JsonObject();
		for (String field : new String[] { "version", "url", "changelog" }) {
			result.add(field, app.get(field));
		}
		return result.toString();
	}

	/** Compares dotted version numbers part by part: "1.10" is newer than "1.9". */
	private static boolean newer(String listed, String current) {
		String[] a = listed.split("\\.");
		String[] b = current == null ? new String[0] : current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	public static void main(String[] args) throws IOException {
		new TakeawayServer(PORT);
		System.out.println("takeaway server on 127.0.0.1:" + PORT);
	}
}
