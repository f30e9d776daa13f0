/*
 * Checks what the onboarding steps leave behind once their changes are applied. Each test writes
 * its input files into a fresh temporary folder and builds an onboarder over them. It then applies
 * the onboarder's code or workspace changes in the order they are returned and compares the
 * resulting text, callback record or status with exact expected values. The tests cover the
 * manifest, the fabric and kits properties files, the Proguard config callback, chained onboarders
 * and the kit status mapping.
 */
package com.crashlytics.tools.android.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.tools.android.project.ManifestFileProvider;
import com.google.common.base.Optional;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OnboardersTest {
  /**
   * The same key is passed to the manifest onboarder and then expected verbatim in the manifest's
   * meta-data value.
   */
  private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";

  /**
   * The rule gives every test its own empty directory and deletes it afterwards, so files written
   * by one test never reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Applies every code change straight away, in the order getCodeChanges returns them, so the file
   * ends up as onboarding would leave it.
   */
  private static void applyAll(Onboarder onboarder) throws Exception {
    for (CodeChange change : onboarder.getCodeChanges()) {
      change.applyChange();
    }
  }

  /**
   * Files.write with no options creates the file or truncates an existing one, so a name can be
   * reused without leftover bytes.
   */
  private File write(String name, String text) throws Exception {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void manifestGetsApiKeyAndPermissionOnlyOnce() throws Exception {
    File manifest = write("AndroidManifest.xml",
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
            + "    package=\"com.example.app\">\n"
            + "\n"
            + "    <application android:label=\"App\">\n"
            + "        <activity android:name=\".Main\"/>\n"
            + "    </application>\n"
            + "\n"
            + "</manifest>\n");
    // The onboarder gets the key but no kit.
    Onboarder onboarder = new ManifestOnboarder(new ManifestFileProvider(manifest),
        Optional.of(API_KEY), Optional.<Kit>absent(), Optional.absent(), true, true);

    applyAll(onboarder);

    // The expected text adds the meta-data element as the last child of application, indented one
    // level deeper, and the INTERNET permission just before the closing manifest tag, after the
    // existing blank line.
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    package=\"com.example.app\">\n"
        + "\n"
        + "    <application android:label=\"App\">\n"
        + "        <activity android:name=\".Main\"/>\n"
        + "        <meta-data\n"
        + "            android:name=\"io.fabric.ApiKey\"\n"
        + "            android:value=\"" + API_KEY + "\" />\n"
        + "    </application>\n"
        + "\n"
        + "    <uses-permission android:name=\"android.permission.INTERNET\" />\n"
        + "</manifest>\n", read(manifest));
    // A second run finds everything in place.
    assertTrue(Onboarder.allEmpty(Optional.of(onboarder)));
  }

  @Test
  public void propertiesAreReplacedOrAppended() throws Exception {
    // The input has no trailing newline and uses spaces around "=" on the enableNDK line, so the
    // test also shows how existing formatting and the file's end are handled.
    File fabric = write("fabric.properties", "apiSecret=abc\nenableNDK = false");
    // A LinkedHashMap keeps insertion order, which fixes the order in which missing keys are
    // appended.
    Map<String, String> entries = new LinkedHashMap<String, String>();
    entries.put("enableNDK", "true");
    entries.put("androidNdkOut", "obj");
    entries.put("apiSecret", "abc");
    // The kits file already holds crashlytics 2.2.0; the expected result bumps that line in place
    // to 2.3.0 and appends the NDK kit line after it.
    File kits = write("kits.properties", "# kits\ncom.crashlytics.sdk.android:crashlytics:2.2.0\n");

    applyAll(new PropertiesOnboarder(new FileCode(fabric), "fabric.properties", entries));
    applyAll(new KitPropertiesOnboarder(new FileCode(kits),
        Arrays.asList(OnboardingConstants.CRASHLYTICS_KIT, OnboardingConstants.CRASHLYTICS_NDK_KIT)));

    // apiSecret is left as it was, enableNDK keeps its " = " spacing but gets the new value, and
    // androidNdkOut, which was absent, is appended with a plain "=" and a newline.
    assertEquals("apiSecret=abc\nenableNDK = true\nandroidNdkOut=obj\n", read(fabric));
    assertEquals("# kits\ncom.crashlytics.sdk.android:crashlytics:2.3.0\n"
        + "com.crashlytics.sdk.android:crashlytics-ndk:1.0.0\n", read(kits));
  }

  @Test
  public void stripeAndFabricGoIntoAnEmptyKitsProperties() throws Exception {
    // An empty kits file: the expected output is INITIAL_CONTENTS, then the Stripe line, a blank
    // line and a fabric line with no trailing newline.
    File kits = write("kits.properties", "");

    applyAll(new KitPropertiesOnboarder(new FileCode(kits), new StubCode(""),
        OnboardingConstants.STRIPE_KIT));

    assertEquals(KitPropertiesOnboarder.INITIAL_CONTENTS + "com.stripe:stripe-android:1.0.1\n"
        + "\nio.fabric.sdk.android:fabric:1.3.4", read(kits));
  }

  @Test
  public void theProguardConfigIsWholeWhenItsCallbackRuns() throws Exception {
    // The config file is not created beforehand; the callback records its length at the moment it
    // is called.
    final File config = new File(tmp.getRoot(), "proguard-kit.txt");
    final List<String> seen = new LinkedList<String>();
    ProguardConfigWorkspaceChange.Callback callback = new ProguardConfigWorkspaceChange.Callback() {
      @Override
      public void changeApplied() {
        seen.add(config.length() + " bytes");
      }
    };

    for (WorkspaceChange change : ProguardConfigWorkspaceChange.getOnboarder("-dontwarn retrofit.**\n",
        config, Optional.of(callback)).getWorkspaceChanges()) {
      change.applyChange();
    }

    // "-dontwarn retrofit.**\n" is 9 + 1 + 11 + 1 = 22 bytes, so a single "22 bytes" entry shows
    // the callback ran exactly once and only after the whole text was on disk.
    assertEquals(Arrays.asList("22 bytes"), seen);
  }

  @Test
  public void chainedOnboarderKeepsTheOrderOfItsParts() throws Exception {
    final List<String> applied = new LinkedList<String>();
    List<Onboarder> parts = new LinkedList<Onboarder>();
    for (final String name : Arrays.asList("first", "second", "third")) {
      // Each part returns one empty code change titled with its name and one workspace change that
      // records that name when applied.
      parts.add(new EmptyOnboarder() {
        @Override
        public List<CodeChange> getCodeChanges() {
          return Collections.singletonList(CodeChange.createEmptyChange(name));
        }

        @Override
        public List<WorkspaceChange> getWorkspaceChanges() {
          return Collections.<WorkspaceChange>singletonList(new WorkspaceChange() {
            @Override
            public void applyChange() {
              applied.add(name);
            }
          });
        }
      });
    }
    // subList(1, 3) yields the second and third parts, so the nesting is first followed by a chain
    // of second and third; both results must come out flattened in that order.
    Onboarder chained = new ChainedOnboarder(parts.get(0), new ChainedOnboarder(parts.subList(1, 3)));

    List<String> titles = new LinkedList<String>();
    for (CodeChange change : chained.getCodeChanges()) {
      titles.add(change.getTitle());
    }
    for (WorkspaceChange change : chained.getWorkspaceChanges()) {
      change.applyChange();
    }

    assertEquals(Arrays.asList("first", "second", "third"), titles);
    assertEquals(Arrays.asList("first", "second", "third"), applied);
  }

  @Test
  public void kitStatusPrefersUpgradesThenAsksTheBackend() {
    // With the first argument true the status follows RequiresChanges one to one; with it false,
    // NO gives PENDING while YES and UNKNOWN both give NEW.
    assertEquals(KitStatus.DETECTING, KitStatus.getStatus(true, RequiresChanges.CHECKING));
    assertEquals(KitStatus.REQUIRES_UPGRADE, KitStatus.getStatus(true, RequiresChanges.UPGRADE));
    assertEquals(KitStatus.UPDATE, KitStatus.getStatus(true, RequiresChanges.UPDATE));
    assertEquals(KitStatus.INSTALLED, KitStatus.getStatus(true, RequiresChanges.YES));
    assertEquals(KitStatus.PENDING, KitStatus.getStatus(false, RequiresChanges.NO));
    assertEquals(KitStatus.NEW, KitStatus.getStatus(false, RequiresChanges.YES));
    assertEquals(KitStatus.NEW, KitStatus.getStatus(false, RequiresChanges.UNKNOWN));
  }
}
