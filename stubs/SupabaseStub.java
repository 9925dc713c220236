/*
 * Stand-in for the part of Supabase's REST API that the app calls; Supabase itself can't be had
 * here. It keeps rows of flat JSON objects in memory, per table:
 * - POST /rest/v1/<table> stores the posted row (or array of rows); with
 *   Prefer: resolution=merge-duplicates and ?on_conflict=<columns> a row equal in those columns is
 *   merged into instead of added;
 * - GET /rest/v1/<table> returns the rows as a JSON array, filtered by <column>=eq.<value>;
 * - a request without an apikey header is refused with 401.
 *
 * Start: java stubs/SupabaseStub.java <port>   (listens on the loopback address)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SupabaseStub {

    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern FIELD =
        Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final HttpServer server;

    private SupabaseStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/v1/", this::handle);
        server.start();
    }

    public static SupabaseStub start(int port) throws IOException {
        return new SupabaseStub(port);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        // Only the header's presence is checked, so any key passes, whereas Supabase answers 401
        // to a key that is not valid for the project.
        if (ex.getRequestHeaders().getFirst("apikey") == null) {
            send(ex, 401, "{\"message\":\"No API key found in request\"}");
            return;
        }
        String table = ex.getRequestURI().getPath().substring("/rest/v1/".length());
        List<Map<String, String>> rows = tables.computeIfAbsent(table, t -> new ArrayList<>());
        Map<String, String> query = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }

        // Here, on_conflict merges on whatever columns it names, whereas Postgres rejects an
        // upsert whose on_conflict columns match no unique constraint.
        if ("POST".equals(ex.getRequestMethod())) {
            String prefer = ex.getRequestHeaders().getFirst("Prefer");
            boolean merge = prefer != null && prefer.contains("resolution=merge-duplicates")
                && query.containsKey("on_conflict");
            String[] conflict = merge ? query.get("on_conflict").split(",") : new String[0];
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher objects = OBJECT.matcher(body);
            while (objects.find()) {
                Map<String, String> row = new LinkedHashMap<>();
                Matcher field = FIELD.matcher(objects.group());
                while (field.find()) row.put(field.group(1), field.group(2));
                Map<String, String> same = null;
                for (Map<String, String> old : rows) {
                    if (merge && Arrays.stream(conflict)
                        .allMatch(c -> Objects.equals(old.get(c), row.get(c)))) same = old;
                }
                if (same != null) same.putAll(row); else rows.add(row);
            }
            send(ex, 201, "");
        } else if ("GET".equals(ex.getRequestMethod())) {
            StringBuilder out = new StringBuilder("[");
            for (Map<String, String> row : rows) {
                boolean match = true;
                for (Map.Entry<String, String> q : query.entrySet()) {
                    // Only eq. filters are applied, and parameters such as select or order are
                    // ignored, while PostgREST supports further operators and both of those
                    // parameters.
                    if (!q.getValue().startsWith("eq.")) continue;
                    String value = row.get(q.getKey());
                    String wanted = q.getValue().substring(3);
                    match &= value != null && (value.equals(wanted) || value.equals("\"" + wanted + "\""));
                }
                if (!match) continue;
                if (out.length() > 1) out.append(',');
                StringBuilder object = new StringBuilder();
                row.forEach((k, v) -> object.append(object.length() > 0 ? "," : "")
                    .append('"').append(k).append("\":").append(v));
                out.append('{').append(object).append('}');
            }
            send(ex, 200, out.append(']').toString());
        } else {
            // PATCH and DELETE get 405 here, while PostgREST supports both on tables.
            send(ex, 405, "");
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Supabase stand-in on http://127.0.0.1:" + args[0] + "/rest/v1/");
    }
}
