package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Container;

/**
 * The root container of a desktop's component tree. Exists exactly once per tree and is owned by the
 * {@link DesktopImpl}; user code attaches components to it.
 */
final class DesktopRoot extends Container {

    /**
     * The single root of a desktop. DesktopImpl attaches it to its sink in its constructor.
     */
    DesktopRoot() {
        super("jsd-desktop");
    }

}
