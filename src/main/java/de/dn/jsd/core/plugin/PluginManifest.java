package de.dn.jsd.core.plugin;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.json.Json;

import java.util.Map;

/**
 * The manifest a plugin directory must carry so JSD can install it.
 *
 * <p>The format is a plain {@code manifest.json}:
 *
 * <pre>{@code
 * {
 *   "id":        "com.example.csv",
 *   "version":   "1.2.0",
 *   "mainClass": "com.example.csv.CsvModule"
 * }
 * }</pre>
 *
 * <p>The main class must implement {@code JsdModule} and be instantiable through a no-arg
 * constructor. A missing version defaults to {@code 0.0.0}.
 */
public final class PluginManifest {

    private final String id;
    private final String version;
    private final String mainClass;

    /**
     * Only parse builds instances, so id and mainClass are always non-blank.
     */
    private PluginManifest(String id, String version, String mainClass) {
        this.id = id;
        this.version = version;
        this.mainClass = mainClass;
    }

    /**
     * Parse {@code manifest.json} content.
     *
     * @param json the raw file content
     * @return the manifest
     * @throws JsdException when the JSON is malformed or a required field is missing
     */
    public static PluginManifest parse(String json) {
        Map<String, Object> fields;
        try {
            // Any parser failure is rewrapped so that callers deal only with JsdException.
            fields = Json.parseObject(json);
        } catch (RuntimeException e) {
            throw new JsdException("Plugin manifest is not valid JSON", e);
        }
        // Values are stringified, so a numeric id such as 42 becomes "42".
        String id = string(fields, "id");
        String mainClass = string(fields, "mainClass");
        // A blank value counts as missing.
        if (id == null || id.isBlank()) {
            throw new JsdException("Plugin manifest is missing 'id'");
        }
        if (mainClass == null || mainClass.isBlank()) {
            throw new JsdException("Plugin manifest is missing 'mainClass'");
        }
        String version = string(fields, "version");
        // A blank version is treated like a missing one and becomes 0.0.0.
        return new PluginManifest(id, version == null || version.isBlank() ? "0.0.0" : version, mainClass);
    }

    private static String string(Map<String, Object> fields, String key) {
        Object value = fields.get(key);
        // An absent key and an explicit JSON null both give null.
        return value == null ? null : value.toString();
    }

    /**
     * The plugin id. It must equal the module's {@code moduleId()}; installation is rejected when
     * it does not.
     */
    public String id() {
        return id;
    }

    /**
     * The plugin version.
     */
    public String version() {
        return version;
    }

    /**
     * The fully qualified name of the class implementing {@code JsdModule}.
     */
    public String mainClass() {
        return mainClass;
    }
}
