/*
 * Computes the edits that onboard a kit and its build plugin into a build.gradle file, returned as
 * one CodeChange of positional insertions and deletions rather than rewritten text. getCodeChanges
 * passes the stored code, parser, kit, plugin, repository and known kit version to getKitChanges.
 * getKitChanges concatenates common plugin and repository setup, removal of legacy Crashlytics
 * entries, removal of the old Fabric repository, and the kit's own dependency edits. Positions
 * come from the GradleParser, so the parser and the Code must describe the same text. Failures are
 * logged and produce a CodeChange with no edits.
 */
package com.crashlytics.tools.android.onboard;

import static com.crashlytics.tools.android.onboard.OnboardingConstants.AWS_KIT;
import static com.crashlytics.tools.android.onboard.OnboardingConstants.CRASHLYTICS_PLUGIN;
import static com.crashlytics.tools.android.onboard.OnboardingConstants.FABRIC_DEPENDENCY;
import static com.crashlytics.tools.android.onboard.OnboardingConstants.LEGACY_CRASHLYTICS_KIT;
import static com.crashlytics.tools.android.onboard.OnboardingConstants.LEGACY_CRASHLYTICS_REPOSITORY;
import static com.crashlytics.tools.android.onboard.OnboardingConstants.OLD_FABRIC_REPOSITORY;
import static com.crashlytics.tools.android.onboard.OnboardingConstants.STRIPE_KIT;
import static com.crashlytics.tools.utils.GradleUtils.getTabs;
import static com.crashlytics.tools.utils.GradleUtils.indentString;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange.BlockChange;
import com.crashlytics.tools.android.onboard.CodeChange.Deletion;
import com.crashlytics.tools.android.onboard.CodeChange.Insertion;
import com.crashlytics.tools.android.onboard.HasChange.ChangePriority;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleParser.SearchResult;
import com.crashlytics.tools.utils.GradleParser.TokenSearchResult;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An onboarder for Android projects built with Gradle.
 */
public class AndroidGradleOnboarder extends EmptyOnboarder {

  private final PluginDescriptor _plugin;
  private final Repository _kitRepository;
  private final Kit _kit;
  private final GradleParser _parser;
  private final Code _gradleCode;
  /**
   * This is the kit version already in the file, if known. When it equals the kit's version, no
   * kit-specific edits are made; otherwise it drives AndroidGradleUpdater.
   */
  private final Optional<String> _currentVersion;


  public AndroidGradleOnboarder(PluginDescriptor plugin, Repository kitRepository, Kit kit,
                                GradleParser parser, Code gradleCode, Optional<String> currentVersion) {
    _plugin = plugin;
    _kitRepository = kitRepository;
    _kit = kit;
    _gradleCode = gradleCode;
    _parser = parser;
    _currentVersion = currentVersion;
  }

  private static ImmutableList<BlockChange> getKitChanges(Code gradleCode, Kit kit, GradleParser parser,
      PluginDescriptor plugin, Repository kitRepository, String lineSeparator,
      Optional<String> currentKitVersion) throws IOException, LineNotFoundException {
    // The list is built in a fixed order: common setup, then legacy removals, then old repository
    // removal, then kit edits. Each change carries its own position and priority.
    ImmutableList.Builder<BlockChange> changes = new ImmutableList.Builder<BlockChange>()
        .addAll(getCommonChanges(kitRepository, plugin, parser, lineSeparator));

    // Only remove legacy kit if we're switching to a real kit
    if (!LEGACY_CRASHLYTICS_KIT.isSameArtifact(kit)) {
      // Skipping this step for the legacy artifact keeps the dependency being onboarded from also
      // being scheduled for deletion.
      changes.addAll(getCrashlyticsKitUpgradeChanges(parser, lineSeparator));
    }
    changes.addAll(removeOldFabricRepo(parser, lineSeparator));
    changes.addAll(getKitSpecificChanges(gradleCode, kit, parser, lineSeparator, currentKitVersion));
    return changes.build();
  }

  /**
   * Looks for the old Fabric repository in both the top-level repositories block and
   * buildscript.repositories, at UPDATE priority. A missing scope or line adds nothing.
   */
  private static ImmutableList<BlockChange> removeOldFabricRepo(GradleParser parser,
      String lineSeparator) throws IOException {
    ImmutableList.Builder<BlockChange> changeList = new ImmutableList.Builder<BlockChange>();
    Repository oldRepository = OLD_FABRIC_REPOSITORY;
    changeList.addAll(remove(HasChange.ChangePriority.UPDATE, parser,
        oldRepository.getGradleRepositoryString(lineSeparator), "repositories"));
    changeList.addAll(remove(HasChange.ChangePriority.UPDATE, parser,
        oldRepository.getGradleRepositoryString(lineSeparator), "buildscript", "repositories"));
    return changeList.build();
  }

  /**
   * This checked exception signals that the Android apply-plugin line is missing; getCodeChanges
   * catches it.
   */
  private static class LineNotFoundException extends Exception {
    public LineNotFoundException(String lineDescription) {
      super(lineDescription);
    }
  }

  /**
   * Adds the plugin's buildscript repository and dependency, the apply plugin line and the kit
   * repository where they are missing, creating the enclosing blocks when needed. Fails if the
   * Android plugin is not applied.
   */
  private static ImmutableList<BlockChange> getCommonChanges(Repository kitRepository,
      PluginDescriptor plugin, GradleParser parser, String lineSeparator)
      throws IOException, LineNotFoundException {
    // Every change here is an insertion at NEW priority; nothing is removed.
    ImmutableList.Builder<BlockChange> changeList = new ImmutableList.Builder<BlockChange>();
    // Check for and add buildscript and plugin to repositories
    SearchResult buildscriptResult = parser.findNestedClosures("buildscript");
    // Without a buildscript block, a complete one holding both the plugin repository and
    // dependency is inserted at offset 0, so the nested checks below are skipped.
    if (!buildscriptResult.wasFound()) {
      // create it
      changeList.add(addInsertion(HasChange.ChangePriority.NEW, 0,
          getTabs(0), "buildscript {", lineSeparator,
          getTabs(1), "repositories {", lineSeparator,
          indentString(plugin.getRepository().getGradleRepositoryString(lineSeparator), 2, lineSeparator), lineSeparator,
          getTabs(1), "}", lineSeparator, lineSeparator,
          getTabs(1), "dependencies {", lineSeparator,
          getTabs(2), plugin.getDependencyStatement(), lineSeparator,
          getTabs(1), "}", lineSeparator,
          getTabs(0), "}", lineSeparator)
      );
    } else {
      // check repositories
      SearchResult buildscriptRepositorySearchResult =
          parser.findNestedClosuresEnding("buildscript", "repositories");
      // The new text starts with a line separator so it begins on its own line after the reported
      // buildscript position.
      if (!buildscriptRepositorySearchResult.wasFound()) {
        // insert at top of buildscript
        changeList.add(addInsertion(HasChange.ChangePriority.NEW, buildscriptResult.getPosition(),
            lineSeparator,
            getTabs(1), "repositories {", lineSeparator,
            indentString(plugin.getRepository().getGradleRepositoryString(lineSeparator), 2, lineSeparator), lineSeparator,
            getTabs(1), "}", lineSeparator)
        );
      } else {
        Optional<String> scopedContent = parser.getScopeContent("buildscript", "repositories");
        // Presence is judged by a substring match on the repository URL. If the scope content
        // cannot be read, nothing is inserted even though the block exists.
        if(scopedContent.isPresent() && !scopedContent.get().contains(plugin.getRepository().getUrl())) {
            changeList.add(addInsertion(HasChange.ChangePriority.NEW, buildscriptRepositorySearchResult.getPosition(),
              lineSeparator,
              indentString(plugin.getRepository().getGradleRepositoryString(lineSeparator), 2, lineSeparator))
          );
        }
      }

      // check dependencies
      SearchResult buildscriptDependencyResult =
          parser.findNestedClosuresEnding("buildscript", "dependencies");
      if (!buildscriptDependencyResult.wasFound()) {
        // insert at top of buildscript
        changeList.add(addInsertion(HasChange.ChangePriority.NEW, buildscriptResult.getPosition(),
            lineSeparator,
            getTabs(1), "dependencies {", lineSeparator,
            getTabs(2), plugin.getDependencyStatement(), lineSeparator,
            getTabs(1), "}", lineSeparator)
        );
      } else {
        // This searches the whole file for the bare dependency, not only the buildscript
        // dependencies block.
        if (!parser.contains(plugin.getBareDependency())) {
          changeList.add(addInsertion(HasChange.ChangePriority.NEW, buildscriptDependencyResult.getPosition(),
              lineSeparator,
              getTabs(2), plugin.getDependencyStatement())
          );
        }
      }

    }

    // Apply plugin
    SearchResult applyAndroidResult = parser.findAndroidPluginResult();
    // The Android apply line is required because it anchors the plugin apply line and any new
    // top-level blocks. Its absence aborts all changes, and getCodeChanges then returns an empty
    // edit list.
    if (!applyAndroidResult.wasFound()) {
      throw new LineNotFoundException("Failed to find apply plugin: 'android' or 'com.android.application' line.");
    }
    SearchResult applyPluginResult = parser.findTokenSet(plugin.getApplyPluginTokens());
    // The plugin's apply line is inserted right after the Android apply line's position.
    if (!applyPluginResult.wasFound()) {
      changeList.add(addInsertion(HasChange.ChangePriority.NEW, applyAndroidResult.getPosition(),
          lineSeparator, plugin.getApplyPlugin())
      );
    }

    // Check for top level repositories block
    SearchResult repositoryResult = parser.findNestedClosuresEnding("repositories");
    // Top-level blocks use one tab of indent for the repository, while buildscript contents use
    // two.
    if (!repositoryResult.wasFound()) {
      // create it
      changeList.add(addInsertion(HasChange.ChangePriority.NEW, applyAndroidResult.getPosition(),
          lineSeparator,
          lineSeparator,
          getTabs(0), "repositories {", lineSeparator,
          indentString(kitRepository.getGradleRepositoryString(lineSeparator), 1, lineSeparator), lineSeparator,
          getTabs(0), "}", lineSeparator)
      );
    } else {
      Optional<String> scopedContent = parser.getScopeContent("repositories");
      if(scopedContent.isPresent() && !scopedContent.get().contains(kitRepository.getUrl())) {
          changeList.add(addInsertion(HasChange.ChangePriority.NEW, repositoryResult.getPosition(),
            lineSeparator,
            indentString(kitRepository.getGradleRepositoryString(lineSeparator), 1, lineSeparator))
        );
      }
    }
    return changeList.build();
  }

  /**
   * Everything removed here is at FORCED_UPGRADE priority: the legacy kit dependency, the legacy
   * repository, the legacy plugin's buildscript repository and dependency, and its apply-plugin
   * tokens.
   */
  private static ImmutableList<BlockChange> getCrashlyticsKitUpgradeChanges(GradleParser parser,
                                                String lineSeparator)
                                                throws IOException, LineNotFoundException {
    ImmutableList.Builder<BlockChange> changeList = new ImmutableList.Builder<BlockChange>();
    PluginDescriptor legacyPlugin = CRASHLYTICS_PLUGIN;

    // remove deprecated crashlytics kit
    changeList.addAll(remove(HasChange.ChangePriority.FORCED_UPGRADE, parser,
          LEGACY_CRASHLYTICS_KIT.getGradleDependencyString(lineSeparator),  "dependencies"));
    changeList.addAll(remove(HasChange.ChangePriority.FORCED_UPGRADE, parser,
                      LEGACY_CRASHLYTICS_REPOSITORY.getGradleRepositoryString(lineSeparator),
                      "repositories"));
    changeList.addAll(remove(HasChange.ChangePriority.FORCED_UPGRADE, parser,
                              legacyPlugin.getRepository().getGradleRepositoryString(lineSeparator),
                              "buildscript", "repositories"));
    changeList.addAll(remove(HasChange.ChangePriority.FORCED_UPGRADE, parser,
            legacyPlugin.getDependencyStatement(),
              "buildscript", "dependencies"));

    // The offset is 0 because findTokenSet searches the whole file, so its positions are already
    // file offsets.
    Optional<? extends BlockChange> pluginChange = removeTokens(
            HasChange.ChangePriority.FORCED_UPGRADE,
            parser.findTokenSet(legacyPlugin.getApplyPluginTokens()), 0);
    changeList.addAll(pluginChange.asSet());

    return changeList.build();
  }

  /**
   * Deletes one occurrence of fullLine inside the scope named by the nested block names, such as
   * ("buildscript", "repositories"). A missing scope or unreadable content gives an empty
   * collection.
   */
  private static Collection<? extends BlockChange> remove(
                              HasChange.ChangePriority type,
                              GradleParser parser,
                              String fullLine,
                              String ... scopeBlocks) throws IOException {
    SearchResult scopePosition = parser.findNestedClosures(scopeBlocks);
    if (!scopePosition.wasFound()) {
      return Collections.emptyList();
    }

    Optional<String> scope = parser.getScopeContent(scopeBlocks);
    if (!scope.isPresent()) {
      return Collections.emptyList();
    }

    // A fresh parser over just the scope text reports positions relative to that text, so
    // scopePosition's position is passed as the offset to add.
    TokenSearchResult lineResult = new GradleParser(new GradleTokenizer(scope.get()))
        .tokenizeAndFind(fullLine);
    return removeTokens(type, lineResult, scopePosition.getPosition()).asSet();
  }

  /**
   * Creates a deletion covering the tokens found in {@code tokenResult}. {@code initialIndex} is
   * the offset of the searched content, and if {@code tokenResult} declares the tokens were
   * present, indexes will be offset by that amount. If the tokens were not present,
   * {@link com.google.common.base.Optional#absent()} will be returned.
   */
  private static Optional<? extends BlockChange> removeTokens(ChangePriority type,
                                        TokenSearchResult tokenResult,
                                        int initialIndex) {
    if (tokenResult.wasFound()) {
      // The found position is treated as the end of the match, and start steps back by each
      // token's length. Example: initialIndex 100, position 40, tokens "compile" (7) and "'x'" (3)
      // give end 140 and start 130.
      int start = initialIndex + tokenResult.getPosition();
      int end = start;
      for (String token : tokenResult.getTokens()) {
        start -= token.length();
      }
      return Optional.<BlockChange>of(new Deletion(start, end, type));
    }
    return Optional.absent();
  }

  private static ImmutableList<BlockChange> getKitSpecificChanges(Code gradleCode, Kit kit,
      GradleParser parser, String lineSeparator, Optional<String> currentKitVersion)
      throws IOException, LineNotFoundException {
    ImmutableList.Builder<BlockChange> changes = new ImmutableList.Builder<BlockChange>();
    // The file already has the target version, so there are no kit edits.
    if (currentKitVersion.isPresent() && currentKitVersion.get().equals(kit.getVersion())) {
      return changes.build();
    }

    // If the user doesn't have a 'dependencies' block (usually at the top level)
    // create one. Otherwise use it.
    SearchResult dependencyPosition = parser.findNestedClosuresEnding("dependencies");
    // The wasFound check is not repeated here, because getCommonChanges runs first in
    // getKitChanges and throws when this line is missing.
    SearchResult applyAndroid = parser.findAndroidPluginResult();
    if (!dependencyPosition.wasFound()) {
      changes.add(addInsertion(HasChange.ChangePriority.NEW, applyAndroid.getPosition(),
          lineSeparator,
          getTabs(0), "dependencies {", lineSeparator,
          indentString(kit.getGradleDependencyString(lineSeparator), 1, lineSeparator), lineSeparator,
          getTabs(0), "}", lineSeparator)
      );

    } else {
      // check for existing artifact and add if missing
      Optional<ImmutableList<BlockChange>> update = Optional.absent();
      // The updater is consulted only when an existing version is known. If it returns absent, the
      // dependency is added only when its unversioned form appears nowhere in the file.
      if (currentKitVersion.isPresent()) {
        update = AndroidGradleUpdater.getUpdates(gradleCode.getCode(), parser, kit,
                                                 currentKitVersion.get(), kit.getVersion());
      }

      if (update.isPresent()) {
        changes.addAll(update.get());
      } else if (!parser.contains(kit.getUnversionedBareGradleDependencyString())) {
        // Stripe and AWS kits also get the Fabric dependency line, and AWS additionally gets a
        // factory-built block. All of these are inserted at the same dependencies position.
        if (STRIPE_KIT.equals(kit) || AWS_KIT.equals(kit)) {
          changes.add(addInsertion(HasChange.ChangePriority.NEW, dependencyPosition.getPosition(),
              lineSeparator,
              indentString(FABRIC_DEPENDENCY, 1, lineSeparator))
          );
        }
        if (AWS_KIT.equals(kit)) {
          changes.add(AwsBlockCodeFactory.getGradleOnboardingChanges(dependencyPosition.getPosition(),
              lineSeparator, kit.getVersion()));
        }
        changes.add(addInsertion(HasChange.ChangePriority.NEW, dependencyPosition.getPosition(),
            lineSeparator,
            indentString(kit.getGradleDependencyString(lineSeparator), 1, lineSeparator))
        );
      }
    }
    return changes.build();
  }

  private static BlockChange addInsertion(ChangePriority type, int insertPosition,
      String... text) {
    // Fragments are joined with no separator, so callers must supply tabs and line separators
    // explicitly.
    return new Insertion(insertPosition, Joiner.on("").join(text), type);
  }

  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    try {
      // The line separator is detected from the file itself so that inserted text matches its
      // existing line endings.
      return Collections.singletonList(new CodeChange("build.gradle",
          _gradleCode, getKitChanges(_gradleCode, _kit, _parser, _plugin, _kitRepository,
          getLineSeparator(_gradleCode.getCode()), _currentVersion)));
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics was unable to parse build.gradle", e);
    } catch (LineNotFoundException e) {
      DeveloperTools.logW("Crashlytics was unable to find a necessary line in the file.", e);
    } catch (Exception e) {
      DeveloperTools.logW("Crashlytics was unable to parse file.", e);
    }

    // Any failure still returns exactly one CodeChange for build.gradle, just with no edits.
    return Collections.singletonList(new CodeChange("build.gradle", _gradleCode,
        Collections.<BlockChange>emptyList()));
  }

  /**
   * Returns example code with correctly onboarded changes.
   */
  @Override
  public List<CodeChange> getCodeChangeDirections() throws OnboardException {
    String gradleFileName = "build.gradle";
    try {
      String buildGradleExampleContent = OnboardingExample.BUILD_GRADLE.get();
      // A second onboarder over the bundled example text gets its own parser and StubCode but
      // shares the plugin, repositories, kit and current version.
      Code exampleCode = new StubCode(buildGradleExampleContent);
      AndroidGradleOnboarder exampleOnboarder = new AndroidGradleOnboarder(_plugin, _kitRepository,
          _kit, new GradleParser(new GradleTokenizer(buildGradleExampleContent)), exampleCode,
          _currentVersion);
      return exampleOnboarder.getCodeChanges();
    } catch (OnboardException e) {
      DeveloperTools.logE("Could not onboard build.gradle example.", e);
      return Collections.singletonList(CodeChange.createEmptyChange(gradleFileName));
    }
  }

  protected String getLineSeparator(String gradleContent) {
    // Delegates separator detection to FileUtils; the method is protected so a subclass can choose
    // the separator.
    return FileUtils.getLineSeparator(gradleContent);
  }
}
