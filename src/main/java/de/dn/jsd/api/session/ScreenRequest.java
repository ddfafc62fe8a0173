/*
 * The request a screen was opened with, as a resolver reads it: path, query, headers, cookies,
 * peer address, TLS flag, origin and preferred locale.
 */
package de.dn.jsd.api.session;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** The request a screen comes with, with proxy headers applied for trusted proxies. */
public interface ScreenRequest {

    String path();

    Map<String, List<String>> query();

    Optional<String> queryValue(String name);

    Map<String, String> headers();

    Optional<String> header(String name);

    Map<String, String> cookies();

    Optional<String> cookie(String name);

    String remoteAddress();

    boolean secure();

    Optional<String> origin();

    Locale preferredLocale();
}
