package de.dn.jsd.core;

import de.dn.jsd.api.config.JsdSettings;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.assets.AssetPipeline;
import de.dn.jsd.core.config.JsdConfig;
import de.dn.jsd.core.registry.CoreClientModule;
import de.dn.jsd.core.registry.ModuleRegistry;
import de.dn.jsd.core.server.JsdHandler;
import de.dn.jsd.core.session.SessionEnvironment;
import de.dn.jsd.core.session.SessionExecutor;
import de.dn.jsd.core.session.SessionManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the JSD machinery together behind the {@link SessionEnvironment} the
 * sessions live in.
 */
public final class JsdRuntime implements SessionEnvironment {

    private static final Logger log = LoggerFactory.getLogger(JsdRuntime.class);

    private final JsdConfig config;
    private final SessionExecutor executor;
    private final AssetPipeline assets;
    private final de.dn.jsd.core.i18n.BundleTranslator translator =
            new de.dn.jsd.core.i18n.BundleTranslator();
    private final ModuleRegistry registry;
    private final de.dn.jsd.core.plugin.PluginRegistry plugins;
    private final SessionManager sessions;
    private final JsdHandler handler;
    private final String webSocketPath;

    private volatile de.dn.jsd.core.plugin.PluginDirectoryWatcher pluginWatcher;
    /**
     * Copy-on-write lists let listeners be added while sessions and desktops are iterating them.
     */
    private final List<java.util.function.Consumer<Session>> sessionListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<java.util.function.Consumer<String>> securityListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<java.util.function.Consumer<Desktop>> desktopListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * These are volatile so that replacements from builder wiring are visible to session threads.
     */
    private volatile de.dn.jsd.api.session.SessionResolver resolver;
    private volatile de.dn.jsd.api.error.ErrorHandler errorHandler;
    private volatile de.dn.jsd.api.layout.LayoutStore layoutStore;

    /** Creates the runtime with the default error handler and cookie session resolver. */
    public JsdRuntime(final JsdConfig config) {
        this.config = config;
        this.executor = new SessionExecutor(config.sessionPoolSize(), config.slowHandlerThreshold());
        this.assets = new AssetPipeline(config.devMode());
        this.registry = new ModuleRegistry(config, assets, this.translator);
        this.plugins = new de.dn.jsd.core.plugin.PluginRegistry(this.registry);
        this.translator.addBundle("de.dn.jsd.core.i18n.messages");
        // This must come before the error handler, because this.sessions::sendFrame evaluates
        // sessions when the reference is created and would fail on null.
        this.sessions = new SessionManager(this);
        this.errorHandler = new de.dn.jsd.core.error.DefaultErrorHandler(
                config, this.translator, this.sessions::sendFrame);
        // The default resolver is scoped to the base path.
        this.resolver = new de.dn.jsd.core.resolver.CookieSessionResolver(config.basePath());
        // With basePath "/app", this gives "/app/jsd/ws".
        this.webSocketPath = config.basePath() + "/jsd/ws";
        // The handler is created last and receives the fully wired runtime.
        this.handler = new JsdHandler(this);
    }

    /** Loads all modules (core client module first, then classpath discovery). */
    public void loadModules() {
        // The core client module is registered before classpath discovery.
        this.registry.register(new CoreClientModule());
        this.registry.loadFromClasspath();
        // Plugins load only when a directory is configured, and the watcher runs only if
        // pluginsWatch is also set.
        this.config.pluginsDirectory().ifPresent(dir -> {
            final java.nio.file.Path directory = java.nio.file.Path.of(dir);
            this.plugins.scan(directory);
            if (this.config.pluginsWatch()) {
                this.pluginWatcher = new de.dn.jsd.core.plugin.PluginDirectoryWatcher(
                        directory, this.plugins);
            }
        });
    }

    /** The plugin registry (also fed by the directory watcher). */
    public de.dn.jsd.core.plugin.PluginRegistry plugins() {
        return this.plugins;
    }

    /** Registers a component module. */
    public void registerModule(final de.dn.jsd.api.registry.JsdModule module) {
        this.registry.register(module);
    }

    /**
     * Registers a component module that was loaded from a classloader different
     * from {@code module.getClass().getClassLoader()}.
     */
    public void registerModule(final de.dn.jsd.api.registry.JsdModule module, final ClassLoader loader) {
        this.registry.register(module, loader);
    }

    /** Unregisters a module. */
    public void unregisterModule(final String moduleId) {
        this.registry.unregister(moduleId);
    }

    /** The configuration. */
    public JsdConfig config() {
        return this.config;
    }

    /** The asset pipeline. */
    public AssetPipeline assets() {
        return this.assets;
    }

    /** The module registry. */
    public ModuleRegistry registry() {
        return this.registry;
    }

    /** The session manager. */
    public SessionManager sessions() {
        return this.sessions;
    }

    /** The transport handler for transport adapters. */
    public de.dn.jsd.api.transport.TransportHandler handler() {
        return this.handler;
    }

    /** The path the WebSocket endpoint listens on. */
    public String webSocketPath() {
        return this.webSocketPath;
    }

    /** The session resolver in effect. */
    public de.dn.jsd.api.session.SessionResolver resolver() {
        return this.resolver;
    }

    /**
     * httpExtensions() returns this live list rather than a copy.
     */
    private final List<de.dn.jsd.api.transport.HttpExtension> httpExtensions =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Adds an HTTP extension. */
    public void addHttpExtension(final de.dn.jsd.api.transport.HttpExtension extension) {
        this.httpExtensions.add(java.util.Objects.requireNonNull(extension, "extension"));
    }

    /** The registered HTTP extensions (transport adapters). */
    public List<de.dn.jsd.api.transport.HttpExtension> httpExtensions() {
        return this.httpExtensions;
    }

    /** Replaces the session resolver (builder wiring). */
    public void setResolver(final de.dn.jsd.api.session.SessionResolver value) {
        this.resolver = value;
    }

    /** Replaces the error handler (builder wiring). */
    public void setErrorHandler(final de.dn.jsd.api.error.ErrorHandler value) {
        this.errorHandler = value;
    }

    /** Replaces the layout store (builder wiring). */
    public void setLayoutStore(final de.dn.jsd.api.layout.LayoutStore value) {
        this.layoutStore = value;
    }

    /**
     * The server-side layout store — lazily created SQLite store when
     * {@code persistLayout} is configured, else disabled.
     */
    public synchronized de.dn.jsd.api.layout.LayoutStore layoutStore() {
        // Creation is synchronized so that concurrent first sessions share one store. An injected
        // store is always kept, and with persistLayout off the disabled store is used.
        if (this.layoutStore == null) {
            this.layoutStore = this.config.persistLayout()
                    ? new de.dn.jsd.core.layout.SqliteLayoutStore(
                            java.nio.file.Path.of(this.config.layoutDatabase()))
                    : de.dn.jsd.api.layout.LayoutStore.disabled();
        }
        return this.layoutStore;
    }

    /** The translator in effect (concrete, for bundle registration). */
    public de.dn.jsd.core.i18n.BundleTranslator translatorImpl() {
        return this.translator;
    }

    /**
     * A callback that runs once per new session.
     */
    public void onSessionCreated(final java.util.function.Consumer<Session> listener) {
        this.sessionListeners.add(listener);
    }

    /** Runs once per new desktop. */
    public void onDesktopCreated(final java.util.function.Consumer<Desktop> listener) {
        this.desktopListeners.add(listener);
    }

    /** Security configuration warnings. */
    public void onSecurityWarning(final java.util.function.Consumer<String> listener) {
        this.securityListeners.add(listener);
    }

    /** Emits a security warning to all subscribers. */
    public void securityWarning(final String warning) {
        // Only RuntimeExceptions are isolated; other throwables propagate.
        for (final java.util.function.Consumer<String> listener : this.securityListeners) {
            try {
                listener.accept(warning);
            } catch (RuntimeException ignored) {
                // A listener failure must not suppress the others.
            }
        }
    }

    /** Releases all internal resources. */
    public void shutdown() {
        // Sessions are shut down before the executor that runs their tasks.
        this.sessions.shutdown();
        this.executor.shutdown();
        if (this.pluginWatcher != null) {
            this.pluginWatcher.close();
        }
        this.plugins.close();
        // A lazily created store exists only if some session asked for it, so nothing is opened
        // just to be closed.
        if (this.layoutStore instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                // A close failure is only logged, so shutdown always completes.
                log.debug("Closing the layout store failed", e);
            }
        }
    }

    // ---- SessionEnvironment ----

    @Override
    public JsdSettings settings() {
        return this.config;
    }

    @Override
    public de.dn.jsd.api.i18n.Translator translator() {
        return this.translator;
    }

    @Override
    public SessionExecutor executor() {
        return this.executor;
    }

    @Override
    public void reportError(final de.dn.jsd.api.error.ErrorContext context) {
        // A failing error handler is logged and swallowed, so reportError never throws a
        // RuntimeException.
        try {
            this.errorHandler.onError(context);
        } catch (RuntimeException handlerFailure) {
            log.error("Error handler itself failed while reporting {}", context.correlationId(), handlerFailure);
        }
    }

    @Override
    public void sessionCreated(final Session session) {
        // The store is attached before the listeners run so they can read "jsd.layout.store". The
        // first session also triggers the lazy creation of the store.
        session.attributes().put("jsd.layout.store", layoutStore());
        for (final java.util.function.Consumer<Session> listener : this.sessionListeners) {
            // A listener failure must not prevent the session from going live.
            try {
                listener.accept(session);
            } catch (RuntimeException e) {
                reportError(new de.dn.jsd.api.error.ErrorContext(
                        de.dn.jsd.core.util.Ids.correlationId(),
                        de.dn.jsd.api.error.ErrorContext.Phase.SESSION_TASK, e, session, null,
                        "session listener failed"));
            }
        }
    }

    @Override
    public void desktopCreated(final Desktop desktop) {
        for (final java.util.function.Consumer<Desktop> listener : this.desktopListeners) {
            // A failing listener is reported against the desktop's session, and the remaining
            // listeners still run.
            try {
                listener.accept(desktop);
            } catch (RuntimeException e) {
                reportError(new de.dn.jsd.api.error.ErrorContext(
                        de.dn.jsd.core.util.Ids.correlationId(),
                        de.dn.jsd.api.error.ErrorContext.Phase.SESSION_TASK, e,
                        desktop.session(), null, "desktop listener failed for " + desktop.id()));
            }
        }
    }

    @Override
    public void sessionClosed(final Session session) {
        log.debug("Session {} closed", session.id());
    }
}
