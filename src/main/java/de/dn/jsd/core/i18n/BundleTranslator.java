package de.dn.jsd.core.i18n;

import de.dn.jsd.api.i18n.Translator;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Resolves keys against a stack of {@link ResourceBundle}s.
 *
 * <p>Bundles are registered by base name and searched in order. A missing key is resolved by the
 * next bundle; a key found in no bundle is returned verbatim, which makes untranslated strings
 * visible instead of swallowing them.
 */
public final class BundleTranslator implements Translator {

    /**
     * The list order is the search order. Copy-on-write lets translate iterate a snapshot, so
     * bundles added during a lookup do not disturb it.
     */
    private final List<String> baseNames = new CopyOnWriteArrayList<>();

    /**
     * Add a bundle, to be tried after all currently registered bundles. Idempotent per base name.
     *
     * @param baseName the fully qualified resource bundle base name
     */
    public void addBundle(String baseName) {
        if (baseName == null || baseName.isBlank()) {
            return;
        }
        // A repeated base name keeps its original position. Use addOverridingBundle to move it.
        if (!baseNames.contains(baseName)) {
            baseNames.add(baseName);
        }
    }

    /**
     * Add a bundle at the front of the search order, so its keys shadow those of every bundle
     * registered earlier. An already known base name is moved to the front.
     *
     * @param baseName the fully qualified resource bundle base name
     */
    public void addOverridingBundle(String baseName) {
        if (baseName == null || baseName.isBlank()) {
            return;
        }
        // Removing first turns a repeat into a move. An unknown name makes remove a no-op, so the
        // result is still exactly one entry, at the front.
        baseNames.remove(baseName);
        baseNames.add(0, baseName);
    }

    // Properties bundles only, without falling back to the platform default locale.
    private static final ResourceBundle.Control NO_DEFAULT_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    @Override
    public String translate(Locale locale, String key, Object... arguments) {
        // A null locale means English. The same locale also drives MessageFormat, so numbers and
        // dates in arguments are formatted to match the chosen text.
        Locale effective = locale == null ? Locale.ENGLISH : locale;
        for (String baseName : baseNames) {
            try {
                // The no-fallback control still walks parent locales, e.g. de_DE, then de, then
                // the base bundle. It never switches to the JVM default locale, so results do not
                // depend on the host.
                ResourceBundle bundle = ResourceBundle.getBundle(baseName, effective, NO_DEFAULT_FALLBACK);
                if (bundle.containsKey(key)) {
                    String pattern = bundle.getString(key);
                    // Without arguments the pattern is returned untouched. With arguments it goes
                    // through MessageFormat, where a literal quote must be written doubled, as in
                    // "it''s {0}".
                    return arguments == null || arguments.length == 0
                            ? pattern
                            : new MessageFormat(pattern, effective).format(arguments);
                }
            } catch (MissingResourceException ignored) {
                // no bundle with that base name for this locale — try the next base
            }
        }
        // An unknown key comes back as itself, e.g. "menu.save".
        return key;
    }
}
