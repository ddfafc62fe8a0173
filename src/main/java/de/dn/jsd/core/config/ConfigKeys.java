package de.dn.jsd.core.config;

import java.util.Locale;

/**
 * The canonical configuration keys and the environment-variable mapping.
 *
 * <p>Every key is exposed two ways: as a {@code jsd.*} property (builder/file), and as the same
 * name with <a href="#env">dots turned into underscores and upper-cased</a> (environment). A user
 * can run the application with no arguments and get the built-in defaults.
 *
 * <h2 id="env">Environment-variable names</h2>
 * <p>A property key is translated to an environment variable by {@link #toEnvName(String)}:
 * <code>jsd.bind.address</code> &rarr; {@code JSD_BIND_ADDRESS}, <code>jsd.session.pool.size</code>
 * &rarr; {@code JSD_SESSION_POOL_SIZE}.
 */
public final class ConfigKeys {

  /** Interface and address the server binds to. Default {@code 127.0.0.1}. */
  public static final String BIND_ADDRESS = "jsd.bind.address";
  /** TCP port. Default {@code 8080}. */
  public static final String PORT = "jsd.port";
  /** Base path under which the app is mounted, e.g. {@code /jsd}. Empty/{@code /} = root. */
  public static final String BASE_PATH = "jsd.base.path";
  /** Public base URL for reverse-proxy setups, e.g. {@code https://proxy.example/jsd/}. */
  public static final String PUBLIC_BASE_URL = "jsd.public.base.url";
  /** Comma-separated trusted reverse-proxy source addresses. */
  public static final String TRUSTED_PROXIES = "jsd.trusted.proxies";

  /** Path to a TLS keystore. */
  public static final String TLS_KEYSTORE = "jsd.tls.keystore";
  /** Keystore password for {@link #TLS_KEYSTORE}. */
  public static final String TLS_PASSWORD = "jsd.tls.password";

  /** Development mode on/off (default off). */
  public static final String DEV_MODE = "jsd.dev.mode";
  /** Dev server URL; unset by default. */
  public static final String DEV_SERVER_URL = "jsd.dev.server.url";

  /** Reconnect grace period in seconds (default 300). */
  public static final String SESSION_GRACE_SECONDS = "jsd.session.grace.seconds";
  /** Number of session executor threads; defaults to the core count, at least 2. */
  public static final String SESSION_POOL_SIZE = "jsd.session.pool.size";

  /** Persisted layout on/off (default on). */
  public static final String PERSIST_LAYOUT = "jsd.persist.layout";
  /** SQLite database file for the layout store. */
  public static final String LAYOUT_DATABASE = "jsd.layout.database";

  /** Default batch flushing on/off (default on). */
  public static final String AUTO_FLUSH = "jsd.auto.flush";
  /** Slow event-handler threshold in milliseconds (default 2000). */
  public static final String SLOW_HANDLER_MILLIS = "jsd.slow.handler.millis";
  /** Comma-separated allowed Origins. */
  public static final String ALLOWED_ORIGINS = "jsd.allowed.origins";
  /** Default UI locale as a language tag, e.g. {@code en}, {@code de} (default English). */
  public static final String DEFAULT_LOCALE = "jsd.default.locale";
  /** Default theme name, e.g. {@code light}. */
  public static final String DEFAULT_THEME = "jsd.default.theme";
  /** The app title shown in the browser tab (default {@code JSD Desktop}). */
  public static final String APP_TITLE = "jsd.app.title";
  /** The {@code Content-Security-Policy} value. */
  public static final String CONTENT_SECURITY_POLICY = "jsd.csp";

  /** The plugin directory; unset by default. */
  public static final String PLUGINS_DIRECTORY = "jsd.plugins.directory";
  /** Watch {@link #PLUGINS_DIRECTORY} for plugins (default on). */
  public static final String PLUGINS_WATCH = "jsd.plugins.watch";
  /** Optional path to a {@code .properties} file to load. */
  public static final String CONFIG_FILE = "jsd.config.file";

  /**
   * Converts a {@code jsd.*} property key to its environment-variable name.
   *
   * @param key the property key, e.g. {@code jsd.bind.address}
   * @return the environment-variable name, e.g. {@code JSD_BIND_ADDRESS}
   */
  public static String toEnvName(String key) {
    // Only dots are replaced and the whole key is upper-cased, so jsd.tls.keystore becomes
    // JSD_TLS_KEYSTORE, in every default locale. ConfigResolution uses this for every key and for
    // the config-file lookup itself. A null key throws NullPointerException.
    return key.toUpperCase(Locale.ROOT).replace('.', '_');
  }

  /**
   * Not instantiable; the class holds only key constants and the name mapping.
   */
  private ConfigKeys() {
    // constants only
  }
}
