// A stand-in for the Sentry server: it keeps the items of the envelopes that the SDK posts, prints
// their types, and shows them on any GET, a line each, type first. java stubs/SentryStandIn.java [port]

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class SentryStandIn {

    private static final List<String> ITEMS = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Every request gets status 200 whatever its path, with no check of the auth header,
        // unlike Sentry's ingest endpoint; a GET lists the kept items, which the real server does
        // not offer.
        server.createContext("/", exchange -> {
            String answer = String.join("\n", ITEMS);
            if ("POST".equals(exchange.getRequestMethod())) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                answer = "{\"id\":\"" + receive(body.readAllBytes()) + "\"}";
            }
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Sentry stand-in listening on http://localhost:" + port);
    }

    /** Keeps each item of the envelope as "type payload" and returns the envelope's event id. */
    private static String receive(byte[] envelope) {
        int at = lineEnd(envelope, 0);
        String eventId = field(new String(envelope, 0, at, UTF_8), "event_id");
        while (++at < envelope.length) {
            int start = lineEnd(envelope, at) + 1;
            String itemHeader = new String(envelope, at, start - at, UTF_8);
            String length = field(itemHeader, "length");
            at = length.isEmpty() ? lineEnd(envelope, start) : start + Integer.parseInt(length);
            String type = field(itemHeader, "type");
            System.out.println(type);
            ITEMS.add(type + " " + new String(envelope, start, at - start, UTF_8));
        }
        return eventId;
    }

    private static int lineEnd(byte[] bytes, int from) {
        while (from < bytes.length && bytes[from] != '\n') {
            from++;
        }
        return from;
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }
}
