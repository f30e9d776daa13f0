package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.manifest.NodeTemplate;
import com.google.common.base.Optional;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * An editable XML element; implementations record edits against the original text.
 */
public interface ModifiableNode {

  /**
   * Return a child node matching the given template or absent if none exist
   */
  public Optional<? extends ModifiableNode> get(NodeTemplate childNodeTemplate);

  /**
   * The new child is appended to the children, so later get calls with a matching template return
   * it.
   */
  public ModifiableNode create(NodeTemplate childNodeTemplate) throws OnboardException;

  /**
   * Sets the given attributes on this node.
   */
  public ModifiableNode setAttributes(Map<QName, String> attributes);

  /**
   * Returns true if this node can be used when setting up a given NodeTemplate, IE matches the
   * node type and all specified attributes of the template.
   */
  public boolean matches(NodeTemplate childNodeTemplate);
}
