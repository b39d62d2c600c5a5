// Stand-in for the app's backend, which can't be reached here: its HTTP server. The app (system
// property api.server) sends every request of every host to this one port:
// POST /NewApi with the form field "data" = [{"commond": name, "params": {..}}, ..] → {"result": [..]};
// POST / multipart (token, file) → {"key": ..}; GET /<key> and GET /avatar/<userId> → the picture or 404.
// State is in memory, seeded from stubs/server/seed.json and stubs/server/img (relative to the
// working directory) at every start.
package jy.DangMaLa.stub;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStubServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=([^;]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final HttpServer mServer;
    private final ApiCommands mApi;

    private ApiStubServer(HttpServer server, ApiCommands api) {
        mServer = server;
        mApi = api;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with fresh state from the seed. */
    public static ApiStubServer start(int port) {
        try {
            ApiCommands api = ApiCommands.load(Paths.get("stubs", "server"));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            ApiStubServer stub = new ApiStubServer(server, api);
            server.createContext("/", stub::handle);
            server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The last registration code sent to mobile (sendRegCode), null when none is pending. */
    public String getRegCode(String mobile) {
        return mApi.getRegCode(mobile);
    }

    public static void main(String[] args) {
        ApiStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("API stand-in listening on " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", "error");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                upload(exchange, type, body);
            } else if (path.endsWith("/NewApi")) {
                commands(exchange, form(new String(body, StandardCharsets.UTF_8)).get("data"));
            } else {
                send(exchange, 404, JSON, "{\"msg\":\"not found\"}");
            }
        } else if (path.startsWith("/avatar/")) {
            image(exchange, mApi.avatar(Integer.parseInt(path.substring("/avatar/".length()))));
        } else {
            image(exchange, mApi.image(path.substring(1)));
        }
    }

    private void commands(HttpExchange exchange, String data) throws IOException {
        send(exchange, 200, JSON, StubJson.GSON.toJson(mApi.run(JsonParser.parseString(data).getAsJsonArray())));
    }

    /** Multipart fields token and file. */
    private void upload(HttpExchange exchange, String type, byte[] body) throws IOException {
        Matcher boundary = BOUNDARY.matcher(type);
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        if (boundary.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                Matcher name = PART_NAME.matcher(headers);
                String field = name.find() ? name.group(1) : "";
                if (field.equals("file")) {
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    byte[] value = content.getBytes(StandardCharsets.ISO_8859_1);
                    fields.put(field, new String(value, StandardCharsets.UTF_8));
                }
            }
        }
        String key = mApi.upload(fields.get("token"), file);
        if (key == null) {
            send(exchange, 401, JSON, "{\"error\":\"invalid token or no file\"}");
        } else {
            send(exchange, 200, JSON, StubJson.GSON.toJson(StubJson.obj("key", key)));
        }
    }

    private void image(HttpExchange exchange, byte[] bytes) throws IOException {
        if (bytes == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        boolean jpeg = bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
        send(exchange, 200, jpeg ? "image/jpeg" : "image/png", bytes);
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> form = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return form;
    }
}
