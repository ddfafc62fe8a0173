/*
 * Describes a cookie that a session binding asks the start page to set. Only the name, value, path
 * and max age vary, while HttpOnly and SameSite are fixed. Each with method returns a copy.
 */
package de.dn.jsd.api.session;

/** A cookie to set on the start page. Immutable, HttpOnly. */
public final class NewCookie {

    /** The SameSite attribute. */
    public enum SameSite {
        STRICT, LAX, NONE
    }

    private final String name;
    private final String value;
    private final String path;
    private final long maxAgeSeconds;

    private NewCookie(String name, String value, String path, long maxAgeSeconds) {
        this.name = name;
        this.value = value;
        this.path = path;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    /** A browser-session cookie on the base path. */
    public static NewCookie of(String name, String value) {
        // A null path means the base path, and -1 means a browser-session lifetime.
        return new NewCookie(name, value, null, -1);
    }

    public NewCookie withPath(String value) {
        // Here the parameter value is the new path, and this.value keeps the cookie's value.
        return new NewCookie(name, this.value, value, maxAgeSeconds);
    }

    public NewCookie withMaxAgeSeconds(long value) {
        // The same shadowing applies: the parameter is the max age and this.value is the cookie's
        // value. Any negative number means a browser-session cookie.
        return new NewCookie(name, this.value, path, value);
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    /** The path, or null for the base path. */
    public String path() {
        return path;
    }

    /** Negative for a browser-session cookie. */
    public long maxAgeSeconds() {
        return maxAgeSeconds;
    }

    /**
     * HttpOnly is always true and SameSite always LAX; no method changes either.
     */
    public boolean isHttpOnly() {
        return true;
    }

    public SameSite sameSite() {
        return SameSite.LAX;
    }
}
