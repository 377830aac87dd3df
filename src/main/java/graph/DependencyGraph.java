package graph;

import androidx.core.util.Pools.SimplePool;

import androidx.collection.ArrayMap;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Nodes map to the list of nodes they depend on. A null list stands for a node with no edges.
 */
public final class DependencyGraph<T> {
    public final SimplePool cache = new SimplePool(10);
    public final ArrayMap<T, ArrayList<T>> edges = new ArrayMap<>();
    public final ArrayList<T> sorted = new ArrayList<T>();
    public final HashSet<T> visiting = new HashSet<T>();

    /**
     * Ensures that a node exists in the graph so it can be considered during topological ordering,
     * even if it currently has no inbound or outbound edges.
     *
     * <p>If the node already exists, this method performs no modification.
     *
     * @param node the node to add to the graph
     */
    public void addNode(final T node) {
        final boolean contains = edges.indexOfKey(node) >= 0;
        if (!contains) {
            // The node is stored with a null dependency list, which visit reads as zero
            // dependencies.
            edges.put(node, null);
        }
    }

    /**
     * Depth-first visit that appends {@code vertex} to {@code resolved} after all of its
     * dependencies, throwing if a cycle is found.
     */
    public final void visit(final T vertex, final ArrayList<T> resolved, final HashSet<T> unresolved) {
        // Vertices already placed are skipped, so a shared dependency appears only once in
        // resolved.
        if (resolved.contains(vertex)) {
            return;
        }

        // A vertex still in unresolved is on the current recursion path, so meeting it again means
        // a cycle.
        if (unresolved.contains(vertex)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }

        unresolved.add(vertex);

        final ArrayList<T> dependencies = edges.getOrDefault(vertex, null);
        final int count = null == dependencies ? 0 : dependencies.size();

        for (int i = 0; i < count; i++) {
            final T dependency = dependencies.get(i);
            visit(dependency, resolved, unresolved);
        }

        unresolved.remove(vertex);
        // A vertex is appended only after all its dependencies, e.g. a->[b], b->[] gives [b, a].
        // Recursion depth equals the longest dependency chain.
        resolved.add(vertex);
    }
}
