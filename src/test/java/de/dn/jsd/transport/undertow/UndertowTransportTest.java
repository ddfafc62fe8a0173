package de.dn.jsd.transport.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.core.Jsd;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
        jsd = builder.bindAddress("127.0.0.1").port(0).persistLayout(false).start();
        return jsd;
    }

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
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("JSDSESSION=")), cookies::toString);
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("JSDCLIENT=")), cookies::toString);
        assertTrue(page.headers().firstValue("content-security-policy").orElseThrow().contains("default-src 'self'"));

        assertEquals("ok", get("/jsd/health").body());

        HttpResponse<String> runtime = get("/jsd/assets/jsd.core/jsd-runtime.js");
        assertEquals(200, runtime.statusCode());
        String etag = runtime.headers().firstValue("etag").orElseThrow();
        assertEquals(304, get("/jsd/assets/jsd.core/jsd-runtime.js", "If-None-Match", etag).statusCode());
        assertEquals(404, get("/jsd/assets/jsd.core/undeclared.js").statusCode());
    }

    @Test
    void webSocketHelloIsAnsweredWithWelcomeAndTheTree() throws Exception {
        start(Jsd.builder().onDesktop(desktop -> desktop.root().add(new Component("span").setAttribute("text", "hi"))));
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        WebSocket socket = client.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + jsd.port() + "/jsd/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        frames.add(data.toString());
                        webSocket.request(1);
                        return null;
                    }
                }).join();
        socket.sendText("{\"t\":\"hello\",\"p\":1,\"w\":800,\"h\":600}", true).join();

        assertEquals("welcome", Json.parseObject(frames.poll(5, TimeUnit.SECONDS)).get("t"));
        String resync = frames.poll(5, TimeUnit.SECONDS);
        assertEquals("resync", Json.parseObject(resync).get("t"));
        assertTrue(resync.contains("\"text\":\"hi\""), resync);
        socket.abort();
    }

    @Test
    void foreignOriginAndFilteredConnectionsAreRefused() {
        start(Jsd.builder());
        CompletionException foreign = assertThrows(CompletionException.class, () -> client.newWebSocketBuilder()
                .header("Origin", "http://elsewhere.example")
                .buildAsync(URI.create("ws://127.0.0.1:" + jsd.port() + "/jsd/ws"), new WebSocket.Listener() { })
                .join());
        assertEquals(403, ((WebSocketHandshakeException) foreign.getCause()).getResponse().statusCode());

        jsd.connectionFilter((remote, local) -> false);
        assertThrows(IOException.class, () -> get("/jsd/health"));
    }

    @Test
    void speaksHttpsWithAKeystore(@TempDir Path directory) throws Exception {
        Path keystore = directory.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "jsd", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "secret1", "-keypass", "secret1")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        start(Jsd.builder().tls(keystore.toString(), "secret1"));

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore server = KeyStore.getInstance("PKCS12");
            server.load(in, "secret1".toCharArray());
            trusted.setCertificateEntry("jsd", server.getCertificate("jsd"));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);

        HttpResponse<String> health = HttpClient.newBuilder().sslContext(context).build().send(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + jsd.port() + "/jsd/health")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("ok", health.body());
        assertTrue(jsd.url().startsWith("https://"));
    }
}
