/*
 * Walks a manifest from its root down a path of node templates, requiring every step except the
 * last to already exist, then creates the final node under its parent and returns it. A missing
 * root match or a missing intermediate node throws OnboardException instead.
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

public class Create implements Expression<ModifiableNode> {
  private final List<NodeTemplate> _nodeTemplates;

  public Create(List<NodeTemplate> nodeTemplates) {
    _nodeTemplates = nodeTemplates;
  }

  @Override
  public ModifiableNode apply(Environment input) throws OnboardException {
    ModifiableNode currentNode = input.getCurrentManifest().getRoot();

    // This class requires the first element in the template list to be the root node of the
    // manifest - this must be the tag name, and attribute list.
    Iterator<NodeTemplate> templateIterator = _nodeTemplates.iterator();

    // An empty template list makes next() throw NoSuchElementException. With a single template,
    // the root is matched and returned without creating anything.
    NodeTemplate currentTemplate = templateIterator.next();
    if (!currentNode.matches(currentTemplate)) {
      throw new OnboardException(
          "Could not find initial node: " + currentTemplate + " in " + currentNode + " from " +
              _nodeTemplates);
    }

    // Find each intermediate node, then create the last one.
    while (templateIterator.hasNext()) {
      currentTemplate = templateIterator.next();

      // Only the last template reaches create, and it is not first looked up, so callers that want
      // get-or-create wrap this expression in Elvis after a Get.
      if (templateIterator.hasNext()) {
        Optional<? extends ModifiableNode> possiblyCurrentNode = currentNode.get(currentTemplate);
        if (!possiblyCurrentNode.isPresent()) {
          throw new OnboardException(
              "Could not find node: " + currentTemplate + " in " + currentNode + " from " +
                  _nodeTemplates);
        }

        // Example: templates [manifest, application, activity] check the root against manifest,
        // descend here into application, then create activity under it.
        currentNode = possiblyCurrentNode.get();
      } else {
        currentNode = currentNode.create(currentTemplate);
        DeveloperTools.logD("Created " + currentNode);
      }
    }

    return currentNode;
  }

  @Override
  public String toString() {
    return "Create: \n\t" + StringUtils.tabAppender(1).apply(_nodeTemplates.toString());
  }
}
