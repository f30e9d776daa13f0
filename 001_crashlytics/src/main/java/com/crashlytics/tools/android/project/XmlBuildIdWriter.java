package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XmlBuildIdWriter implements BuildIdWriter
{
  private final DocumentBuilder _docBuilder;
  private final File _resourceFile;

  /**
   * Builds a writer whose parser rejects DOCTYPE declarations where the parser supports that
   * feature.
   */
  public static XmlBuildIdWriter createManager(File resourceFile)
  {
    final DocumentBuilder docBuilder;

    try
    {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // refuse DOCTYPE declarations so no external entities are resolved
      try
      {
        // Parsers that do not know this feature throw, and are then used without it.
        docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      }
      catch (ParserConfigurationException ignored)
      {
      }
      docFactory.setExpandEntityReferences(false);
      docBuilder = docFactory.newDocumentBuilder();
    }
    catch (ParserConfigurationException ex)
    {
      throw new RuntimeException(ex);
    }

    return new XmlBuildIdWriter( resourceFile, docBuilder );
  }

  public XmlBuildIdWriter(File resourceFile, DocumentBuilder docBuilder) {
    _resourceFile = resourceFile;
    _docBuilder = docBuilder;
  }

  @Override
  public boolean fileExists()
  {
    return _resourceFile.exists() && _resourceFile.isFile();
  }

  /**
   * Creates the resource file with an empty resources shell, creating the parent directory if needed.
   *
   * @throws IOException
   */
  private void createEmptyResourceFile() throws IOException
  {
    // make sure the directory exists
    File parentDir = _resourceFile.getParentFile();

    if (parentDir.exists() && !parentDir.isDirectory())
    {
      throw new IOException("Could not create resource file, path is not a directory: " + parentDir);
    }

    // mkdir creates only one level, so a missing grandparent makes this throw.
    if (!parentDir.exists() && !parentDir.mkdir())
    {
      throw new IOException("Could not create resource directory: " + parentDir);
    }

    ResourceXmlHelper.writeInputStreamToFile(ResourceXmlHelper.createEmptyResourceFileStream(), _resourceFile);
  }

  @Override
  public void removeBuildId() {
    // The delete result is ignored, so a missing or locked file fails silently.
    _resourceFile.delete();
  }

  @Override
  public String updateBuildId() throws IOException
  {
    // generate a fresh random build id
    final String buildId = UUID.randomUUID().toString();
    setBuildId(buildId);
    return buildId;
  }

  @Override
  public void setBuildId(String buildId) throws IOException {
    // A missing file is first seeded with an empty resources shell so that the parse below has a
    // root element.
    if (!fileExists())
    {
      createEmptyResourceFile();
    }

    try
    {
      // The FileInputStream is never closed here, and the file is then overwritten from the
      // in-memory copy.
      InputStream is = updateBuildId(new FileInputStream(_resourceFile), buildId);
      ResourceXmlHelper.writeInputStreamToFile(is, _resourceFile);
    }
    catch ( Exception e )
    {
      // Any parse or write failure reaches the caller unchecked, not as an IOException.
      throw new RuntimeException("Crashlytics could not create: " + _resourceFile, e);
    }
  }

  private InputStream updateBuildId(InputStream source, String newId) throws SAXException, IOException
  {
    // parse existing file to DOM
    Document doc = _docBuilder.parse(source);

    // get the <string> that wraps our build id
    Element buildIdElement = ResourceXmlHelper.getBuildIdElement(doc);
    if (buildIdElement == null)
    {
      // recreate the build id element
      buildIdElement = doc.createElement("string");

      // set name
      buildIdElement.setAttribute("name", "com.crashlytics.android.build_id");

      // set translatable=false
      buildIdElement.setAttribute("translatable", "false");

      // set ignore
      buildIdElement.setAttributeNS("http://schemas.android.com/tools", "ignore", "UnusedResources,TypographyDashes");

      // add to file (find the <resources> element)
      Node resources = doc.getFirstChild(); // this should be the "<resources>" element
      resources.appendChild(buildIdElement);
    }

    // write build id in that element
    buildIdElement.setTextContent(newId);

    InputStream toReturn = null;
    // write the modified doc back to a string
    try
    {
      // Create a printing handle
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");

      // write to inputstream
      StreamResult result = new StreamResult(new StringWriter());
      DOMSource newSource = new DOMSource(doc); // start at the top
      transformer.transform(newSource, result);

      // write file
      toReturn = new ByteArrayInputStream(result.getWriter().toString().getBytes());
    }
    catch ( Exception e )
    {
      throw new RuntimeException(e);
    }

    return toReturn;
  }

  @Override
  public File getResourceFile() {
    return _resourceFile;
  }
}
