/*
 * Applies a fixed attribute map to a node chosen by another expression and yields what
 * setAttributes returns, so the result can be passed on to further node expressions.
 */
package com.crashlytics.tools.android.onboard.dsl.manifest;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableNode;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Sets the attributes on the node the tag expression yields and returns that node.
 */
public class SetAttributes implements Expression<ModifiableNode> {
  private final Expression<ModifiableNode> _tag;
  /**
   * The map is held as given, not copied, so changes the caller makes to it later show up in later
   * evaluations.
   */
  private final Map<QName, String> _attributes;

  public SetAttributes(Expression<ModifiableNode> tag, Map<QName, String> attributes) {
    _tag = tag;
    _attributes = attributes;
  }

  @Override
  public ModifiableNode apply(Environment env) throws OnboardException {
    return _tag.apply(env).setAttributes(_attributes);
  }

  @Override
  public String toString() {
    return "Set attributes: " + _attributes + " on \n\t" + _tag;
  }
}
