package de.dn.jsd.core.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.Container;
import de.dn.jsd.api.event.EventOptions;

import de.dn.jsd.api.error.ErrorContext;
import de.dn.jsd.api.layout.LayoutStore;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.layout.SqliteLayoutStore;
import de.dn.jsd.core.resolver.CookieSessionResolver;
import de.dn.jsd.core.resolver.JoinTokenSessionResolver;
import de.dn.jsd.core.resolver.JoinTokens;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsdHarnessTest {

    @Test
    void clickChangesTheLabelOnEveryScreenOfTheDesktop() {
        try (JsdHarness harness = JsdHarness.of(desktop -> {
            Component label = new Component("span").setAttribute("test-id", "label").setAttribute("text", "before");
            desktop.root().add(label).add(new Component("button").setAttribute("test-id", "button")
                    .on("click", EventOptions.defaults(), (screen, data) -> label.setAttribute("text", "after")));
        })) {
            VirtualScreen first = harness.connect();
            VirtualScreen second = harness.connect(harness.onlySession());
            assertEquals("before", second.text("label"));

            first.click("button");

            assertEquals("after", first.text("label"));
            assertEquals("after", second.text("label"));
            assertEquals(first.lastSeq(), second.lastSeq());
            assertTrue(first.rawFrames().get(first.frameCount() - 1).contains("\"ack\""));
        }
    }

    @Test
    void failingHandlerGivesAnErrorToastWithItsReference() {
        try (JsdHarness harness = JsdHarness.of(desktop -> desktop.root().add(new Component("button")
                .setAttribute("test-id", "broken")
                .on("click", EventOptions.defaults(), (screen, data) -> {
                    throw new IllegalStateException("boom");
                })))) {
            VirtualScreen screen = harness.connect();

            screen.click("broken");

            assertEquals(1, screen.toasts().size());
            String frame = screen.rawFrames().stream().filter(f -> f.contains("\"toast\"")).findFirst().orElseThrow();
            String reference = (String) de.dn.jsd.api.json.Json.parseObject(frame).get("ref");
            assertEquals("Something went wrong (reference " + reference + ")", screen.toasts().get(0));
        }
    }

    @Test
    void addingAChildOfTheSameContainerMovesItToTheEnd() {
        try (JsdHarness harness = JsdHarness.of(desktop -> {
            Container list = new Container("ul");
            for (int i = 3; i >= 1; i--) {
                list.add(new Component("li").setAttribute("text", "item " + i));
            }
            desktop.root().add(list).add(new Component("button").setAttribute("test-id", "move")
                    .on("click", EventOptions.defaults(), (screen, data) -> list.add(list.children().get(0))));
        })) {
            VirtualScreen screen = harness.connect();

            screen.click("move");

            assertEquals(List.of(), screen.toasts());
            assertEquals(List.of("item 2", "item 1", "item 3"), screen.tree().lines().filter(line -> line.contains("<li>"))
                    .map(line -> line.replaceAll(".*text=(item \\d).*", "$1")).toList());
        }
    }

    /** Each desktop shows its name; the button switches the screen to the session's other desktop. */
    private static final Consumer<Desktop> NAMED = desktop -> {
        Component name = new Component("h1").setAttribute("test-id", "name").setAttribute("text", desktop.name());
        Component counter = new Component("span").setAttribute("test-id", "count").setAttribute("text", "0");
        desktop.root().add(name).add(counter).add(new Component("button").setAttribute("test-id", "next")
                .on("click", EventOptions.defaults(), (screen, data) -> counter.setAttribute("text",
                        String.valueOf(Integer.parseInt(counter.attributes().get("text")) + 1))))
                .add(new Component("button").setAttribute("test-id", "switch")
                        .on("click", EventOptions.defaults(), (screen, data) -> screen.showDesktop(
                                screen.session().desktops().stream().filter(d -> d != desktop).findFirst().orElseThrow())));
    };

    @Test
    void reconnectReplaysOnlyTheMissedPatches() {
        try (JsdHarness harness = JsdHarness.of(NAMED)) {
            VirtualScreen dropped = harness.connect();
            VirtualScreen staying = harness.connect(harness.onlySession());
            dropped.disconnect();
            staying.click("next");
            staying.click("next");

            VirtualScreen back = harness.reconnect(dropped);

            assertEquals("2", back.text("count"));
            assertEquals(2, back.patchCount());
            assertFalse(back.rawFrames().stream().anyMatch(frame -> frame.contains("\"resync\"")));
            back.click("next");
            assertEquals("3", staying.text("count"));
        }
    }

    @Test
    void malformedAndUnknownFramesAreDroppedWithoutClosingTheScreen() {
        try (JsdHarness harness = JsdHarness.of(NAMED)) {
            VirtualScreen screen = harness.connect();

            harness.deliver(screen, "{not json");
            harness.deliver(screen, "[1, 2]");
            harness.deliver(screen, "{\"t\":\"event\",\"c\":\"c999\",\"e\":\"click\",\"q\":7}");
            harness.awaitIdle();
            screen.click("next");

            assertTrue(screen.isOpen());
            assertEquals("1", screen.text("count"));
            assertTrue(screen.rawFrames().contains("{\"t\":\"ack\",\"q\":7}"));
        }
    }

    @Test
    void sessionsWithoutScreensAreReapedAfterTheGracePeriodUnlessPersistent() throws Exception {
        try (JsdHarness harness = JsdHarness.builder().onDesktop(NAMED)
                .setting("jsd.session.grace.seconds", "0").build()) {
            VirtualScreen leaving = harness.connect();
            Session reaped = harness.onlySession();
            VirtualScreen kept = harness.connect();
            Session persistent = harness.sessions().all().stream().filter(s -> s != reaped).findFirst().orElseThrow();
            persistent.setPersistent(true);
            leaving.disconnect();
            kept.disconnect();

            for (int i = 0; i < 200 && !reaped.isClosed(); i++) {
                Thread.sleep(100);
            }
            assertTrue(reaped.isClosed());
            assertFalse(persistent.isClosed());
            assertEquals(List.of(persistent), List.copyOf(harness.sessions().all()));
        }
    }

    @Test
    void desktopsAreReachedByQueryAndByShowDesktop() {
        try (JsdHarness harness = JsdHarness.of(NAMED)) {
            VirtualScreen first = harness.connect();
            Session session = harness.onlySession();
            Desktop second = session.createDesktop("Second");

            assertEquals("Second", harness.connect(session, second).text("name"));
            assertEquals("Desktop 1", first.text("name"));
            first.click("switch");
            assertEquals("Second", first.text("name"));
            assertEquals(2, second.screens().size());
        }
    }

    @Test
    void setLocaleReloadsTheScreensAndModuleBundlesTranslate() {
        JsdModule module = new JsdModule() {
            @Override
            public String moduleId() {
                return "test.i18n";
            }

            @Override
            public void register(ModuleContext context) {
                context.addTranslations("de.dn.jsd.core.harness.labels");
            }
        };
        try (JsdHarness harness = JsdHarness.builder().onDesktop(NAMED).module(module).build()) {
            VirtualScreen screen = harness.connect();
            Session session = harness.onlySession();

            session.setLocale(Locale.GERMAN);
            harness.awaitIdle();

            assertEquals(List.of("locale-changed"), screen.reloads());
            assertEquals("Hallo, Ada", session.translator().translate(session.locale(), "greeting", "Ada"));
            assertEquals("Hello, Ada", session.translator().translate(Locale.ENGLISH, "greeting", "Ada"));
        }
    }

    @Test
    void devModeAddsTheStackTraceAndClientReportsToastNothing() {
        try (JsdHarness harness = JsdHarness.builder().setting("jsd.dev.mode", "true")
                .onDesktop(desktop -> desktop.root().add(new Component("button").setAttribute("test-id", "broken")
                        .on("click", EventOptions.defaults(), (screen, data) -> {
                            throw new IllegalStateException("boom");
                        }))).build()) {
            VirtualScreen screen = harness.connect();
            screen.reportError("TypeError: x is undefined");
            assertEquals(List.of(), screen.toasts());

            screen.click("broken");

            assertEquals(2, screen.toasts().size());
            assertTrue(screen.toasts().get(1).contains("IllegalStateException: boom"));
        }
    }

    @Test
    void aReplacedErrorHandlerReceivesClientReports() {
        List<ErrorContext> reported = new CopyOnWriteArrayList<>();
        try (JsdHarness harness = JsdHarness.builder().onDesktop(NAMED).errorHandler(reported::add).build()) {
            VirtualScreen screen = harness.connect();

            screen.reportError("TypeError: x is undefined");

            assertEquals(1, reported.size());
            assertEquals(ErrorContext.Phase.CLIENT_REPORTED, reported.get(0).phase());
            assertEquals("client: TypeError: x is undefined", reported.get(0).detail());
            assertEquals(List.of(), screen.toasts());
        }
    }

    @Test
    void joinLinksLeadToTheirDesktopAndTamperedOnesAreRejected() {
        JoinTokens tokens = new JoinTokens();
        try (JsdHarness harness = JsdHarness.builder().onDesktop(NAMED)
                .sessionResolver(new JoinTokenSessionResolver(tokens, new CookieSessionResolver(""))).build()) {
            harness.connect();
            Desktop second = harness.onlySession().createDesktop("Second");
            String token = tokens.issue(second, Duration.ofMinutes(5));

            VirtualScreen joined = harness.connect(Map.of("join", List.of(token)));
            assertEquals("Second", joined.text("name"));

            String tampered = token.substring(0, token.indexOf('.') - 2) + "AA" + token.substring(token.indexOf('.'));
            VirtualScreen refused = harness.connect(Map.of("join", List.of(tampered)));
            assertEquals(List.of("This link is invalid or has expired."), refused.rejections());
            String expired = tokens.issue(second, Duration.ofSeconds(-1));
            assertEquals(1, harness.connect(Map.of("join", List.of(expired))).rejections().size());
            assertEquals(1, harness.sessions().all().size());
        }
    }

    @Test
    void persistLayoutAttachesTheSqliteStoreToEachSession(@TempDir Path directory) {
        Path database = directory.resolve("layout.sqlite");
        String owner;
        try (JsdHarness harness = JsdHarness.builder().onDesktop(NAMED).setting("jsd.persist.layout", "true")
                .setting("jsd.layout.database", database.toString()).build()) {
            harness.connect();
            Session session = harness.onlySession();
            LayoutStore store = assertInstanceOf(SqliteLayoutStore.class, session.attributes().get("jsd.layout.store"));
            owner = (String) session.attributes().get("jsd.layout.owner");
            store.save(owner, "Desktop 1", "{\"windows\":[]}");
        }
        try (SqliteLayoutStore reopened = new SqliteLayoutStore(database)) {
            assertEquals("{\"windows\":[]}", reopened.load(owner, "Desktop 1").orElseThrow());
            reopened.deleteAll(owner);
            assertTrue(reopened.load(owner, "Desktop 1").isEmpty());
        }
    }
}
