/*
 * Describes one step in a manifest path: an element name plus the attributes a node must carry,
 * each with an optional required value. It tests candidate nodes against these.
 */
package com.crashlytics.tools.android.onboard.dsl.manifest;

import com.crashlytics.tools.utils.xml.XmlUtils;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.Map;

import javax.xml.namespace.QName;

public class NodeTemplate {
  public final QName name;
  /**
   * Keyed by attribute name; an absent Optional means the attribute must be present with any
   * value, and a present one means it must equal that value.
   */
  public final Map<QName, Optional<String>> matchedAttributes;

  public NodeTemplate(QName name) {
    this(name, Collections.<QName, Optional<String>>emptyMap());
  }

  public NodeTemplate(
      QName name,
      Map<QName, Optional<String>> matchedAttributes) {
    this.name = name;
    this.matchedAttributes = matchedAttributes;
  }

  @Override
  public String toString() {
    return XmlUtils.convertToXmlString(name) + ": " + matchedAttributes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }

    NodeTemplate that = (NodeTemplate) o;

    return matchedAttributes.equals(that.matchedAttributes) && name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return 31 * name.hashCode() + matchedAttributes.hashCode();
  }

  public boolean matches(QName name, Map<QName, String> attributes) {
    for (Map.Entry<QName, Optional<String>> attr : matchedAttributes.entrySet()) {
      QName requiredKey = attr.getKey();
      Optional<String> optionalValue = attr.getValue();

      // Example: a template requiring key k with Optional.of("x") rejects a node where k is "y" or
      // missing, while Optional.absent() accepts any value of k; extra node attributes are
      // ignored.
      if (!attributes.containsKey(requiredKey)
          || (optionalValue.isPresent()
          && !attributes.get(requiredKey).equals(optionalValue.get()))) {
        return false;
      }
    }

    return this.name.equals(name);
  }
}
