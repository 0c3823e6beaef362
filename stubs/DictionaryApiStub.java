/*
 * Stand-in for the outside dictionary API that 001_excel's ExternalDataServiceImpl asks for the
 * label of a layer. It is not that service: it serves dictionary files from a folder on this
 * machine, so that the export can be run and tested here.
 *
 * GET /<path>?limit=N answers with a JSON array of the entries of <dir>/<path>.jsonl (one JSON
 * object a line, such as {"value":"643","label":"..."}), the first N of them, or all of them when
 * N is -1 or missing. The path is matched in lower case, as the export sends it. Other query
 * parameters, such as actualDate, are accepted and not used. A path with no file gives 404.
 *
 * Start it from the project root:  java stubs/DictionaryApiStub.java [port] [dir]
 * The defaults are port 8089 and stubs/dictionaries; port 0 takes a free port. The first line it
 * prints is the base URL to give the export as -Dxbrl.dictionary.api.url=<base URL>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class DictionaryApiStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/dictionaries").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, dir));
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    private static void answer(HttpExchange exchange, Path dir) throws IOException {
        String path = exchange.getRequestURI().getPath().toLowerCase().replaceAll("^/+|/+$", "");
        Path file = dir.resolve(path + ".jsonl").normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(dir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"no dictionary " + path + "\"}");
            return;
        }
        int limit = limit(exchange.getRequestURI().getRawQuery());
        List<String> entries = Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .limit(limit < 0 ? Long.MAX_VALUE : limit)
                .collect(Collectors.toList());
        send(exchange, 200, "[" + String.join(",", entries) + "]");
    }

    private static int limit(String query) {
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("limit=")) {
                    return Integer.parseInt(parameter.substring("limit=".length()));
                }
            }
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
