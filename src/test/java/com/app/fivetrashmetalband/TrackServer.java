/*
 * Serves fixed test bytes over HTTP on a free local port for the download and play tests. Every
 * answer to a served path declares the full TRACK length. The /slow.wav handler sends half,
 * flushes, and blocks on a latch until release() or close().
 */
package com.app.fivetrashmetalband;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A test HTTP server on 127.0.0.1: /tracks/NAME answers a track of audio/wav, /slow.wav half a track
 * and the rest on release(), /page.html a page, anything else 404.
 */
final class TrackServer implements AutoCloseable {
	/**
	 * TRACK is static, so every server shares it. Each constructor refills it with byte i
	 * truncated, a pattern that repeats every 256 bytes, and tests compare downloads against it.
	 */
	static final byte[] TRACK = new byte[100000];
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final CountDownLatch released = new CountDownLatch(1);

	TrackServer() throws IOException {
		for (int i = 0; i < TRACK.length; i++) {
			TRACK[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; url() reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.equals("/page.html");
			if (!page && !path.startsWith("/tracks/") && !path.equals("/slow.wav")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
			// The declared length is always the full TRACK, even for /page.html and /slow.wav.
			exchange.sendResponseHeaders(200, TRACK.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.equals("/slow.wav")) {
					// The first 50000 bytes are flushed so the client receives them while the
					// handler blocks.
					out.write(TRACK, 0, TRACK.length / 2);
					out.flush();
					// A blocked handler holds one thread of the cached pool, and other requests
					// get new threads meanwhile.
					released.await();
					out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
				} else {
					out.write(TRACK);
				}
			} catch (InterruptedException | IOException e) {
				// The client went away.
			}
		});
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void release() {
		released.countDown();
	}

	@Override
	public void close() {
		// Counting down here frees any blocked /slow.wav handler before the server stops.
		released.countDown();
		server.stop(0);
		// shutdownNow interrupts handlers still waiting, and the catch above ends them quietly.
		executor.shutdownNow();
	}
}
