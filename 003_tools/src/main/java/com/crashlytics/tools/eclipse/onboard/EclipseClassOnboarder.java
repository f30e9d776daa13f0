/*
 * Provides the Eclipse side of ClassOnboarder. Construction forwards the kit, the kits-enabled
 * flag, the optional account and the manifest provider to the superclass, and keeps only the Java
 * project. Each request for a modifiable class is then served by EclipseModifiableClass.create
 * against that project, which also supplies any OnboardException.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.onboard.ClassOnboarder;
import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.eclipse.onboard.classes.EclipseModifiableClass;
import com.google.common.base.Optional;

import org.eclipse.jdt.core.IJavaProject;

/**
 * Eclipse specific implementations that each IDE must implement
 */
public class EclipseClassOnboarder extends ClassOnboarder {

  private IJavaProject _javaProject;

  public EclipseClassOnboarder(ManifestProvider manifestProvider,
      IJavaProject javaProject,
      Kit kit,
      boolean hasKitsEnabled,
      Optional<KitAccount> kitAccount) {
    super(kit, hasKitsEnabled, kitAccount, manifestProvider);
    _javaProject = javaProject;
  }

  @Override
  public ModifiableClass getModifiableClass(String className, ClassType classType)
      throws OnboardException {
    return EclipseModifiableClass.create(_javaProject, className, classType);
  }

}
