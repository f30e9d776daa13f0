/*
 * Checks that GradleParser's searches over a tokenised build.gradle match only blocks along the
 * exact path of names requested, so a same-named block at another level is not matched.
 * BUILD_GRADLE puts repositories and defaultConfig at the top level, beside buildscript and
 * android rather than inside them. Each assertion builds its own parser and tokenizer over the
 * same text.
 */
package com.crashlytics.tools.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The scope rules of the build.gradle search that the Gradle onboarding rests on.
 */
public class GradleParserTest {
  private static final String BUILD_GRADLE = "buildscript {\n"
      + "    dependencies {\n"
      + "        classpath 'com.android.tools.build:gradle:1.1.0'\n"
      + "    }\n"
      + "}\n"
      + "apply plugin: 'com.android.application'\n"
      + "repositories {\n"
      + "    mavenCentral()\n"
      + "}\n"
      + "android {\n"
      + "    compileSdkVersion 21\n"
      + "}\n"
      + "defaultConfig {\n"
      + "    versionCode 3\n"
      + "}\n";

  private static GradleParser parser() {
    return new GradleParser(new GradleTokenizer(BUILD_GRADLE));
  }

  @Test
  public void aSearchEndsWithTheBlockItLooksIn() throws Exception {
    // the top-level repositories and defaultConfig are not the ones inside buildscript or android
    assertTrue(parser().findNestedClosures("buildscript").wasFound());
    // repositories sits at the top level and not inside buildscript, so this search fails;
    // dependencies is inside buildscript, so the next one succeeds.
    assertFalse(parser().findNestedClosuresEnding("buildscript", "repositories").wasFound());
    assertTrue(parser().findNestedClosuresEnding("buildscript", "dependencies").wasFound());
    // versionCode lives in a top-level defaultConfig, not one inside android, so this three-name
    // path is not found; compileSdkVersion sits directly in android and is found.
    assertFalse(parser().findProperty("android", "defaultConfig", "versionCode").wasFound());
    assertTrue(parser().findProperty("android", "compileSdkVersion").wasFound());
    assertTrue(parser().isAndroidGradleProject());
  }
}
