/*
 * Immutable server settings, filled in through a mutable Builder and frozen by build. The builder
 * starts with a loopback bind address, port 0, the root base path, /jsd/ws as WebSocket path, and
 * a filter that accepts every connection. TLS can come either as an SSLContext or as a keystore
 * path and password, and build checks none of the values.
 */
package de.dn.jsd.api.transport;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import javax.net.ssl.SSLContext;

/** What a transport listens on and how. */
public final class TransportSettings {

    /** An extra plain-HTTP listener. */
    public record Listener(String bindAddress, int port) {
    }

    private final String bindAddress;
    private final int port;
    private final String basePath;
    private final String webSocketPath;
    /**
     * Called with the remote address first and the local address second; the default returns true
     * for every pair.
     */
    private final BiPredicate<InetSocketAddress, InetSocketAddress> connectionFilter;
    private final SSLContext sslContext;
    private final List<Listener> extraHttpListeners;
    private final String keystorePath;
    private final String keystorePassword;
    private final String devServerUrl;

    /**
     * Copies the extra listener list, so a later extraHttpListener call on the same builder does
     * not change settings already built. The other fields are plain values or references taken as
     * they are.
     */
    private TransportSettings(Builder builder) {
        this.bindAddress = builder.bindAddress;
        this.port = builder.port;
        this.basePath = builder.basePath;
        this.webSocketPath = builder.webSocketPath;
        this.connectionFilter = builder.connectionFilter;
        this.sslContext = builder.sslContext;
        this.extraHttpListeners = List.copyOf(builder.extraHttpListeners);
        this.keystorePath = builder.keystorePath;
        this.keystorePassword = builder.keystorePassword;
        this.devServerUrl = builder.devServerUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String bindAddress() {
        return bindAddress;
    }

    public int port() {
        return port;
    }

    /** "" for root, else "/segment". */
    public String basePath() {
        return basePath;
    }

    /** The full path of the WebSocket endpoint. */
    public String webSocketPath() {
        return webSocketPath;
    }

    /** Tests (remote, local) for each connection. */
    public BiPredicate<InetSocketAddress, InetSocketAddress> connectionFilter() {
        return connectionFilter;
    }

    /** The TLS context, or null. */
    public SSLContext sslContext() {
        return sslContext;
    }

    public List<Listener> extraHttpListeners() {
        return extraHttpListeners;
    }

    /** The TLS keystore path, or null. */
    public String keystorePath() {
        return keystorePath;
    }

    public String keystorePassword() {
        return keystorePassword;
    }

    /** The dev server requests under {@code /jsd/dev/} go to, or null. */
    public String devServerUrl() {
        return devServerUrl;
    }

    /** Builds {@link TransportSettings}. */
    public static final class Builder {

        private String bindAddress = "127.0.0.1";
        /**
         * Stays 0 unless port is called.
         */
        private int port;
        private String basePath = "";
        private String webSocketPath = "/jsd/ws";
        private BiPredicate<InetSocketAddress, InetSocketAddress> connectionFilter = (remote, local) -> true;
        private SSLContext sslContext;
        /**
         * Grows with each extraHttpListener call and is never cleared, so a reused builder carries
         * earlier listeners into later builds.
         */
        private final List<Listener> extraHttpListeners = new ArrayList<>();
        private String keystorePath;
        private String keystorePassword;
        private String devServerUrl;

        public Builder bindAddress(String value) {
            this.bindAddress = value;
            return this;
        }

        public Builder port(int value) {
            this.port = value;
            return this;
        }

        /**
         * Stored without a check; the getter documents the forms "" and "/segment".
         */
        public Builder basePath(String value) {
            this.basePath = value;
            return this;
        }

        public Builder webSocketPath(String value) {
            this.webSocketPath = value;
            return this;
        }

        public Builder connectionFilter(BiPredicate<InetSocketAddress, InetSocketAddress> value) {
            this.connectionFilter = value;
            return this;
        }

        public Builder sslContext(SSLContext value) {
            this.sslContext = value;
            return this;
        }

        /**
         * Adds one entry per call; two calls with the same address and port add two entries.
         */
        public Builder extraHttpListener(String address, int listenerPort) {
            this.extraHttpListeners.add(new Listener(address, listenerPort));
            return this;
        }

        /**
         * Sets the keystore path and password together; it does not touch sslContext, which is set
         * separately.
         */
        public Builder tls(String path, String password) {
            this.keystorePath = path;
            this.keystorePassword = password;
            return this;
        }

        public Builder devServerUrl(String value) {
            this.devServerUrl = value;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current state, so one builder can
         * produce several settings.
         */
        public TransportSettings build() {
            return new TransportSettings(this);
        }
    }
}
