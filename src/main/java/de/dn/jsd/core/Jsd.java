/*
 * Creates, starts and stops a JSD server. The nested Builder collects settings into a JsdConfig
 * and wires listeners, modules and handlers into a JsdRuntime. start() then loads modules, picks a
 * transport found through ServiceLoader and hands it settings built from the config, plus the TLS
 * context, extra listeners and connection filter held on this object. The transport field is the
 * running state: start, restartTransport and stop are synchronized and set or clear it, and null
 * means nothing is serving. TLS context and extra listeners are read only when settings are built,
 * so changing them takes effect on the next start or restartTransport.
 */
package de.dn.jsd.core;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.config.JsdSettings;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionResolver;
import de.dn.jsd.api.session.Sessions;
import de.dn.jsd.api.transport.Transport;
import de.dn.jsd.api.transport.TransportFactory;
import de.dn.jsd.core.config.JsdConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JSD application handle. Configure and run with {@link #builder()}.
 */
public final class Jsd {

    private static final Logger log = LoggerFactory.getLogger(Jsd.class);

    private final JsdConfig config;
    private final JsdRuntime runtime;
    /**
     * Transport factory name chosen in the builder; null lets createTransport take the first
     * factory ServiceLoader yields.
     */
    private final String transportName;

    /**
     * Volatile because it can be set after build from any thread; read when settings are built and
     * when url() picks the scheme.
     */
    private volatile javax.net.ssl.SSLContext sslContext;

    /**
     * Each entry is a pair of bind address and port as a decimal string, parsed back in
     * transportSettings. A copy-on-write list lets that loop run while another thread adds
     * entries.
     */
    private final List<String[]> extraHttpListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Never null, because the setter replaces null with this accept-all default.
     */
    private volatile java.util.function.BiPredicate<java.net.InetSocketAddress,
            java.net.InetSocketAddress> connectionFilter = (remote, local) -> true;

    /**
     * Null while not serving. Assigned only inside the synchronized start, restartTransport and
     * stop.
     */
    private Transport transport;

    private Jsd(final JsdConfig config, final JsdRuntime runtime, final String transportName) {
        this.config = config;
        this.runtime = runtime;
        this.transportName = transportName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Loads modules, selects a transport from the classpath and starts serving.
     *
     * @return this instance, for chaining
     */
    public synchronized Jsd start() {
        // A second start is a no-op, so modules are not loaded twice and no second transport is
        // opened.
        if (transport != null) {
            return this;
        }
        // Module loading happens before the transport is created, so the handler has its modules
        // before the first request can arrive.
        config.logProvenance();
        this.runtime.loadModules();
        this.transport = createTransport();
        try {
            this.transport.start(transportSettings(), runtime.handler());
        } catch (Exception e) {
            // Clearing the field lets a later start() retry instead of returning early as if a
            // server were running.
            this.transport = null;
            throw new JsdException("Could not start the JSD transport", e);
        }
        // port() now reads the transport's bound port, so the log and URL show the port actually
        // in use rather than only the configured one.
        log.info("JSD listening on {} — open {}", this.config.bindAddress() + ":" + port(), url());
        return this;
    }

    /**
     * Restarts the transport only (without reloading modules).
     */
    public synchronized void restartTransport() {
        // With no running transport, this falls back to a full start(), which also runs module
        // loading.
        if (transport == null) {
            start();
            return;
        }
        log.info("Restarting the JSD transport");
        // The old transport is stopped before the new one is created, so the new one can bind the
        // same address and port.
        transport.stop();
        transport = createTransport();
        try {
            transport.start(transportSettings(), runtime.handler());
        } catch (Exception e) {
            // After a failed restart nothing is serving. The next restartTransport therefore goes
            // through start().
            transport = null;
            throw new JsdException("Could not restart the JSD transport", e);
        }
    }

    private de.dn.jsd.api.transport.TransportSettings transportSettings() {
        // The transport gets a lambda that reads the volatile filter field on each test rather
        // than the current predicate, so a later connectionFilter call reaches it without
        // rebuilding settings.
        final de.dn.jsd.api.transport.TransportSettings.Builder settings =
                de.dn.jsd.api.transport.TransportSettings.builder()
                        .bindAddress(this.config.bindAddress())
                        .port(this.config.port())
                        .basePath(this.config.basePath())
                        .webSocketPath(this.runtime.webSocketPath())
                        .connectionFilter((remote, local) -> this.connectionFilter.test(remote, local));
        // The TLS context is optional; without it and without a keystore path the transport gets
        // no TLS settings.
        if (this.sslContext != null) {
            settings.sslContext(this.sslContext);
        }
        for (final String[] listener : this.extraHttpListeners) {
            settings.extraHttpListener(listener[0], Integer.parseInt(listener[1]));
        }
        // A keystore path from the config is passed with its password, or null when none is set.
        // This happens in addition to any SSL context passed above.
        this.config.tlsKeystorePath()
                .ifPresent(path -> settings.tls(path, this.config.tlsKeystorePassword().orElse(null)));
        // The dev server URL is forwarded only in dev mode; outside it a configured URL is
        // ignored.
        if (this.config.devMode()) {
            this.config.devServerUrl().ifPresent(settings::devServerUrl);
        }
        return settings.build();
    }

    private Transport createTransport() {
        final List<TransportFactory> factories = new ArrayList<>();
        // Factories are collected in ServiceLoader discovery order, which decides the default pick
        // below.
        ServiceLoader.load(TransportFactory.class).forEach(factories::add);
        if (factories.isEmpty()) {
            throw new JsdException("No transport on the classpath. Add jsd-transport-undertow "
                    + "(or another adapter), or use JsdHarness for tests that need no server.");
        }
        // The name match ignores case, so "Undertow" selects a factory named "undertow". An
        // unknown name fails with the list of available names.
        if (this.transportName != null) {
            return factories.stream()
                    .filter(factory -> factory.name().equalsIgnoreCase(this.transportName))
                    .findFirst()
                    .orElseThrow(() -> new JsdException("No transport named '" + this.transportName
                            + "'. Available: " + factories.stream().map(TransportFactory::name).toList()))
                    .create();
        }
        // With several factories and no name chosen, the first one discovered wins, and the choice
        // is logged so it can be seen.
        if (factories.size() > 1) {
            log.info("Several transports available ({}); using {}",
                    factories.stream().map(TransportFactory::name).toList(), factories.get(0).name());
        }
        return factories.get(0).create();
    }

    /** Stops the transport and releases all JSD resources. */
    public synchronized void stop() {
        // The transport is stopped and cleared first, so port() falls back to the configured port
        // afterwards.
        if (transport != null) {
            transport.stop();
            transport = null;
        }
        // The runtime is shut down even when no transport ever started, for example after build()
        // without start().
        runtime.shutdown();
        log.info("JSD stopped");
    }

    /**
     * The port currently serving — the configured port, or the actually bound
     * port while a transport is running.
     */
    public int port() {
        // Reads the non-synchronized field, so a call racing with start or stop may see either
        // state.
        return this.transport == null ? this.config.port() : this.transport.boundPort();
    }

    /** The URL a browser opens to reach this instance. */
    public String url() {
        // A configured public base URL is returned as is; otherwise one is derived from the bind
        // address, scheme, port and base path.
        return this.config.publicBaseUrl().orElseGet(() -> {
            // A wildcard bind address is not a host a browser can open, so it is shown as
            // localhost.
            final String host = "0.0.0.0".equals(this.config.bindAddress()) ? "localhost" : this.config.bindAddress();
            // The scheme is https when TLS is configured, by a keystore path or an SSL context.
            final String scheme = this.config.tlsKeystorePath().isPresent() || this.sslContext != null ? "https" : "http";
            return scheme + "://" + host + ":" + port() + this.config.basePath() + '/';
        });
    }

    /** The effective settings. */
    public JsdSettings settings() {
        return this.config;
    }

    /** The full configuration surface. */
    public JsdConfig configuration() {
        return this.config;
    }

    /** Read access to the live sessions and desktops. */
    public Sessions sessions() {
        return this.runtime.sessions();
    }

    /** The plugin registry. */
    public de.dn.jsd.core.plugin.PluginRegistry plugins() {
        return this.runtime.plugins();
    }

    /** Registers a component module at runtime. */
    public void registerModule(final JsdModule module) {
        this.runtime.registerModule(module);
    }

    /** Registers a component module from a specific classloader (plugins). */
    public void registerModule(final JsdModule module, final ClassLoader loader) {
        this.runtime.registerModule(module, loader);
    }

    /** Unregisters a module. */
    public void unregisterModule(final String moduleId) {
        this.runtime.unregisterModule(moduleId);
    }

    /** The runtime — for custom transport hosts that drive the handler directly. */
    public JsdRuntime runtime() {
        return this.runtime;
    }

    /**
     * Sets the server-side TLS for the embedded transport.
     */
    public void sslContext(final javax.net.ssl.SSLContext sslContext) {
        // Stored only; the transport sees it on the next start or restartTransport.
        this.sslContext = sslContext;
    }

    /**
     * Adds an additional plain-HTTP listener on the embedded transport.
     *
     * @param bindAddress ip to bind
     * @param port        port
     */
    public void extraHttpListener(final String bindAddress, final int port) {
        // Not applied to a running transport until restartTransport rebuilds its settings.
        this.extraHttpListeners.add(new String[] {bindAddress, Integer.toString(port)});
    }

    /**
     * Installs a connection filter on the embedded transport:
     * {@code filter.test(clientAddress, localAddress)} decides whether a
     * connection is accepted.
     *
     * @param filter accept predicate; {@code null} removes the filter
     */
    public void connectionFilter(
            final java.util.function.BiPredicate<java.net.InetSocketAddress, java.net.InetSocketAddress> filter) {
        // The check runs through the wrapper lambda passed in transportSettings, so the new
        // predicate replaces the old one in place.
        this.connectionFilter = filter == null ? (remote, local) -> true : filter;
    }


    /** Fluent builder. */
    public static final class Builder {

        private final JsdConfig.Builder config = JsdConfig.builder();
        private final List<java.util.function.Consumer<Session>> sessionListeners = new ArrayList<>();
        private final List<java.util.function.Consumer<Desktop>> desktopListeners = new ArrayList<>();
        private final List<java.util.function.Consumer<String>> securityListeners = new ArrayList<>();
        private final List<JsdModule> modules = new ArrayList<>();
        /**
         * Null keeps the runtime's default resolver, because build() only sets non-null values.
         */
        private SessionResolver resolver;
        private de.dn.jsd.api.error.ErrorHandler errorHandler;
        private final List<de.dn.jsd.api.transport.HttpExtension> httpExtensions = new ArrayList<>();
        private de.dn.jsd.api.layout.LayoutStore layoutStore;
        /**
         * Passed to the Jsd constructor and used by createTransport to pick a factory by name.
         */
        private String transportName;
        private javax.net.ssl.SSLContext sslContext;

        public Builder bindAddress(final String value) {
            this.config.bindAddress(value);
            return this;
        }

        public Builder port(final int value) {
            this.config.port(value);
            return this;
        }

        public Builder basePath(final String value) {
            this.config.basePath(value);
            return this;
        }

        public Builder publicBaseUrl(final String value) {
            this.config.publicBaseUrl(value);
            return this;
        }

        public Builder trustedProxies(final String... values) {
            this.config.trustedProxies(values);
            return this;
        }

        public Builder tls(final String keystorePath, final String keystorePassword) {
            this.config.tls(keystorePath, keystorePassword);
            return this;
        }

        public Builder devMode(final boolean value) {
            this.config.devMode(value);
            return this;
        }

        public Builder devServerUrl(final String value) {
            this.config.devServerUrl(value);
            return this;
        }

        public Builder appTitle(final String value) {
            this.config.appTitle(value);
            return this;
        }

        public Builder defaultTheme(final String value) {
            this.config.defaultTheme(value);
            return this;
        }

        public Builder defaultLocale(final Locale value) {
            this.config.defaultLocale(value);
            return this;
        }

        public Builder allowedOrigins(final String... values) {
            this.config.allowedOrigins(values);
            return this;
        }

        public Builder sessionGracePeriod(final Duration value) {
            this.config.sessionGracePeriod(value);
            return this;
        }

        public Builder autoFlush(final boolean value) {
            this.config.autoFlush(value);
            return this;
        }

        public Builder persistLayout(final boolean value) {
            this.config.persistLayout(value);
            return this;
        }

        public Builder layoutDatabase(final String path) {
            this.config.layoutDatabase(path);
            return this;
        }

        /**
         * Enables the plugin loader for the given directory.
         */
        public Builder pluginsDirectory(final String path) {
            this.config.pluginsDirectory(path);
            return this;
        }

        /**
         * Watches the plugin directory for new jars during runtime.
         */
        public Builder pluginsWatch(final boolean value) {
            this.config.pluginsWatch(value);
            return this;
        }

        /** Injects a layout store implementation (overrides persistLayout). */
        public Builder layoutStore(final de.dn.jsd.api.layout.LayoutStore value) {
            this.layoutStore = value;
            return this;
        }

        public Builder slowHandlerThreshold(final Duration value) {
            this.config.slowHandlerThreshold(value);
            return this;
        }

        public Builder configFile(final String path) {
            this.config.configFile(path);
            return this;
        }

        /** A direct setting. */
        public Builder setting(final String key, final String value) {
            this.config.set(key, value);
            return this;
        }

        public Builder onSession(final java.util.function.Consumer<Session> listener) {
            this.sessionListeners.add(listener);
            return this;
        }

        public Builder onDesktop(final java.util.function.Consumer<Desktop> listener) {
            this.desktopListeners.add(listener);
            return this;
        }

        /** Reports security configuration warnings. */
        public Builder onSecurityWarning(final java.util.function.Consumer<String> listener) {
            this.securityListeners.add(listener);
            return this;
        }

        public Builder sessionResolver(final SessionResolver value) {
            this.resolver = value;
            return this;
        }

        public Builder errorHandler(final de.dn.jsd.api.error.ErrorHandler value) {
            this.errorHandler = value;
            return this;
        }

        /** Serves additional (non-UI) HTTP resources. */
        public Builder http(final de.dn.jsd.api.transport.HttpExtension extension) {
            // Extensions are rejected early when null, unlike listeners and modules, which are
            // added unchecked.
            this.httpExtensions.add(java.util.Objects.requireNonNull(extension, "extension"));
            return this;
        }

        public Builder module(final JsdModule module) {
            this.modules.add(module);
            return this;
        }

        /** Selects a transport by name — see {@link TransportFactory#name()}. */
        public Builder transport(final String name) {
            this.transportName = name;
            return this;
        }

        /** Builds without starting (tests, embedding, custom transports). */
        public Jsd build() {
            // The config is frozen first, because the runtime reads its values, such as pool size
            // and base path, in its constructor.
            final JsdConfig built = this.config.build();
            final JsdRuntime runtime = new JsdRuntime(built);
            // Optional skips unset values, so the runtime's defaults stay in place unless
            // replaced.
            java.util.Optional.ofNullable(this.resolver).ifPresent(runtime::setResolver);
            java.util.Optional.ofNullable(this.errorHandler).ifPresent(runtime::setErrorHandler);
            java.util.Optional.ofNullable(this.layoutStore).ifPresent(runtime::setLayoutStore);
            this.sessionListeners.forEach(runtime::onSessionCreated);
            this.desktopListeners.forEach(runtime::onDesktopCreated);
            this.securityListeners.forEach(runtime::onSecurityWarning);
            // Builder modules are registered now; start() later adds the core client module and
            // classpath modules.
            this.modules.forEach(runtime::registerModule);
            this.httpExtensions.forEach(runtime::addHttpExtension);
            final Jsd jsd = new Jsd(built, runtime, this.transportName);
            // Set directly on the field because the constructor takes no SSL context; the outer
            // class's private field is reachable here.
            jsd.sslContext = this.sslContext;
            // Builder listener pairs are copied into the instance list, where start's settings
            // build picks them up.
            this.extraHttp.forEach(listener -> jsd.extraHttpListeners.add(listener));
            return jsd;
        }

        private final List<String[]> extraHttp = new ArrayList<>();

        /** TLS for the embedded transport — see {@link Jsd#sslContext}. */
        public Builder sslContext(final javax.net.ssl.SSLContext value) {
            this.sslContext = value;
            return this;
        }

        /** An additional plain-HTTP listener — see {@link Jsd#extraHttpListener}. */
        public Builder extraHttpListener(final String bindAddress, final int port) {
            this.extraHttp.add(new String[] {bindAddress, Integer.toString(port)});
            return this;
        }

        /** Builds and starts. */
        public Jsd start() {
            // Shorthand for build().start(); if starting fails, the JsdException propagates and
            // the built instance is not returned.
            return build().start();
        }
    }
}
