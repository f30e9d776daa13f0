/*
 * Checks that GraphUtils.topologicalSort lists each node after the nodes its edges point to, and
 * that it throws GraphCycleException once a cycle exists. An edge reads "from needs to": app needs
 * kit and core, and kit needs core.
 */
package com.crashlytics.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class GraphUtilsTest {

  @Test
  public void sortsDependenciesFirstAndRejectsACycle() throws Exception {
    Graph<String> graph = new Graph<String>();
    graph.addEdge("app", "kit");
    graph.addEdge("kit", "core");
    graph.addEdge("app", "core");
    // core has no outgoing edge, so it comes first; the extra app-to-core edge does not change the
    // order.
    assertEquals(Arrays.asList("core", "kit", "app"), GraphUtils.topologicalSort(graph));

    // Closes the loop app, kit, core, app.
    graph.addEdge("core", "app");
    try {
      GraphUtils.topologicalSort(graph);
      fail("a cycle must not sort");
    } catch (GraphUtils.GraphCycleException expected) {
    }
  }
}
