/*
 * Builds the text insertions that add a Gradle plugin, its maven repository and its library
 * dependency to a build.gradle file. getGradleCodeChanges asks the shared GradleParser for the
 * positions of closures and apply lines. For each edit it needs, it calls addInsertion to record
 * an Insertion at that position in the Code, with getTabs supplying the indentation. The list is
 * wrapped in a CodeChange: an empty list means the file already looks set up, and a null result
 * means a search or parse failed.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.onboard.Code;
import com.crashlytics.tools.ide.onboard.CodeChange;
import com.crashlytics.tools.ide.onboard.CodeChange.BlockChange;
import com.crashlytics.tools.ide.onboard.CodeChange.Insertion;
import com.crashlytics.tools.util.GradleParser;
import com.crashlytics.tools.util.GradleParser.SearchResult;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AndroidGradleOnboarder
{
    /**
     * Supplies every position used for insertions, so it must describe the same text that _code
     * holds.
     */
    private final GradleParser _parser;
    private final Code _code;

    public AndroidGradleOnboarder(GradleParser parser, Code code)
    {
        _code = code;
        _parser = parser;
    }

    /**
     * Thrown only when the android apply line is absent, and caught inside getGradleCodeChanges,
     * so it never leaves this class.
     */
    @SuppressWarnings("serial")
    private class LineNotFoundException extends Exception
    {
        public LineNotFoundException(String lineDescription)
        {
            super(lineDescription);
        }
    }



    private static String MAVEN_REPOSITORY_HOST_PATH = "download.crashlytics.com/maven";
    private static String MAVEN_REPOSITORY_LOCATION = "https://" + MAVEN_REPOSITORY_HOST_PATH;
    private static String BUILDSCRIPT_REPOSITORY = String.format("maven { url '%s' }", MAVEN_REPOSITORY_LOCATION);
    private static String BUILDSCRIPT_DEPENDENCY = "classpath 'com.crashlytics.tools.gradle:crashlytics-gradle:1.+'";
    private static String APPLY_CRASHLYTICS = "apply plugin: 'crashlytics'";
    /**
     * Same text as the buildscript repository line, so the buildscript block and the top-level
     * repositories block get identical maven entries.
     */
    private static String ANDROID_REPOSITORY = BUILDSCRIPT_REPOSITORY;
    /**
     * Artifact coordinates without a version; used both to detect an existing dependency and to
     * build ANDROID_DEPENDENCY.
     */
    private static String ANDROID_GRADLE_PLUGIN = "com.crashlytics.android:crashlytics";
    private static String ANDROID_DEPENDENCY = String.format("compile '%s:1.+'", ANDROID_GRADLE_PLUGIN);


    /**
     * Works in four steps: buildscript, the apply line, repositories, then dependencies. Each step
     * either inserts a whole new closure or adds one line at the position reported for an existing
     * closure. All positions come from the unmodified text. Insertions are listed in the order
     * they are added, and several can share one position. Any failure returns null instead of
     * throwing.
     */
    public CodeChange getGradleCodeChanges()
    {
        CodeChange codeChanges = null;
        try {
            SearchResult applyCrashlyticsResult = _parser.findTokenSet(GradleParser.CRASHLYTICS_PLUGIN_STRINGS);

            String codeAsString = _code.getCode();
            // Counts as already set up only if the plugin is applied and the text contains both
            // the artifact name and the repository host; a null text fails this check and all
            // insertions are built.
            if (applyCrashlyticsResult.wasFound() && codeAsString != null &&
                codeAsString.contains(ANDROID_GRADLE_PLUGIN) && codeAsString.contains(MAVEN_REPOSITORY_HOST_PATH)){
                return new CodeChange("build.gradle", _code, Collections.<BlockChange>emptyList());
            }

            List<BlockChange> changesToCodeBlocks = new LinkedList<BlockChange>();

            //step 1: buildscript repositories and dependencies

            SearchResult buildscriptResult = _parser.findNestedClosures("buildscript");

            // With no buildscript closure, a full block holding both repositories and dependencies
            // goes at offset 0, the top of the file, so the inner searches are skipped.
            if (!buildscriptResult.wasFound()) {
                addInsertion(changesToCodeBlocks, 0, getTabs(0), "buildscript {\n",
                             getTabs(1), "repositories {\n",
                             getTabs(2), BUILDSCRIPT_REPOSITORY, "\n",
                             getTabs(1), "}\n\n",
                             getTabs(1), "dependencies {\n",
                             getTabs(2), BUILDSCRIPT_DEPENDENCY, "\n",
                             getTabs(1), "}\n",
                             getTabs(0), "}\n");
            } else {

                SearchResult repositoryResult = _parser.findNestedClosuresEnding("buildscript", "repositories");
                if (!repositoryResult.wasFound()) {
                    addInsertion(changesToCodeBlocks, buildscriptResult.getPosition(), "\n",
                                 getTabs(1), "repositories {\n",
                                 getTabs(2), BUILDSCRIPT_REPOSITORY, "\n",
                                 getTabs(1), "}\n");
                } else {
                    addInsertion(changesToCodeBlocks, repositoryResult.getPosition(), "\n",
                                 getTabs(2), BUILDSCRIPT_REPOSITORY, "\n");

                }

                SearchResult dependencyResult = _parser.findNestedClosuresEnding("buildscript", "dependencies");
                if (!dependencyResult.wasFound()) {
                    addInsertion(changesToCodeBlocks, buildscriptResult.getPosition(), "\n",
                                 getTabs(1), "dependencies {\n",
                                 getTabs(2), BUILDSCRIPT_DEPENDENCY, "\n",
                                 getTabs(1), "}\n");
                } else {
                    addInsertion(changesToCodeBlocks, dependencyResult.getPosition(), "\n",
                                 getTabs(2), BUILDSCRIPT_DEPENDENCY, "\n");
                }
            }
            // step 2: add crashlytics plugin string
            
            SearchResult applyAndroidResult = _parser.findTokenSet(GradleParser.ANDROID_PLUGIN_STRINGS);
            // Without the android apply line there is no anchor for the plugin line or the
            // fallback blocks. Throwing here discards any buildscript insertions already
            // collected, and the method returns null.
            if (!applyAndroidResult.wasFound()) {
                throw new LineNotFoundException("Failed to find apply plugin: 'android' line.");
            }
            else {
                addInsertion(changesToCodeBlocks, applyAndroidResult.getPosition(), "\n", APPLY_CRASHLYTICS);
            }

            // step 3: repositories crashlytics
            SearchResult repositoryResult = _parser.findNestedClosuresEnding("repositories");
            if (!repositoryResult.wasFound()) {
                // The fallback puts a top-level repositories block at the same anchor as the apply
                // line, just like the dependencies fallback below.
                addInsertion(changesToCodeBlocks, applyAndroidResult.getPosition(), "\n",
                             getTabs(0), "repositories {\n",
                             getTabs(1), ANDROID_REPOSITORY, "\n",
                             getTabs(0), "}\n");
            }
            else {
                addInsertion(changesToCodeBlocks, repositoryResult.getPosition(), "\n",
                             getTabs(1), ANDROID_REPOSITORY, "\n");
            }
            // step 4: dependencies crashlytics
            SearchResult dependencyPosition = _parser.findNestedClosuresEnding("dependencies");
            if (!dependencyPosition.wasFound()) {
                addInsertion(changesToCodeBlocks, applyAndroidResult.getPosition(), "\n",
                             getTabs(0), "dependencies {\n",
                             getTabs(1), ANDROID_DEPENDENCY, "\n",
                             getTabs(0), "}\n");
            } else {
                addInsertion(changesToCodeBlocks, dependencyPosition.getPosition(), "\n",
                             getTabs(1), ANDROID_DEPENDENCY, "\n");
            }

            codeChanges =  new CodeChange("build.gradle", _code, changesToCodeBlocks);
        }
        catch (IOException e) {
            // Each catch logs a warning and leaves codeChanges null, so callers must handle a null
            // result.
            DeveloperTools.logW("Crashlytics was unable to parse build.gradle", e);
        }
        catch (LineNotFoundException e) {
            DeveloperTools.logW("Crashlytics was unable to find a necessary line in the file.", e);
        }
        catch (Exception  e) {
            DeveloperTools.logW("Crashlytics was unable to parse file.", e);
        }
        return codeChanges;
    }
    /**
     * Joins the fragments in order; for example "\n", getTabs(2), a line and "\n" give a newline,
     * eight spaces, the line and a newline. The insertion is logged at debug level, then appended
     * to the list.
     */
    private void addInsertion(List<BlockChange> changesToCodeBlocks, int insertPosition, String... text) {
        StringBuilder sb = new StringBuilder();
        for (String item : text){
            sb.append(item);
        }
        Insertion insertion = new Insertion(insertPosition, sb.toString());

        DeveloperTools.logD(insertion.toString());

        changesToCodeBlocks.add(insertion);
    }

    /**
     * Four spaces per level, so getTabs(0) is empty and getTabs(2) is eight spaces.
     */
    private String getTabs(int numTabs){
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < numTabs; i++){
            b.append("    ");
        }
        return b.toString();
    }
}
