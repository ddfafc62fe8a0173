package de.dn.jsd.core.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves configuration values from four sources.
 *
 * <p>Precedence, highest first: environment variables, then the {@code .properties} file
 * ({@link ConfigKeys#CONFIG_FILE}), then values set in application code, then the built-in
 * default. Every key is therefore available as an environment variable with no file needed at
 * all.
 *
 * <p>All resolved values and the source that produced them ({@link #logProvenance()}) are
 * recorded so an operator can see exactly where a setting came from.
 */
public final class ConfigResolution {

  private static final Logger log = LoggerFactory.getLogger(ConfigResolution.class);

  private final Map<String, String> explicit;
  private final Properties file = new Properties();
  private final Function<String, String> environment;

  /** Provenance: key -> short source label, kept for {@link #logProvenance()}. */
  private final Map<String, String> provenance = new LinkedHashMap<>();

  /** Effective values actually used, kept for the startup report. */
  private final Map<String, String> effective = new LinkedHashMap<>();

  /**
   * @param explicit application-code values
   * @param environment the environment lookup
   */
  ConfigResolution(Map<String, String> explicit, Function<String, String> environment) {
    // The builder's map is kept as given, not copied. It is read while the file path is looked up
    // and on each string() call.
    this.explicit = explicit;
    this.environment = environment;
    // Must run before any string() call, or file values would never take part in resolution.
    loadFile();
  }

  private void loadFile() {
    // The config-file path comes only from the environment or the builder. A file cannot point to
    // another file, and this lookup is not recorded in the provenance.
    String path = environment.apply(ConfigKeys.toEnvName(ConfigKeys.CONFIG_FILE));
    if (path == null) {
      path = explicit.get(ConfigKeys.CONFIG_FILE);
    }
    if (path == null) {
      return;
    }
    Path resolved = Path.of(path);
    // A missing or unreadable file is only logged. Resolution then goes on with environment,
    // builder and default values.
    if (!Files.isReadable(resolved)) {
      log.warn("Configuration file {} is not readable; ignoring it", resolved.toAbsolutePath());
      return;
    }
    try (InputStream in = Files.newInputStream(resolved)) {
      file.load(in);
      log.info("Loaded configuration from {}", resolved.toAbsolutePath());
    } catch (IOException e) {
      // Read failures are logged, not thrown, so startup continues without the file.
      log.warn("Could not read configuration file {}", resolved.toAbsolutePath(), e);
    }
  }

  /** Returns the resolved value for a key, or {@code fallback} when no source defines it. */
  String string(String key, String fallback) {
    String fromEnvironment = environment.apply(ConfigKeys.toEnvName(key));
    if (isSet(fromEnvironment)) {
      // Environment and file values are trimmed; builder values are returned as set. A blank value
      // at any level counts as unset and falls through, so an empty variable cannot clear a
      // builder value.
      return record(key, fromEnvironment.trim(), "environment");
    }
    String fromFile = file.getProperty(key);
    if (isSet(fromFile)) {
      return record(key, fromFile.trim(), "file");
    }
    String fromBuilder = explicit.get(key);
    if (isSet(fromBuilder)) {
      return record(key, fromBuilder, "builder");
    }
    // The fallback is recorded with source "default" even when it is the empty string.
    return record(key, fallback, "default");
  }

  /** Returns the resolved integer value, falling back and warning on a malformed number. */
  int integer(String key, int fallback) {
    String value = string(key, Integer.toString(fallback));
    try {
      // The fallback text comes from Integer.toString, so only a value from a source can fail
      // here. Trimming also covers untrimmed builder values.
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      log.warn("Value '{}' for {} is not a number; using {}", value, key, fallback);
      return fallback;
    }
  }

  /** Returns the resolved long value, falling back and warning on a malformed number. */
  long longValue(String key, long fallback) {
    String value = string(key, Long.toString(fallback));
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      log.warn("Value '{}' for {} is not a number; using {}", value, key, fallback);
      return fallback;
    }
  }

  /** Returns the resolved boolean value; only {@code true}/{@code 1} (case-insensitive) is true. */
  boolean bool(String key, boolean fallback) {
    String value = string(key, Boolean.toString(fallback));
    // A value that is neither true nor 1 gives false without a warning and without using the
    // fallback. For example, "on" or "yes" turns off a setting whose default is true.
    return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
  }

  private static boolean isSet(String value) {
    // Null, empty and whitespace-only values all count as not set.
    return value != null && !value.isBlank();
  }

  private String record(String key, String value, String source) {
    // Resolving the same key again overwrites both entries. The LinkedHashMap keeps the position
    // of the first lookup, so the log follows the order in which keys were first resolved.
    provenance.put(key, source);
    effective.put(key, value);
    return value;
  }

  /** Logs every effective setting and where it came from, at INFO. */
  public void logProvenance() {
    StringBuilder message = new StringBuilder("JSD configuration:");
    effective.forEach(
        (key, value) -> {
          // Masking is decided by key name. Both jsd.tls.keystore and jsd.tls.password are hidden,
          // and so is any custom key containing either word.
          String shown = key.contains("password") || key.contains("keystore") ? "***" : value;
          message
              .append("\n  ")
              .append(key)
              .append(" = ")
              .append(shown)
              .append("  (")
              .append(provenance.get(key))
              .append(')');
        });
    log.info(message.toString());
  }

  /** Returns an unmodifiable snapshot of the effective values. */
  public Map<String, String> effectiveValues() {
    // This is a snapshot. Keys resolved after this call do not appear in the returned map.
    return Map.copyOf(effective);
  }
}
