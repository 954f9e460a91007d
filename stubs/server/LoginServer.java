// Stand-in for the game's login server http://login.example/sanguo_main/Get360UserInfo
// (login.example points at this machine through stubs/hosts).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Takes the posted 360 authorization code and channel, answers the 360 user as JSON. */
public class LoginServer {

	private static HttpServer server;
	/** The last answer given. */
	public static volatile String lastAnswer;

	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/sanguo_main/Get360UserInfo", LoginServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		String code = form.get("code");
		String answer;
		if (code == null || code.isEmpty() || form.get("cid") == null) {
			answer = "{\"error\":\"code and cid are needed\"}";
		} else {
			long id = (code.hashCode() & 0x7fffffffL) + 100000000L;
			answer = "{\"id\":\"" + id + "\",\"avatar\":\"" + Integer.toHexString((code + id).hashCode()) + "\"}";
		}
		lastAnswer = answer;
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
