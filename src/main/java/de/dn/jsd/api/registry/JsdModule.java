/*
 * A unit that adds client assets and translations by calling the ModuleContext it is given in
 * register.
 */
package de.dn.jsd.api.registry;

/** A contribution of client assets and translations; found with ServiceLoader or registered. */
public interface JsdModule {

    String moduleId();

    /** Modules register in this order; the default sorts after the core's 0. */
    default int order() {
        return 100;
    }

    void register(ModuleContext context);
}
