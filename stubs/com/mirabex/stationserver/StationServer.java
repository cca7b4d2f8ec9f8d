// Stand-in for the station's web server (outside this app; the station's editor publishes its
// content there). Serves a folder of station content over HTTP on 127.0.0.1 with the JDK's
// com.sun.net.httpserver:
// - GET /a/b.ext serves the file a/b.ext of the folder;
// - GET /a/b.ext?id=X serves a/b/X.ext when it exists (a parameter named id or ending in "id");
// - GET /a/b.ext?lat=..&lon=.. serves the file of a/b/ named "<lat>_<lon>.ext" nearest to lat/lon;
// - POST or PUT keeps the request body as uploads/<time>-<last path segment> in the folder.
package com.mirabex.stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {

	private final File folder;
	private final int port;
	private HttpServer server;
	private ExecutorService executor;

	public StationServer(File folder, int port) {
		this.folder = folder;
		this.port = port;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
						upload(exchange);
					} else {
						serve(exchange);
					}
				} finally {
					exchange.close();
				}
			}
		});
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = resolve(path, query(exchange.getRequestURI().getRawQuery()));
		if (file == null || !file.isFile() || !inFolder(file)) {
			send(exchange, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
			return;
		}
		send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
	}

	/**
	 * The file of the path; with an id or a lat/lon, the matching file of the folder named like
	 * the path without its extension, when there is one.
	 */
	private File resolve(String path, Map<String, String> params) {
		File file = new File(folder, path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot);
		File dir = new File(file.getParentFile(), dot < 0 ? name : name.substring(0, dot));
		if (!dir.isDirectory()) {
			return file;
		}
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getKey().toLowerCase().endsWith("id")) {
				File byId = new File(dir, param.getValue() + ext);
				if (byId.isFile()) {
					return byId;
				}
			}
		}
		if (params.containsKey("lat") && params.containsKey("lon")) {
			File nearest = nearest(dir, ext, params.get("lat"), params.get("lon"));
			if (nearest != null) {
				return nearest;
			}
		}
		return file;
	}

	private static File nearest(File dir, String ext, String lat, String lon) {
		double la;
		double lo;
		try {
			la = Double.parseDouble(lat);
			lo = Double.parseDouble(lon);
		} catch (NumberFormatException e) {
			return null;
		}
		File best = null;
		double bestDistance = Double.MAX_VALUE;
		File[] files = dir.listFiles();
		for (File f : files != null ? files : new File[0]) {
			String n = f.getName();
			if (!n.endsWith(ext) || n.indexOf('_') < 0) {
				continue;
			}
			String[] coords = n.substring(0, n.length() - ext.length()).split("_");
			try {
				double dLat = Double.parseDouble(coords[0]) - la;
				double dLon = Double.parseDouble(coords[1]) - lo;
				double distance = dLat * dLat + dLon * dLon;
				if (distance < bestDistance) {
					bestDistance = distance;
					best = f;
				}
			} catch (RuntimeException e) {
				// not a "<lat>_<lon>" file
			}
		}
		return best;
	}

	private void upload(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String last = path.substring(path.lastIndexOf('/') + 1);
		File uploads = new File(folder, "uploads");
		uploads.mkdirs();
		File target = new File(uploads, System.currentTimeMillis() + "-" + (last.length() > 0 ? last : "upload"));
		InputStream in = exchange.getRequestBody();
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
		String answer = "{\"status\":\"ok\",\"url\":\"/uploads/" + target.getName() + "\",\"size\":" + target.length() + "}";
		send(exchange, 200, "application/json", answer.getBytes("UTF-8"));
	}

	private boolean inFolder(File file) throws IOException {
		return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
	}

	private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".json")) {
			return "application/json; charset=UTF-8";
		} else if (n.endsWith(".xml") || n.endsWith(".rss")) {
			return "application/rss+xml; charset=UTF-8";
		} else if (n.endsWith(".html") || n.endsWith(".htm")) {
			return "text/html; charset=UTF-8";
		} else if (n.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (n.endsWith(".png")) {
			return "image/png";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		return "text/plain; charset=UTF-8";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
		exchange.getResponseBody().write(body);
	}

	/**
	 * args: [folder [port]], by default stubs/station 8765.
	 */
	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/station");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		new StationServer(folder, port).start();
		System.out.println("Station server on http://127.0.0.1:" + port + "/ serving " + folder.getAbsolutePath());
	}
}
