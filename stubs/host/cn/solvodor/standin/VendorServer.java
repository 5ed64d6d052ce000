/*
 * Stand-in of the vendor's servers (app store, accounts, ratings, ads, apk files, check update,
 * statistics, app upgrade, watch OTA versions): one small local HTTP server on this machine, at the
 * address of the app's vendor_server_url setting. Each area adds its routes; state is loaded from
 * the data files in stubs/data and kept in memory while the server runs.
 */
package cn.solvodor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class VendorServer {
	public static final int PORT = 18080;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;

	/** One request: its path, its query and form parameters, and its raw body. */
	public static class Request {
		public String method;
		public String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public byte[] body;
	}

	/** One answer: status, content type and body. */
	public static class Response {
		public int status = 200;
		public String contentType = "application/json; charset=utf-8";
		public byte[] body;

		public static Response json(Object json) {
			Response response = new Response();
			response.body = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
			return response;
		}

		public static Response bytes(byte[] data, String contentType) {
			Response response = new Response();
			response.body = data;
			response.contentType = contentType;
			return response;
		}

		public static Response status(int status) {
			Response response = json("");
			response.status = status;
			return response;
		}
	}

	public interface Route {
		Response handle(Request request) throws Exception;
	}

	private static VendorServer sRunning;
	private static Runnable sStopper;
	private final HttpServer mServer;

	private VendorServer() throws IOException {
		// another run on this machine may hold the port for a while: wait for it
		long end = System.currentTimeMillis() + 180000;
		HttpServer server = null;
		while (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
		mServer = server;
	}

	/**
	 * Starts the server with every area's routes, once per Robolectric sandbox; returns the running
	 * one. A server that another sandbox of this process started gives its port up first.
	 */
	public static synchronized VendorServer start() throws IOException {
		Object other = System.getProperties().get(VendorServer.class.getName());
		if (sRunning != null && other != sStopper) {
			sRunning = null; // another sandbox took the port over
		}
		if (sRunning == null) {
			if (other instanceof Runnable) {
				((Runnable) other).run();
			}
			VendorServer server = new VendorServer();
			StoreRoutes.register(server);
			UpdateRoutes.register(server);
			StatisticRoutes.register(server);
			server.mServer.start();
			sRunning = server;
			sStopper = new Runnable() {
				@Override
				public void run() {
					stop();
				}
			};
			System.getProperties().put(VendorServer.class.getName(), sStopper);
		}
		return sRunning;
	}

	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			sRunning = null;
		}
	}

	/** Answers every request whose path starts with the prefix. */
	public void route(String prefix, final Route route) {
		mServer.createContext(prefix, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Response response;
				try {
					response = route.handle(parse(exchange));
				} catch (Exception e) {
					e.printStackTrace();
					response = Response.status(500);
				}
				exchange.getResponseHeaders().set("Content-Type", response.contentType);
				exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(response.body);
				out.close();
			}
		});
	}

	private static Request parse(HttpExchange exchange) throws IOException {
		Request request = new Request();
		request.method = exchange.getRequestMethod();
		request.path = exchange.getRequestURI().getPath();
		addParams(request.params, exchange.getRequestURI().getRawQuery());
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		request.body = body.toByteArray();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addParams(request.params, new String(request.body, StandardCharsets.UTF_8));
		}
		return request;
	}

	private static void addParams(Map<String, String> params, String encoded) throws IOException {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/** A data file of stubs/data, read from the project's root. */
	public static String readData(String name) throws IOException {
		File file = new File(System.getProperty("user.dir"), "stubs/data/" + name);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
