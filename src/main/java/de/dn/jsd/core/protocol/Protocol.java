package de.dn.jsd.core.protocol;

/**
 * The JSD wire protocol, version 1.
 *
 * <h3>Envelope</h3>
 * Every message is a JSON object with {@value #KEY_TYPE} as its discriminator.
 *
 * <h3>Server to client</h3>
 * <ul>
 *   <li>{@link #OUT_WELCOME} {@code {t, p, screen, desktop, root, seq, locale, theme}}</li>
 *   <li>{@link #OUT_PATCH} {@code {t, seq, ops:[...]}} — a batch of tree changes.</li>
 *   <li>{@link #OUT_RESYNC} {@code {t, seq, root, ops:[...]}}</li>
 *   <li>{@link #OUT_ACK} {@code {t, q}}</li>
 *   <li>{@link #OUT_TOAST} {@code {t, level, text, ref?}}</li>
 *   <li>{@link #OUT_RELOAD} {@code {t, reason}}</li>
 *   <li>{@link #OUT_REDIRECT} {@code {t, url}}</li>
 *   <li>{@link #OUT_REJECT} {@code {t, reason}}</li>
 *   <li>{@link #OUT_PING} {@code {t}}</li>
 * </ul>
 *
 * <h3>Client to server</h3>
 * {@link #IN_HELLO}, {@link #IN_EVENT}, {@link #IN_ACK}, {@link #IN_ERROR} and {@link #IN_PONG}.
 *
 * <h3>Patch operations</h3>
 * Each operation carries {@value #OP} as its discriminator and {@value #OP_ID} as the component it
 * refers to. A {@code listen} operation additionally carries {@code {e, db?, th?, pe?, pd?, sp?}}: the
 * event {@code e} plus optional debounce/throttle intervals, the pessimistic-listener flag, and the
 * prevent-default and stop-propagation flags.
 */
public final class Protocol {

    /** The protocol version advertised in the {@code welcome} message. */
    public static final int VERSION = 1;

    // ------------------------------------------------------------------ envelope

    /** The discriminator of every message. */
    public static final String KEY_TYPE = "t";

    // ------------------------------------------------------------------ server to client

    /** The sequence number on server messages. */
    public static final String KEY_SEQ = "seq";
    /**
     * The same letter p is OP_PARENT inside insert operations; they don't collide because one sits
     * in the message and the other inside an operation object.
     */
    public static final String KEY_PROTOCOL = "p";
    public static final String KEY_SCREEN = "screen";
    public static final String KEY_DESKTOP = "desktop";
    public static final String KEY_ROOT = "root";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_THEME = "theme";
    public static final String KEY_REASON = "reason";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_TEXT = "text";
    public static final String KEY_REF = "ref";
    public static final String KEY_URL = "url";
    /** The patch operations of a {@link #OUT_PATCH} or {@link #OUT_RESYNC} message. */
    public static final String KEY_OPS = "ops";

    /**
     * These are the values of KEY_TYPE on server messages.
     */
    public static final String OUT_WELCOME = "welcome";
    public static final String OUT_PATCH = "patch";
    public static final String OUT_RESYNC = "resync";
    /**
     * OUT_ACK and IN_ACK share the value ack; only the direction tells them apart.
     */
    public static final String OUT_ACK = "ack";
    public static final String OUT_TOAST = "toast";
    public static final String OUT_RELOAD = "reload";
    public static final String OUT_REDIRECT = "redirect";
    public static final String OUT_REJECT = "reject";
    public static final String OUT_PING = "ping";

    // ------------------------------------------------------------------ client to server

    public static final String IN_HELLO = "hello";
    /**
     * An event names its component under c, its event type under e and optional data under d.
     */
    public static final String IN_EVENT = "event";
    public static final String IN_ACK = "ack";
    public static final String IN_ERROR = "error";
    public static final String IN_PONG = "pong";

    /** The optional data an event message carries. */
    public static final String KEY_DATA = "d";

    /** The client's own sequence number on client messages. */
    public static final String KEY_CLIENT_SEQ = "q";
    /** The client's current sequence number. */
    public static final String KEY_RESUME = "resume";
    public static final String KEY_WIDTH = "w";
    public static final String KEY_HEIGHT = "h";
    public static final String KEY_DPR = "dpr";
    public static final String KEY_MESSAGE = "m";
    public static final String KEY_STACK = "s";
    /** The component of an {@link #IN_EVENT} message. */
    public static final String KEY_COMPONENT = "c";
    /** The event type of an {@link #IN_EVENT} message; {@link #KEY_TYPE} is taken by the envelope. */
    public static final String KEY_EVENT = "e";

    // ------------------------------------------------------------------ patch operations

    /** The discriminator of a patch operation; {@link #KEY_TYPE} is taken by the envelope. */
    public static final String OP = "o";

    /**
     * These are the values of OP inside a patch operation, not of KEY_TYPE.
     */
    public static final String OP_CREATE = "create";
    public static final String OP_INSERT = "insert";
    public static final String OP_REMOVE = "remove";
    public static final String OP_ATTR = "attr";
    public static final String OP_LISTEN = "listen";
    public static final String OP_UNLISTEN = "unlisten";
    public static final String OP_CALL = "call";

    /** The component a patch operation refers to. */
    public static final String OP_ID = "id";
    /**
     * The tag is written only on create operations.
     */
    public static final String OP_TAG = "tag";
    /** The attributes of a {@code create} operation. */
    public static final String OP_ATTRS = "a";
    /** The parent's id of an {@code insert} operation. */
    public static final String OP_PARENT = "p";
    /**
     * The position the child is inserted at under its parent, as passed to inserted.
     */
    public static final String OP_INDEX = "i";
    /**
     * The attribute name of an attr operation.
     */
    public static final String OP_KEY = "k";
    /** The value of an {@code attr} operation; absent when the value is null. */
    public static final String OP_VALUE = "v";
    /**
     * The letter m is also KEY_MESSAGE; that is fine, because operation keys live inside operation
     * objects and not at the top level of a message.
     */
    public static final String OP_METHOD = "m";
    /**
     * A list of strings, copied when the operation is recorded.
     */
    public static final String OP_ARGS = "args";

    // ------------------------------------------------------------------ listener descriptor keys

    /** The debounce interval in milliseconds; absent unless positive. */
    public static final String OP_DEBOUNCE = "db";

    /** The throttle interval in milliseconds; absent unless positive. */
    public static final String OP_THROTTLE = "th";

    /** {@code true} if the listener is pessimistic. */
    public static final String OP_PESSIMISTIC = "pe";

    /** {@code true} if the client must call {@code preventDefault()} on the event. */
    public static final String OP_PREVENT_DEFAULT = "pd";

    /** {@code true} if the client must call {@code stopPropagation()} on the event. */
    public static final String OP_STOP_PROPAGATION = "sp";

    /**
     * This class only holds constants and is never instantiated.
     */
    private Protocol() {}
}
