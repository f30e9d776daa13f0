/*
 * Computes the manifest edits a user must make, using a sample manifest bundled in the plugin as
 * the input. getCodeChangeDirectionContents reads the bundled file into a string. createExample
 * wraps that string as a modifiable manifest named AndroidManifest.xml, using the base class's
 * line separator function. getCodeChangeDirections passes the result to the base class's
 * getManifestChanges. Constructor arguments go straight to the base class, which uses them to
 * decide what is injected.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.ManifestOnboarder;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.StringManifestProvider;
import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableManifest;
import com.crashlytics.tools.android.onboard.dsl.ModifiableManifest;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;

public class EclipseManifestOnboarder extends ManifestOnboarder {

  public EclipseManifestOnboarder(ManifestProvider manifestProvider,
      Optional<String> apiKeyToInject,
      Optional<Kit> kit, boolean injectInternetPermission) {
    super(manifestProvider, apiKeyToInject, kit, injectInternetPermission);
  }

  public List<CodeChange> getCodeChangeDirections() throws OnboardException {
    return getManifestChanges(createExample());
  }

  private ModifiableManifest createExample() throws OnboardException {
    return DefaultModifiableManifest.create(new StringManifestProvider("AndroidManifest.xml",
        getCodeChangeDirectionContents()), getLineSeparatorFunction());
  }

  private String getCodeChangeDirectionContents() {
    IPath manifest = EclipseOnboardingConstants.ECLIPSE_SRC_MANIFEST;
    CrashlyticsAdtPlugin plugin = CrashlyticsAdtPlugin.getDefault();
    try {
      // The path is resolved inside the plugin bundle with no argument substitution, because of
      // the false flag, so it must name the file literally.
      return FileUtils.streamToString(FileLocator.openStream(plugin.getBundle(), manifest, false));
    } catch (IOException e) {
      // If the read fails, a warning is logged and null is returned, and that null is passed on
      // unchanged to StringManifestProvider.
      DeveloperTools.logW("Crashlytics could not load code change directions", e);
      return null;
    }
  }
}
