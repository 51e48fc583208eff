/*
 * Stand-in for the SDK's licence server, for tests and tries only; it is not the maker's server
 * and hands out no licence. It listens on 127.0.0.1 at the port given on its command line, logs
 * the request line of each request to standard output and refuses every request with HTTP 403.
 *
 * Run: java stubs/LicenseServer.java PORT
 * Point the SDK at it with DecodeHandler message 16, obj "http://127.0.0.1:PORT/".
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LicenseServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getProtocol());
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		System.out.println("licence server stand-in on 127.0.0.1:" + port + ", refusing every request");
	}
}
