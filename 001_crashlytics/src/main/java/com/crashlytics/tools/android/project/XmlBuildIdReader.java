package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the build id from the resource file that {@link XmlBuildIdWriter} writes.
 */
public class XmlBuildIdReader implements BuildIdReader {

  private final File _resourceFile;

  public static XmlBuildIdReader create(File resourceFile) {
    return new XmlBuildIdReader(resourceFile);
  }

  public XmlBuildIdReader(File resourceFile) {
    _resourceFile = resourceFile;
  }

  /**
   * @throws IOException when the file cannot be read or holds no build id
   */
  @Override
  public String getBuildId() throws IOException {
    final Element buildIdElement;
    try {
      // The file is parsed again on every call. Nothing is cached, so edits are seen at once.
      buildIdElement = ResourceXmlHelper.getBuildIdElement(
          ResourceXmlHelper.createDocumentBuilder().parse(_resourceFile));
    } catch (SAXException e) {
      // Parse errors are wrapped so callers handle only IOException.
      throw new IOException("Crashlytics could not parse " + _resourceFile, e);
    }
    if (buildIdElement == null) {
      throw new IOException("Crashlytics found no build ID in " + _resourceFile);
    }
    // Surrounding whitespace is dropped. An empty element gives an empty string.
    return buildIdElement.getTextContent().trim();
  }
}
