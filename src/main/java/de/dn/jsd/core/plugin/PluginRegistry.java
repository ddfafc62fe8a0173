package de.dn.jsd.core.plugin;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.core.registry.ModuleRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Installs, lists and removes plugins at runtime.
 *
 * <p>A plugin is a directory with a {@code manifest.json} and its classes. Installing one reads
 * the manifest, builds a {@link PluginClassLoader} for the plugin, instantiates the declared
 * main class and registers it with the {@link ModuleRegistry}.
 *
 * <p>Uninstalling unregisters the module and closes the classloader.
 */
public final class PluginRegistry implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PluginRegistry.class);

    private final ModuleRegistry modules;
    /**
     * handles is keyed by plugin id. idByDirectory is keyed by absolute path so that paths from
     * the watcher match.
     */
    private final Map<String, PluginHandle> handles = new ConcurrentHashMap<>();
    private final Map<Path, String> idByDirectory = new ConcurrentHashMap<>();

    /**
     * Create a registry installing into {@code modules}.
     *
     * @param modules the registry to install plugins into
     */
    public PluginRegistry(ModuleRegistry modules) {
        this.modules = modules;
    }

    /**
     * Install every plugin found as a sub-directory of {@code pluginsDirectory}, in name order. A
     * missing directory is not an error - there is simply nothing to install.
     *
     * @param pluginsDirectory the directory that holds one plugin per sub-directory
     */
    public void scan(Path pluginsDirectory) {
        if (!Files.isDirectory(pluginsDirectory)) {
            return;
        }
        try (Stream<Path> entries = Files.list(pluginsDirectory)) {
            // Sorting makes the order repeatable. Of two directories declaring the same id, the
            // first by name wins and the other is logged as failed.
            entries.filter(Files::isDirectory).sorted().forEach(this::installQuietly);
        } catch (IOException e) {
            throw new JsdException("Could not scan the plugins directory " + pluginsDirectory, e);
        }
    }

    /**
     * A broken plugin is logged so the rest of the scan still runs.
     */
    private void installQuietly(Path pluginDirectory) {
        try {
            install(pluginDirectory);
        } catch (RuntimeException e) {
            log.error("Could not install the plugin in {}", pluginDirectory, e);
        }
    }

    /**
     * Install the plugin in {@code pluginDirectory}: read its manifest, build its classloader,
     * instantiate and register its module.
     *
     * @param pluginDirectory the plugin directory, holding {@code manifest.json} and the classes
     * @return the installed plugin
     * @throws JsdException when installation fails or the id is already taken
     */
    public PluginHandle install(Path pluginDirectory) {
        PluginManifest manifest = readManifest(pluginDirectory);
        // A duplicate id is refused before any classloader is built.
        if (handles.containsKey(manifest.id())) {
            throw new JsdException("Plugin '" + manifest.id() + "' is already installed");
        }
        PluginClassLoader classLoader =
                new PluginClassLoader(pluginDirectory, getClass().getClassLoader());
        JsdModule module;
        try {
            module = instantiate(classLoader, manifest);
            // An id mismatch is refused; the catch below closes the loader.
            if (!module.moduleId().equals(manifest.id())) {
                throw new JsdException("Plugin manifest id '" + manifest.id()
                        + "' does not match moduleId() '" + module.moduleId()
                        + "' of " + manifest.mainClass());
            }
            // Registration comes before the bookkeeping, so if register throws, nothing is recorded
            // as installed.
            modules.register(module, classLoader);
        } catch (RuntimeException e) {
            // Nothing else holds the loader of a failed install, so it is closed before throwing.
            try {
                classLoader.close();
            } catch (IOException ignored) {
                // best effort on the failure path
            }
            throw e;
        }
        PluginHandle handle = new PluginHandle(manifest, pluginDirectory, classLoader, module);
        handles.put(manifest.id(), handle);
        // The key is absolute so idOf matches whether callers pass relative or absolute paths.
        idByDirectory.put(pluginDirectory.toAbsolutePath(), manifest.id());
        log.info("Installed plugin {} {} from {}", manifest.id(), manifest.version(), pluginDirectory);
        return handle;
    }

    /**
     * Remove an installed plugin: forget its directory, unregister its module and close its
     * classloader. Unknown ids are ignored.
     *
     * @param pluginId the plugin id
     */
    public void uninstall(String pluginId) {
        // Removing first means that of two concurrent uninstalls of one id, only one does the
        // work.
        PluginHandle handle = handles.remove(pluginId);
        if (handle == null) {
            return;
        }
        // This removes the directory entry mapped to this id.
        idByDirectory.values().remove(pluginId);
        // The module is unregistered while its classloader is still open, then the loader is
        // closed.
        modules.unregister(pluginId);
        try {
            handle.classLoader().close();
        } catch (IOException e) {
            log.debug("Closing the classloader of plugin {} failed", pluginId, e);
        }
        log.info("Uninstalled plugin {}", pluginId);
    }

    /**
     * The plugin id installed from {@code pluginDirectory}, if any. Lets a caller that knows only
     * "this folder changed" find the plugin without knowing its id - the directory watcher relies on
     * this.
     */
    Optional<String> idOf(Path pluginDirectory) {
        return Optional.ofNullable(idByDirectory.get(pluginDirectory.toAbsolutePath()));
    }

    /**
     * Look up an installed plugin.
     *
     * @param pluginId the plugin id
     * @return the plugin, if installed
     */
    public Optional<PluginHandle> find(String pluginId) {
        return Optional.ofNullable(handles.get(pluginId));
    }

    /**
     * All installed plugins.
     */
    public List<PluginHandle> installed() {
        return List.copyOf(handles.values());
    }

    @Override
    public void close() {
        // The keys are copied because uninstall removes entries from handles during the loop.
        for (String id : List.copyOf(handles.keySet())) {
            uninstall(id);
        }
    }

    private static PluginManifest readManifest(Path pluginDirectory) {
        Path manifestFile = pluginDirectory.resolve("manifest.json");
        if (!Files.isRegularFile(manifestFile)) {
            throw new JsdException("No manifest.json in " + pluginDirectory);
        }
        try {
            return PluginManifest.parse(Files.readString(manifestFile));
        } catch (IOException e) {
            throw new JsdException("Could not read " + manifestFile, e);
        }
    }

    private static JsdModule instantiate(PluginClassLoader loader, PluginManifest manifest) {
        try {
            // Passing true runs the main class's static initialisers here, inside the plugin's
            // loader.
            Class<?> type = Class.forName(manifest.mainClass(), true, loader);
            // This needs an accessible no-arg constructor. A missing or inaccessible one, or an
            // exception thrown by it, arrives as a ReflectiveOperationException and is wrapped
            // below.
            Object instance = type.getDeclaredConstructor().newInstance();
            if (!(instance instanceof JsdModule module)) {
                throw new JsdException(manifest.mainClass() + " does not implement JsdModule");
            }
            return module;
        } catch (ReflectiveOperationException e) {
            throw new JsdException("Could not instantiate plugin main class " + manifest.mainClass(), e);
        }
    }
}
