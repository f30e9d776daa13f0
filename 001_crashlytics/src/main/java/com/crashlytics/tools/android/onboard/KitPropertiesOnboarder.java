/*
 * Produces text edits that make a kits.properties file list each requested kit at a requested
 * version, one group:artifact:version line per kit. Every constructor funnels into the
 * list-of-pairs constructor, which reads the file once through KitPropertiesParser. getCodeChanges
 * then plans all edits against that single reading, so every offset refers to the file as it stood
 * at construction. getCodeChangeDirections runs the same planning against empty contents, so it
 * shows the whole file as if newly created and targets the separate directions code.
 */
package com.crashlytics.tools.android.onboard;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Inserts information regarding kit version into kit.properties in the usual way
 */
public class KitPropertiesOnboarder extends EmptyOnboarder {
    /**
     * Written at offset 0, ahead of any kit lines, and only when the properties file is empty.
     */
    public static final String INITIAL_CONTENTS =
        "# This file describes the kits for your project.\n"
            + "# Commit this and the kits folder into source control.\n";

    private final List<KitVersionPair> _kitVersionPairs;
    private final String _comments;
    private final Code _propertiesDirections;
    private KitPropertiesParser _kitPropertiesParser;
    private Code _propertiesFile;

    /**
     * Pairs a kit with the version to write for it, which can differ from the kit's own version.
     */
    public static final class KitVersionPair {
        public final Kit kit;
        public final String version;

        public KitVersionPair(
            Kit kit, String version
        ) {
            this.kit = kit;
            this.version = version;
        }
    }

    public KitPropertiesOnboarder(Code propertiesFile, Kit kit) throws IOException {
        // Uses an empty stub as the directions target and writes the kit's own version.
        this(propertiesFile, new StubCode(""), kit, INITIAL_CONTENTS, kit.getVersion());
    }

    /**
     * An onboarder that transforms the contents of the described propertiesFile so that it indicates
     * that the specified kit is present in the project.
     *
     * @see EmptyOnboarder
     */
    public KitPropertiesOnboarder(Code propertiesFile,
                                  Code propertiesDirections,
                                  Kit kit) throws IOException {
        this(propertiesFile, propertiesDirections, kit, INITIAL_CONTENTS, kit.getVersion());
    }

    public KitPropertiesOnboarder(Code propertiesFile,
                                  Code propertiesDirections,
                                  Kit kit,
                                  String comments,
                                  String newVersion) throws IOException {
        this(
            propertiesFile,
            propertiesDirections,
            Collections.singletonList(new KitVersionPair(kit, newVersion)),
            comments
        );
    }

    public KitPropertiesOnboarder(Code propertiesFile,
                                  List<Kit> kits) throws IOException {
        this(
            propertiesFile,
            new StubCode(""),
            getDefaultVersions(kits),
            INITIAL_CONTENTS
        );
    }

    /**
     * Keeps the list order and pairs each kit with its own version.
     */
    private static List<KitVersionPair> getDefaultVersions(List<Kit> kits) {
        List<KitVersionPair> kitVersionPairs = new ArrayList<KitVersionPair>();
        for (Kit kit : kits) {
            kitVersionPairs.add(new KitVersionPair(kit, kit.getVersion()));
        }
        return kitVersionPairs;
    }

    public KitPropertiesOnboarder(Code propertiesFile,
                                  Code propertiesDirections,
                                  List<KitVersionPair> kitVersionPairs,
                                  String comments) throws IOException {
        _propertiesFile = propertiesFile;
        // The file is read here, so an IOException surfaces at construction, and later edits to
        // the file are not seen by this onboarder.
        _kitPropertiesParser = KitPropertiesParser.create(propertiesFile);
        _kitVersionPairs = kitVersionPairs;
        _comments = comments;
        _propertiesDirections = propertiesDirections;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        return Collections.singletonList(
            new CodeChange(
                "kits.properties",
                _propertiesFile,
                getCodeChanges(_kitPropertiesParser, _kitVersionPairs, _comments))
        );
    }

    private static ImmutableList<CodeChange.BlockChange> getCodeChanges(
        KitPropertiesParser kitPropertiesParser,
        List<KitVersionPair> kitVersionPairs,
        String commentsIfNone) {
        ImmutableList.Builder<CodeChange.BlockChange> changes =
            new ImmutableList.Builder<CodeChange.BlockChange>();
        if (kitPropertiesParser.isEmpty()) {
            // The header goes first. New kit lines on an empty file also use offset 0 and are
            // added to the builder after it.
            changes.add(new CodeChange.Insertion(0, commentsIfNone));
        }
        for (KitVersionPair kitVersionPair : kitVersionPairs) {
            Kit kit = kitVersionPair.kit;
            String newVersion = kitVersionPair.version;
            Optional<KitPropertiesParser.KitVersionPosition> kitVersionPosition = kitPropertiesParser.getVersionPosition(kit);
            if (!kitVersionPosition.isPresent()) {
                String kitString = kit.getUnversionedBareGradleDependencyString() + ":" + newVersion;
                if (kitPropertiesParser.isEmpty()) {
                    // On an empty file each new kit line ends with a newline, for example
                    // com.example:lib:1.0 followed by a newline.
                    changes.add(new CodeChange.Insertion(0, kitString + "\n"));
                } else {
                    // Otherwise the new line is prefixed with a newline and placed at the end of
                    // the last non-empty line. For contents a:b:1.0 plus a trailing newline the
                    // offset is 7, so adding c:d:2.0 gives a:b:1.0, newline, c:d:2.0, newline.
                    changes.add(
                        new CodeChange.Insertion(kitPropertiesParser.lastNonEmptyLine(), "\n" + kitString)
                    );
                }
                // Companion lines for Stripe and AWS go at the same offset as the kit line. The
                // parser is not updated between pairs, so two pairs for the same missing kit each
                // add a line.
                int kitLineOffset = kitPropertiesParser.isEmpty() ? 0 : kitPropertiesParser.lastNonEmptyLine();
                // Append Fabric if we need it
                if (OnboardingConstants.STRIPE_KIT.equals(kit)) {
                    changes.add(new CodeChange.Insertion(kitLineOffset,
                        "\nio.fabric.sdk.android:fabric:1.3.4"));
                }
                // Append AWS if we need it
                if (OnboardingConstants.AWS_KIT.equals(kit)) {
                    // The AWS block receives the kit's own version rather than the version held in
                    // the pair.
                    changes.add(
                      AwsBlockCodeFactory.getKitPropertiesChanges(
                        kitLineOffset,
                        "\n",
                        kit.getVersion()));
                }
            } else {
                // Only a differing version is rewritten. For g:a:1.0 followed by a newline,
                // versionStart is 4 and versionEnd is 7, so updating to 1.1 deletes characters 4
                // to 7 and inserts 1.1 at 4, both at UPDATE priority. An equal version adds no
                // change.
                if (!kitVersionPosition.get().versionSubstring.equals(newVersion)) {
                    changes.add(new CodeChange.Deletion(
                        kitVersionPosition.get().versionStart,
                        kitVersionPosition.get().versionEnd,
                        HasChange.ChangePriority.UPDATE))
                        .add(new CodeChange.Insertion(
                            kitVersionPosition.get().versionStart,
                            newVersion,
                            HasChange.ChangePriority.UPDATE));
                }
            }
        }
        return changes.build();
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException {
        // A fresh parser over empty contents, with a newline separator, makes the plan include the
        // header and every kit as new lines, whatever the real file holds.
        return Collections.singletonList(
            new CodeChange(
                "kits.properties",
                _propertiesDirections,
                getCodeChanges(new KitPropertiesParser("", "\n"), _kitVersionPairs, _comments))
        );
    }
}
