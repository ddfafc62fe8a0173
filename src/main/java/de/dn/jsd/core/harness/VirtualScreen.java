package de.dn.jsd.core.harness;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.transport.WsChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A virtual browser for tests. It is a {@link WsChannel}: the server writes frames into it exactly
 * as it would into a real socket, and the virtual browser applies the patches to its own component
 * map — keyed by component id, guided by child order and listener lists — so every change a test
 * observes has gone through the frames the server sent. Tests then interact by {@code testId},
 * like a real user.
 */
public final class VirtualScreen implements WsChannel {

  private static final class Node {
    private final String tag;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<String> children = new ArrayList<>();
    private final Set<String> listeners = new LinkedHashSet<>();

    Node(String tag) {
      this.tag = tag;
    }

    Node(Node other) {
      this.tag = other.tag;
      this.attributes.putAll(other.attributes);
      this.children.addAll(other.children);
      this.listeners.addAll(other.listeners);
    }
  }

  private final JsdHarness harness;
  private final String channelId;
  /**
   * Insertion order decides which component wins when two share a test-id.
   */
  private final Map<String, Node> nodes = new LinkedHashMap<>();
  private final List<String> toasts = new ArrayList<>();
  private final List<String> reloads = new ArrayList<>();
  private final List<String> redirects = new ArrayList<>();
  private final List<String> rejections = new ArrayList<>();
  private final List<String> clientCalls = new ArrayList<>();
  private final List<String> rawFrames = new ArrayList<>();
  private String rootId;
  private long lastSeq;
  /**
   * Starts at 0 on every screen, including a reconnected one, so its first event carries q=1.
   */
  private long clientSeq;
  private int patchFrames;
  private boolean open = true;
  private Object userData;

  VirtualScreen(JsdHarness harness, String channelId) {
    this.harness = harness;
    this.channelId = channelId;
  }

  public String id() {
    return channelId;
  }

  @Override
  public synchronized void send(String message) {
    rawFrames.add(message);
    Map<String, Object> frame = Json.parseObject(message);
    String type = String.valueOf(frame.get("t"));
    switch (type) {
      case "welcome" -> {
        // A welcome sets the root and sequence but leaves the tree untouched.
        rootId = str(frame.get("root"));
        lastSeq = num(frame.get("seq"));
      }
      case "resync" -> {
        nodes.clear(); // a resync replaces the tree from a clean slate
        rootId = str(frame.get("root"));
        applyOperations(frame.get("ops"));
        // A missing seq reads as 0.
        lastSeq = num(frame.get("seq"));
      }
      case "patch" -> {
        applyOperations(frame.get("ops"));
        lastSeq = num(frame.get("seq"));
        patchFrames++;
      }
      case "toast" -> toasts.add(str(frame.get("text")));
      case "reload" -> reloads.add(str(frame.get("reason")));
      case "redirect" -> redirects.add(str(frame.get("url")));
      case "reject" -> rejections.add(str(frame.get("reason")));
      case "ack", "ping" -> {
        // bookkeeping frames the client consumes silently
      }
      // The exception surfaces inside the server's send call, failing the test loudly.
      default -> throw new JsdException("Unknown frame type from server: " + type);
    }
  }

  @Override
  public void close() {
    // Only flips the flag; the server is not told.
    open = false;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public String socketAddress() {
    return "127.0.0.1:0";
  }

  @Override
  public void setUserData(Object data) {
    userData = data;
  }

  @Override
  public Object userData() {
    return userData;
  }

  // ----- interaction, always by testId ----------------------------------------------------------

  /** A user click on the component with this testId. */
  public void click(String testId) {
    fire(testId, "click", Map.of("button", "0", "detail", "1"));
  }

  /**
   * Types a value: the client updates its field and reports the {@code input} event. Only
   * meaningful when a server handler is actually listening for input — a real browser cannot send
   * what was never subscribed, so the harness refuses instead of optimistically round-tripping.
   */
  public void type(String testId, String value) {
    String id = requireId(testId);
    synchronized (this) {
      nodes.get(id).attributes.put("value", value);
    }
    fire(testId, "input", Map.of("value", value));
  }

  /** A committed change (select, checkbox): attribute update plus the {@code change} event. */
  public void change(String testId, String value) {
    String id = requireId(testId);
    synchronized (this) {
      nodes.get(id).attributes.put("value", value);
    }
    fire(testId, "change", Map.of("value", value));
  }

  /** A raw client event (key, focus, mouseenter ...), delivered like the browser would send it. */
  public void fire(String testId, String eventType, Map<String, String> data) {
    // The listener check holds the lock, but delivery happens outside it. awaitIdle waits on
    // dispatch threads that need this monitor to call send.
    String id = requireId(testId);
    synchronized (this) {
      Node node = nodes.get(id);
      if (!node.listeners.contains(eventType)) {
        // a real browser would not send what was never subscribed — and neither may the harness
        throw new JsdException("No server handler is listening for '" + eventType + "' on '"
            + testId + "'. A real browser would not send this event either.");
      }
    }
    Map<String, Object> message = new LinkedHashMap<>();
    message.put("t", "event");
    message.put("c", id);
    message.put("e", eventType);
    message.put("d", data);
    // Client sequence numbers run 1, 2, 3 per screen.
    message.put("q", ++clientSeq);
    harness.deliver(this, Json.write(message));
    // Returns only after the server has finished reacting and its patches are applied.
    harness.awaitIdle();
  }

  /** Like an unhandled client failure report. */
  public void reportError(String text) {
    Map<String, Object> message = new LinkedHashMap<>();
    // Error reports carry no client sequence number.
    message.put("t", "error");
    message.put("m", text);
    harness.deliver(this, Json.write(message));
    harness.awaitIdle();
  }

  // ----- observation ----------------------------------------------------------------------------

  public synchronized boolean exists(String testId) {
    return findByTestId(testId).isPresent();
  }

  public synchronized String text(String testId) {
    return attribute(testId, "text");
  }

  public synchronized String value(String testId) {
    return attribute(testId, "value");
  }

  public synchronized String attribute(String testId, String key) {
    return nodes.get(requireId(testId)).attributes.get(key);
  }

  public synchronized String tag(String testId) {
    return nodes.get(requireId(testId)).tag;
  }

  public synchronized int componentCount() {
    return nodes.size();
  }

  public synchronized List<String> toasts() {
    // Callers get a snapshot that later frames cannot change.
    return List.copyOf(toasts);
  }

  public synchronized List<String> reloads() {
    return List.copyOf(reloads);
  }

  public synchronized List<String> redirects() {
    return List.copyOf(redirects);
  }

  public synchronized List<String> rejections() {
    return List.copyOf(rejections);
  }

  public synchronized List<String> clientCalls() {
    return List.copyOf(clientCalls);
  }

  public synchronized long lastSeq() {
    return lastSeq;
  }

  public synchronized int frameCount() {
    return rawFrames.size();
  }

  public synchronized int patchCount() {
    return patchFrames;
  }

  public synchronized List<String> rawFrames() {
    return List.copyOf(rawFrames);
  }

  /** Indented dump of the client's tree — for assertion failures and debugging. */
  public synchronized String tree() {
    StringBuilder out = new StringBuilder();
    if (rootId != null) {
      dump(rootId, 0, out);
    }
    return out.toString();
  }

  private void dump(String id, int depth, StringBuilder out) {
    Node node = nodes.get(id);
    // A child id with no node is skipped rather than failing the dump.
    if (node == null) {
      return;
    }
    out.append("  ".repeat(depth)).append('<').append(node.tag).append('>');
    if (!node.attributes.isEmpty()) {
      out.append(' ').append(node.attributes);
    }
    if (!node.listeners.isEmpty()) {
      out.append(" on=").append(node.listeners);
    }
    out.append('\n');
    for (String child : node.children) {
      dump(child, depth + 1, out);
    }
  }

  // ----- lifecycle ------------------------------------------------------------------------------

  /** Drops the connection, as if the network went away. */
  public void disconnect() {
    // Marked closed before onClose, so the server sees a closed channel during cleanup.
    open = false;
    harness.disconnect(this);
  }

  long resumeSeq() {
    return lastSeq;
  }

  void adoptStateFrom(VirtualScreen previous) {
    // Copy the previous screen's tree, root and sequence under its lock, then install them here.
    Map<String, Node> snapshot = new LinkedHashMap<>();
    String previousRoot;
    long previousSeq;
    // The two locks are taken one after the other, never nested, so two screens adopting from each
    // other cannot deadlock.
    synchronized (previous) {
      previous.nodes.forEach((id, node) -> snapshot.put(id, new Node(node)));
      previousRoot = previous.rootId;
      previousSeq = previous.lastSeq;
    }
    synchronized (this) {
      nodes.clear();
      nodes.putAll(snapshot);
      rootId = previousRoot;
      lastSeq = previousSeq;
    }
  }

  // ----- the client-side patch applier ----------------------------------------------------------

  private void applyOperations(Object rawOperations) {
    // A missing or non-list ops field is a no-op; non-map entries are skipped.
    if (!(rawOperations instanceof List<?> operations)) {
      return;
    }
    for (Object entry : operations) {
      if (entry instanceof Map<?, ?> operation) {
        applyOperation(operation);
      }
    }
  }

  private void applyOperation(Map<?, ?> operation) {
    String kind = str(operation.get("o"));
    String id = str(operation.get("id"));
    switch (kind) {
      case "create" -> {
        Node node = new Node(str(operation.get("tag")));
        if (operation.get("a") instanceof Map<?, ?> attributes) {
          attributes.forEach((key, value) ->
              node.attributes.put(String.valueOf(key), value == null ? null : value.toString()));
        }
        // A re-create replaces attributes and listeners, so listeners must be sent again.
        Node previous = nodes.put(id, node);
        if (previous != null) {
          // a re-created component keeps the children it already had
          node.children.addAll(previous.children);
        }
      }
      case "insert" -> {
        Node parent = nodes.get(str(operation.get("p")));
        if (parent == null) {
          throw new JsdException("insert references unknown parent " + operation.get("p"));
        }
        // The index counts positions after the old place is removed. Missing i reads as 0.
        parent.children.remove(id); // a move keeps exactly one place
        int index = (int) num(operation.get("i"));
        // Clamped: i=5 with 2 children appends at 2, and a negative index inserts at the front.
        index = Math.min(Math.max(index, 0), parent.children.size());
        parent.children.add(index, id);
      }
      case "remove" -> removeRecursively(id);
      case "attr" -> {
        Node node = nodes.get(id);
        if (node == null) {
          throw new JsdException("attr references unknown component " + id);
        }
        String key = str(operation.get("k"));
        Object value = operation.get("v");
        // A null value deletes the attribute rather than storing null.
        if (value == null) {
          node.attributes.remove(key);
        } else {
          node.attributes.put(key, value.toString());
        }
      }
      // An unknown id throws NullPointerException here, unlike attr's explicit check.
      case "listen" -> nodes.get(id).listeners.add(str(operation.get("e")));
      case "unlisten" -> nodes.get(id).listeners.remove(str(operation.get("e")));
      // Recorded as "id.method"; the tree is not changed.
      case "call" -> clientCalls.add(id + "." + operation.get("m"));
      default -> throw new JsdException("Unknown patch operation: " + kind);
    }
  }

  private void removeRecursively(String id) {
    // Even an id with no node is still unlinked from every parent below.
    Node node = nodes.remove(id);
    if (node != null) {
      // Copied because the recursive calls modify children lists.
      for (String child : List.copyOf(node.children)) {
        removeRecursively(child);
      }
    }
    for (Node candidate : nodes.values()) {
      candidate.children.remove(id); // drop the reference from whichever parent still lists it
    }
  }

  // ----- queries --------------------------------------------------------------------------------

  private Optional<String> findByTestId(String testId) {
    for (Map.Entry<String, Node> entry : nodes.entrySet()) {
      // Matches the "test-id" attribute; a linear scan over all components.
      if (testId.equals(entry.getValue().attributes.get("test-id"))) {
        return Optional.of(entry.getKey());
      }
    }
    return Optional.empty();
  }

  private String requireId(String testId) {
    return findByTestId(testId).orElseThrow(() ->
        new JsdException("No component with test-id '" + testId + "' on this screen. Current tree:"
            + "\n" + tree()));
  }

  private static String str(Object value) {
    return value == null ? null : value.toString();
  }

  private static long num(Object value) {
    // Missing or non-numeric values read as 0.
    return value instanceof Number n ? n.longValue() : 0L;
  }
}
