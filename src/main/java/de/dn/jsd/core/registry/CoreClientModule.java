package de.dn.jsd.core.registry;

import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;

/**
 * The client modules and stylesheets that {@code jsd-core} itself contributes: the runtime only.
 *
 * <p>Written as a {@link JsdModule} so that the core's contribution goes through the same
 * {@link ModuleRegistry} machinery as every other module.
 */
public final class CoreClientModule implements JsdModule {

    @Override
    public String moduleId() {
        return "jsd.core";
    }

    /**
     * The registry sorts by order and then by module id, so a module with a negative order would
     * still sort before the core.
     */
    @Override
    public int order() {
        // The core sorts first.
        return 0;
    }

    @Override
    public void register(final ModuleContext context) {
        // Registered before the script, so it comes first in the registry's client asset list.
        context.addStylesheet("/de/dn/jsd/core/client/jsd-runtime.css");
        context.addClientModule("/de/dn/jsd/core/client/jsd-runtime.js");
    }
}
