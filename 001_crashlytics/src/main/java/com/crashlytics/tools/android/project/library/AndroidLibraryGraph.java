/*
 * Wraps a directed graph that maps each library to its direct dependencies, together with the root
 * libraries. The constructor computes a topological order once and turns a cycle into
 * IllegalArgumentException, so every later walk runs on an acyclic graph. The queries read
 * neighbour sets to list transitive JAR dependencies, direct AAR dependencies or all AARs.
 */
package com.crashlytics.tools.android.project.library;

import com.crashlytics.tools.utils.Graph;
import com.crashlytics.tools.utils.GraphUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** Wrapper around a directed graph of library dependencies. */
public class AndroidLibraryGraph {

  private final List<AndroidLibrary> _topoSort;
  private final Graph<AndroidLibrary> _dependenciesPerLibrary;
  private final List<AndroidLibrary> _rootLibraries;

  public AndroidLibraryGraph(
      Graph<AndroidLibrary> dependenciesPerLibrary,
      List<AndroidLibrary> rootLibraries) {
    _dependenciesPerLibrary = dependenciesPerLibrary;
    _rootLibraries = rootLibraries;

    try {
      _topoSort = GraphUtils.topologicalSort(dependenciesPerLibrary);
    } catch (GraphUtils.GraphCycleException e) {
      throw new IllegalArgumentException(
          "A cycle was found in this dependency graph.", e);
    }
  }

  /**
   * @param library a library whose dependencies we seek to return
   * @return an {@link Iterable} of libraries that are recursively jar dependencies to <code>
   *         library</code>.
   */
  public Iterable<AndroidLibrary> getTransitiveJarDependencies(AndroidLibrary library) {
    Collection<AndroidLibrary> dependencies = getDependencies(library);
    Set<AndroidLibrary> libsAdded = new HashSet<AndroidLibrary>();

    // Walks outward from the direct dependencies. JARs are collected and expanded further, while
    // an AAR ends its branch and is left out. For A→B(jar)→C(aar)→D(jar), the result is only B.
    // There is no visited check, so a shared JAR is expanded once per path; the walk ends because
    // the graph is acyclic.
    LinkedList<AndroidLibrary> libsToProcess = new LinkedList<AndroidLibrary>(dependencies);
    while (!libsToProcess.isEmpty()) {
      AndroidLibrary currentLib = libsToProcess.pop();
      if (!currentLib.isAar()) {
        libsToProcess.addAll(getDependencies(currentLib));
        libsAdded.add(currentLib);
      }
    }

    return libsAdded;
  }

  public Iterable<AndroidLibrary> getDirectAarDependencies(AndroidLibrary library) {
    return Iterables.filter(getDependencies(library), ONLY_AAR_LIBRARIES);
  }

  private Collection<AndroidLibrary> getDependencies(AndroidLibrary lib) {
    Collection<AndroidLibrary> dependencies = _dependenciesPerLibrary.getNeighbors(lib);
    // A library unknown to the graph yields an empty list instead of null, and callers get a
    // read-only view.
    return (dependencies == null) ? Collections.<AndroidLibrary>emptyList()
        : Collections.unmodifiableCollection(dependencies);
  }

  public Iterable<AndroidLibrary> getLibraries() {
    return _dependenciesPerLibrary;
  }

  public List<AndroidLibrary> getRootLibraries() {
    return _rootLibraries;
  }

  public List<AndroidLibrary> getTopologicalSort() {
    return _topoSort;
  }

  @Override
  public String toString() {
    return "Library Graph:" + _dependenciesPerLibrary;
  }

  /**
   * Shared by getDirectAarDependencies and getAarLibraries.
   */
  public static final Predicate<AndroidLibrary> ONLY_AAR_LIBRARIES =
      new Predicate<AndroidLibrary>() {
        @Override
        public boolean apply(AndroidLibrary library) {
          return library.isAar();
        }
      };

  /**
   * A lazy filtered view, so it reflects the graph's contents at iteration time.
   */
  public Iterable<AndroidLibrary> getAarLibraries() {
    return Iterables.filter(getLibraries(), ONLY_AAR_LIBRARIES);
  }

}
