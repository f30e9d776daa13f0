package com.crashlytics.tools.utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph kept as a list of neighbors per node. Iterating visits the nodes in the order
 * they were added.
 */
public class Graph<T> implements Iterable<T> {

  /**
   * LinkedHashMap keeps nodes in the order they were first added, so iteration and topological
   * sort give the same result on every run. A node with no outgoing edges is still a key here.
   */
  private final Map<T, Set<T>> _neighbors = new LinkedHashMap<T, Set<T>>();

  public void addNode(T node) {
    // Adding a node again keeps its edges and its place in the iteration order.
    if (!_neighbors.containsKey(node)) {
      _neighbors.put(node, new LinkedHashSet<T>());
    }
  }

  /** Adds both nodes if needed and an edge from one to the other. */
  public void addEdge(T from, T to) {
    addNode(from);
    addNode(to);
    // The neighbor set ignores a repeated edge.
    _neighbors.get(from).add(to);
  }

  /** @return the nodes an edge leads to from node, or null when node is not in the graph */
  public Collection<T> getNeighbors(T node) {
    return _neighbors.get(node);
  }

  @Override
  public Iterator<T> iterator() {
    return _neighbors.keySet().iterator();
  }

  @Override
  public String toString() {
    return _neighbors.toString();
  }
}
