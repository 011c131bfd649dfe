// Stand-in for the track-info service that the player screen asks (the real service cannot be
// had here). Start it with: java stubs/trackinfo/TrackInfoServer.java stubs/trackinfo/catalogue.tsv [port]
// It answers GET /trackinfo?title=... with the catalogue lines whose title matches (title, artist,
// album, genre and year, separated by tabs), and with status 400 when the request has no title.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class TrackInfoServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        List<String> entries = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/trackinfo", exchange -> {
            String title = "";
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("title=")) {
                    title = URLDecoder.decode(parameter.substring(6), StandardCharsets.UTF_8);
                }
            }
            StringBuilder answer = new StringBuilder();
            for (String entry : entries) {
                if (entry.split("\t", -1)[0].equalsIgnoreCase(title)) {
                    answer.append(entry).append('\n');
                }
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/tab-separated-values; charset=utf-8");
            exchange.sendResponseHeaders(title.isEmpty() ? 400 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Track-info stand-in listening on 127.0.0.1:" + port);
    }
}
