package de.dn.jsd.core.plugin;

import de.dn.jsd.api.registry.JsdModule;

import java.nio.file.Path;

/**
 * One installed plugin: the manifest it was read from, the directory it lives in, the classloader
 * that runs its code, and its module.
 *
 * @param manifest the parsed manifest
 * @param directory the plugin directory
 * @param classLoader the loader, closed by {@code PluginRegistry#uninstall}
 * @param module the plugin's module
 */
public record PluginHandle(
        PluginManifest manifest,
        Path directory,
        PluginClassLoader classLoader,
        JsdModule module) {

    /**
     * The plugin id, shorthand for {@code manifest().id()}.
     */
    public String id() {
        // Deriving the id from the manifest keeps the handle and the manifest from disagreeing.
        return manifest.id();
    }
}
