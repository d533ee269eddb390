package com.miletia.usnavy.militarysounds;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The tests' own sound server on a free loopback port: serves stubs/sounds, a page for any
 * missing name that ends in .html, and 404 for the rest.
 */
final class SoundServer implements AutoCloseable {
	private final HttpServer server;

	SoundServer() throws IOException {
		// Port 0 lets the system pick a free port; url() reads back the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Resolved against the working directory, so tests must run from the project root.
			Path file = Paths.get("stubs/sounds", exchange.getRequestURI().getPath());
			String name = file.getFileName().toString();
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : "<html></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", Files.isRegularFile(file) ? "audio/wav" : "text/html");
			// A missing name still gets the small page as its body; only names ending in .html get
			// 200 for it.
			exchange.sendResponseHeaders(Files.isRegularFile(file) || name.endsWith(".html") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	@Override
	public void close() {
		// Stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}
}
