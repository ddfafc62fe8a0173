package de.dn.jsd.core.util;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/** Random ids from {@link SecureRandom}. */
public final class Ids {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Ids() {
    }

    /** A short reference that ties a user-visible message to its log line. */
    public static String correlationId() {
        byte[] bytes = new byte[4];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** {@code bytes} random bytes, URL-safe Base64 without padding. */
    public static String secure(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /** A session id that cannot be guessed. */
    public static String sessionId() {
        return secure(24);
    }
}
