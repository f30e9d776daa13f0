/*
 * Looks up a node by walking a manifest from its root down a path of node templates and returns it
 * wrapped in an Optional. It returns absent as soon as the root or any step fails to match, and it
 * never creates a node.
 */
package com.crashlytics.tools.android.onboard.dsl.manifest;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableNode;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.utils.StringUtils;
import com.google.common.base.Optional;

import java.util.Iterator;
import java.util.List;

public class Get implements Expression<Optional<? extends ModifiableNode>> {
  private final List<NodeTemplate> _nodeTemplates;

  public Get(List<NodeTemplate> nodeTemplates) {
    _nodeTemplates = nodeTemplates;
  }

  @Override
  public Optional<? extends ModifiableNode> apply(Environment input) throws OnboardException {
    ModifiableNode currentNode = input.getCurrentManifest().getRoot();

    // This class requires the first element in the template list to be the root node of the
    // manifest - this must be the tag name, and attribute list.
    Iterator<NodeTemplate> templateIterator = _nodeTemplates.iterator();

    // As in Create, an empty template list throws NoSuchElementException here, and a single
    // template yields the root itself when it matches.
    NodeTemplate currentTemplate = templateIterator.next();
    if (!currentNode.matches(currentTemplate)) {
      return Optional.absent();
    }

    // Find each subsequent node.
    while (templateIterator.hasNext()) {
      currentTemplate = templateIterator.next();
      Optional<? extends ModifiableNode> possiblyCurrentNode = currentNode.get(currentTemplate);
      // Unlike Create, a missing step is logged at debug level and reported as absent rather than
      // thrown, so an Elvis can fall back to creation.
      if (!possiblyCurrentNode.isPresent()) {
        DeveloperTools.logD("Could not find node: " + currentTemplate + " in " + currentNode
            + " from " + _nodeTemplates);
        return Optional.absent();
      }

      // Each child that is found becomes the parent searched by the next template.
      currentNode = possiblyCurrentNode.get();
    }

    DeveloperTools.logD("Retrieved: " + currentNode);
    return Optional.of(currentNode);
  }

  @Override
  public String toString() {
    return "Get: \n\t" + StringUtils.tabAppender(1).apply(_nodeTemplates.toString());
  }
}
