package de.dn.jsd.core.registry;

import de.dn.jsd.api.config.JsdSettings;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;
import de.dn.jsd.core.assets.AssetPipeline;
import de.dn.jsd.core.assets.ClientAsset;
import de.dn.jsd.core.i18n.BundleTranslator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The set of {@link JsdModule}s active in this application.
 *
 * <p>Modules are either discovered with {@link ServiceLoader} or registered explicitly. Each module
 * contributes client assets, which are published by the {@link AssetPipeline}, and translations.
 */
public final class ModuleRegistry {

    private static final Logger log = LoggerFactory.getLogger(ModuleRegistry.class);

    private final JsdSettings settings;
    private final AssetPipeline assets;
    private final BundleTranslator translator;
    private final List<ClientAsset> clientAssets = new ArrayList<>();
    private final List<String> moduleIds = new ArrayList<>();

    public ModuleRegistry(JsdSettings settings, AssetPipeline assets, BundleTranslator translator) {
        this.settings = settings;
        this.assets = assets;
        this.translator = translator;
    }

    /**
     * Discover every {@link JsdModule} on the classpath and register them sorted by
     * {@link JsdModule#order()} and module id.
     */
    public void loadFromClasspath() {
        List<JsdModule> modules = new ArrayList<>();
        ServiceLoader.load(JsdModule.class).forEach(modules::add);
        // Sorting by order and then by id makes registration, and therefore asset order,
        // independent of the order ServiceLoader finds modules in.
        modules.sort(Comparator.comparingInt(JsdModule::order).thenComparing(JsdModule::moduleId));
        modules.forEach(this::register);

        // The warning comes only after registering, and only when nothing at all was found.
        if (modules.isEmpty()) {
            log.warn("No JSD modules found on the classpath — the desktop will have no components. Add jsd-shell and jsd-widgets, or register a module explicitly.");
        }
    }

    /** Registers a module without a class loader; a module id registered twice is ignored. */
    public void register(JsdModule module) {
        register(module, /* classLoader= */ null);
    }

    /**
     * Registers a module, passing the {@code loader} on to its client assets.
     *
     * @param loader may be null
     */
    public void register(final JsdModule module, ClassLoader loader) {
        // The check comes before module.register, so a second module with the same id contributes
        // no assets; the first registration wins.
        if (this.moduleIds.contains(module.moduleId())) {
            log.warn("Module {} is registered twice; ignoring the second registration", module.moduleId());
            return;
        }
        this.moduleIds.add(module.moduleId());

        // The context is bound to this module's id, so every asset it adds is recorded under that
        // id.
        module.register(new Context(module.moduleId(), loader));
        log.debug("Registered module {}", module.moduleId());
    }

    /**
     * Undo a module's registration, including its client assets.
     */
    public void unregister(String moduleId) {
        // Removing the id lets the module register again later; an unknown id changes nothing.
        this.moduleIds.remove(moduleId);
        this.clientAssets.removeIf(asset -> {
            boolean matches = asset.moduleId().equals(moduleId);
            if (matches) {
                // Each removed asset is also dropped from the pipeline so that its URL stops being
                // served.
                this.assets.unregister(asset.urlPath());
            }
            return matches;
        });
    }

    /** All client assets in registration order. */
    public List<ClientAsset> clientAssets() {
        // This returns a snapshot; later registrations don't show up in it.
        return List.copyOf(this.clientAssets);
    }

    public List<String> moduleIds() {
        return List.copyOf(this.moduleIds);
    }

    private void add(final String moduleId,
                     final String classpathResource,
                     final String kind,
                     final ClassLoader loader) {
        // The file name is everything after the last slash, or the whole string if there is none.
        // For example, jsd-runtime.js from module jsd.core becomes
        // /jsd/assets/jsd.core/jsd-runtime.js; two resources with the same file name in one module
        // map to the same URL.
        String fileName = classpathResource.substring(classpathResource.lastIndexOf('/') + 1);
        String urlPath = "/jsd/assets/" + moduleId + "/" + fileName;
        ClientAsset asset = new ClientAsset(moduleId, classpathResource, urlPath, kind, loader);
        this.clientAssets.add(asset);
        this.assets.register(asset);
    }

    /**
     * The context handed to {@link JsdModule#register(ModuleContext)}, bound to one module's id.
     */
    private final class Context implements ModuleContext {

        private final String moduleId;
        private final ClassLoader loader;

        Context(String moduleId, ClassLoader loader) {
            this.moduleId = moduleId;
            this.loader = loader;
        }

        @Override
        public void addClientModule(final String classpathResource) {
            ModuleRegistry.this.add(moduleId, classpathResource, "module", loader);
        }

        @Override
        public void addStylesheet(final String classpathResource) {
            ModuleRegistry.this.add(moduleId, classpathResource, "stylesheet", loader);
        }

        /**
         * Bundles go to the shared translator and are not tracked per module, so unregister leaves
         * them in place.
         */
        public void addTranslations(final String resourceBundleBaseName) {
            ModuleRegistry.this.translator.addBundle(resourceBundleBaseName);
        }

        public JsdSettings settings() {
            return ModuleRegistry.this.settings;
        }
    }
}
