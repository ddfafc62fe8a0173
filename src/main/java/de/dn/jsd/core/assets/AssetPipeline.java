package de.dn.jsd.core.assets;

import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the registered client {@link ClientAsset assets} from
 * {@code /jsd/assets/*}.
 *
 * <ul>
 *   <li><b>No build step.</b> Bytes go out as they are; content types are set
 *       from the file extension.</li>
 *   <li><b>Cache with an ETag in production, always re-read in dev.</b> Outside
 *       dev mode content is loaded once, hashed, and served with {@code ETag} +
 *       {@code Cache-Control: no-cache} (browser revalidates, gets
 *       {@code 304}). In dev mode every request re-reads the resource and
 *       answers {@code no-store}.</li>
 *   <li><b>Only declared assets are reachable.</b> Lookup is not a file-system
 *       resolution but a match of the requested path against the registered
 *       {@code urlPath}.</li>
 * </ul>
 */
public final class AssetPipeline {

    private static final Logger log = LoggerFactory.getLogger(AssetPipeline.class);

    public static final String PREFIX = "/jsd/assets/";

    /**
     * Keyed by the exact public path. serve only matches request paths against these keys and
     * never resolves anything on the file system.
     */
    private final Map<String, ClientAsset> byUrl = new ConcurrentHashMap<>();
    /**
     * Filled only outside dev mode. It is keyed by urlPath, like byUrl.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private final boolean devMode;

    public AssetPipeline(boolean devMode) {
        this.devMode = devMode;
    }

    public void register(ClientAsset asset) {
        byUrl.put(asset.urlPath(), asset);
    }

    public void unregister(String urlPath) {
        byUrl.remove(urlPath);
        // The cached copy is dropped too, so a later registration under the same path is read
        // again.
        cache.remove(urlPath);
    }

    /** Does this path belong to the asset pipeline at all? */
    public boolean handles(String path) {
        // A null path is never an asset path. This is a prefix check only; serve answers 404 for
        // paths that are not registered.
        return path != null && path.startsWith(PREFIX);
    }

    public HttpResult serve(HttpRequest request) {
        ClientAsset asset = byUrl.get(request.path());
        if (asset == null) {
            log.debug("No asset registered for {}", request.path());
            return HttpResult.notFound();
        }
        // When load returns null, computeIfAbsent stores nothing. A missing or unreadable resource
        // is therefore retried on every request instead of being cached as a failure.
        Cached cached = devMode ? load(asset) : cache.computeIfAbsent(asset.urlPath(), k -> load(asset));
        if (cached == null) {
            return HttpResult.text(500, "Asset " + asset.classpathResource() + " is registered but missing");
        }
        Optional<String> ifNoneMatch = request.header("if-none-match");
        // This is a substring match, so a header listing several ETags, such as "a", "b", still
        // hits.
        if (ifNoneMatch.isPresent() && ifNoneMatch.get().contains(cached.etag)) {
            // A 304 has no body and no content type, but it repeats etag and cache-control.
            return HttpResult.of(304, null, new byte[0])
                    .withHeader("etag", cached.etag)
                    .withHeader("cache-control", cacheControl());
        }
        Optional<String> range = request.header("range");
        if (range.isPresent()) {
            // A null result (unsupported or unparseable range) falls through to the full 200
            // response.
            HttpResult partial = partial(cached, range.get());
            if (partial != null) {
                return partial;
            }
        }
        return HttpResult.of(200, cached.contentType, cached.bytes)
                .withHeader("etag", cached.etag)
                .withHeader("cache-control", cacheControl())
                .withHeader("accept-ranges", "bytes");
    }

    private String cacheControl() {
        return devMode ? "no-store" : "no-cache";
    }

    /**
     * {@code Range: bytes=start-end} for media seeking. {@code null} = the
     * range header is unsupported or unparseable → the caller serves the whole
     * file with 200.
     */
    private HttpResult partial(Cached cached, String rangeHeader) {
        // "bytes=START-END" / "bytes=START-" / "bytes=-SUFFIX" only; multi-range
        // ("a-b, c-d") is not supported and is thus deliberately not answered
        // partially but rather with the full file.
        if (!rangeHeader.startsWith("bytes=") || rangeHeader.contains(",")) {
            return null;
        }
        String spec = rangeHeader.substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        // Content is an int-sized array, and every offset below is clamped to it, so the int casts
        // cannot overflow.
        long total = cached.bytes.length;
        try {
            String fromText = spec.substring(0, dash).trim();
            String toText = spec.substring(dash + 1).trim();
            long from;
            long to;
            if (fromText.isEmpty()) {                 // suffix: the last n bytes
                long suffix = Long.parseLong(toText);
                // Example with 1000 bytes: bytes=-200 gives 800-999. A suffix larger than the file
                // starts at 0.
                from = Math.max(0, total - suffix);
                to = total - 1;
            } else {
                from = Long.parseLong(fromText);
                // Example with 1000 bytes: bytes=500- gives 500-999, and bytes=900-5000 is clamped
                // to 900-999.
                to = toText.isEmpty() ? total - 1 : Math.min(Long.parseLong(toText), total - 1);
            }
            if (from > to || from >= total) {
                return HttpResult.of(416, null, new byte[0]).withHeader("content-range", "bytes */" + total);
            }
            // The slice is a new array of the requested length. The 206 repeats the ETag of the
            // full content.
            byte[] slice = new byte[(int) (to - from + 1)];
            System.arraycopy(cached.bytes, (int) from, slice, 0, slice.length);
            return HttpResult.of(206, cached.contentType, slice)
                    .withHeader("content-range", "bytes " + from + "-" + to + "/" + total)
                    .withHeader("accept-ranges", "bytes")
                    .withHeader("etag", cached.etag);
        } catch (NumberFormatException unparseable) {
            return null;
        }
    }

    private Cached load(ClientAsset asset) {
        // A null stream is allowed here, because try-with-resources skips closing a null resource.
        try (InputStream in = open(asset)) {
            if (in == null) {
                log.error("Module {} declares {} but it is not on its classpath",
                        asset.moduleId(), asset.classpathResource());
                return null;
            }
            // The whole file is held in memory, and range responses are cut from this array.
            byte[] bytes = in.readAllBytes();
            return new Cached(bytes, etag(bytes), contentType(asset.classpathResource()));
        } catch (IOException e) {
            log.error("Reading asset {} failed", asset.classpathResource(), e);
            return null;
        }
    }

    /**
     * Opens a declared asset: through the contribution's classloader (resource
     * name without a leading slash) if it has one, otherwise from the core's
     * own classpath.
     */
    private static InputStream open(ClientAsset asset) {
        if (asset.loader() == null) {
            // Class.getResourceAsStream treats a leading slash as an absolute name. Without one,
            // it resolves relative to this class's package.
            return AssetPipeline.class.getResourceAsStream(asset.classpathResource());
        }
        // ClassLoader resource names never start with a slash, so one is stripped. For example,
        // "/app/x.js" becomes "app/x.js".
        String name = asset.classpathResource().startsWith("/")
                ? asset.classpathResource().substring(1)
                : asset.classpathResource();
        return asset.loader().getResourceAsStream(name);
    }

    /** SHA-256 over the bytes, first 8 bytes hex as a quoted ETag value. */
    private static String etag(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            // Keeps 8 of the 32 digest bytes. That gives 16 lowercase hex chars, or an 18-char
            // value with the quotes.
            byte[] shortened = new byte[8];
            System.arraycopy(hash, 0, shortened, 0, 8);
            return "\"" + HexFormat.of().formatHex(shortened) + "\"";
        } catch (NoSuchAlgorithmException e) {
            return "\"" + bytes.length + "\"";   // never on stock JVMs
        }
    }

    /**
     * Content type from the file extension. Unknown extensions fall back to
     * {@code application/octet-stream} instead of guessing.
     */
    static String contentType(String path) {
        // The match ignores case, so "Logo.PNG" gives image/png.
        String lower = path.toLowerCase();
        if (lower.endsWith(".js") || lower.endsWith(".mjs")) {
            return "text/javascript; charset=utf-8";
        }
        if (lower.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (lower.endsWith(".map") || lower.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".webm")) {
            return "video/webm";
        }
        if (lower.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /**
     * Content, ETag and content type are fixed at load time. Every 200 and 304 for the asset uses
     * them unchanged.
     */
    private static final class Cached {
        private final byte[] bytes;
        private final String etag;
        private final String contentType;

        Cached(byte[] bytes, String etag, String contentType) {
            this.bytes = bytes;
            this.etag = etag;
            this.contentType = contentType;
        }
    }
}
