package de.dn.jsd.core.config;

import de.dn.jsd.api.config.JsdSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * The resolved, typed application configuration — also the {@link JsdSettings} shown to
 * handlers and plugins.
 *
 * <p>Split across two access levels: handlers and plugins read {@link JsdSettings}; the concrete
 * {@code JsdConfig} additionally exposes the server-level fields (bind address, TLS, plugin
 * directory). Settings with a setter can be changed at runtime.
 *
 * <p>Built via {@link #builder()}; values resolve through {@link ConfigResolution}
 * (environment &gt; {@code .properties} file &gt; builder &gt; default) and the effective set can
 * be logged with provenance ({@link #logProvenance()}).
 */
public final class JsdConfig implements JsdSettings {

  // Immutable, deploy-time fields.
  private final String bindAddress;
  /**
   * Deploy-time values are resolved once in the constructor and have no setters.
   */
  private final int port;
  private final String basePath;
  private final String publicBaseUrl;
  private final List<String> trustedProxies;
  private final String tlsKeystorePath;
  private final String tlsKeystorePassword;
  private final int sessionPoolSize;
  private final String layoutDatabase;
  private final String pluginsDirectory;
  private final boolean pluginsWatch;

  // Runtime-changeable fields.
  private volatile boolean devMode;
  /**
   * The runtime fields are volatile so setter writes are seen by other threads without locking.
   * Each field changes on its own; there is no atomic update of several fields.
   */
  private volatile String devServerUrl;
  private volatile Duration sessionGracePeriod;
  private volatile boolean persistLayout;
  private volatile boolean autoFlush;
  private volatile Duration slowHandlerThreshold;
  private volatile List<String> allowedOrigins;
  private volatile Locale defaultLocale;
  private volatile String defaultTheme;
  private volatile String appTitle;
  private volatile String contentSecurityPolicy;

  /**
   * Kept only so logProvenance() can report where each value came from.
   */
  private final ConfigResolution resolution;

  private JsdConfig(ConfigResolution resolution) {
    this.resolution = resolution;
    // The order of these calls sets the order of lines in the provenance log.
    this.bindAddress = resolution.string(ConfigKeys.BIND_ADDRESS, "127.0.0.1");
    this.port = resolution.integer(ConfigKeys.PORT, 8080);
    this.basePath = normalisePath(resolution.string(ConfigKeys.BASE_PATH, ""));
    // A blank result becomes null, which the getter exposes as an empty Optional. This matters
    // only because the fallback is "".
    this.publicBaseUrl = emptyToNull(resolution.string(ConfigKeys.PUBLIC_BASE_URL, ""));
    this.trustedProxies = splitList(resolution.string(ConfigKeys.TRUSTED_PROXIES, ""));
    this.tlsKeystorePath = emptyToNull(resolution.string(ConfigKeys.TLS_KEYSTORE, ""));
    this.tlsKeystorePassword = emptyToNull(resolution.string(ConfigKeys.TLS_PASSWORD, ""));
    // The default is at least 2: 2 on a one-core machine, 8 on eight cores. A configured value is
    // used as parsed, with no lower bound.
    this.sessionPoolSize =
        resolution.integer(
            ConfigKeys.SESSION_POOL_SIZE, Math.max(2, Runtime.getRuntime().availableProcessors()));
    this.pluginsDirectory = emptyToNull(resolution.string(ConfigKeys.PLUGINS_DIRECTORY, ""));
    this.pluginsWatch = resolution.bool(ConfigKeys.PLUGINS_WATCH, true);

    this.devMode = resolution.bool(ConfigKeys.DEV_MODE, false);
    this.devServerUrl = emptyToNull(resolution.string(ConfigKeys.DEV_SERVER_URL, ""));
    // The value is in whole seconds; 300 gives five minutes.
    this.sessionGracePeriod =
        Duration.ofSeconds(resolution.longValue(ConfigKeys.SESSION_GRACE_SECONDS, 300));
    this.persistLayout = resolution.bool(ConfigKeys.PERSIST_LAYOUT, true);
    // The fallback is not blank and blank source values fall through, so this path is never empty.
    // It is relative.
    this.layoutDatabase = resolution.string(ConfigKeys.LAYOUT_DATABASE, "data/jsd-layout.sqlite");
    this.autoFlush = resolution.bool(ConfigKeys.AUTO_FLUSH, true);
    this.slowHandlerThreshold =
        Duration.ofMillis(resolution.longValue(ConfigKeys.SLOW_HANDLER_MILLIS, 2000));
    this.allowedOrigins = splitList(resolution.string(ConfigKeys.ALLOWED_ORIGINS, ""));
    // Locale.forLanguageTag does not throw on an ill-formed tag. "de-DE" gives German (Germany).
    this.defaultLocale = Locale.forLanguageTag(resolution.string(ConfigKeys.DEFAULT_LOCALE, "en"));
    this.defaultTheme = resolution.string(ConfigKeys.DEFAULT_THEME, "light");
    this.appTitle = resolution.string(ConfigKeys.APP_TITLE, "JSD Desktop");
    // An override replaces the whole policy string; nothing is merged with this default.
    this.contentSecurityPolicy =
        resolution.string(
            ConfigKeys.CONTENT_SECURITY_POLICY,
            "default-src 'self'; img-src 'self' data: blob:; media-src 'self' blob:; "
                + "style-src 'self' 'unsafe-inline'; connect-src 'self' ws: wss:; "
                + "frame-src *; object-src 'none'; base-uri 'none'");
  }

  /**
   * Returns a new {@link Builder} with no overrides.
   *
   * @return a fresh builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /** Logs every effective setting and where it came from, at INFO. */
  public void logProvenance() {
    resolution.logProvenance();
  }

  // ---------------------------------------------------------------------------------------
  // Launcher / server level.
  // ---------------------------------------------------------------------------------------

  /** @return the bind address */
  public String bindAddress() {
    return bindAddress;
  }

  /** @return the TCP port */
  public int port() {
    return port;
  }

  /** @return the base path, {@code ""} for root, otherwise leading-slash, no trailing slash */
  public String basePath() {
    return basePath;
  }

  /** @return the public base URL override, empty when unset */
  public Optional<String> publicBaseUrl() {
    return Optional.ofNullable(publicBaseUrl);
  }

  /** @return the trusted reverse-proxy source addresses */
  public List<String> trustedProxies() {
    return trustedProxies;
  }

  /** @return the TLS keystore path, empty when unset */
  public Optional<String> tlsKeystorePath() {
    return Optional.ofNullable(tlsKeystorePath);
  }

  /** @return the keystore password */
  public Optional<String> tlsKeystorePassword() {
    return Optional.ofNullable(tlsKeystorePassword);
  }

  /** @return the session executor pool size */
  public int sessionPoolSize() {
    return sessionPoolSize;
  }

  /** @return the persistent layout database path */
  public String layoutDatabase() {
    return layoutDatabase;
  }

  /** @return the plugin directory, empty when unset */
  public Optional<String> pluginsDirectory() {
    return Optional.ofNullable(pluginsDirectory);
  }

  /** @return whether the plugin directory is watched */
  public boolean pluginsWatch() {
    return pluginsWatch;
  }

  /** @return the development-mode flag */
  public boolean devMode() {
    return devMode;
  }

  /** @param devMode the new value */
  public void setDevMode(boolean devMode) {
    this.devMode = devMode;
  }

  /** @return the dev-server URL, empty when unset */
  public Optional<String> devServerUrl() {
    return Optional.ofNullable(devServerUrl);
  }

  /** @param devServerUrl the new value */
  public void setDevServerUrl(String devServerUrl) {
    // Same rule as at startup: a blank URL clears the setting.
    this.devServerUrl = emptyToNull(devServerUrl);
  }

  // ---------------------------------------------------------------------------------------
  // Runtime settings.
  // ---------------------------------------------------------------------------------------

  @Override
  public Duration sessionGracePeriod() {
    return sessionGracePeriod;
  }

  /** @param sessionGracePeriod the new value */
  public void setSessionGracePeriod(Duration sessionGracePeriod) {
    // Stored as given.
    this.sessionGracePeriod = sessionGracePeriod;
  }

  /** @return whether the layout is persisted */
  public boolean persistLayout() {
    return persistLayout;
  }

  /** @param persistLayout the new value */
  public void setPersistLayout(boolean persistLayout) {
    this.persistLayout = persistLayout;
  }

  @Override
  public boolean autoFlush() {
    return autoFlush;
  }

  /** @param autoFlush the new value */
  public void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }

  /** @return the slow-handler threshold */
  public Duration slowHandlerThreshold() {
    return slowHandlerThreshold;
  }

  /** @param slowHandlerThreshold the new value */
  public void setSlowHandlerThreshold(Duration slowHandlerThreshold) {
    this.slowHandlerThreshold = slowHandlerThreshold;
  }

  /** @return the allowed Origins */
  public List<String> allowedOrigins() {
    return allowedOrigins;
  }

  /** @param allowedOrigins the new value */
  public void setAllowedOrigins(List<String> allowedOrigins) {
    // List.copyOf makes an immutable copy, so later changes to the caller's list do not show. A
    // null element throws NullPointerException.
    this.allowedOrigins = List.copyOf(allowedOrigins);
  }

  @Override
  public Locale defaultLocale() {
    return defaultLocale;
  }

  /** @param defaultLocale the new value */
  public void setDefaultLocale(Locale defaultLocale) {
    this.defaultLocale = defaultLocale;
  }

  @Override
  public String defaultTheme() {
    return defaultTheme;
  }

  /** @param defaultTheme the new value */
  public void setDefaultTheme(String defaultTheme) {
    this.defaultTheme = defaultTheme;
  }

  /** @return the app title shown in the browser tab */
  public String appTitle() {
    return appTitle;
  }

  /** @param appTitle the new value */
  public void setAppTitle(String appTitle) {
    this.appTitle = appTitle;
  }

  /** @return the Content-Security-Policy header value */
  public String contentSecurityPolicy() {
    return contentSecurityPolicy;
  }

  /** @param contentSecurityPolicy the new value */
  public void setContentSecurityPolicy(String contentSecurityPolicy) {
    this.contentSecurityPolicy = contentSecurityPolicy;
  }

  /** Normalises a base path to either {@code ""} or {@code /segment} (no trailing slash). */
  private static String normalisePath(String raw) {
    // The "/" check is on the raw value, but " / " also ends as "" after trimming and slash
    // stripping.
    if (raw == null || raw.isBlank() || "/".equals(raw)) {
      return "";
    }
    String path = raw.trim();
    if (!path.startsWith("/")) {
      // Only a leading slash is added. "jsd/" becomes "/jsd", and inner slashes stay as they are.
      path = "/" + path;
    }
    // A loop, not a single strip, so "/a/b//" becomes "/a/b" and "///" becomes "".
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return path;
  }

  private static String emptyToNull(String value) {
    return value == null || value.isBlank() ? null : value.trim();
  }

  private static List<String> splitList(String raw) {
    if (raw == null || raw.isBlank()) {
      return List.of();
    }
    List<String> out = new ArrayList<>();
    // String.split drops trailing empty pieces, and empty inner pieces are skipped. "a,,b, " gives
    // [a, b]. Duplicates are kept.
    for (String part : raw.split(",")) {
      String trimmed = part.trim();
      if (!trimmed.isEmpty()) {
        out.add(trimmed);
      }
    }
    // Returns an immutable list, so the deploy-time list cannot be changed through its getter.
    return List.copyOf(out);
  }

  /**
   * Fluent builder for {@link JsdConfig}; environment variables and the properties file take
   * precedence over builder values.
   */
  public static final class Builder {

    /**
     * Insertion-ordered, and the last set() for a key wins. A null value is stored and later
     * counts as unset.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * environmentLookup() can replace this, for example with a Map::get, so tests do not depend on
     * the real process environment.
     */
    private Function<String, String> environment = System::getenv;

    /**
     * Sets an arbitrary configuration key.
     *
     * @param key the key
     * @param value the value
     * @return this builder
     */
    public Builder set(String key, String value) {
      values.put(key, value);
      return this;
    }

    /**
     * @param bindAddress the bind address
     * @return this builder
     */
    public Builder bindAddress(String bindAddress) {
      return set(ConfigKeys.BIND_ADDRESS, bindAddress);
    }

    /**
     * @param port the TCP port
     * @return this builder
     */
    public Builder port(int port) {
      return set(ConfigKeys.PORT, Integer.toString(port));
    }

    /**
     * @param basePath the base path, e.g. {@code /jsd}
     * @return this builder
     */
    public Builder basePath(String basePath) {
      return set(ConfigKeys.BASE_PATH, basePath);
    }

    /**
     * @param publicBaseUrl the public base URL for reverse-proxy setups
     * @return this builder
     */
    public Builder publicBaseUrl(String publicBaseUrl) {
      return set(ConfigKeys.PUBLIC_BASE_URL, publicBaseUrl);
    }

    /**
     * @param trustedProxies the trusted proxy source addresses
     * @return this builder
     */
    public Builder trustedProxies(String... trustedProxies) {
      // With no arguments, String.join gives "", which counts as unset and resolves to an empty
      // list.
      return set(ConfigKeys.TRUSTED_PROXIES, String.join(",", trustedProxies));
    }

    /**
     * @param keystorePath the keystore path
     * @param password the keystore password
     * @return this builder
     */
    public Builder tls(String keystorePath, String password) {
      set(ConfigKeys.TLS_KEYSTORE, keystorePath);
      return set(ConfigKeys.TLS_PASSWORD, password);
    }

    /**
     * @param devMode whether development mode is on
     * @return this builder
     */
    public Builder devMode(boolean devMode) {
      return set(ConfigKeys.DEV_MODE, Boolean.toString(devMode));
    }

    /**
     * @param devServerUrl the dev-server URL
     * @return this builder
     */
    public Builder devServerUrl(String devServerUrl) {
      return set(ConfigKeys.DEV_SERVER_URL, devServerUrl);
    }

    /**
     * @param gracePeriod the reconnect grace period
     * @return this builder
     */
    public Builder sessionGracePeriod(Duration gracePeriod) {
      // toSeconds() truncates, so 1500 ms is stored as 1 second.
      return set(ConfigKeys.SESSION_GRACE_SECONDS, Long.toString(gracePeriod.toSeconds()));
    }

    /**
     * @param persistLayout whether the layout is persisted
     * @return this builder
     */
    public Builder persistLayout(boolean persistLayout) {
      return set(ConfigKeys.PERSIST_LAYOUT, Boolean.toString(persistLayout));
    }

    /**
     * @param path the SQLite layout database path
     * @return this builder
     */
    public Builder layoutDatabase(String path) {
      return set(ConfigKeys.LAYOUT_DATABASE, path);
    }

    /**
     * @param path the plugin directory
     * @return this builder
     */
    public Builder pluginsDirectory(String path) {
      return set(ConfigKeys.PLUGINS_DIRECTORY, path);
    }

    /**
     * @param watch whether to watch the plugin directory
     * @return this builder
     */
    public Builder pluginsWatch(boolean watch) {
      return set(ConfigKeys.PLUGINS_WATCH, Boolean.toString(watch));
    }

    /**
     * @param autoFlush the default flush setting
     * @return this builder
     */
    public Builder autoFlush(boolean autoFlush) {
      return set(ConfigKeys.AUTO_FLUSH, Boolean.toString(autoFlush));
    }

    /**
     * @param threshold the slow-handler threshold
     * @return this builder
     */
    public Builder slowHandlerThreshold(Duration threshold) {
      // toMillis() truncates any sub-millisecond part.
      return set(ConfigKeys.SLOW_HANDLER_MILLIS, Long.toString(threshold.toMillis()));
    }

    /**
     * @param origins the allowed Origins
     * @return this builder
     */
    public Builder allowedOrigins(String... origins) {
      return set(ConfigKeys.ALLOWED_ORIGINS, String.join(",", origins));
    }

    /**
     * @param locale the default UI locale
     * @return this builder
     */
    public Builder defaultLocale(Locale locale) {
      // A null locale throws NullPointerException here, not at build().
      return set(ConfigKeys.DEFAULT_LOCALE, locale.toLanguageTag());
    }

    /**
     * @param theme the default theme name
     * @return this builder
     */
    public Builder defaultTheme(String theme) {
      return set(ConfigKeys.DEFAULT_THEME, theme);
    }

    /**
     * Sets the app title (the browser-tab name).
     *
     * @param title the app title
     * @return this builder
     */
    public Builder appTitle(String title) {
      return set(ConfigKeys.APP_TITLE, title);
    }

    /**
     * Points the builder at a {@code .properties} file (environment overrides it).
     *
     * @param path the properties-file path
     * @return this builder
     */
    public Builder configFile(String path) {
      return set(ConfigKeys.CONFIG_FILE, path);
    }

    /**
     * Overrides the environment lookup.
     *
     * @param environment the environment lookup
     * @return this builder
     */
    public Builder environmentLookup(Function<String, String> environment) {
      this.environment = environment;
      return this;
    }

    /**
     * Resolves the configuration: environment &gt; properties file &gt; builder &gt; defaults.
     *
     * @return the resolved configuration
     */
    public JsdConfig build() {
      // Each build() reads the environment and the config file again, using this builder's current
      // values.
      return new JsdConfig(new ConfigResolution(values, environment));
    }
  }
}
