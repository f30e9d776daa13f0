package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Helpers for the generated string resource file that holds the build id.
 */
public class ResourceXmlHelper {

  /**
   * A well-formed resources document with no entries.
   */
  private static final String EMPTY_RESOURCE_FILE =
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
      + "<resources>\n"
      + "</resources>\n";

  public static InputStream createEmptyResourceFileStream() {
    // Encoded as UTF-8 to match the encoding named in the XML declaration.
    return new ByteArrayInputStream(EMPTY_RESOURCE_FILE.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Writes the stream to the file, replacing its contents, and closes the stream.
   */
  public static void writeInputStreamToFile(InputStream in, File file) throws IOException {
    // Opening truncates the file, so a failed copy leaves it partly written.
    OutputStream out = new FileOutputStream(file);
    try {
      IOUtils.copy(in, out);
    } finally {
      out.close();
      in.close();
    }
  }

  /**
   * The {@code <string name="com.crashlytics.android.build_id">} element, or null if there is none.
   */
  public static Element getBuildIdElement(Document doc) {
    NodeList strings = doc.getElementsByTagName(BuildIdWriter.XML_STRING_TAG);
    // The first matching element is returned, and later ones with the same name are ignored.
    for (int i = 0; i < strings.getLength(); i++) {
      // getElementsByTagName returns only elements, so this cast cannot fail.
      Element string = (Element) strings.item(i);
      if (BuildIdWriter.BUILD_ID_NAME.equals(string.getAttribute(BuildIdWriter.XML_NAME_ATTRIBUTE))) {
        return string;
      }
    }
    return null;
  }

  /**
   * A namespace-aware parser that refuses DOCTYPE declarations, so no external entities are read.
   */
  static DocumentBuilder createDocumentBuilder() throws IOException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // A parser without this feature throws ParserConfigurationException here, which is rethrown
      // as IOException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setExpandEntityReferences(false);
      return factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new IOException(e);
    }
  }
}
