package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.tools.android.DeveloperTools;

import java.lang.reflect.Field;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.dom.AST;

/**
 * Definitions of constants used across Crashlytics systems in Eclipse.
 */
@SuppressWarnings("unused")
public class EclipseOnboardingConstants {

  /**
   * Constants for parsing in Java with the AST.
   */
  public static final int AST_JLS_VERSION; // JLS4 when the running AST provides it, JLS3
                                           // otherwise.

  /**
   * Names of the project library directory.
   */
  public static final String PROJECT_LIB_DIRECTORY = "libs";

  /**
   * Checked after the lowercase name so an existing capitalized folder is reused instead of
   * creating a second one.
   */
  public static final String PROJECT_LIB_DIRECTORY_CAPITALIZED = "Libs";

  private static final Path ECLIPSE_COMMON_RESOURCES =
      new Path("Common-Ide-resources");
  public static final IPath ECLIPSE_COMMON_PROGUARD =
      ECLIPSE_COMMON_RESOURCES.append("proguard");

  static {
    // Reflection avoids a compile-time reference to JLS4, so this class still loads on an AST that
    // only defines JLS3.
    int jls = AST.JLS3; // Use JLS3 unless we can use JLS4
    try {
      Field jls4 = AST.class.getField("JLS4");
      // Any reflection failure, not only a missing field, leaves jls at JLS3.
      jls = jls4.getInt(AST.class);
    } catch (Exception e) {
      DeveloperTools
          .logD("Crashlytics Onboarding Parser: No JLS4 field, using JLS3");
    }
    AST_JLS_VERSION = jls;
  }
}
