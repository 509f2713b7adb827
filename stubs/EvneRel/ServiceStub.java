package EvneRel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the Office 365 REST service and the cloud instance-metadata endpoint: an HTTP
 * server on 127.0.0.1 over a folder of data files, for tests and the example. A request for
 * /a/b is answered from the folder: a/b.json (a JSON array) as a collection {"value": [...]},
 * paged by $top with an @odata.nextLink carrying $skiptoken; an item of it by id as a/b/{id} or
 * a/b('{id}'); any other file a/b as it is (the $metadata document, latest/meta-data/instance-id);
 * anything else 404 with an ErrorItemNotFound error. Requests outside latest/ need a Bearer token
 * (401 without). Start: java -cp ... EvneRel.ServiceStub FOLDER [PORT].
 */
public class ServiceStub {
    private final HttpServer server;
    private final Path root;

    public ServiceStub(Path root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ServiceStub stub = new ServiceStub(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + stub.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher keyed = Pattern.compile("(.*)\\('([^']*)'\\)").matcher(path);
        int slash = path.lastIndexOf('/');
        if (!path.startsWith("latest/") && (auth == null || !auth.startsWith("Bearer "))) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token is empty.");
        } else if (Files.isRegularFile(root.resolve(path + ".json"))) {
            collection(ex, path, read(path + ".json").getAsJsonArray());
        } else if (Files.isRegularFile(root.resolve(path))) {
            send(ex, 200, Files.readAllBytes(root.resolve(path)));
        } else if (keyed.matches() && Files.isRegularFile(root.resolve(keyed.group(1) + ".json"))) {
            item(ex, read(keyed.group(1) + ".json").getAsJsonArray(), keyed.group(2));
        } else if (slash > 0 && Files.isRegularFile(root.resolve(path.substring(0, slash) + ".json"))) {
            item(ex, read(path.substring(0, slash) + ".json").getAsJsonArray(), path.substring(slash + 1));
        } else {
            error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
        }
    }

    private JsonElement read(String file) throws IOException {
        return JsonParser.parseString(Files.readString(root.resolve(file)));
    }

    private void collection(HttpExchange ex, String path, JsonArray all) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        // Only $top and $skiptoken are read here, so $filter, $orderby and $select are ignored and
        // rows come back unfiltered in file order, unlike an OData service such as Microsoft
        // Graph, which applies them on the server; $skiptoken is also a plain row offset here
        // rather than an opaque token.
        int from = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(all.size())));
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + top); i++) {
            page.add(all.get(i));
        }
        JsonObject body = new JsonObject();
        body.add("value", page);
        if (from + top < all.size()) {
            body.addProperty("@odata.nextLink", getBaseUrl() + path + "?$top=" + top + "&$skiptoken=" + (from + top));
        }
        send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void item(HttpExchange ex, JsonArray all, String id) throws IOException {
        for (JsonElement e : all) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                send(ex, 200, e.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(ex, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
