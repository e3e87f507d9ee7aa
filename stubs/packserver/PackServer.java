/*
 * Stand-in for the level pack server: a small HTTP program on localhost. It answers
 * func=ListAllPacks&sizecode=S with a line per pack of that size code (id, name, description,
 * size code, size, date, extra, split by tabs) or E011 when there is none, and
 * func=DownloadPack&sizecode=S&packid=N with the pack's bytes. Every reply ends with a newline.
 * The packs are the files of a folder, listed in its index.txt (id, file, size code, date, name,
 * description, extra, split by tabs).
 *
 * Usage: java -cp target/classes packserver.PackServer PORT FOLDER
 */
package packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackServer {
    final File folder;
    HttpServer server;

    public PackServer(File folder) {
        this.folder = folder;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 200;
        String sizeCode = query.get("sizecode");
        List<String> index = Files.readAllLines(new File(folder, "index.txt").toPath(), StandardCharsets.UTF_8);
        if ("ListAllPacks".equals(query.get("func"))) {
            for (String line : index) {
                String[] f = line.split("\t", -1);
                if (f.length >= 7 && f[2].equals(sizeCode)) {
                    long size = new File(folder, f[1]).length();
                    String entry = f[0] + "\t" + f[4] + "\t" + f[5] + "\t" + f[2] + "\t" + size + "\t" + f[3] + "\t" + f[6] + "\n";
                    reply.write(entry.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (reply.size() == 0) {
                reply.write("E011\n".getBytes(StandardCharsets.UTF_8));
            }
        } else if ("DownloadPack".equals(query.get("func"))) {
            for (String line : index) {
                String[] f = line.split("\t", -1);
                if (f.length >= 7 && f[0].equals(query.get("packid")) && f[2].equals(sizeCode)) {
                    reply.write(Files.readAllBytes(new File(folder, f[1]).toPath()));
                    reply.write('\n');
                }
            }
            if (reply.size() == 0) {
                status = 404;
            }
        } else {
            status = 400;
        }
        exchange.sendResponseHeaders(status, reply.size() == 0 ? -1 : reply.size());
        try (OutputStream out = exchange.getResponseBody()) {
            reply.writeTo(out);
        }
    }

    public static void main(String[] args) throws IOException {
        new PackServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Pack server on http://localhost:" + args[0] + "/query.php");
    }
}
