/*
 * Turns the AAR libraries of a dependency graph into Eclipse Android library projects under the
 * root project's kit-libs folder, and links them from the root project.properties. buildProjects
 * first deletes a legacy jar and asks updateNeeded whether anything is missing or stale. It then
 * clears old kit references and kit projects and calls createLibrary for each AAR library in the
 * order getTopologicalSort returns. Last, configureApp receives the library-to-project-name map
 * built up along the way. A workspace project counts as a kit only by location: its parent folder
 * must canonically equal kit-libs. If the build fails, kit references and kit projects are removed
 * again.
 */
package com.crashlytics.tools.eclipse.library;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.project.library.AndroidLibrary;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraph;
import com.crashlytics.tools.android.project.library.AndroidLibraryProject;
import com.crashlytics.tools.android.project.library.AndroidLibraryProjectInfo;
import com.crashlytics.tools.android.project.library.LibraryFactory;
import com.crashlytics.tools.android.project.library.ProjectBuilder;
import com.crashlytics.tools.android.project.library.ProjectProperties;
import com.crashlytics.tools.eclipse.onboard.EclipseWorkspaceChange;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.Progress;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/**
 * Implements LibraryFactory for one root Java project. The ProjectBuilder writes each kit's files,
 * while this class creates, configures, opens and builds the matching Eclipse projects.
 */
@SuppressWarnings("restriction")
public class EclipseLibraryFactory implements LibraryFactory {

    public static final String PREFS_FILE = "org.eclipse.jdt.core.prefs"; //$NON-NLS-1$

    private static final String RESOURCE_MANAGER_BUILDER = "com.android.ide.eclipse.adt.ResourceManagerBuilder"; //$NON-NLS-1$

    private static final String PRE_COMPILER_BUILDER = "com.android.ide.eclipse.adt.PreCompilerBuilder"; //$NON-NLS-1$

    private static final String JAVA_BUILDER = "org.eclipse.jdt.core.javabuilder"; //$NON-NLS-1$

    private static final String APK_BUILDER = "com.android.ide.eclipse.adt.ApkBuilder"; //$NON-NLS-1$

    private static final String ANDROID_NATURE = "com.android.ide.eclipse.adt.AndroidNature"; //$NON-NLS-1$

    private static final String JAVA_NATURE = "org.eclipse.jdt.core.javanature"; //$NON-NLS-1$

    /**
     * Name of the empty cache file created in each kit's bin folder before the project is opened.
     */
    private static final String JARLIST_CACHE_FILE = "jarlist.cache"; //$NON-NLS-1$

    private static final String PROJECT_PROPERTIES_FILE = "project.properties"; //$NON-NLS-1$

    private static final String SETTINGS_FILE = ".settings"; //$NON-NLS-1$

    /**
     * IDs of the ADT classpath containers that getClasspathEntries adds to each kit after its src
     * and gen folders.
     */
    private static final String ANDROID_FRAMEWORK = "com.android.ide.eclipse.adt.ANDROID_FRAMEWORK"; //$NON-NLS-1$
    private static final String ANDROID_LIBRARIES = "com.android.ide.eclipse.adt.LIBRARIES"; //$NON-NLS-1$
    private static final String ANDROID_DEPENDENCIES = "com.android.ide.eclipse.adt.DEPENDENCIES"; //$NON-NLS-1$

    /**
     * Natures given to every kit project, so Eclipse treats it as both an Android and a Java
     * project.
     */
    private static final String[] ANDROID_PROJECT_NATURES = {
            ANDROID_NATURE,
            JAVA_NATURE
    };

    /**
     * Maps each library name to the workspace project name chosen for it, which may carry a suffix
     * such as "_2". createLibrary adds entries and nothing here clears them, so createProject and
     * configureApp see every library created so far.
     */
    private final Map<String, String> _libraryToProjectName;
    private IJavaProject _project;
    private ProjectBuilder _projectBuilder;
    private File _projectDirectory;
    private File _projectPropsFile;
    private IWorkspace _workspace;
    /**
     * Root project's kit-libs folder, which removeKitProjects deletes and remakes. isKitOfProject
     * and kitIsLinkedToRoot build the same path on their own.
     */
    private File _kitsFolder;

    /**
     * All paths are taken from the root project's location at construction. The workspace and its
     * project locations are logged only for debugging.
     */
    public EclipseLibraryFactory(IJavaProject project, ProjectBuilder projectBuilder) {
        _libraryToProjectName = new HashMap<String, String>();
        _project = project;
        _projectBuilder = projectBuilder;
        _projectDirectory = project.getProject().getLocation().toFile();
        _projectPropsFile = new File(_projectDirectory, PROJECT_PROPERTIES_FILE);
        _kitsFolder = new File(_projectDirectory, "kit-libs"); //$NON-NLS-1$

        _workspace = ResourcesPlugin.getWorkspace();
        DeveloperTools.logD("Workspace: " + _workspace.getRoot().getLocation().toFile()); //$NON-NLS-1$

        for (IProject prj : _workspace.getRoot().getProjects()) {
            DeveloperTools.logD("\tProject: " + prj.getLocation().toFile()); //$NON-NLS-1$
        }
    }

    @Override
    public boolean buildProjects(AndroidLibraryGraph graph,
            boolean forceCreation,
            Callback<Progress> onProgress) {
        onProgress.call(new Progress("Creating Kit Libraries...", 0)); //$NON-NLS-1$

        // Libraries are created in this order, so when createLibrary runs, its AAR dependencies
        // already have entries in the name map.
        final List<AndroidLibrary> sortedLibraries = graph.getTopologicalSort();
        ProjectProperties rootProjectProperties = ProjectProperties.getUserProjectProperties(_projectPropsFile);

        try {
            // Runs before the update check, so the legacy jar is deleted even when no kits are
            // rebuilt.
            removeOldCrashlyticsJar(sortedLibraries);

            // forceCreation skips the check. Without it, an up-to-date workspace returns true
            // without touching any kit.
            if (!forceCreation && !updateNeeded(graph, rootProjectProperties)) {
                return true;
            }

            DeveloperTools.logD("Removing old libraries..."); //$NON-NLS-1$
            // Root references are dropped before the kit projects they point at are deleted. This
            // is the same order quietlyRemoveProjects uses.
            rootProjectProperties.removeKits();

            removeKitProjects();
        } catch (IOException e) {
            DeveloperTools.logW("Crashlytics ran into a problem cleaning up kits.", e); //$NON-NLS-1$
            return false;
        } catch (CoreException e) {
            DeveloperTools.logW("Crashlytics ran into a problem cleaning up legacy kits.", e); //$NON-NLS-1$
            return false;
        }

        try {
            DeveloperTools.logD("Building AAR Libraries..." + sortedLibraries); //$NON-NLS-1$
            // Only AAR libraries become projects; jar libraries are passed into createLibrary as
            // transitive dependencies instead.
            List<AndroidLibrary> libraries = Lists.newArrayList(Iterables.filter(sortedLibraries,
                    AndroidLibraryGraph.ONLY_AAR_LIBRARIES));
            int i = 0;

            for (AndroidLibrary lib : libraries) {
                // The denominator reserves two extra slots for linking and finishing. With 3
                // libraries it is 5, so the kits report 0, 20 and 40, linking reports 80 and the
                // end reports 100.
                int progress = (100 * i) / (libraries.size() + 2);
                onProgress.call(new Progress("Making kit (" + (i + 1) + "/" + libraries.size() + ")", progress)); //$NON-NLS-1$ //$NON-NLS-2$
                ++i;
                createLibrary(lib,
                        graph.getTransitiveJarDependencies(lib),
                        graph.getDirectAarDependencies(lib));
            }

            onProgress.call(new Progress("Linking root", ((100 * (libraries.size() + 1)) / (libraries.size() + 2)))); //$NON-NLS-1$
            // Writes the root references using the project names chosen above rather than the raw
            // library names.
            rootProjectProperties.configureApp(
                    graph.getRootLibraries(),
                    _libraryToProjectName);
            // Refreshes the root project so Eclipse picks up the project.properties and kit-libs
            // changes made through java.io.
            _project
                .getProject()
                .getProject()
                .refreshLocal(IResource.DEPTH_INFINITE, null);

            onProgress.call(new Progress("Finished... ", 100)); //$NON-NLS-1$
            return true;
        } catch (Exception ex) {
            DeveloperTools.logW(
                    "Crashlytics ran into a problem trying to create the android library projects.", ex); //$NON-NLS-1$
            quietlyRemoveProjects();
            onProgress.call(new Progress("... ", 100)); //$NON-NLS-1$
        }
        return false;
    }

    /**
     * Builds the Crashlytics kit name as groupId_artifactId with dots turned into dashes; for
     * example, group "a.b" and artifact "c" give "a-b_c". If a library has that name,
     * crashlytics.jar is force-deleted from the project's libs folder when it exists.
     */
    private void removeOldCrashlyticsJar(final List<AndroidLibrary> sortedLibraries)
            throws CoreException {
        final boolean containsOldCrashlyticsJar = Iterables.any(sortedLibraries, new Predicate<AndroidLibrary>() {
            @Override
            public boolean apply(AndroidLibrary lib) {
                final String crashlyticsSdkLibName = new StringBuilder()
                    .append(OnboardingConstants.CRASHLYTICS_KIT.getGroupId())
                    .append('_')
                    .append(OnboardingConstants.CRASHLYTICS_KIT.getArtifactId())
                    .toString().replace('.', '-');
                return crashlyticsSdkLibName.equals(lib.name);
            }
        });
        if (containsOldCrashlyticsJar) {
            IFile sdkJarIFile = EclipseWorkspaceChange.getLibsDir(_project).getFile("crashlytics.jar"); //$NON-NLS-1$
            if (sdkJarIFile.exists()) {
                DeveloperTools.logD("Removing legacy Crashlytics Jar..."); //$NON-NLS-1$
                sdkJarIFile.delete(true, null);
            }
        }
    }

    /**
     * Each cleanup step catches its own IOException, so kit projects are still removed when
     * removing the references fails. Errors are logged, not thrown.
     */
    private void quietlyRemoveProjects() {
        try {
            ProjectProperties.getUserProjectProperties(_projectPropsFile).removeKits();
        } catch (IOException e) {
            DeveloperTools.logW("Crashlytics was unable to remove references.", e); //$NON-NLS-1$
        }

        try {
            removeKitProjects();
        } catch (IOException e) {
            DeveloperTools.logW("Crashlytics was unable to delete kit subfolders.", e); //$NON-NLS-1$
        }
    }

    /**
     * Returns true at the first reason found: a missing kit, a kit targeting an older platform
     * than the root, or a root AAR library with no reference. Otherwise it returns false.
     */
    private boolean updateNeeded(AndroidLibraryGraph graph, ProjectProperties rootProjectProperties)
            throws IOException {

        //check to see if there is a kit project for each dependency
        for (AndroidLibrary library : graph.getAarLibraries()) {
            if (!kitExistsInWorkspace(library)) {
                DeveloperTools.logD("Crashlytics did not find library in project: " + library); //$NON-NLS-1$
                return true;
            }

            //check to see if any kit targets an older platform than the root project
            if (anyKitHasStaleTargetPlatform(rootProjectProperties.getTargetPlatform())) {
                DeveloperTools.logD("Crashlytics found library with stale target version"); //$NON-NLS-1$
                return true;
            }
        }

        //check to see if any references need to be added to root project properties
        Set<String> references = rootProjectProperties.getReferences();
        // Only AAR root libraries need references, since jar libraries get no kit project.
        for (AndroidLibrary rootLibrary : Iterables.filter(graph.getRootLibraries(),
                AndroidLibraryGraph.ONLY_AAR_LIBRARIES)) {
            if (!kitIsLinkedToRoot(rootLibrary, references)) {
                DeveloperTools.logD("Crashlytics did not find library in root: " + rootLibrary); //$NON-NLS-1$
                return true;
            }
        }
        return false;
    }

    /**
     * Uses a prefix match, so library "foo" also counts as linked through "kit-libs/foo_2", a name
     * getUniqueName can produce.
     */
    private boolean kitIsLinkedToRoot(AndroidLibrary rootLibrary, Set<String> references) {
        final String prefix = "kit-libs/" + rootLibrary.name; //$NON-NLS-1$
        for (String referencedKit : references) {
            if (referencedKit.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A kit whose target platform cannot be read counts as stale. That forces a rebuild rather
     * than keeping a kit of unknown target.
     */
    private boolean anyKitHasStaleTargetPlatform(int targetPlatform) {
        for (IProject prj : _workspace.getRoot().getProjects()) {
            File kitFolder = prj.getLocation().toFile();
            if (isKitOfProject(kitFolder)) {
                File kitPropertiesFile = new File(kitFolder, PROJECT_PROPERTIES_FILE);
                ProjectProperties kitProperties = ProjectProperties.getKitProperties(kitPropertiesFile);
                try {
                    if (kitProperties.getTargetPlatform() < targetPlatform) {
                        return true;
                    }
                } catch (IOException e) {
                    // Treating a read failure as stale makes updateNeeded rebuild instead of
                    // failing.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans workspace projects under kit-libs for one whose kit-version.properties matches the
     * library's name, timestamp and version exactly.
     */
    private boolean kitExistsInWorkspace(AndroidLibrary library) {
        IWorkspaceRoot root = _workspace.getRoot();

        DeveloperTools.logD("Searching for kit: " + library //$NON-NLS-1$
                + " Workspace Root: " + root.getLocation().toString()); //$NON-NLS-1$

        for (IProject prj : root.getProjects()) {
            File projectRoot = prj.getLocation().toFile();
            if (!isKitOfProject(projectRoot)) {
                continue;
            }
            final File aarInfo = new File(projectRoot, "kit-version.properties"); //$NON-NLS-1$
            Optional<AndroidLibraryProjectInfo> deets = AndroidLibraryProject
                    .getKitInfo(aarInfo);
            // A kit without readable info stops the whole search with false, so updateNeeded
            // triggers a rebuild.
            if (!deets.isPresent()) {
                DeveloperTools.logD("\tCrashlytics found a kit with no info: " + projectRoot); //$NON-NLS-1$
                return false;
            }

            AndroidLibraryProjectInfo libInfo = deets.get();
            if (library.name.equals(libInfo.name)
                    && library.timestamp == libInfo.timestamp
                    && library.version.equals(libInfo.version)) {
                DeveloperTools.logD("\tKit found: " + libInfo); //$NON-NLS-1$
                return true;
            } else {
                DeveloperTools.logD("\tSearching for: " + library
                        + " non-match: " + libInfo); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return false;
    }

    /**
     * Only direct children of kit-libs qualify; a project nested deeper does not. Canonical paths
     * let different spellings of the same folder compare equal, and a failure to resolve them
     * counts as not a kit.
     */
    private boolean isKitOfProject(File projectRoot) {
        File kitLibs = new File(_projectDirectory, "kit-libs"); //$NON-NLS-1$
        try {
            boolean isChild = projectRoot.getParentFile()
                          .getCanonicalPath().equals(kitLibs.getCanonicalPath());
            if (!isChild) {
                DeveloperTools.logD("\t\tIgnored project: " + kitLibs + //$NON-NLS-1$
                        " was not the parent of " + projectRoot); //$NON-NLS-1$
            }
            return isChild;
        } catch (IOException e) {
            DeveloperTools.logE(
                    "Crashlytics was unable to resolve the canonical path of project. " + //$NON-NLS-1$
                    "Project Dir: " + projectRoot + //$NON-NLS-1$
                    " with Kit-libs:" + kitLibs, //$NON-NLS-1$
                    e);
            return false;
        }
    }

    /**
     * Collects every workspace project that isKitOfProject accepts and deletes them in one call
     * with force set. A CoreException is only logged, so the kit-libs folder is still deleted and
     * remade afterwards.
     */
    private void removeKitProjects() throws IOException {
        DeveloperTools.logD("Collecting kits to remove."); //$NON-NLS-1$
        List<IResource> projectToDelete = new LinkedList<IResource>();

        for (IProject prj : _workspace.getRoot().getProjects()) {
            File projectRoot = prj.getLocation().toFile();
            if (isKitOfProject(projectRoot)) {
                DeveloperTools.logD("\tIdentified kit to remove: " + prj.getName()); //$NON-NLS-1$
                projectToDelete.add(prj);
            } else {
                DeveloperTools.logD("\tSkipped removing project: " + prj.getName()); //$NON-NLS-1$
            }
        }

        try {
            _workspace.delete(projectToDelete.toArray(new IResource[projectToDelete.size()]),
                    true, null);
        } catch (CoreException e) {
            DeveloperTools.logW("Crashlytics was unable to remove project.", e); //$NON-NLS-1$
        }

        FileUtils.deleteAndRemakeFolder(_kitsFolder);
    }

    /**
     * Registers the library's project name first, so createProject receives a map that includes
     * this library. It then creates a closed project at kit-libs/<name>, has ProjectBuilder write
     * its files, and adds bin/jarlist.cache and .settings. Last it opens the project, sets its
     * classpath and rebuilds it with aggressiveRefresh.
     */
    public void createLibrary(AndroidLibrary lib,
            Iterable<AndroidLibrary> jarDependencies,
            Iterable<AndroidLibrary> aarDependencies)
                    throws Exception {
        DeveloperTools.logD("Creating library for aar..." + lib); //$NON-NLS-1$

        // Picks a name no workspace project uses, so leftover or unrelated projects never clash
        // with the new kit.
        String projectName = getUniqueName(_workspace, lib.name);
        _libraryToProjectName.put(lib.name, projectName);
        IPath projectPath = _project.getProject().getLocation()
                 .append(new Path("kit-libs/" + projectName)); //$NON-NLS-1$

        File srcLibsBaseDir = _project.getProject().getLocation().toFile();
        File dstLibsBaseDir = projectPath.toFile();
        DeveloperTools.logD("Kit Path: " + dstLibsBaseDir.getAbsolutePath()); //$NON-NLS-1$

        // Create the project description
        IProjectDescription projectDescription = getDescription(
                projectName,
                projectPath);

        IProject project = _workspace.getRoot().getProject(projectName);

        // Note that project is not open at this point
        project.create(projectDescription, null /* progress */);

        // Creation with a bad description can leave no project; stopping here lets buildProjects
        // roll back.
        if (!project.exists()) {
            throw new Exception(
                        "Crashlytics could not find the project to unpackage the AAR into." + //$NON-NLS-1$
                        projectDescription.getLocationURI());
        }

        // Re-reads the root properties on each call so every kit targets the root's current
        // platform.
        ProjectProperties rootProjectProperties = ProjectProperties.getUserProjectProperties(_projectPropsFile);
        final int targetPlatform = rootProjectProperties.getTargetPlatform();
        _projectBuilder.createProject(
                lib,
                dstLibsBaseDir,
                srcLibsBaseDir,
                targetPlatform,
                jarDependencies,
                aarDependencies,
                _libraryToProjectName);
        // ProjectBuilder writes files directly to disk, so a refresh is needed before Eclipse sees
        // them.
        project.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);

        // Java model handle for the new project
        IJavaProject javaProj = JavaCore.create(project);

        // create the bin folder
        File aarProj = project.getLocation().toFile();
        File binFolder = FileUtils.mkdirs(new File(aarProj, "bin")); //$NON-NLS-1$

        // start with an empty jar list cache
        File jarListCache = new File(binFolder, JARLIST_CACHE_FILE);
        // createNewFile leaves an existing file untouched and returns false, so a rerun keeps any
        // earlier cache.
        jarListCache.createNewFile();

        FileUtils.mkdirs(new File(aarProj, SETTINGS_FILE));

        if (!aarProj.exists()) {
            DeveloperTools.logD("Crashlytics could not find the generated AAR-based project: " + aarProj); //$NON-NLS-1$
        }

        // refresh the parent so the new project's files are picked up
        project.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);

        // Opened only after its files and folders exist on disk; the classpath is written after
        // this.
        project.open(null);

        javaProj.setRawClasspath(getClasspathEntries(javaProj.getPath()), null);
        aggressiveRefresh(project);
    }

    /**
     * Appends "_2", "_3" and so on until the name is free. The first suffix is 2 because i starts
     * at 1 and is incremented before use, so taken "foo" and "foo_2" give "foo_3".
     */
    private static String getUniqueName(IWorkspace ws, String initName) {
        String name = initName;
        int i = 1;
        while (ws.getRoot().getProject(name).exists()) {
            ++i;
            name = initName + "_" + i; //$NON-NLS-1$
        }
        return name;
    }

    /**
     * Closing and reopening makes Eclipse reload the project and its new classpath. The refreshes
     * pick up disk changes, and the full build then runs the builders from getDescription.
     */
    private void aggressiveRefresh(IProject project) throws Exception {
        project.close(null);
        project.open(null);

        project.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
        project.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);

        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
    }

    /**
     * The description carries both natures, a build spec and an explicit location under kit-libs
     * rather than the workspace default.
     */
    private IProjectDescription getDescription(String name, IPath path) {
        IProjectDescription description = _workspace.newProjectDescription(name);
        description.setNatureIds(ANDROID_PROJECT_NATURES);

        ICommand resourceManagerBuilder = description.newCommand();
        resourceManagerBuilder.setBuilderName(RESOURCE_MANAGER_BUILDER);

        ICommand androidPreCompilerBuilder = description.newCommand();
        androidPreCompilerBuilder.setBuilderName(PRE_COMPILER_BUILDER);

        ICommand javaBuilder = description.newCommand();
        javaBuilder.setBuilderName(JAVA_BUILDER);

        ICommand androidPackageBuilder = description.newCommand();
        androidPackageBuilder.setBuilderName(APK_BUILDER);

        // Builders run in this order: resources first, then the Android pre-compiler, then Java
        // compilation, then packaging.
        description.setBuildSpec(new ICommand[] {
                resourceManagerBuilder,
                androidPreCompilerBuilder,
                javaBuilder,
                androidPackageBuilder
        });

        description.setName(name);
        description.setLocation(path);
        return description;
    }

    /**
     * Gives src and gen as absolute source folders, then the three ADT containers.
     */
    private IClasspathEntry[] getClasspathEntries(IPath projectPath) {
        IClasspathEntry[] entries = new IClasspathEntry[5];
        // source folders followed by the ADT classpath containers
        entries[0] = JavaCore.newSourceEntry(projectPath.append("src").makeAbsolute()); //$NON-NLS-1$
        entries[1] = JavaCore.newSourceEntry(projectPath.append("gen").makeAbsolute()); //$NON-NLS-1$
        // The framework container is not exported; the library and dependency containers below are
        // exported to projects that depend on this kit.
        entries[2] = JavaCore.newContainerEntry(new Path(ANDROID_FRAMEWORK), false);
        entries[3] = JavaCore.newContainerEntry(new Path(ANDROID_LIBRARIES), true);
        entries[4] = JavaCore.newContainerEntry(new Path(ANDROID_DEPENDENCIES), true);
        return entries;
    }
}
