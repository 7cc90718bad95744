/*
 * Runs one shared pair of listeners, HTTP on port 80 and HTTPS on port 443, bound to the address
 * m.server.example resolves to, using the PKCS12 key pair named by stub.keystore. Every request
 * goes to serve, which strips the port from Host, parses query, cookies and body, then looks up
 * host plus exact path, falling back to "*" plus path. A miss gives 404 and a RuntimeException
 * from a route gives 500 with its text. Routes sit in a concurrent map, so they may be added while
 * requests run, and re-registering a key replaces the route. get must run first, since it starts
 * the listeners.
 */
package com.cyvilia.baikexing.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in host for every server the app talks to (its own server, the update server, alimama,
 * Taobao, image hosts): one in-process HTTP server on port 80 and one HTTPS server on port 443
 * of the loopback address that the hosts file gives. The JVM setting -Djdk.net.hosts.file=stubs/hosts points the app's host names at
 * this machine; the key pair comes from the build (-Dstub.keystore). Each stand-in registers its
 * routes here by host and path.
 */
public final class StubServer {

    /** One request as the stand-ins see it. */
    public static final class Request {
        public String host;
        public String path;
        /** Whether the request came over https. */
        public boolean secure;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> cookies = new LinkedHashMap<>();
        public byte[] body;

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Form fields of a url-encoded body. */
        public Map<String, String> form() {
            Map<String, String> map = new LinkedHashMap<>();
            parseQuery(bodyText(), map);
            return map;
        }
    }

    /** One reply. */
    public static final class Response {
        public int status = 200;
        /** null sends no Content-Type header. */
        public String contentType = "application/json;charset=UTF-8";
        public byte[] body = new byte[0];
        public final List<String[]> headers = new ArrayList<>();

        public static Response text(String contentType, String text) {
            Response r = new Response();
            r.contentType = contentType;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response json(Object json) {
            return text("application/json;charset=UTF-8", String.valueOf(json));
        }

        public static Response redirect(String location) {
            Response r = text("text/html", "");
            r.status = 302;
            r.headers.add(new String[] {"Location", location});
            return r;
        }

        public Response cookie(String name, String value) {
            headers.add(new String[] {"Set-Cookie", name + "=" + value + "; Path=/"});
            return this;
        }
    }

    public interface Route {
        Response handle(Request request) throws IOException;
    }

    private static StubServer instance;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();

    private StubServer() {
    }

    /** Starts both listeners once and returns the shared server. */
    public static synchronized StubServer get() {
        if (instance == null) {
            StubServer server = new StubServer();
            try {
                server.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in servers cannot start", e);
            }
            instance = server;
        }
        return instance;
    }

    /** Registers a route for a host ("*" for any) and an exact path. */
    public void on(String host, String path, Route route) {
        routes.put(host + path, route);
    }

    private void listen() throws Exception {
        // The address the hosts file gives the app's server (127.0.0.1 in stubs/hosts).
        InetAddress loopback = InetAddress.getByName("m.server.example");
        HttpHandler handler = this::serve;
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool(daemonThreads()));
        http.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool(daemonThreads()));
        https.start();
    }

    private static java.util.concurrent.ThreadFactory daemonThreads() {
        return runnable -> {
            Thread t = new Thread(runnable, "stub-server");
            t.setDaemon(true);
            return t;
        };
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String host = exchange.getRequestHeaders().getFirst("Host");
        request.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        request.path = exchange.getRequestURI().getPath();
        request.secure = exchange instanceof HttpsExchange;
        parseQuery(exchange.getRequestURI().getRawQuery(), request.query);
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookieHeader != null) {
            for (String pair : cookieHeader.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        request.body = readAll(exchange.getRequestBody());

        Route route = routes.get(request.host + request.path);
        if (route == null) {
            route = routes.get("*" + request.path);
        }
        Response response;
        if (route == null) {
            response = Response.text("text/plain", "not found");
            response.status = 404;
        } else {
            try {
                response = route.handle(request);
            } catch (RuntimeException e) {
                response = Response.text("text/plain", String.valueOf(e));
                response.status = 500;
            }
        }
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        for (String[] header : response.headers) {
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
