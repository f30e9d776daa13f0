/*
 * Prepares the code changes that add Crashlytics to an Android project. Subclasses supply the
 * manifest as parsed data, string, stream and file, and build the two concrete changes.
 * updateBuildSystem starts a background check that keeps asking the SDK manager for an SDK for the
 * selected key, then blocks on a one-shot latch until that check succeeds or fails. The static
 * createDefault methods build example changes by string search in bundled resources.
 * getBlockChanges reads the real manifest with a StAX pass for indentation and SAX passes that
 * record element positions, then turns line and column positions into character offsets.
 */
package com.crashlytics.tools.ide.android;

import static com.crashlytics.tools.android.DeveloperTools.logD;
import static com.crashlytics.tools.android.DeveloperTools.logE;
import static com.crashlytics.tools.android.DeveloperTools.logW;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.project.DefaultManifestData;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.ide.onboard.Code;
import com.crashlytics.tools.ide.onboard.CodeChange;
import com.crashlytics.tools.ide.onboard.OnboardException;
import com.crashlytics.tools.ide.onboard.Onboarder;
import com.crashlytics.tools.ide.onboard.StubCode;
import com.crashlytics.tools.util.GradleParser;
import com.crashlytics.tools.util.GradleTokenizer;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * Provides operations (mainly gradle, manifest, java file, etc modification)
 * necessary to onboard a new Crashlytics developer.
 */
public abstract class AndroidOnboarder implements Onboarder, DefaultManifestData.ManifestProvider {
  /**
   * Panel name of the manifest changes, and of the empty change returned when the example manifest
   * cannot be loaded.
   */
  protected final static String MANIFEST_NAME = "AndroidManifest.xml";
  /**
   * Panel name of the Java changes built from the example activity.
   */
  protected final static String JAVA_MAIN_ACTIVITY_NAME = "Start Activity";

  /**
   * Classpath folder of the bundled example files; the FILE_ constants below are resource paths
   * relative to the class loader root, e.g. "examples/MainActivity.java.txt".
   */
  private final static String EXAMPLE_SRC_PATH = "examples/";

  public final static String SRC_ACTIVITY = "MainActivity.java.txt";
  public final static String SRC_MANIFEST = "AndroidManifest.xml.txt";
  public final static String BUILD_GRADLE_ACTIVITY = "build.gradle.txt";

  public final static String FILE_EXAMPLE_SRC_ACTIVITY = EXAMPLE_SRC_PATH + SRC_ACTIVITY;
  public final static String FILE_EXAMPLE_SRC_MANIFEST = EXAMPLE_SRC_PATH + SRC_MANIFEST;
  public final static String FILE_EXAMPLE_BUILD_GRADLE_ACTIVITY = EXAMPLE_SRC_PATH + BUILD_GRADLE_ACTIVITY;

  /**
   * Starts at one and is never recreated, so once the SDK check releases it, every later await
   * returns at once.
   */
  private final CountDownLatch _sdkAvailableLatch = new CountDownLatch(1);

  /**
   * This runs on its own thread. Each failed check asks the SDK manager to refresh its cache,
   * waits one second, then starts a fresh thread to check again. The latch is released when
   * an SDK is found. If any exception escapes, retrying stops and the latch is released so that
   * waiting callers do not block forever.
   */
  private final Runnable ensureSdkAvailableRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        final SDKManager sdkManager = getSdkManager();
        final String apiKey = getSelectedApiKey();
        if (sdkManager.isSdkAvailable(apiKey)) {
          logD("An SDK is available for API key " + apiKey + ". Proceeding with onboarding.");
          _sdkAvailableLatch.countDown();
        } else {
          logD("An SDK is not available for API key " + apiKey + ". Requesting a download and retrying.");
          // Requests a cache update through DeveloperTools' web API before the next check runs.
          sdkManager.updateCachedSDK(DeveloperTools.getWebApi(), apiKey);
          // Pause and then retry
          Thread.sleep(1000);
          // Retrying starts a new thread that runs this same runnable rather than looping here, so
          // this thread ends and the latch stays held until a later check succeeds or throws.
          ensureSdkAvailable();
        }
      } catch (Exception e) {
        logE("Encountered an error while ensuring an SDK is present.", e);
        _sdkAvailableLatch.countDown();
      }
    }
  };

  private final String _selectedApiKey;
  private final SDKManager _sdkManager;

  /**
   * Both values stay fixed for the life of the onboarder; the key is the one checked for an SDK,
   * compared with the manifest and written into it.
   */
  public AndroidOnboarder(String apiKey, SDKManager sdkManager) {
    _selectedApiKey = apiKey;
    _sdkManager = sdkManager;
  }

  protected String getSelectedApiKey() {
    return _selectedApiKey;
  }

  protected SDKManager getSdkManager() {
    return _sdkManager;
  }

  /**
   * Ensure that onboarding can proceed with the selected API key by ensuring that
   * an SDK is available for it.
   */
  private void ensureSdkAvailable() {
    // Each call starts a new thread, so calling updateBuildSystem again launches another check
    // even when the latch is already released and await returns at once.
    new Thread(ensureSdkAvailableRunnable, "Crashlytics Ensure SDK Present").start();
  }

  /**
   * This blocks until the background check has found an SDK or stopped after an error. If the
   * thread is interrupted, the interruption is logged and the method returns without an SDK having
   * been confirmed.
   */
  @Override
  public void updateBuildSystem() throws OnboardException {
    // Kick off the background check and then wait for it to complete.
    ensureSdkAvailable();
    try {
      _sdkAvailableLatch.await();
    } catch (InterruptedException e) {
      logE("Crashlytics was interrupted while waiting for an SDK to be available.", e);
    }
  }

  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    // The manifest change is built first and keeps first place in the fixed-size list that
    // Arrays.asList returns.
    final CodeChange manifestChange = createManifestChange();
    final CodeChange startCrashlytics = createStartCrashlyticsChange();

    return Arrays.asList(manifestChange, startCrashlytics);
  }

  @Override
  public List<CodeChange> getCodeChangeDirections() throws OnboardException {
    // Unlike getCodeChanges, these directions come from bundled example files, not from the user's
    // project, with the selected key written into the example manifest.
    return Arrays.asList(createDefaultManifestChanges(_selectedApiKey),
        createDefaultJavaChanges());
  }

  /**
   * Loads the example manifest from the classpath and passes it to the three-argument overload;
   * any exception while loading yields an empty change instead of an error.
   */
  public static CodeChange createDefaultManifestChanges(String apiKey) {
    String code = null;

    InputStream in = null;
    try {
      in = AndroidOnboarder.class.getClassLoader().getResourceAsStream(FILE_EXAMPLE_SRC_MANIFEST);
      code = FileUtils.streamToString(in);
    } catch (Exception e) {
      logE("Could not load example manifest: " + FILE_EXAMPLE_SRC_MANIFEST, e);
      // Return empty change
      return CodeChange.createEmptyChange(MANIFEST_NAME, "");
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        logW("Crashlytics could not close example manifest: " +
            FILE_EXAMPLE_SRC_MANIFEST, e);
      }
    }

    return createDefaultManifestChanges(apiKey, MANIFEST_NAME, code);
  }

  /**
   * Builds two insertions into the example manifest by locating fixed markers, which must be
   * present: when indexOf returns -1 the offset becomes just the marker length.
   */
  public static CodeChange createDefaultManifestChanges(String apiKey,
      String panelName, String manifestContents) {
    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

    String nsearch = "android:targetSdkVersion=\"15\" />";
    // Skips the match plus one more character, taken to be the line break after it. Example: the
    // 32-character marker found at index 100 gives offset 133, the start of the next line when a
    // single newline follows; a missing marker gives 32.
    int insertAt = manifestContents.indexOf(nsearch) + nsearch.length() + 1;

    changes.add(new CodeChange.Insertion(insertAt, "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"));

    nsearch = "</activity>";
    // The key meta-data goes after the first closing activity tag, again one character past the
    // 11-character marker.
    insertAt = manifestContents.indexOf(nsearch) + nsearch.length() + 1;

    changes.add(new CodeChange.Insertion(insertAt, "  " + String.format("<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>", apiKey) + "\n\n"));

    return new CodeChange(panelName, new StubCode(manifestContents), changes);
  }

  /**
   * Only an IOException here produces the empty change under the "Start Activity" panel name.
   */
  public static CodeChange createDefaultJavaChanges() {
    String code = null;

    try {
      InputStream in = AndroidOnboarder.class.getClassLoader().getResourceAsStream(FILE_EXAMPLE_SRC_ACTIVITY);
      code = FileUtils.streamToString(in);
      in.close();
    } catch (IOException e) {
      logE("Could not load example source: " + FILE_EXAMPLE_SRC_ACTIVITY, e);
      return CodeChange.createEmptyChange(JAVA_MAIN_ACTIVITY_NAME, "");
    }

    return createDefaultJavaChanges(JAVA_MAIN_ACTIVITY_NAME, code);
  }

  /**
   * Adds the Crashlytics import after the first Activity import and the start call after the first
   * super.onCreate call, using the same index plus length plus one rule as the manifest example.
   */
  public static CodeChange createDefaultJavaChanges(String panelName,
      String javaContents) {
    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

    String nsearch = "import android.app.Activity;";
    int insertAt = javaContents.indexOf(nsearch) + nsearch.length() + 1;

    changes.add(new CodeChange.Insertion(insertAt, "import com.crashlytics.android.Crashlytics;\n"));

    nsearch = "super.onCreate(savedInstanceState);";
    insertAt = javaContents.indexOf(nsearch) + nsearch.length() + 1;

    changes.add(new CodeChange.Insertion(insertAt, "    Crashlytics.start(this);\n\n"));

    return new CodeChange(panelName, new StubCode(javaContents), changes);
  }

  /**
   * Same load-then-delegate pattern with panel name "build.gradle"; an IOException gives an empty
   * change.
   */
  public static CodeChange createDefaultBuildGradleChanges() {
    final String panelName = "build.gradle";
    String code = null;

    try {
      final InputStream in = AndroidOnboarder.class.getClassLoader().getResourceAsStream(FILE_EXAMPLE_BUILD_GRADLE_ACTIVITY);
      code = FileUtils.streamToString(in);
      in.close();
    } catch (final IOException e) {
      logE("Could not load example source: " + FILE_EXAMPLE_BUILD_GRADLE_ACTIVITY, e);
      return CodeChange.createEmptyChange(panelName, "");
    }

    return createDefaultBuildGradleChanges(panelName, code);
  }

  /**
   * The same text is both tokenized for the Gradle parser and wrapped as the code the changes
   * apply to, so both views of AndroidGradleOnboarder hold identical contents.
   */
  public static CodeChange createDefaultBuildGradleChanges(final String panelName,
      final String gradleContents) {
    final Code exampleCode = new StubCode(gradleContents);
    final AndroidGradleOnboarder onboarder = new AndroidGradleOnboarder(
        new GradleParser(new GradleTokenizer(gradleContents)),
        exampleCode);
    return onboarder.getGradleCodeChanges();
  }

  protected abstract CodeChange createManifestChange() throws OnboardException;

  protected abstract CodeChange createStartCrashlyticsChange() throws OnboardException;

  /**
   * Prefers the main activity; when none is reported it returns the application class, which may
   * itself be null.
   */
  protected static String getStartClassName(ManifestData data) {
    String startClass = data.getMainActivity();

    if (startClass == null) {
      // use the application class
      startClass = data.getApplicationClass();
    }

    return startClass;
  }

  @Override
  public abstract ManifestData getManifestData() throws ManifestData.ManifestIOException;

  /**
   * Get the contents of the manifest as a string, for internal processing only.
   * @return the contents of the manifest
   */
  protected abstract String getManifestString() throws ManifestData.ManifestIOException;

  /**
   * Get the contents of the manifest as a stream, for internal processing only.
   * @return the contents of the manifest.
   */
  public abstract InputStream getManifestStream() throws ManifestData.ManifestIOException;

  /**
   * Get the manifest as a file, for internal processing only.
   * @return the manifest as a file
   */
  public abstract File getManifestFile() throws ManifestData.ManifestIOException;

  /**
   * Read file and determine proper line separator.
   * @param source the file to read
   * @return line separator for file
   * @throws IOException
   */
  public String getLineSeparator(File source) throws IOException {
    return getLineSeparator(FileUtils.fileToString(source));
  }

  /**
   * Determine the line separator that is used in a file.
   *
   * @param contents
   * @return line separator for contents
   */
  protected static String getLineSeparator(String contents) {
    // Only the first \n and the first \r are compared. Examples: "a\r\nb" gives lf 2 and cr 1, so
    // "\r\n"; "a\nb\r\n" gives lf 1 and cr 3, so "\n"; "a\rb" gives "\r"; text without line breaks
    // falls back to the platform separator.
    int lf = contents.indexOf('\n');
    int cr = contents.indexOf('\r');
    if (lf < 0) {
      if (cr < 0) return System.getProperty("line.separator");
      else return "\r";
    } else {
      if ((cr >= 0) && (lf == (cr + 1))) return "\r\n";
      else return "\n";
    }
  }

  @Override
  public List<CodeChange.BlockChange> getBlockChanges() throws OnboardException {
    boolean usesInternet = false;
    String maybeApi = null;

    List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

    InputStream fileContentsStream = null;

    try {
      ManifestData manifestData = getManifestData();

      usesInternet = manifestData.usesPermission("android.permission.INTERNET");
      maybeApi = manifestData.getMetaData().get("com.crashlytics.ApiKey");
      // The key needs writing when its meta-data is missing or holds a value other than the
      // selected key.
      boolean apiNeedsUpdating = (maybeApi == null) || !maybeApi.equals(_selectedApiKey);

      // Nothing to change when the permission is present and the key already matches.
      if (usesInternet && !apiNeedsUpdating) return Collections.emptyList();

      XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
      // External entities are off, so the StAX pass does not load outside content referenced by
      // the manifest.
      xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

      // This stream is read only by getIndent; a second stream from getManifestStream serves the
      // SAX passes and offset conversions.
      XMLStreamReader xmlReader = xmlFactory.createXMLStreamReader(getManifestStream());

      String fileContents = getManifestString();

      // Every later pass calls reset() on this stream first, so it must be able to rewind; the
      // base InputStream.reset throws IOException, which surfaces as OnboardException.
      fileContentsStream = getManifestStream();
      fileContentsStream.toString();

      String lineSep = getLineSeparator(fileContents);
      logLineSep(lineSep);

      String applicationIndent = getIndent(xmlReader, lineSep, "application");

      // This parse consumes the stream and records where the last element before application
      // started and where the last child inside application ended.
      ElementOffsetFinder appOffset = getElementOffset(fileContentsStream, "application");

      changes = new LinkedList<CodeChange.BlockChange>();

      if (!usesInternet) {
        // NOTE: line and column numbers start at 1
        Locator permissionsLocator = appOffset.getStartOffsetLocator();

        // Rewinds after the SAX pass consumed the stream, so the offset is counted from the start
        // of the manifest.
        fileContentsStream.reset();
        int permissionsOffset =
            FileUtils.characterOffset(fileContentsStream,
            permissionsLocator.getLineNumber() - 1, permissionsLocator.getColumnNumber() - 1);

        // The permission goes at the position recorded for the element just before application,
        // after a blank line, at the application's indent.
        changes.add(new CodeChange.Insertion(permissionsOffset,
            lineSep + lineSep + applicationIndent + "<uses-permission android:name=\"android.permission.INTERNET\"/>"));
      }

      if (apiNeedsUpdating) {

        if (maybeApi != null) {
          // First, find the api tag
          Map<String, String> attributes = new HashMap<String, String>();
          attributes.put("android:name", "com.crashlytics.ApiKey");

          fileContentsStream.reset();
          // Finds the meta-data whose android:name is the key; its start locator is that of the
          // last other element started before it, so the search below begins ahead of the key
          // element.
          ElementOffsetFinder apiKeyOffset = getElementOffset(fileContentsStream, "meta-data", attributes);
          Locator locator = apiKeyOffset.getStartOffsetLocator();

          fileContentsStream.reset();
          int pos = FileUtils.characterOffset(fileContentsStream, locator.getLineNumber() - 1, locator.getColumnNumber() - 1);
          // A -1 offset aborts with a runtime exception, which the generic catch below turns into
          // OnboardException.
          if (pos == -1) throw new RuntimeException("Unexpected: API Key was present in XML, failed");

          // Searches the string from an offset computed on the stream, so both must hold the same
          // manifest text. Example: pos 200 and old key "abc" found at 250 give a deletion from
          // 250 to 253.
          int startDelete = fileContents.indexOf(maybeApi, pos);
          if (startDelete == -1) throw new RuntimeException("Unexpected: API Key was present in XML, but its value was not found");
          int endDelete = maybeApi.length() + startDelete;

          // The old value is deleted and the selected key inserted at the end offset of that
          // deletion, 253 in the example.
          changes.add(new CodeChange.Deletion(startDelete, endDelete));
          changes.add(new CodeChange.Insertion(endDelete, _selectedApiKey));
        } else {
          // NOTE: line and column numbers start at 1
          fileContentsStream.reset();
          // The leading separator puts the element on its own line; createMetadataElement doubles
          // the indent to nest it inside application.
          String metadataElementStr = lineSep + createMetadataElement(applicationIndent);

          // End locator of the last child element to close inside application, so the meta-data
          // follows it. With no child elements this locator is null, and the dereference below
          // ends in OnboardException through the generic catch.
          Locator metadataLocator = appOffset.getEndOffsetLocator();
          int metadataOffset =
              FileUtils.characterOffset(fileContentsStream,
              metadataLocator.getLineNumber() - 1, metadataLocator.getColumnNumber() - 1);

          changes.add(new CodeChange.Insertion(metadataOffset, metadataElementStr));
        }
      }
      logD("Proposed Changes:\n" + changes);
    } catch(final ManifestData.ManifestIOException e) {
      throw new OnboardException(e.getMessage(), e);
    } catch (final IOException e) {
      throw new OnboardException("Crashlytics could not read the manifest. ", e);
    } catch (final SAXException e) {
      throw new OnboardException("Crashlytics could not parse the manifest.", e);
    } catch (final ParserConfigurationException e) {
      throw new OnboardException("Crashlytics could not configure the parser.", e);
    } catch (final XMLStreamException e) {
      throw new OnboardException("Crashlytics could not parse the manifest xml.", e);
    } catch (Exception e) {
      throw new OnboardException("Crashlytics could not get changes for manifest.", e);
    } finally {
      // An IOException on close throws from finally, which replaces any exception already on its
      // way out.
      if (null != fileContentsStream) {
        try { fileContentsStream.close(); }
        catch (final IOException e) {
          throw new OnboardException("Crashlytics could not close open manifest stream. ", e);
        }
      }
    }
    return changes;
  }

  /**
   * Only names the detected separator in the debug log; it has no effect on the changes.
   */
  private void logLineSep(String lineSep) {
    if (lineSep.equals("\r")) {
      logD("Crashlytics identified line separator: r (Mac 9 and below)");
    } else if (lineSep.equals("\r\n")) {
      logD("Crashlytics identified line separator: rn (Windows)");
    } else if (lineSep.equals("\n\r")) {
      logD("Crashlytics identified line separator: nr (Unexpected)");
    } else if (lineSep.equals("\n")) {
      logD("Crashlytics identified line separator: n (Unix)");
    } else {
      logD("Crashlytics identified line separator: [" + lineSep + "] (Unknown)");
    }
  }

  /**
   * Walks StAX events up to the first start of the named element, keeping the last event's text
   * only when that event is whitespace. Example with lineSep "\n": whitespace "\n    " has its
   * last separator at 0, so the indent is "    ".
   */
  protected static String getIndent(XMLStreamReader xmlReader, String lineSep, final String xmlNode) throws XMLStreamException {
    String applicationIndent = null;
    while (xmlReader.hasNext()) {
      xmlReader.next();
      if (xmlReader.isStartElement()) {
        if (xmlReader.getLocalName().equals(xmlNode)) break;
      }

      // Any non-whitespace event clears the candidate, so only whitespace directly before the
      // element counts.
      applicationIndent = xmlReader.isWhiteSpace() ? xmlReader.getText() : null;
    }

    // With no whitespace directly before the element, or when the element is never found, a single
    // space is used.
    if (applicationIndent == null) {
      applicationIndent = " ";
    } else {
      // substring(i + 1) skips one character past the start of the last separator, which removes a
      // one-character separator.
      int i = applicationIndent.lastIndexOf(lineSep);
      if (i >= 0) {
        applicationIndent = applicationIndent.substring(i + 1);
      }
    }

    return applicationIndent;
  }

  /**
   * Two copies of the indent nest the element one level inside application.
   */
  private String createMetadataElement(String indent) {
    return indent + indent + String.format("<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>", _selectedApiKey);
  }

  /**
   * Parses the whole stream with external general and parameter entities off and returns the
   * handler holding the recorded locators, leaving the stream consumed. This overload matches by
   * tag only.
   */
  protected static ElementOffsetFinder getElementOffset(InputStream xmlStream, String elementTag) throws Exception {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    ElementOffsetFinder handler = new ElementOffsetFinder(elementTag);

    parser.parse(xmlStream, handler);
    return handler;
  }

  /**
   * Same as above, but the element must also match the given attribute values.
   */
  private ElementOffsetFinder getElementOffset(InputStream xmlStream, String elementTag, Map<String, String> attributes) throws SAXException, IOException, ParserConfigurationException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser parser = factory.newSAXParser();
    ElementOffsetFinder handler = new ElementOffsetFinder(elementTag, attributes);

    parser.parse(xmlStream, handler);
    return handler;
  }

  /**
   * SAX handler that finds the first element with a matching qualified name and matching listed
   * attributes, recording the last other element started before it and the last element ending
   * inside it.
   */
  protected static class ElementOffsetFinder extends DefaultHandler {

    /**
     * Snapshot of the last non-target start before the target; stays null if the target is the
     * first element.
     */
    private Locator _startOffset = null;
    private boolean _foundStart = false;

    /**
     * Snapshot of the last end event after the target starts and before it closes; stays null for
     * a target without child elements.
     */
    private Locator _endOffset = null;
    private boolean _foundEnd = false;

    /**
     * Live locator from the parser, whose position moves with every event; it is copied whenever a
     * position is recorded.
     */
    private Locator _locator;
    private final String _elementQName;

    /**
     * Attribute name to required value; empty when matching by tag only.
     */
    private Map<String, String> _attributeMatchTemplate;

    public ElementOffsetFinder(String elementQName,
        Map<String, String> attributeMatchTemplate) {
      _elementQName = elementQName;
      _attributeMatchTemplate = attributeMatchTemplate;
    }

    public ElementOffsetFinder(String elementQName) {
      _elementQName = elementQName;
      _attributeMatchTemplate = Collections.emptyMap();
    }

    public Locator getEndOffsetLocator() {
      return _endOffset;
    }

    public Locator getStartOffsetLocator() {
      return _startOffset;
    }

    @Override
    public void setDocumentLocator (Locator locator) {
      super.setDocumentLocator(locator);
      // The parser calls this before the document events, so _locator is set by the time
      // startElement and endElement copy it.
      _locator = locator;
    }

    @Override
    public void startElement (String uri,
        String localName,
        String qName,
        Attributes attributes)
            throws SAXException {
      super.startElement(uri, localName, qName, attributes);

      // Only events before the target is found update the start position.
      if (!_foundStart) {
        if (qName.equals(_elementQName)) {
          _foundStart = true;
          // A template attribute absent from the element does not rule it out; only a present
          // attribute whose required value is null or different resets _foundStart, and the search
          // goes on with later elements.
          for(Map.Entry<String, String> attribute : _attributeMatchTemplate.entrySet()) {
            int index = attributes.getIndex(attribute.getKey());
            if (index > -1) {
              String value = attribute.getValue();
              if (value != null && value.equals(attributes.getValue(index))) continue;
              _foundStart = false;
            }
          }
          // The target itself never updates _startOffset, which keeps the previous element's
          // position.
          return;
        } else {
          // LocatorImpl copies the current line and column, so later events do not change the
          // stored position.
          _startOffset = new LocatorImpl(_locator);
        }
      }

      return;
    }

    @Override
    public void endElement (String uri, String localName, String qName) throws SAXException {
      super.endElement(uri, localName, qName);

      // After the target starts, each end event of another element updates the end position until
      // the target's own end stops recording.
      if (_foundStart && !_foundEnd) {
        if (qName.equals(_elementQName)) {
          _foundEnd = true;
          return;
        } else {
          _endOffset = new LocatorImpl(_locator);
        }
      }

      return;
    }

  }
}
