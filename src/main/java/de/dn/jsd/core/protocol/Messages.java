/*
 * Builds each server-to-client message as an insertion-ordered map that starts with the type
 * discriminator, then fills in that message's fields and serializes the map with Json.write. Every
 * public builder goes through the private envelope helper, so the type key is always put first.
 * The builders keep no state and return a new string on each call.
 */
package de.dn.jsd.core.protocol;

import de.dn.jsd.api.json.Json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builders for the server-to-client messages.
 */
public final class Messages {

    private Messages() {}

    /**
     * The welcome message also advertises Protocol.VERSION. Null arguments are put into the map as
     * null values rather than skipped, unlike toast's optional ref.
     */
    public static String welcome(String screenId, String desktopId, String rootId, long seq, String locale, String theme) {
        Map<String, Object> msg = envelope(Protocol.OUT_WELCOME);
        msg.put(Protocol.KEY_PROTOCOL, Protocol.VERSION);
        msg.put(Protocol.KEY_SCREEN, screenId);
        msg.put(Protocol.KEY_DESKTOP, desktopId);
        msg.put(Protocol.KEY_ROOT, rootId);
        msg.put(Protocol.KEY_SEQ, seq);
        msg.put(Protocol.KEY_LOCALE, locale);
        msg.put(Protocol.KEY_THEME, theme);
        return Json.write(msg);
    }

    /**
     * The ops list is stored by reference, but it is serialized before this method returns, so
     * later changes to the list do not affect the returned string.
     */
    public static String patch(long seq, List<Map<String, Object>> ops) {
        Map<String, Object> msg = envelope(Protocol.OUT_PATCH);
        msg.put(Protocol.KEY_SEQ, seq);
        msg.put(Protocol.KEY_OPS, ops);
        return Json.write(msg);
    }

    public static String resync(long seq, String rootId, List<Map<String, Object>> ops) {
        Map<String, Object> msg = envelope(Protocol.OUT_RESYNC);
        msg.put(Protocol.KEY_SEQ, seq);
        msg.put(Protocol.KEY_ROOT, rootId);
        msg.put(Protocol.KEY_OPS, ops);
        return Json.write(msg);
    }

    /**
     * The client's sequence number goes under the client key q, not under the server's seq key.
     */
    public static String ack(long clientSeq) {
        Map<String, Object> msg = envelope(Protocol.OUT_ACK);
        msg.put(Protocol.KEY_CLIENT_SEQ, clientSeq);
        return Json.write(msg);
    }

    public static String toast(String level, String text, String correlationId) {
        Map<String, Object> msg = envelope(Protocol.OUT_TOAST);
        msg.put(Protocol.KEY_LEVEL, level);
        msg.put(Protocol.KEY_TEXT, text);
        // A null correlationId leaves out the ref key entirely.
        if (correlationId != null) {
            msg.put(Protocol.KEY_REF, correlationId);
        }
        return Json.write(msg);
    }

    public static String reload(String reason) {
        Map<String, Object> msg = envelope(Protocol.OUT_RELOAD);
        msg.put(Protocol.KEY_REASON, reason);
        return Json.write(msg);
    }

    public static String redirect(String url) {
        Map<String, Object> msg = envelope(Protocol.OUT_REDIRECT);
        msg.put(Protocol.KEY_URL, url);
        return Json.write(msg);
    }

    public static String reject(String reason) {
        Map<String, Object> msg = envelope(Protocol.OUT_REJECT);
        msg.put(Protocol.KEY_REASON, reason);
        return Json.write(msg);
    }

    /**
     * A ping carries only the type field.
     */
    public static String ping() {
        return Json.write(envelope(Protocol.OUT_PING));
    }

    private static Map<String, Object> envelope(String type) {
        // A LinkedHashMap keeps fields in the order the builders put them, with the type first.
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put(Protocol.KEY_TYPE, type);
        return msg;
    }
}
