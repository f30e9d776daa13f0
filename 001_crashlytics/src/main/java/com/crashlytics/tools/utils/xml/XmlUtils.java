/*
 * Static helpers for writing XML text: indentation strings, the indent found before a named
 * element in a stream, a self-closing tag built from a name and an attribute map, and prefix:local
 * forms of qualified names. getElementString relies on NAME_PRIORITIZER and convertToXmlString to
 * order and render its attributes.
 */
package com.crashlytics.tools.utils.xml;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSortedMap;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlUtils {
  private static final String NAME_STRING = "name";
  /**
   * Puts a "name" attribute first and sorts the rest by QName.toString(), which includes any
   * namespace URI in braces.
   */
  private static final Comparator<QName> NAME_PRIORITIZER = new Comparator<QName>() {
    @Override
    public int compare(QName first, QName second) {
      return NAME_STRING.equals(first.getLocalPart()) ? -1 : NAME_STRING.equals(second.getLocalPart()) ? 1
          : first.toString().compareTo(second.toString());
    }
  };

  public static String getTabWhitespace(final int depth) {
    // Negative depths are clamped to zero; depth 2 gives eight spaces.
    return Strings.repeat(XmlNode.TAB_STRING, Math.max(0, depth));
  }

  public static String getIndent(XMLStreamReader xmlReader, String lineSep, String xmlNode) throws XMLStreamException {
    String applicationIndent = null;
    while (xmlReader.hasNext()) {
      xmlReader.next();
      if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(xmlNode)) {
        break;
      }
      // Only whitespace directly before the target start tag survives here, since any other event
      // resets this to null.
      applicationIndent = xmlReader.isWhiteSpace() ? xmlReader.getText() : null;
    }
    if (applicationIndent == null) {
      // Falls back to a single space when no whitespace came before the element.
      applicationIndent = " ";
    } else {
      // Keep only the whitespace after the last line break
      final int lastLineBreak = applicationIndent.lastIndexOf(lineSep);
      if (lastLineBreak >= 0) {
        applicationIndent = applicationIndent.substring(lastLineBreak + lineSep.length());
      }
    }
    return applicationIndent;
  }

  public static String getElementString(QName name, Map<QName, String> attributes, String whitespace,
      String lineSeparator) {
    StringBuilder builder = new StringBuilder();
    builder.append("<").append(convertToXmlString(name));
    for (Map.Entry<QName, String> attribute : new ImmutableSortedMap.Builder<QName, String>(NAME_PRIORITIZER).putAll(
        attributes).build().entrySet()) {
      // With several attributes, each goes on its own line, indented one tab past whitespace. A
      // single attribute stays inline, as in <item name="a" />.
      if (attributes.size() > 1) {
        builder.append(lineSeparator).append(whitespace).append(XmlNode.TAB_STRING);
      } else {
        builder.append(" ");
      }
      builder.append(convertToXmlString(attribute.getKey())).append("=\"").append(attribute.getValue()).append("\"");
    }
    builder.append(" />");
    return builder.toString();
  }

  public static String convertToXmlString(QName name) {
    return "".equals(name.getPrefix()) ? name.getLocalPart() : (name.getPrefix() + ":" + name.getLocalPart());
  }

  public static String convertToXmlString(Map<QName, String> name) {
    Map<String, String> f = new HashMap<String, String>();
    for (Map.Entry<QName, String> e : name.entrySet()) {
      f.put(convertToXmlString(e.getKey()), e.getValue());
    }
    // Keys that render to the same string keep only one value, and the HashMap gives no fixed
    // order.
    return f.toString();
  }

}
