/*
 * Starts a real Jsd server on loopback with a free port for each test and drives it with the JDK
 * HTTP and WebSocket clients, checking the start page, asset caching and byte ranges, TLS, origin
 * and connection filtering, session resolvers, forwarded addresses, modules, extensions and dev
 * mode. The start helper stores the running instance in the jsd field so the AfterEach hook can
 * stop it; tests that stop it themselves set the field to null first so it is not stopped twice.
 * The get and socket helpers build URLs from jsd.port(), so they only work after start.
 */
package de.dn.jsd.transport.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.core.Jsd;
import de.dn.jsd.core.resolver.CookieSessionResolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UndertowTransportTest {

    private final HttpClient client = HttpClient.newHttpClient();
    private Jsd jsd;

    @AfterEach
    void stop() {
        if (jsd != null) {
            jsd.stop();
        }
    }

    private Jsd start(Jsd.Builder builder) {
        // Port 0 lets the system choose a free port, which the helpers then read back through
        // jsd.port().
        jsd = builder.bindAddress("127.0.0.1").port(0).persistLayout(false).start();
        return jsd;
    }

    /**
     * Extra headers come as alternating name and value strings, e.g. "Range", "bytes=0-9".
     */
    private HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + jsd.port() + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesTheStartPageHealthAndAssets() throws Exception {
        start(Jsd.builder().appTitle("Transport test"));

        HttpResponse<String> page = get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>Transport test</title>"));
        List<String> cookies = page.headers().allValues("set-cookie");
        // The cookie list is passed as a message supplier so a failure shows every cookie that was
        // actually set.
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("JSDSESSION=")), cookies::toString);
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("JSDCLIENT=")), cookies::toString);
        assertTrue(page.headers().firstValue("content-security-policy").orElseThrow().contains("default-src 'self'"));

        assertEquals("ok", get("/jsd/health").body());

        HttpResponse<String> runtime = get("/jsd/assets/jsd.core/jsd-runtime.js");
        assertEquals(200, runtime.statusCode());
        String etag = runtime.headers().firstValue("etag").orElseThrow();
        // Sending the returned ETag back as If-None-Match must yield 304 Not Modified instead of
        // the body again.
        assertEquals(304, get("/jsd/assets/jsd.core/jsd-runtime.js", "If-None-Match", etag).statusCode());
        // Only declared assets are served, so an unknown file under the core module is a 404
        // rather than a file lookup.
        assertEquals(404, get("/jsd/assets/jsd.core/undeclared.js").statusCode());
    }

    @Test
    void webSocketHelloIsAnsweredWithWelcomeAndTheTree() throws Exception {
        start(Jsd.builder().onDesktop(desktop -> desktop.root().add(new Component("span").setAttribute("text", "hi"))));
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket socket = socket(null, frames);
        // The hello carries p set to 1 and a viewport size; the server answers first with welcome,
        // then with a resync holding the whole tree, including the span's text attribute.
        socket.sendText("{\"t\":\"hello\",\"p\":1,\"w\":800,\"h\":600}", true).join();

        assertEquals("welcome", Json.parseObject(frames.poll(5, TimeUnit.SECONDS)).get("t"));
        String resync = frames.poll(5, TimeUnit.SECONDS);
        assertEquals("resync", Json.parseObject(resync).get("t"));
        assertTrue(resync.contains("\"text\":\"hi\""), resync);
        // Abort drops the connection without a close handshake, which is enough to end the test.
        socket.abort();
    }

    @Test
    void foreignOriginAndFilteredConnectionsAreRefused() {
        start(Jsd.builder());
        CompletionException foreign = assertThrows(CompletionException.class,
                () -> socket("http://elsewhere.example", new LinkedBlockingQueue<>()));
        assertEquals(403, ((WebSocketHandshakeException) foreign.getCause()).getResponse().statusCode());

        // A filter that rejects every remote and local address pair makes the server drop the
        // connection, so the client sees an IOException rather than any HTTP status.
        jsd.connectionFilter((remote, local) -> false);
        assertThrows(IOException.class, () -> get("/jsd/health"));
    }

    @Test
    void speaksHttpsWithAKeystoreBesideAnExtraPlainListener(@TempDir Path directory) throws Exception {
        Path keystore = directory.resolve("server.p12");
        // The JDK's own keytool generates a self-signed RSA key whose subject alternative name is
        // the loopback IP, so hostname checks pass for https to that IP.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "jsd", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "secret1", "-keypass", "secret1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        int plainPort;
        // Binding port 0 reveals a free port; the probe is closed before start so the extra plain
        // listener can bind it.
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            plainPort = probe.getLocalPort();
        }
        start(Jsd.builder().tls(keystore.toString(), "secret1").extraHttpListener("127.0.0.1", plainPort));

        // The client's trust store holds only the generated server certificate, which is how the
        // self-signed certificate is accepted.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            server.load(in, "secret1".toCharArray());
            trusted.setCertificateEntry("jsd", server.getCertificate("jsd"));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);

        // With TLS configured, jsd.port() is the HTTPS port, while the extra listener answers the
        // same health path over plain HTTP on plainPort.
        HttpResponse<String> health = HttpClient.newBuilder().sslContext(context).build().send(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + jsd.port() + "/jsd/health")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("ok", health.body());
        assertTrue(jsd.url().startsWith("https://"));
        assertEquals("ok", client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + plainPort + "/jsd/health"))
                .build(), HttpResponse.BodyHandlers.ofString()).body());

        // The second half restarts with a ready-made SSLContext built from the same keystore
        // instead of a path and password; jsd.url() ends in a slash, so the path is appended
        // without one.
        jsd.stop();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(server, "secret1".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        start(Jsd.builder().sslContext(serverContext));
        assertEquals("ok", HttpClient.newBuilder().sslContext(context).build().send(
                HttpRequest.newBuilder(URI.create(jsd.url() + "jsd/health")).build(),
                HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * A null origin sends no Origin header. Each text frame is queued and request(1) asks for the
     * next one, without which the listener would get no further messages; join blocks until the
     * handshake ends and rethrows a failure as CompletionException.
     */
    private WebSocket socket(String origin, BlockingQueue<String> frames) {
        WebSocket.Builder builder = client.newWebSocketBuilder();
        if (origin != null) {
            builder.header("Origin", origin);
        }
        return builder.buildAsync(URI.create("ws://127.0.0.1:" + jsd.port() + "/jsd/ws"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                frames.add(data.toString());
                webSocket.request(1);
                return null;
            }
        }).join();
    }

    @Test
    void transportsAreChosenByNameAndRestartKeepsServing() throws Exception {
        // An unknown transport name must make start throw instead of starting without a server.
        assertThrows(JsdException.class, () -> Jsd.builder().transport("none").port(0).persistLayout(false).start());
        start(Jsd.builder().transport("Undertow"));
        // After a transport restart the health endpoint still answers; after stop, the port that
        // was saved beforehand refuses connections.
        jsd.restartTransport();
        assertEquals("ok", get("/jsd/health").body());
        int port = jsd.port();
        jsd.stop();
        // Cleared before the refused request so the AfterEach hook does not stop this instance a
        // second time.
        jsd = null;
        assertThrows(IOException.class, () -> client.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/jsd/health")).build(), HttpResponse.BodyHandlers.ofString()));
    }

    @Test
    void oldProtocolsReloadAndRejectingResolversRefuse() throws Exception {
        // A one-element array lets the resolver lambda see the flag flipped later; until then it
        // defers to the cookie resolver, afterwards it rejects with a reason.
        boolean[] refuse = {false};
        CookieSessionResolver cookies = new CookieSessionResolver("");
        start(Jsd.builder().sessionResolver((request, sessions) ->
                refuse[0] ? SessionBinding.reject("Closed for today") : cookies.resolve(request, sessions)));
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        // A hello with p set to 0 is answered with reload instead of welcome.
        socket(null, frames).sendText("{\"t\":\"hello\",\"p\":0}", true).join();
        assertEquals("reload", Json.parseObject(frames.poll(5, TimeUnit.SECONDS)).get("t"));

        refuse[0] = true;
        // The rejection reason becomes the body of a 403 on HTTP and the reason field of the
        // WebSocket reply.
        assertEquals(403, get("/").statusCode());
        assertEquals("Closed for today", get("/").body());
        socket(null, frames).sendText("{\"t\":\"hello\",\"p\":1}", true).join();
        assertEquals("Closed for today", Json.parseObject(frames.poll(5, TimeUnit.SECONDS)).get("reason"));
    }

    @Test
    void byteRangesAndExtensions() throws Exception {
        start(Jsd.builder().http(new HttpExtension() {
            @Override
            public Optional<HttpResult> handle(de.dn.jsd.api.transport.HttpRequest request) {
                if (request.path().equals("/broken")) {
                    throw new IllegalStateException("broken route");
                }
                return request.path().equals("/api/hello") ? Optional.of(HttpResult.text(200, "hello")) : Optional.empty();
            }

            @Override
            public String head(de.dn.jsd.api.transport.HttpRequest request) {
                return "<meta name=\"extension\" content=\"yes\">";
            }
        }));
        String asset = "/jsd/assets/jsd.core/jsd-runtime.css";
        // The length is measured in UTF-8 bytes because Content-Range counts bytes, not
        // characters.
        int length = get(asset).body().getBytes(StandardCharsets.UTF_8).length;
        // bytes=0-9 is inclusive, so 10 bytes come back with status 206 and a content range of 0-9
        // over the full length.
        HttpResponse<String> range = get(asset, "Range", "bytes=0-9");
        assertEquals(206, range.statusCode());
        assertEquals("bytes 0-9/" + length, range.headers().firstValue("content-range").orElseThrow());
        assertEquals(10, range.body().length());
        // A range starting at length lies past the last byte, whose index is length minus 1, so it
        // is unsatisfiable: 416.
        assertEquals(416, get(asset, "Range", "bytes=" + length + "-").statusCode());

        assertEquals("hello", get("/api/hello").body());
        // The extension's head output is inserted into the page just before the stylesheet link,
        // separated by a newline.
        assertTrue(get("/").body().contains("<meta name=\"extension\" content=\"yes\">\n<link rel=\"stylesheet\""));
        HttpResponse<String> broken = get("/broken");
        assertEquals(500, broken.statusCode());
        // An exception thrown by an extension yields 500 with only an 8-hex-digit reference in the
        // body, never the exception message.
        assertTrue(broken.body().matches("Error \\(reference [0-9a-f]{8}\\)"), broken.body());
        // When the extension returns empty and nothing else matches, the path falls through to
        // 404.
        assertEquals(404, get("/nothing/here").statusCode());
    }

    @Test
    void modulesAreLinkedServedAndRemoved() throws Exception {
        start(Jsd.builder().module(new JsdModule() {
            @Override
            public String moduleId() {
                return "test.widgets";
            }

            @Override
            public void register(ModuleContext context) {
                // A class path resource; it is served under the module id and file name, as the
                // url below shows.
                context.addClientModule("/de/dn/jsd/transport/undertow/widgets.js");
            }
        }));
        String url = "/jsd/assets/test.widgets/widgets.js";
        assertTrue(get("/").body().contains("<script type=\"module\" src=\"" + url + "\">"));
        assertTrue(get(url).body().contains("loaded"));

        // Unregistering removes both the script tag from the page and the asset route.
        jsd.unregisterModule("test.widgets");

        assertTrue(!get("/").body().contains(url));
        assertEquals(404, get(url).statusCode());
    }

    @Test
    void forwardedForCountsOnlyFromTrustedProxies() throws Exception {
        List<String> remotes = new ArrayList<>();
        CookieSessionResolver cookies = new CookieSessionResolver("");
        // The loop runs two servers: the first trusts the loopback proxy, the second trusts none,
        // as the third recorded address shows. Each page request calls the resolver once and
        // records the address it was given.
        for (String trusted : new String[] {"127.0.0.1", ""}) {
            start(Jsd.builder().trustedProxies(trusted).sessionResolver((request, sessions) -> {
                remotes.add(request.remoteAddress());
                return cookies.resolve(request, sessions);
            }));
            get("/", "X-Forwarded-For", "203.0.113.7, 127.0.0.1");
            // the client sent its own header; the proxy appended the real address after it
            get("/", "X-Forwarded-For", "198.51.100.9, 203.0.113.8");
            jsd.stop();
        }
        jsd = null;
        // With loopback trusted, the recorded address is the rightmost header entry that is not a
        // trusted proxy, so the trusted entry in the first header is skipped and the
        // client-written leftmost entry in the second is ignored.
        assertEquals(List.of("203.0.113.7", "203.0.113.8"), remotes.subList(0, 2));
        // With no trusted proxy the header is ignored and the socket address, including its port,
        // is recorded.
        assertTrue(remotes.get(2).startsWith("127.0.0.1:"), remotes::toString);
    }

    @Test
    void allowedOriginsAdmitTheirOriginAndWarnAboutOthers() {
        // A concurrent list, since warnings may be added from server threads while the test reads
        // them.
        List<String> warnings = new java.util.concurrent.CopyOnWriteArrayList<>();
        start(Jsd.builder().allowedOrigins("http://app.example").onSecurityWarning(warnings::add));

        socket("http://app.example", new LinkedBlockingQueue<>()).abort();
        // An admitted origin raises no warning; a refused one fails the handshake and raises
        // exactly one warning naming that origin.
        assertEquals(List.of(), warnings);
        assertThrows(CompletionException.class, () -> socket("http://other.example", new LinkedBlockingQueue<>()));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).contains("http://other.example"));
    }

    @Test
    void devModeLoadsTheDevEntriesAndForwardsToTheDevServer() throws Exception {
        // A minimal dev server on a free port that answers with its request path, so the forwarded
        // path can be checked from the body.
        HttpServer devServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        devServer.createContext("/", exchange -> {
            byte[] body = ("dev:" + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        devServer.start();
        try {
            start(Jsd.builder().devMode(true)
                    .devServerUrl("http://127.0.0.1:" + devServer.getAddress().getPort()));
            String page = get("/").body();
            // In dev mode the page loads the TypeScript entry through the dev prefix instead of
            // the built runtime bundle.
            assertTrue(page.contains("<script type=\"module\" src=\"/jsd/dev/src/runtime/main.ts\">"), page);
            assertTrue(!page.contains("jsd-runtime.js"));
            // The request path is forwarded unchanged, dev prefix included.
            assertEquals("dev:/jsd/dev/@vite/client", get("/jsd/dev/@vite/client").body());
        } finally {
            // Stopped in finally so its port is released even when an assertion fails.
            devServer.stop(0);
        }
    }
}
