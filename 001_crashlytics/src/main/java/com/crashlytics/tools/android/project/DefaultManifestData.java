/*
 * Parses a manifest once: createManifest opens and parses the provider's stream, and the
 * constructor walks the root element through children and androidAttr, reading the permissions and
 * the first application's meta-data, services and activities. Class names pass through qualify,
 * labels through resolveString and the icon through findIcon; the last two read files under
 * resDir. The getters return the stored values, and declaresService and hasActivity match against
 * them.
 */
package com.crashlytics.tools.android.project;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Manifest data parsed from an AndroidManifest.xml. Class names come out fully qualified, string
 * references ("@string/app_name") and the launcher icon are looked up in the res directory when
 * one is given.
 */
public class DefaultManifestData implements ManifestData {

  /**
   * Anything that can hand out the data of a manifest.
   */
  public interface ManifestProvider {
    /**
     * This is not the package-level ManifestProvider interface. Inside this class the simple name
     * means this nested one, which is why createManifest spells out the package-level type.
     */
    ManifestData getManifestData() throws ManifestIOException;
  }

  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  /**
   * An activity counts as the launcher only when a single intent-filter holds both this action and
   * the category below.
   */
  private static final String ACTION_MAIN = "android.intent.action.MAIN";
  private static final String CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER";
  /** Icon folders are searched from the sharpest density down. */
  private static final String[] DENSITIES = {"xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi", ""};

  private final String _packageName;
  /**
   * Absent when versionCode is missing or is not a plain decimal int, for example "0x10".
   */
  private final Optional<Integer> _versionCode;
  private final String _versionName;
  private final String _applicationName;
  private final String _applicationClass;
  private final String _mainActivity;
  private final File _launcherIcon;
  /**
   * Maps each meta-data name to its value. getMetaData returns this table as is, so changes made
   * through that getter show up here.
   */
  private final Hashtable<String, String> _metaData = new Hashtable<String, String>();
  private final Set<String> _permissions = new HashSet<String>();
  private final Set<String> _services = new HashSet<String>();
  /**
   * Maps each qualified activity name to its configChanges text as written; hasActivity splits
   * that text into flags.
   */
  private final Map<String, String> _activityConfigChanges = new HashMap<String, String>();

  public static ManifestData createManifest(
      com.crashlytics.tools.android.project.ManifestProvider provider)
      throws ManifestIOException {
    return createManifest(provider, null);
  }

  /**
   * @param resDir the project's res directory, or null (or a missing directory) to look nothing up
   */
  public static ManifestData createManifest(
      com.crashlytics.tools.android.project.ManifestProvider provider, File resDir)
      throws ManifestIOException {
    // The stream is opened before parsing and closed by the inner finally even when parsing
    // throws. The outer catches turn parse and read failures, including one from close, into a
    // ManifestIOException naming the manifest file.
    InputStream in = provider.getManifestStream();
    try {
      try {
        return new DefaultManifestData(
            ResourceXmlHelper.createDocumentBuilder().parse(in).getDocumentElement(), resDir);
      } finally {
        in.close();
      }
    } catch (SAXException e) {
      throw new ManifestIOException("Crashlytics could not parse the manifest at "
          + provider.getManifestFile().getAbsolutePath(), e);
    } catch (IOException e) {
      throw new ManifestIOException("Crashlytics could not read the manifest at "
          + provider.getManifestFile().getAbsolutePath(), e);
    }
  }

  private DefaultManifestData(Element manifest, File resDir) {
    _packageName = Strings.emptyToNull(manifest.getAttribute("package"));
    // Ints.tryParse gives null instead of throwing for an empty or non-numeric attribute, for
    // example "" or "1.0", and Optional.fromNullable turns that null into absent.
    _versionCode = Optional.fromNullable(Ints.tryParse(androidAttr(manifest, "versionCode")));
    _versionName = resolveString(Strings.emptyToNull(androidAttr(manifest, "versionName")), resDir);

    for (Element permission : children(manifest, "uses-permission")) {
      _permissions.add(androidAttr(permission, "name"));
    }

    // Only the first application element is read; any later one is ignored.
    List<Element> applications = children(manifest, "application");
    Element application = applications.isEmpty() ? null : applications.get(0);
    if (application == null) {
      // Java's rule for final fields requires each of them to be assigned before this early
      // return; the collections stay empty.
      _applicationName = null;
      _applicationClass = null;
      _mainActivity = null;
      _launcherIcon = null;
      return;
    }
    _applicationName = resolveString(Strings.emptyToNull(androidAttr(application, "label")), resDir);
    _applicationClass = qualify(androidAttr(application, "name"));
    _launcherIcon = findIcon(androidAttr(application, "icon"), resDir);

    for (Element metaData : children(application, "meta-data")) {
      String value = androidAttr(metaData, "value");
      // An entry without a value falls back to its resource attribute, stored unresolved, for
      // example "@xml/config". A later entry with the same name replaces an earlier one.
      if (value.isEmpty()) {
        value = androidAttr(metaData, "resource");
      }
      _metaData.put(androidAttr(metaData, "name"), value);
    }
    for (Element service : children(application, "service")) {
      _services.add(qualify(androidAttr(service, "name")));
    }
    String mainActivity = null;
    for (Element activity : children(application, "activity")) {
      String name = qualify(androidAttr(activity, "name"));
      _activityConfigChanges.put(name, androidAttr(activity, "configChanges"));
      // The first launcher activity in document order wins; later activities still get their
      // configChanges recorded.
      if (mainActivity == null && isLauncher(activity)) {
        mainActivity = name;
      }
    }
    _mainActivity = mainActivity;
  }

  private static boolean isLauncher(Element activity) {
    // MAIN and LAUNCHER must sit in the same intent-filter. One filter with only MAIN and another
    // with only LAUNCHER does not count.
    for (Element filter : children(activity, "intent-filter")) {
      boolean main = false;
      boolean launcher = false;
      for (Element action : children(filter, "action")) {
        main |= ACTION_MAIN.equals(androidAttr(action, "name"));
      }
      for (Element category : children(filter, "category")) {
        launcher |= CATEGORY_LAUNCHER.equals(androidAttr(category, "name"));
      }
      if (main && launcher) {
        return true;
      }
    }
    return false;
  }

  /**
   * ".Main" and "Main" belong to the manifest's package; "com.example.Main" stays as it is.
   */
  private String qualify(String className) {
    // An empty name, as for an absent attribute, gives null instead of a bare package name.
    if (className.isEmpty()) {
      return null;
    }
    if (className.startsWith(".")) {
      return _packageName + className;
    }
    return className.contains(".") ? className : _packageName + "." + className;
  }

  /**
   * "@string/name" gives the string of that name in res/values, or null when there is none.
   */
  private static String resolveString(String value, File resDir) {
    // Literal text and null pass through unchanged; for example, "My App" stays "My App".
    if (value == null || !value.startsWith("@string/")) {
      return value;
    }
    String name = value.substring("@string/".length());
    // Only the unqualified res/values folder is searched, not variants such as values-fr. A null
    // or missing resDir leaves valueFiles null, so the reference resolves to null.
    File[] valueFiles = (resDir == null) ? null : new File(resDir, "values").listFiles();
    if (valueFiles != null) {
      for (File valueFile : valueFiles) {
        if (!valueFile.getName().endsWith(".xml")) {
          continue;
        }
        try {
          Document doc = ResourceXmlHelper.createDocumentBuilder().parse(valueFile);
          // getElementsByTagName finds string elements at any depth. The first match in the first
          // file that has one wins, and listFiles gives no fixed file order.
          NodeList strings = doc.getElementsByTagName("string");
          for (int i = 0; i < strings.getLength(); i++) {
            Element string = (Element) strings.item(i);
            if (name.equals(string.getAttribute("name"))) {
              return string.getTextContent();
            }
          }
        } catch (SAXException | IOException e) {
          // an unreadable values file holds nothing we can use
        }
      }
    }
    return null;
  }

  /**
   * "@drawable/icon" or "@mipmap/icon" gives the image of that name in the sharpest density
   * folder that has one, or null.
   */
  private static File findIcon(String icon, File resDir) {
    // For "@mipmap/ic_launcher" the slash is at index 7, so the type is "mipmap" and the name is
    // "ic_launcher". A plain value, or one without a slash, gives null.
    int slash = icon.indexOf('/');
    if (resDir == null || !icon.startsWith("@") || slash < 0) {
      return null;
    }
    String type = icon.substring(1, slash);
    String name = icon.substring(slash + 1);
    for (String density : DENSITIES) {
      // Tries type-xxxhdpi down to type-mdpi, and finally the plain type folder, which the empty
      // density stands for.
      File[] files = new File(resDir, density.isEmpty() ? type : type + "-" + density).listFiles();
      if (files != null) {
        for (File file : files) {
          // Matching the name plus a dot accepts any extension, such as ic_launcher.png or
          // ic_launcher.xml, but not ic_launcher_round.png.
          if (file.getName().startsWith(name + ".")) {
            return file;
          }
        }
      }
    }
    return null;
  }

  private static String androidAttr(Element element, String name) {
    return element.getAttributeNS(ANDROID_NS, name);
  }

  /**
   * Only direct children are collected, so meta-data nested inside an activity never reaches the
   * application's meta-data. Text and comment nodes fail the instanceof test.
   */
  private static List<Element> children(Element parent, String tag) {
    List<Element> found = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element && tag.equals(((Element) nodes.item(i)).getTagName())) {
        found.add((Element) nodes.item(i));
      }
    }
    return found;
  }

  @Override
  public Optional<Integer> getVersionCode() {
    return _versionCode;
  }

  @Override
  public String getVersionName() {
    return _versionName;
  }

  /**
   * True when a service of the given package (or of that exact class name) is declared.
   */
  @Override
  public boolean declaresService(String packageName) {
    // The package "com.example.sync" matches "com.example.sync" and "com.example.sync.SyncService"
    // but not "com.example.syncer.Job", because of the added dot.
    for (String service : _services) {
      if (service.equals(packageName) || service.startsWith(packageName + ".")) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String getMainActivity() {
    return _mainActivity;
  }

  @Override
  public String getApplicationClass() {
    return _applicationClass;
  }

  @Override
  public Hashtable<String, String> getMetaData() {
    return _metaData;
  }

  @Override
  public boolean hasPermission(String permission) {
    return _permissions.contains(permission);
  }

  /**
   * True when the activity is declared with at least the given configChanges flags.
   */
  @Override
  public boolean hasActivity(ActivityData activityData) {
    String configChanges = _activityConfigChanges.get(activityData.name);
    if (configChanges == null) {
      return false;
    }
    // For declared "orientation|keyboardHidden|screenSize" and required "orientation |
    // screenSize", trimming gives {orientation, screenSize}, which is a subset, so the result is
    // true. Omitting empty strings makes an empty requirement match any declared activity.
    Splitter flags = Splitter.on('|').trimResults().omitEmptyStrings();
    return new HashSet<String>(flags.splitToList(configChanges))
        .containsAll(flags.splitToList(activityData.configChanges));
  }

  @Override
  public String getPackageName() {
    return _packageName;
  }

  /**
   * The Fabric key, or else the older Crashlytics key, from the application's meta-data.
   */
  @Override
  public Optional<String> getApiKey() {
    String apiKey = _metaData.get(FABRIC_API_KEY);
    return Optional.fromNullable(apiKey != null ? apiKey : _metaData.get(CRASHLYTICS_API_KEY));
  }

  @Override
  public String getApplicationName() {
    return _applicationName;
  }

  @Override
  public File getLauncherIcon() {
    return _launcherIcon;
  }
}
