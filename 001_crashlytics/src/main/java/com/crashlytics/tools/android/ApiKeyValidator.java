/*
 * Checks only the shape of API keys and build secrets. A key passes if it equals TEST_API_KEY or
 * STRINGS_API_KEY, and such a key is also logged. Otherwise it must be exactly 40 lowercase hex
 * characters. A build secret must be exactly 64 such characters.
 */
package com.crashlytics.tools.android;

import java.util.regex.Pattern;

/**
 * Validate formats of Crashlytics Api Keys and Build Secrets.
 */
public class ApiKeyValidator {
  public static final String TEST_API_KEY = "testkey";

  private static final String OPEN_SOURCE_API_KEY_PATTERN = "^0[0]*$";

  private static final Pattern HEX_PATTERN = Pattern.compile("[0-9a-f]+");

  protected static final String STRINGS_API_KEY = "@string/api_key";

  public static boolean isValidApiKeyFormat(String keyValue) {
    if (keyValue == null) {
      return false;
    } else if (keyValue.equals(TEST_API_KEY) || keyValue.equals(STRINGS_API_KEY)) {
      DeveloperTools.logD("ApiKey is " + keyValue);
      return true;
    } else {
      // matches() must cover the whole string and the class has no uppercase letters, so 40
      // characters containing a single 'A' fail, and so do 39 valid ones.
      return (keyValue.length() == 40 && HEX_PATTERN.matcher(keyValue).matches());
    }
  }

  public static boolean isOpenSourceApiKeyFormat(String keyValue) {
    return keyValue != null && keyValue.matches(OPEN_SOURCE_API_KEY_PATTERN);
  }

  public static boolean isValidBuildSecretFormat(String buildSecret) {
    return buildSecret != null
        && buildSecret.length() == 64
        && HEX_PATTERN.matcher(buildSecret).matches();
  }

  private ApiKeyValidator() {
  }
}
