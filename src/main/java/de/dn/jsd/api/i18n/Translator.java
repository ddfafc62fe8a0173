/*
 * Turns a message key into text for a locale, filling in the arguments.
 */
package de.dn.jsd.api.i18n;

import java.util.Locale;

/** Translates message keys; an unknown key comes back as itself. */
public interface Translator {

    String translate(Locale locale, String key, Object... arguments);
}
