/*
 * Stand-in for the band's media server, which can't be had here: serves the files of a folder over
 * HTTP on 127.0.0.1, as http://127.0.0.1:PORT/tracks/NAME; a WAV file is typed audio/wav.
 * The track arrays of the app (src/main/res/values/arrays.xml) name this server and its port.
 *
 *     java stubs/MediaServer.java [folder] [port]      (defaults: stubs/tracks 18360)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MediaServer {
    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/tracks").toAbsolutePath().normalize();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18360;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tracks/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/tracks/".length())).normalize();
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".wav") ? "audio/wav" : "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + "/tracks/");
    }
}
