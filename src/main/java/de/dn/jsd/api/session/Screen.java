/*
 * One connected browser tab: the desktop it shows, its viewport size and pixel ratio, its peer
 * address and locale, and commands to reload, redirect or close it.
 */
package de.dn.jsd.api.session;

import java.util.Locale;

/** One browser tab connected to a session. */
public interface Screen {

    String id();

    Session session();

    Desktop desktop();

    /** Switches this screen to another desktop of its session. */
    void showDesktop(Desktop desktop);

    int width();

    int height();

    double devicePixelRatio();

    String remoteAddress();

    Locale browserLocale();

    boolean isConnected();

    void reload();

    void redirect(String url);

    void close();
}
