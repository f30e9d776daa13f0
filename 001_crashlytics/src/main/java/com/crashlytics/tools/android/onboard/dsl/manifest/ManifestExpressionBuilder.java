/*
 * Static factories that assemble manifest expressions: node lookup, node creation, get-or-create,
 * and setting attributes on the node another expression yields.
 */
package com.crashlytics.tools.android.onboard.dsl.manifest;

import com.crashlytics.tools.android.onboard.dsl.ModifiableNode;
import com.crashlytics.tools.android.onboard.dsl.general.Elvis;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class ManifestExpressionBuilder {
  public static Expression<ModifiableNode> setAttribute(
      Expression<ModifiableNode> tag,
      QName key,
      String value) {
    // Wraps the single key and value in a one-entry map and delegates to setAttributes.
    return setAttributes(tag, ImmutableMap.<QName, String>builder().put(key, value).build());
  }

  public static Expression<ModifiableNode> setAttributes(
      Expression<ModifiableNode> tag,
      Map<QName, String> attributes) {
    return new SetAttributes(tag, attributes);
  }

  public static Expression<Optional<? extends ModifiableNode>> set(
      List<NodeTemplate> nodeTemplates) {
    return new Get(nodeTemplates);
  }

  public static Expression<ModifiableNode> tag(List<NodeTemplate> nodeTemplates) {
    // Get-or-create: Get runs first and Create runs only when Get finds nothing, with both using
    // the same template path, so a node that already matches the whole path is reused.
    return new Elvis<ModifiableNode>(get(nodeTemplates), create(nodeTemplates));
  }

  public static Expression<Optional<? extends ModifiableNode>> get(List<NodeTemplate> nodeTemplates) {
    return new Get(nodeTemplates);
  }

  public static Expression<ModifiableNode> create(List<NodeTemplate> nodeTemplates) {
    return new Create(nodeTemplates);
  }
}
