// Stand-in for the app's server: a small HTTP program (the JDK's com.sun.net.httpserver) that
// answers the app's form POSTs from records held in memory, seeded from data.xml beside it.
// POST /    : the app's operations, named by the "order" pair.
// POST /car : the car API, order "0".."20", auth_id checked against the car_api_key setting.
// GET /files/...: the pictures named in its data, served from files/ beside it; /files/qr/<number>.png
// the QR picture of an order's or ticket's number, drawn on request; /files/portrait/<name> the one
// user picture, for any name.
// A request it refuses gets an HTTP error status.
// Start: java appserver.StubServer [port] (default 8088), with zxing core on the class path (README).
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
	/** One operation: the request's pairs in, the XML reply out. */
	public interface Operation {
		String run(Map<String, String> request);
	}

	public static final File HOME = new File(System.getProperty("appserver.home", "stubs/server"));

	public final Store store;
	final Map<String, Operation> operations = new HashMap<String, Operation>();
	final Map<String, Operation> carOperations = new HashMap<String, Operation>();
	private HttpServer http;

	public StubServer() throws Exception {
		store = new Store(new File(HOME, "data.xml"));
		ModuleOperations.register(this);
		CarOperations.register(this);
		ArticleOperations.register(this);
		CommodityOperations.register(this);
		MessageOperations.register(this);
		BookingOperations.register(this);
		BranchOperations.register(this);
		ForumOperations.register(this);
		HouseOperations.register(this);
		BranchGoodsOperations.register(this);
		QuestionOperations.register(this);
		OrderOperations.register(this);
	}

	/** Starts listening on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				serve(ex);
			}
		});
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) {
		int status = 200;
		byte[] body;
		String type = "text/xml; charset=UTF-8";
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/qr/")) {
				body = OrderOperations.qr(store, path.substring("/files/qr/".length()));
				type = "image/png";
			} else if (path.startsWith("/files/")) {
				File file = new File(HOME, path.startsWith("/files/portrait/") ? MessageOperations.NO_PICTURE : path.substring(1));
				if (path.contains("..") || !file.isFile()) throw new Store.Refused(404, "no file " + path);
				body = Files.readAllBytes(file.toPath());
				type = "image/png";
			} else {
				Map<String, String> request = form(ex.getRequestBody());
				boolean car = path.startsWith("/car");
				Operation op = (car ? carOperations : operations).get(request.get("order"));
				if (op == null) throw new Store.Refused(404, "unknown order " + request.get("order"));
				if (car && !"0".equals(request.get("order"))
						&& !store.setting("car_api_key").equals(request.get("auth_id"))) {
					throw new Store.Refused(403, "wrong auth_id");
				}
				body = op.run(request).getBytes("UTF-8");
			}
		} catch (Store.Refused r) {
			status = r.status;
			body = r.getMessage().getBytes();
		} catch (Exception e) {
			status = 500;
			body = String.valueOf(e).getBytes();
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception ignored) {
			// the client went away
		}
	}

	private static Map<String, String> form(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
		Map<String, String> pairs = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
				if (!pairs.containsKey(name)) {
					pairs.put(name, URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return pairs;
	}

	/** A required pair of the request, or a refusal. */
	static String need(Map<String, String> request, String name) {
		String value = request.get(name);
		if (value == null || value.length() == 0) throw new Store.Refused(400, "missing " + name);
		return value;
	}

	public static void main(String[] args) throws Exception {
		int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("app server stand-in listening on 127.0.0.1:" + port);
	}
}
