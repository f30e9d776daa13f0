package com.crashlytics.tools.android;

import com.crashlytics.tools.android.project.library.AndroidLibrary;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraph;
import com.crashlytics.tools.android.project.library.LibraryFactory;
import com.crashlytics.tools.android.project.library.ProjectBuilder;
import com.crashlytics.tools.android.project.library.ProjectProperties;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.Progress;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Expands each aar library of a resolved graph into its own project under projectRoot/kit-libs and
 * points the app's project.properties at them.
 */
public class DeveloperToolsLibraryFactory implements LibraryFactory {

    private static final String PROJECT_PROPERTIES_FILE = "project.properties";

    private final File _projectRoot;
    private final Map<String, String> _libraryToProjectName = Maps.newHashMap();

    public DeveloperToolsLibraryFactory(final File projectRoot) {
        _projectRoot = projectRoot;
    }

    /**
     * Builds the project definitions at a higher level of abstraction.
     * <p>
     * <ol>
     * <li>Builds a library hash where a unique dirname is mapped to each library</li>
     * <li>Crawls the ordering and builds the projects upstream</li>
     * </ol>
     * <p>
     * <ul>
     * <li>Constraints: not thread safe</li>
     * <li>Side effects: writes new directories to projectRoot dir</li>
     * </ul>
     *
     * @param androidLibraryGraph graph of AndroidLibraries, built in topological order
     * @return true on success, false on failure
     */
    @Override
    public boolean buildProjects(final AndroidLibraryGraph androidLibraryGraph, final boolean forceCreation, final Callback<Progress> progressCallback) {
        // Only aar libraries become projects; keeping topological order means each library's aar
        // dependencies are created before it, so their names are already in _libraryToProjectName.
        List<AndroidLibrary> libraries = Lists.newArrayList(Iterables.filter(androidLibraryGraph.getTopologicalSort(), AndroidLibraryGraph.ONLY_AAR_LIBRARIES));

        try {
            // kit-libs is wiped first so getUniquePath sees no leftovers from an earlier run; if
            // the wipe fails, the run goes on and clashing names get a suffix.
            clean(_projectRoot);

            final ProjectProperties projectProperties = ProjectProperties.getUserProjectProperties(new File(_projectRoot, PROJECT_PROPERTIES_FILE));

            // remove existing kits from project properties
            projectProperties.removeKits();

            final int targetPlatform = projectProperties.getTargetPlatform();

            for (final AndroidLibrary androidLibrary : libraries) {
                createAndroidLibrary(androidLibrary,
                        androidLibraryGraph.getTransitiveJarDependencies(androidLibrary),
                        androidLibraryGraph.getDirectAarDependencies(androidLibrary),
                        targetPlatform);
            }

            // Must run after the loop, because it needs the project name given to every library.
            projectProperties.configureApp(androidLibraryGraph.getRootLibraries(), _libraryToProjectName);
            return true;
        } catch (final Exception e) {
            DeveloperTools.logE("Failed to expand dependencies; ", e);
            return false;
        }
    }

    /**
     * Handle a single aar dependency by expanding it to a concrete project.
     *
     * <ul>
     * <li>Constraints: not thread safe</li>
     * <li>Side effects: writes project files to projects directory</li>
     * </ul>
     */
    private void createAndroidLibrary(final AndroidLibrary androidLibrary,
                                      final Iterable<AndroidLibrary> jarDependencies,
                                      final Iterable<AndroidLibrary> aarDependencies,
                                      final int targetPlatform) throws Exception {
        // The name is recorded before the project is built, so ProjectBuilder can look up this
        // library and the ones created before it.
        final String libraryIdentifier = getUniquePath(_projectRoot, androidLibrary.name);
        _libraryToProjectName.put(androidLibrary.name, libraryIdentifier);
        new ProjectBuilder().createProject(androidLibrary, new File(makeKitLibsPath(_projectRoot), libraryIdentifier), _projectRoot, targetPlatform, jarDependencies, aarDependencies, _libraryToProjectName);
    }

    private static File makeKitLibsPath(File projectRoot) {
        return new File(projectRoot, "kit-libs");
    }

    private static void clean(File projectRoot) {
        try {
            FileUtils.deleteAndRemakeFolder(makeKitLibsPath(projectRoot));
        } catch (IOException e) {
            DeveloperTools.logD("Couldn't remove the kit-libs folder");
        }
    }

    /**
     * Picks the first free directory name under kit-libs: "name", then "name_1", "name_2" and so
     * on. For example, if both "core" and "core_1" exist, it returns "core_2".
     */
    private static String getUniquePath(final File rootDirectory, final String dependencyName) {
        String uniqueDirectory;
        int extender = 1;
        uniqueDirectory = dependencyName;
        File potentialDirectory = new File(makeKitLibsPath(rootDirectory), uniqueDirectory);
        // check for clash
        while (potentialDirectory.exists()) {
            uniqueDirectory = (dependencyName + "_" + (extender++));
            potentialDirectory = new File(makeKitLibsPath(rootDirectory), uniqueDirectory);
        }
        return uniqueDirectory;
    }
}
