/*
 * Keeps an ordered list of children and keeps parent links consistent: adding a child first takes
 * it away from any earlier parent. While the container is attached, each insert records the
 * child's subtree before announcing the insert, and each removal is announced before the child is
 * detached.
 */
package de.dn.jsd.api.component;

import java.util.ArrayList;
import java.util.List;

/** A component with ordered children. */
public class Container extends Component {

    final List<Component> children = new ArrayList<>();

    public Container(String tag) {
        super(tag);
    }

    /** Appends a child; a child of another container, or of this one, moves to the end. */
    public Container add(Component child) {
        // Removing first makes a move within this container land at the true end; for example,
        // with children [A, B], add(A) gives [B, A] with A at index 1.
        remove(child);
        return add(children.size(), child);
    }

    /** Inserts a child at an index. */
    public Container add(int index, Component child) {
        // Moves the child out of its old container, or out of this one; the index then applies to
        // the list after that removal.
        if (child.parent != null) {
            child.parent.remove(child);
        }
        children.add(index, child);
        child.parent = this;
        if (sink != null) {
            ComponentInternals.record(child, sink);
            sink.inserted(this, child, index);
        }
        return this;
    }

    /** Removes a child; it keeps its id and may be added again. */
    public Container remove(Component child) {
        // A component that is not a child of this container is left alone.
        if (child.parent != this) {
            return this;
        }
        children.remove(child);
        child.parent = null;
        if (sink != null) {
            // Sent while the child still holds the sink; detach then clears the sink on the whole
            // subtree.
            sink.removed(child);
            ComponentInternals.detach(child);
        }
        return this;
    }

    /** The children in order. */
    public List<Component> children() {
        return List.copyOf(children);
    }
}
