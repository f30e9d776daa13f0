package com.crashlytics.util;

/**
 * Facts about the running JVM and OS. JDK versions are written the old way: 1.7 with update 40
 * is (1.7, 0, 40); a JDK 9+ feature release n counts as 1.n.
 */
public class SystemInfo {

  public static boolean isMacOSX() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
  }

  public static boolean isJdk7Above() {
    return isJdkVersionAbove(1.7, 0, 0);
  }

  /**
   * True when the running JDK is the given version or a later one.
   */
  public static boolean isJdkVersionAbove(double version, int minor, int update) {
    int[] running = runningVersion();
    // (1.7 - 1) * 10 can come out just under 7 in floating point, so rounding keeps the major
    // number at 7, the value runningVersion reports.
    int[] wanted = { (int) Math.round((version - 1) * 10), minor, update };
    for (int i = 0; i < wanted.length; i++) {
      if (running[i] != wanted[i]) {
        // The first field that differs decides. If all three are equal, the result is true.
        return running[i] > wanted[i];
      }
    }
    return true;
  }

  /**
   * "1.7.0_40" gives {7, 0, 40}; "17.0.2" gives {17, 0, 2}.
   */
  private static int[] runningVersion() {
    String[] parts = System.getProperty("java.version", "0").split("[._\\-+]");
    // Drops the leading "1" of old-style versions so "1.7.0_40" lines up with "17.0.2". A bare "1"
    // is kept as the major number.
    int start = "1".equals(parts[0]) && parts.length > 1 ? 1 : 0;
    int[] version = new int[3];
    for (int i = 0; i < 3 && start + i < parts.length; i++) {
      try {
        version[i] = Integer.parseInt(parts[start + i]);
      } catch (NumberFormatException e) {
        // A part that is not a number ends parsing, and the remaining fields stay 0.
        break;
      }
    }
    return version;
  }
}
