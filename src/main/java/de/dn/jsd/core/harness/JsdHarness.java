package de.dn.jsd.core.harness;

import de.dn.jsd.api.error.ErrorHandler;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.layout.LayoutStore;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionResolver;
import de.dn.jsd.api.session.Sessions;
import de.dn.jsd.api.transport.TransportHandler;
import de.dn.jsd.core.JsdRuntime;
import de.dn.jsd.core.config.JsdConfig;
import de.dn.jsd.core.protocol.Protocol;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The in-process testing harness. It boots the real runtime without a socket and drives it through
 * the production {@link TransportHandler}: clicks, events, session reopen, resume, and disconnect
 * all go through the transport handler, while the virtual browsers maintain their component trees
 * purely from the frames they receive.
 */
public final class JsdHarness implements AutoCloseable {

  private final JsdRuntime runtime;
  private final TransportHandler handler;
  /**
   * Channel ids run vs1, vs2, and so on, in open order.
   */
  private final AtomicInteger channelCounter = new AtomicInteger();
  /**
   * Keyed by screen identity, since VirtualScreen does not override equals or hashCode.
   */
  private final Map<VirtualScreen, Map<String, String>> cookiesByScreen = new ConcurrentHashMap<>();
  private final Duration timeout;

  private JsdHarness(JsdRuntime runtime, Duration timeout) {
    this.runtime = runtime;
    this.handler = runtime.handler();
    this.timeout = timeout;
    // Modules are loaded up front, before any screen connects and any desktop is built.
    runtime.loadModules();
  }

  /** A harness whose session creates the given desktop root. */
  public static JsdHarness of(Consumer<Desktop> desktopInitialiser) {
    return builder().onDesktop(desktopInitialiser).build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /** Opens a fresh virtual screen — a new browser with no cookie. */
  public VirtualScreen connect() {
    return open(new LinkedHashMap<>(), Map.of(), null, null);
  }

  /** Opens a fresh virtual screen carrying the given URL query (for example {@code desktop}). */
  public VirtualScreen connect(Map<String, List<String>> query) {
    return open(new LinkedHashMap<>(), query, null, null);
  }

  /** Opens a virtual screen that reuses an existing session by cookie (a reopened tab). */
  public VirtualScreen connect(Session session) {
    Map<String, String> cookies = new LinkedHashMap<>();
    cookies.put("JSDSESSION", session.id());
    return open(cookies, Map.of(), null, null);
  }

  /** Opens a virtual screen into another desktop of the same session. */
  public VirtualScreen connect(Session session, Desktop desktop) {
    Map<String, String> cookies = new LinkedHashMap<>();
    cookies.put("JSDSESSION", session.id());
    return open(cookies, Map.of("desktop", List.of(desktop.id())), null, null);
  }

  /**
   * Resumes a dropped connection with the same cookie and the last sequence the browser had seen —
   * the harness counterpart of a network reconnect. The new screen starts from the previous
   * screen's tree.
   */
  public VirtualScreen reconnect(VirtualScreen previous) {
    // A screen the harness never opened falls back to no cookies. The copy keeps the two screens'
    // cookie maps independent.
    Map<String, String> cookies = cookiesByScreen.getOrDefault(previous, new LinkedHashMap<>());
    return open(new LinkedHashMap<>(cookies), Map.of(), previous.resumeSeq(), previous);
  }

  private VirtualScreen open(Map<String, String> cookies, Map<String, List<String>> query,
      Long resumeSeq, VirtualScreen previous) {
    VirtualScreen screen = new VirtualScreen(this, "vs" + channelCounter.incrementAndGet());
    // The tree is adopted before onOpen so resync patches from the server build on what the
    // browser already had.
    if (previous != null) {
      screen.adoptStateFrom(previous); // same browser document: resync patches build on the tree
    }
    // This is the same map the request holds, so the session cookie added below is visible to a
    // later reconnect.
    cookiesByScreen.put(screen, cookies);
    HarnessRequest request = new HarnessRequest("/", query, cookies);
    handler.onOpen(screen, request);
    // A fixed 1920x1080 viewport at dpr 1 with locale "en" keeps runs deterministic.
    Map<String, Object> hello = new LinkedHashMap<>();
    hello.put("t", "hello");
    hello.put("p", Protocol.VERSION);
    hello.put("w", 1920);
    hello.put("h", 1080);
    hello.put("dpr", 1);
    hello.put("locale", "en");
    // Only a reconnect sends resume, with the last sequence the previous screen applied.
    if (resumeSeq != null) {
      hello.put("resume", Map.of("seq", resumeSeq));
    }
    handler.onMessage(screen, Json.write(hello));
    // If the handler attached a Screen, the session id is recorded as a cookie. putIfAbsent keeps
    // a cookie the caller already supplied.
    if (screen.userData() instanceof Screen attached) {
      cookies.putIfAbsent("JSDSESSION", attached.session().id());
    }
    // Returns only after the welcome and initial patches have been applied.
    awaitIdle();
    return screen;
  }

  void deliver(VirtualScreen screen, String frame) {
    handler.onMessage(screen, frame);
  }

  void disconnect(VirtualScreen screen) {
    // 1006 is the WebSocket close code for abnormal closure, matching a dropped network.
    handler.onClose(screen, 1006, "harness disconnect");
    awaitIdle();
  }

  /** Waits for every session's dispatch queue to drain — the async-deterministic entry point. */
  public void awaitIdle() {
    // The copy lets sessions appear or vanish during the wait. Each session waits up to the
    // timeout in turn, so three sessions can take three times as long.
    for (Session session : new ArrayList<>(runtime.sessions().all())) {
      runtime.sessions().awaitIdle(session, timeout);
    }
  }

  public Sessions sessions() {
    return runtime.sessions();
  }

  /** The single session when exactly one exists; the common single-visitor test case. */
  public Session onlySession() {
    List<Session> all = new ArrayList<>(runtime.sessions().all());
    if (all.size() != 1) {
      throw new IllegalStateException("Expected exactly one session but found " + all.size());
    }
    return all.get(0);
  }

  public JsdRuntime runtime() {
    return runtime;
  }

  @Override
  public void close() {
    runtime.shutdown();
  }

  public static final class Builder {

    /**
     * No host environment variables and no layout persistence, so tests do not depend on the
     * machine.
     */
    private final JsdConfig.Builder config = JsdConfig.builder()
        .environmentLookup(name -> null)   // tests must be hermetic, never read host env
        .persistLayout(false);
    private final List<Consumer<Desktop>> desktopListeners = new ArrayList<>();
    private final List<Consumer<Session>> sessionListeners = new ArrayList<>();
    private final List<JsdModule> modules = new ArrayList<>();
    private SessionResolver resolver;
    private ErrorHandler errorHandler;
    private LayoutStore layoutStore;
    private Duration timeout = Duration.ofSeconds(5);

    public Builder onDesktop(Consumer<Desktop> listener) {
      desktopListeners.add(listener);
      return this;
    }

    public Builder onSession(Consumer<Session> listener) {
      sessionListeners.add(listener);
      return this;
    }

    public Builder sessionResolver(SessionResolver value) {
      this.resolver = value;
      return this;
    }

    public Builder errorHandler(ErrorHandler value) {
      this.errorHandler = value;
      return this;
    }

    public Builder layoutStore(LayoutStore value) {
      this.layoutStore = value;
      return this;
    }

    public Builder module(JsdModule module) {
      modules.add(module);
      return this;
    }

    public Builder setting(String key, String value) {
      config.set(key, value);
      return this;
    }

    public Builder awaitTimeout(Duration value) {
      this.timeout = value;
      return this;
    }

    public JsdHarness build() {
      // Resolver, error handler and layout store are set before listeners and modules are
      // registered. The JsdHarness constructor then loads the modules.
      JsdRuntime runtime = new JsdRuntime(config.build());
      if (resolver != null) {
        runtime.setResolver(resolver);
      }
      if (errorHandler != null) {
        runtime.setErrorHandler(errorHandler);
      }
      if (layoutStore != null) {
        runtime.setLayoutStore(layoutStore);
      }
      sessionListeners.forEach(runtime::onSessionCreated);
      desktopListeners.forEach(runtime::onDesktopCreated);
      modules.forEach(runtime::registerModule);
      return new JsdHarness(runtime, timeout);
    }
  }
}
