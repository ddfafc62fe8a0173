/*
 * Collects what a module contributes while it registers: classpath resources for scripts and
 * styles, bundle base names for translations, and read access to the settings.
 */
package de.dn.jsd.api.registry;

import de.dn.jsd.api.config.JsdSettings;

/** What a module may contribute while it registers. */
public interface ModuleContext {

    /** A JavaScript module, served and linked in the start page. */
    void addClientModule(String classpathResource);

    /** A stylesheet, served and linked in the start page. */
    void addStylesheet(String classpathResource);

    /** A resource bundle base name for the translator. */
    void addTranslations(String resourceBundleBaseName);

    JsdSettings settings();
}
