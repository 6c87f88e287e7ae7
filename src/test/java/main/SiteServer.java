package main;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: serves a folder on 127.0.0.1 with Content-Length. Given a Proxy-Authorization value it
 * acts as a proxy that answers for any host and refuses requests without that value.
 */
class SiteServer {

	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	SiteServer(final File folder, final String proxyAuthorization) throws IOException {

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			File file = new File(folder, exchange.getRequestURI().getPath());
			String authorization = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
			if ((proxyAuthorization != null) && !proxyAuthorization.equals(authorization)) {
				exchange.sendResponseHeaders(407, -1);
			} else if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	int port() {

		return server.getAddress().getPort();
	}

	void stop() {

		server.stop(0);
	}
}
