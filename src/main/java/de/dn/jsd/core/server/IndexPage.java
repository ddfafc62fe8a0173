package de.dn.jsd.core.server;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.core.assets.ClientAsset;
import de.dn.jsd.core.config.JsdConfig;
import de.dn.jsd.core.protocol.Protocol;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders the start page: a single HTML document that carries everything the client needs to come up -
 * the configuration handed over as a JSON data island - and that loads either the built assets
 * (production) or the Vite dev server (development).
 */
final class IndexPage {

    /** The dev-only path prefix under which the Vite dev server's files are reachable. */
    static final String DEV_PREFIX = "/jsd/dev/";

    /**
     * Holds only static helpers and is never instantiated.
     */
    private IndexPage() {
    }

    /**
     * @param config      the configuration for this deployment
     * @param assets      the client assets to embed in production mode
     * @param wsPath      the path the client connects its WebSocket to
     * @param locale      the locale to start in
     */
    static String render(JsdConfig config, List<ClientAsset> assets, String wsPath, Locale locale) {
        // Empty fragments add nothing to the page.
        return render(config, assets, wsPath, locale, "", "");
    }

    /**
     * @param headFragment markup injected inside {@code <head>}, before the runtime stylesheets (empty
     *                     string for none)
     * @param bodyFragment markup placed at the top of {@code <body>}, before the root element
     */
    static String render(JsdConfig config, List<ClientAsset> assets, String wsPath, Locale locale,
                         String headFragment, String bodyFragment) {
        String base = config.basePath();
        StringBuilder html = new StringBuilder(2048);
        // The language falls back to "en" when the locale has none, as with Locale.ROOT.
        html.append("<!doctype html>\n<html lang=\"").append(escape(locale.getLanguage().isEmpty() ? "en" : locale.getLanguage())).append("\">\n")
                .append("<head>\n")
                .append("<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, viewport-fit=cover\">\n")
                .append("<meta name=\"color-scheme\" content=\"light dark\">\n")
                .append("<title>").append(escape(config.appTitle())).append("</title>\n")
                .append(headFragment == null ? "" : headFragment);

        // The stylesheets come from the built assets in production; in dev mode they are not linked here.
        if (!config.devMode()) {
            // These links follow the head fragment. At equal specificity, the runtime's rules
            // therefore override styles an extension injects.
            for (ClientAsset asset : assets) {
                if ("stylesheet".equals(asset.kind())) {
                    // Base and asset path are joined by plain concatenation, with no separator
                    // added or removed.
                    html.append("<link rel=\"stylesheet\" href=\"").append(escape(base + asset.urlPath())).append("\">\n");
                }
            }
        }

        // The client configuration, handed over as a JSON data island.
        Map<String, Object> bootConfig = new LinkedHashMap<>();
        // A LinkedHashMap keeps the keys in this order in the written JSON.
        bootConfig.put("basePath", base);
        bootConfig.put("wsPath", wsPath);
        // This number must match the protocol JsdHandler.hello accepts. If only one side changes,
        // every tab is told to reload.
        bootConfig.put("protocol", Protocol.VERSION);
        bootConfig.put("theme", config.defaultTheme());
        bootConfig.put("locale", locale.toLanguageTag());
        bootConfig.put("devMode", config.devMode());

        html.append("<script type=\"application/json\" id=\"jsd-config\">")
                .append(Json.write(bootConfig))
                .append("</script>\n</head>\n<body class=\"jsd-theme-").append(escape(config.defaultTheme())).append("\">\n")
                .append(bodyFragment == null ? "" : bodyFragment)
                .append("<div id=\"jsd-root\"></div>\n");

        // In dev mode, the Vite client loads first, then each entry point. With base "/app", the
        // shell entry is "/app/jsd/dev/src/shell/main.ts".
        if (config.devMode()) {
            html.append("<script type=\"module\" src=\"").append(escape(base + DEV_PREFIX))
                    .append("@vite/client\"></script>\n");
            for (String entry : List.of("runtime", "shell", "widgets")) {
                html.append("<script type=\"module\" src=\"").append(escape(base + DEV_PREFIX))
                        .append("src/").append(entry).append("/main.ts\"></script>\n");
            }
        } else {
            for (ClientAsset asset : assets) {
                if ("module".equals(asset.kind())) {
                    html.append("<script type=\"module\" src=\"").append(escape(base + asset.urlPath())).append("\"></script>\n");
                }
            }
        }

        html.append("</body>\n</html>\n");
        return html.toString();
    }

    /**
     * Null becomes "". The ampersand is replaced first, otherwise the ampersands of the entities
     * added afterwards would be escaped again. Only double-quoted attributes are written, so
     * single quotes stay as they are.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
