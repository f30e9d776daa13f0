/*
 * Loads .properties bundles through a ResourceProvider instead of the class loader and decodes
 * them with a chosen charset. ResourceBundle.getBundle calls newBundle for each candidate bundle
 * name it tries.
 */
package com.crashlytics.tools.android.l10n;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ResourceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;

/**
 * A {@link java.util.ResourceBundle.Control} implementation that reads resource bundles
 * from a {@link ResourceProvider} using a given character encoding.
 */
public class CustomCharsetControl extends ResourceBundle.Control {

  private static final String BUNDLE_EXTENSION = "properties";

  private final Charset _charset;
  private final ResourceProvider _provider;

  public CustomCharsetControl(ResourceProvider provider, Charset charset) {
    _provider = provider;
    _charset = charset;
  }
    
  /**
   * Called whenever a bundle is loaded.
   */
  @Override
  public ResourceBundle newBundle(String baseName, Locale locale, String format,
                                  ClassLoader loader, boolean reload)
    throws IllegalAccessException, InstantiationException, IOException {

    // For baseName "strings" and locale fr_FR this gives "strings_fr_FR", then
    // "strings_fr_FR.properties". The format and loader arguments are not used.
    String bundleName = toBundleName(baseName, locale);
    String resourceName = toResourceName(bundleName, BUNDLE_EXTENSION);
    ResourceBundle bundle = null;

    InputStream stream = null;
    try {
      stream = _provider.getResourceStream(resourceName);
      if (stream != null) {
        // Wrapping the stream in a Reader makes the properties text decode with _charset rather
        // than a fixed encoding.
        bundle = new PropertyResourceBundle(new InputStreamReader(stream, _charset));
      }
    } catch (IOException ie) {
      // The failure is logged and then rethrown, so getBundle still sees the IOException.
      DeveloperTools.logE("Unable to read resource bundle file +[" + resourceName + "]", ie);
      throw ie;
    } finally {
      // closes the stream even if parsing fails
      IOUtils.closeQuietly(stream);
    }
    // This is null when the provider has no such resource, which lets getBundle move on to the
    // next candidate or fail.
    return bundle;
  }
}
