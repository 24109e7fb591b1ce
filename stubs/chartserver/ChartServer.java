// Stand-in for the chart server that CpDownload fetches packs from, which can't be had here: answers
// GET /ajax2.php?download=<id>&v=<version>&p=<offset>&u=<u> with the bytes of the pack A<id 6 digits>.navipack
// of its folder from byte <offset> on, 404 for an unknown id. Runs on loopback.
// By itself: java -cp target/classes chartserver.ChartServer <folder> [port]
package chartserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class ChartServer {
    final File folder;
    final HttpServer server;
    // the offset (p) of the last request
    public volatile long lastOffset = -1;

    public ChartServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ajax2.php", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        File pack = new File(folder, String.format("A%06d.navipack", Integer.parseInt(query.get("download"))));
        if (!pack.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        lastOffset = Long.parseLong(query.get("p"));
        byte[] data = Files.readAllBytes(pack.toPath());
        int offset = (int) Math.min(lastOffset, data.length);
        exchange.sendResponseHeaders(200, data.length - offset == 0 ? -1 : data.length - offset);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, offset, data.length - offset);
        }
    }

    public static void main(String[] args) throws IOException {
        ChartServer server = new ChartServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8088);
        System.out.println("chart server on http://127.0.0.1:" + server.port() + " serving " + args[0]);
    }
}
