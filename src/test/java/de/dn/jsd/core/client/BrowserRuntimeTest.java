package de.dn.jsd.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.core.Jsd;
import de.dn.jsd.example.HelloDesktop;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example's page in headless Chromium, driven over the DevTools protocol. */
class BrowserRuntimeTest {

    private static final Path CHROMIUM = Path.of("/usr/bin/chromium");

    private final Map<Integer, CompletableFuture<Map<String, Object>>> replies = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final StringBuilder partial = new StringBuilder();
    private WebSocket devtools;

    @Test
    void thePageDrawsTheTreeSendsClicksAndRecoversFromADrop(@TempDir Path profile) throws Exception {
        assumeTrue(Files.isExecutable(CHROMIUM), "Debian's chromium is not installed");
        Jsd jsd = Jsd.builder().bindAddress("127.0.0.1").port(0).persistLayout(false)
                .onDesktop(HelloDesktop::build).start();
        Process browser = new ProcessBuilder(CHROMIUM.toString(), "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--remote-debugging-port=0", "--user-data-dir=" + profile, "about:blank")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            open(profile, jsd.url());
            await("document.querySelector('[test-id=greet]') !== null", true);
            assertEquals("Greet", evaluate("document.querySelector('[test-id=greet]').textContent"));

            evaluate("const f = document.querySelector('[test-id=name]'); f.value = 'Ada';"
                    + " f.dispatchEvent(new Event('input')); document.querySelector('[test-id=greet]').click(); 1");
            await("document.querySelector('[test-id=greeting]').textContent", "Hello, Ada!");

            // A dropped connection: the page reconnects, resumes and keeps working.
            jsd.sessions().all().iterator().next().screens().get(0).close();
            Thread.sleep(300);
            await("document.querySelector('[test-id=greet]').click(); document.querySelector('[test-id=greeting]')"
                    + ".textContent", "Hello, Ada!");
            evaluate("const g = document.querySelector('[test-id=name]'); g.value = '';"
                    + " g.dispatchEvent(new Event('input')); document.querySelector('[test-id=greet]').click(); 1");
            await("document.querySelector('[test-id=greeting]').textContent", "Please type a name first.");
        } finally {
            // Chromium's helper processes write into the profile too: all of them end before it is deleted.
            List<ProcessHandle> processes = new java.util.ArrayList<>(browser.descendants().toList());
            processes.add(browser.toHandle());
            processes.forEach(ProcessHandle::destroyForcibly);
            for (ProcessHandle process : processes) {
                process.onExit().get(10, TimeUnit.SECONDS);
            }
            jsd.stop();
        }
    }

    private void open(Path profile, String url) throws Exception {
        Path portFile = profile.resolve("DevToolsActivePort");
        for (int i = 0; i < 200 && !Files.exists(portFile); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        String port = Files.readAllLines(portFile).get(0);
        HttpClient client = HttpClient.newHttpClient();
        String target = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/new?" + url))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
        String socketUrl = (String) Json.parseObject(target).get("webSocketDebuggerUrl");
        devtools = client.newWebSocketBuilder().buildAsync(URI.create(socketUrl), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                partial.append(data);
                if (last) {
                    Map<String, Object> message = Json.parseObject(partial.toString());
                    partial.setLength(0);
                    if (message.get("id") instanceof Number id) {
                        replies.remove(id.intValue()).complete(message);
                    }
                }
                socket.request(1);
                return null;
            }
        }).join();
    }

    @SuppressWarnings("unchecked")
    private Object evaluate(String expression) throws Exception {
        int id = ids.incrementAndGet();
        CompletableFuture<Map<String, Object>> reply = new CompletableFuture<>();
        replies.put(id, reply);
        devtools.sendText(Json.write(Map.of("id", id, "method", "Runtime.evaluate",
                "params", Map.of("expression", expression, "returnByValue", true))), true).join();
        Map<String, Object> result = (Map<String, Object>) reply.get(10, TimeUnit.SECONDS).get("result");
        return ((Map<String, Object>) result.get("result")).get("value");
    }

    private void await(String expression, Object expected) throws Exception {
        Object actual = null;
        for (int i = 0; i < 100; i++) {
            actual = evaluate(expression);
            if (expected.equals(actual)) {
                return;
            }
            Thread.sleep(100);
        }
        fail(expression + " gave " + actual + ", expected " + expected);
    }
}
