/*
 * Builds the edits that change a kit's version inside a build.gradle dependency declaration. The
 * Code-based entry point wraps the script in a GradleParser and asks the string-based overload for
 * block changes. It packages any result as an "Update" CodeChange, and a parsing IOException is
 * logged and yields absent. The overload finds the kit's unversioned dependency string inside the
 * dependencies scope and replaces the version text that follows it.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange.BlockChange;
import com.crashlytics.tools.android.onboard.CodeChange.Deletion;
import com.crashlytics.tools.android.onboard.CodeChange.Insertion;
import com.crashlytics.tools.android.onboard.HasChange.ChangePriority;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleParser.SearchResult;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import org.apache.ivy.core.module.id.ModuleRevisionId;

public class AndroidGradleUpdater {
  public static Optional<CodeChange> getUpdates(Code gradleCode, Kit kit, ModuleRevisionId oldVersion, ModuleRevisionId newVersion) {
    try {
      String codeString = gradleCode.getCode();
      GradleParser parser = new GradleParser(new GradleTokenizer(codeString));
      Optional<ImmutableList<BlockChange>> potentialChanges = getUpdates(codeString, parser, kit, oldVersion.getRevision(), newVersion.getRevision());
      if (potentialChanges.isPresent()) {
        ImmutableList<BlockChange> changes = potentialChanges.get();
        return Optional.of(new CodeChange("Update", gradleCode, changes));
      }
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics experienced a problem getting updates.", e);
    }
    return Optional.absent();
  }

  public static Optional<ImmutableList<BlockChange>> getUpdates(String codeString, GradleParser parser, Kit kit, String oldVersion, String newVersion) throws IOException {
    // Searching only within the dependencies scope means the same string elsewhere in the script
    // is not matched.
    SearchResult dependency = parser.findTokenInScope(kit.getUnversionedBareGradleDependencyString(), "dependencies");

    if (!dependency.wasFound()) {
      // Absent means the kit is not declared at all; a declared kit that needs no change instead
      // gets an empty list below.
      return Optional.absent();
    }

    ImmutableList.Builder<BlockChange> changes = new ImmutableList.Builder<>();
    // The version is taken to start right after the unversioned string plus one colon and to be
    // exactly as long as oldVersion. Example: a match at 100 with a 30-character string gives
    // start 131; oldVersion "2.5.0" gives end 136.
    int start = dependency.getPosition() + kit.getUnversionedBareGradleDependencyString().length() + ":".length();
    int end = start + oldVersion.length();

    DeveloperTools.logI("Current version parsed from build.gradle is " + codeString.substring(start, end));
    DeveloperTools.logI("Current version according to the classpath is " + oldVersion);
    DeveloperTools.logI("Newly available version is " + newVersion);

    // Rewrites only when the text in that span equals the classpath version and differs from the
    // new one. A script pinned to some other version, or already current, produces an empty change
    // list.
    if (codeString.substring(start, end).equals(oldVersion) && !codeString.substring(start, end).equals(newVersion)) {
      // A deletion and an insertion at the same start together swap the old version text for the
      // new.
      changes
          .add(new Deletion(start, end, ChangePriority.UPDATE))
          .add(new Insertion(start, newVersion, ChangePriority.UPDATE));
    }

    return Optional.of(changes.build());
  }
}
