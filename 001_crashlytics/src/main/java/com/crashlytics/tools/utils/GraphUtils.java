package com.crashlytics.tools.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GraphUtils {

  /** Thrown when a graph that must be sorted contains a cycle. */
  public static class GraphCycleException extends Exception {
    public GraphCycleException(String message) {
      super(message);
    }
  }

  /**
   * Orders the nodes so that every node comes after all the nodes its edges lead to; for a
   * dependency graph, each library comes after its dependencies.
   *
   * @throws GraphCycleException if the graph has a cycle
   */
  public static <T> List<T> topologicalSort(Graph<T> graph) throws GraphCycleException {
    List<T> sorted = new ArrayList<T>();
    // Shared by all roots, so each node is finished only once overall. The path list is new for
    // each root.
    Set<T> done = new HashSet<T>();
    for (T node : graph) {
      visit(graph, node, new ArrayList<T>(), done, sorted);
    }
    return sorted;
  }

  private static <T> void visit(Graph<T> graph, T node, List<T> path, Set<T> done, List<T> sorted)
      throws GraphCycleException {
    if (done.contains(node)) {
      return;
    }
    // Reaching a node that is already on the current path closes a cycle. For the path [a, b, c]
    // and node b, the message reads "Cycle: [b, c] -> b".
    if (path.contains(node)) {
      throw new GraphCycleException("Cycle: " + path.subList(path.indexOf(node), path.size())
          + " -> " + node);
    }
    path.add(node);
    Collection<T> neighbors = graph.getNeighbors(node);
    if (neighbors != null) {
      for (T neighbor : neighbors) {
        visit(graph, neighbor, path, done, sorted);
      }
    }
    // Removes this node, which is the last element on the path. It must come off the path before
    // the next sibling is visited.
    path.remove(path.size() - 1);
    done.add(node);
    // Added only after all its neighbors, so every node the edges lead to is already earlier in
    // the list.
    sorted.add(node);
  }
}
