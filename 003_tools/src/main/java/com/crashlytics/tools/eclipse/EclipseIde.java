/*
 * Adapts the shared Android IDE layer to an Eclipse workspace. It scans workspace projects for
 * open Java projects with the Android nature, wraps each non-kit one as an EclipseIdeProject, and
 * builds AndroidProject models from the standard Eclipse layout rooted at the project folder. A
 * workbench selection listener maps the user's current selection or editor position back to one of
 * those wrappers and marks it as selected. getOnboarder assembles a chain of onboarders whose
 * members depend on whether the legacy SDK or kits are being installed. refreshKits and refreshSDK
 * re-sync workspace state after files change on disk.
 */
package com.crashlytics.tools.eclipse;

import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.KitApi;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PersistedSDK;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.SDKFactory;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.onboard.ChainedOnboarder;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitPropertiesOnboarder;
import com.crashlytics.tools.android.onboard.ManifestOnboarder;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.ProguardConfigWorkspaceChange;
import com.crashlytics.tools.android.onboard.Repository;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.DataDirDeobsManager;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.crashlytics.tools.android.project.XmlBuildIdReader;
import com.crashlytics.tools.eclipse.library.IvyKitUpdater;
import com.crashlytics.tools.eclipse.onboard.EclipseClassOnboarder;
import com.crashlytics.tools.eclipse.onboard.EclipseManifestProvider;
import com.crashlytics.tools.eclipse.onboard.EclipseOnboardingConstants;
import com.crashlytics.tools.eclipse.onboard.EclipseWorkspaceChange;
import com.crashlytics.tools.ide.android.AbstractAndroidIde;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.Progress;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.actions.SelectionConverter;
import org.eclipse.jdt.internal.ui.javaeditor.JavaEditor;
import org.eclipse.jdt.internal.ui.packageview.PackageFragmentRootContainer;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;

public class EclipseIde extends AbstractAndroidIde<EclipseIdeProject> implements IdeProjectProvider {


  /**
   * Build handlers for every project come from this one factory, which is created with the shared
   * web API client when the IDE object is constructed.
   */
  EclipseBuildHandlerFactory factory = new EclipseBuildHandlerFactory(DeveloperTools.getWebApi());

    /**
     * Shows a modal open dialog and returns the chosen file, or null when the user cancels or
     * closes it. The all-files filter is switched off so only entries accepted by fileFilter are
     * offered. An absent path passes null, which leaves nothing preselected.
     */
    @Override
    public File selectFile(Component parent, String dialogTitle, FileFilter fileFilter, Optional<String> selectedFilePath) {
      File selectedFile = selectedFilePath.isPresent() ? new File(selectedFilePath.get()) : null;
      JFileChooser fileChooser = new JFileChooser();
      fileChooser.setAcceptAllFileFilterUsed(false);
      fileChooser.setDialogTitle(dialogTitle);
      fileChooser.setFileFilter(fileFilter);
      fileChooser.setSelectedFile(selectedFile);
      int result = fileChooser.showOpenDialog(parent);
      return result == JFileChooser.APPROVE_OPTION ? fileChooser.getSelectedFile() : null;
    }

    /**
     * A project qualifies only when it exists, is open and carries both the Java nature and the
     * ADT Android nature. exists and isOpen are tested first because hasNature throws for a
     * missing or closed project. A CoreException while reading natures is logged and counts as not
     * watchable.
     */
    public static boolean isWatchable(IProject proj) {
        try {
            if (proj.exists() && proj.isOpen() && proj.hasNature(JavaCore.NATURE_ID) && proj.hasNature("com.android.ide.eclipse.adt.AndroidNature")) {
                return true;
            } else {
                return false;
            }
        } catch (CoreException e) {
            CrashlyticsAdtPlugin.log(IStatus.ERROR, "Could not establish nature of " + proj.getName(), e);
            return false;
        }
    }

    /**
     * Detects the SDK by whether its main class name resolves on the project's build path, in
     * sources or libraries. A lookup failure is logged and counts as absent.
     */
    public static boolean hasCrashlytics(IJavaProject proj) {
        try {
            IType type = proj.findType("com.crashlytics.android.Crashlytics");
            if (type != null) {
                return true;
            } else {
                return false;
            }
        } catch (JavaModelException e) {
            CrashlyticsAdtPlugin.log(IStatus.ERROR, "Could not determine if " + proj.getProject().getName()
                    + " has Crashlytics", e);
            return false;
        }
    }

    /**
     * Parses project folders into AndroidProject models for createAndroidProject.
     */
    private StandardAndroidProjectFactory _projectFactory = new StandardAndroidProjectFactory();
    private SDKFactory _sdkFactory;
    /**
     * The service the selection listener is currently registered with, kept so setSelectionService
     * can unregister it later.
     */
    private ISelectionService _selectionService;
    /**
     * Used both to build the kits.properties onboarders and to update kits in refreshKits.
     */
    private final IvyKitUpdater _kitUpdater;

    public EclipseIde(File dataDir, SDKFactory sdkFactory, ReleaseNotesManager releaseNotesManager,
                      IvyKitUpdater kitUpdater, KitApi kitApi, KitAccountApi accountApi) {
        super(dataDir, releaseNotesManager, kitApi, accountApi);
        _sdkFactory = sdkFactory;
        _kitUpdater = kitUpdater;
    }

    /**
     * Rebuilds the list from the workspace on each call. Every watchable project except those
     * under a kit-libs folder is parsed into an AndroidProject so its icon and package name can be
     * captured. Parse failures surface as IOException, because createAndroidProject wraps other
     * exceptions into one, so a bad project is logged and left out rather than aborting the scan.
     */
    @Override
    protected Collection<EclipseIdeProject> currentProjects() {
        List<EclipseIdeProject> projects = new LinkedList<EclipseIdeProject>();

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        for (IProject proj : workspace.getRoot().getProjects()) {
            if (isWatchable(proj)) {
                try {
                    IJavaProject javaProj = JavaCore.create(proj);
                    if (!isKitProject(javaProj)) {
                        AndroidProject aProj = createAndroidProject(javaProj);
                        projects.add(new EclipseIdeProject(javaProj, aProj.getIcon(), aProj.getPackageName()));
                    }
                } catch (IOException e) {
                    // Can't make an android project for this java project.  Skip & continue.
                    CrashlyticsAdtPlugin.log(IStatus.ERROR, "Error processing project " + proj.getName(), e);
                }
            }
        }

        CrashlyticsAdtPlugin.log("Crashlytics detected " + projects.size() + " projects");
        return projects;
    }

    /**
     * Treats a project as a kit library when the immediate parent directory of its folder is named
     * kit-libs. For example, /ws/kit-libs/foo matches, but /ws/kit-libs/a/foo does not.
     */
    private boolean isKitProject(IJavaProject javaProj) {
        return "kit-libs".equals(javaProj.getProject().getLocation().toFile().getParentFile().getName());
    }

    /**
     * Builds the SDK record from the jar that provides the SDK class. When findCrashlyticsJar
     * finds none it returns null, and that null is handed to the factory as is.
     */
    @Override
    public PersistedSDK getProjectCrashlyticsSDK(EclipseIdeProject ideProj) {
        return _sdkFactory.createFromFile(findCrashlyticsJar(ideProj));
    }

    /**
     * Walks up the Java model from the resolved type: type, then class file, then package
     * fragment, then package fragment root, which for a library is the jar itself. Only a root
     * whose name has the expected prefix and ends in .jar counts. A class found in a source folder
     * or in a differently named jar therefore gives null. Any exception is logged and also gives
     * null.
     */
    private File findCrashlyticsJar(EclipseIdeProject ideProj) {
        IJavaProject proj = ideProj.getJavaProject();
        try {
            final IType type = proj.findType("com.crashlytics.android.Crashlytics");
            if (type != null) {
                final IJavaElement classfile = type.getParent();
                final IJavaElement packageFragment = classfile.getParent();
                final IPackageFragmentRoot packageRoot = (IPackageFragmentRoot) packageFragment.getParent();

                final String elementName = packageRoot.getElementName();

                if (elementName.startsWith("crashlytics") && elementName.endsWith(".jar")) {
                    // For a jar inside the workspace, getPath is workspace-relative rather than a
                    // filesystem path; an external jar yields an absolute path.
                    return packageRoot.getPath().toFile();
                } else {
                  return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            CrashlyticsAdtPlugin.log(IStatus.ERROR, "Could not determine if " + ideProj.getName() + " has Crashlytics", e);
            return null;
        } 
    }

    @Override
    public AndroidProject createAndroidProject(EclipseIdeProject project) throws IOException {
        return createAndroidProject(project.getJavaProject());
    }

    /**
     * Builds the model from the default Eclipse layout under the project's filesystem location.
     * IOExceptions pass through unchanged and any other exception is wrapped in one, so callers
     * only need to handle IOException.
     */
    private AndroidProject createAndroidProject(IJavaProject javaProj) throws IOException {
        try {
            return _projectFactory.create(createDefaultEclipseStructure(javaProj.getProject().getLocation().toFile()));
        } catch (IOException e) {
            // This catch comes first so an IOException is not wrapped a second time by the broader
            // catch below.
            throw e;
        } catch (Exception e) {
            throw new IOException("Could parse Android project for: " + javaProj, e);
        }
    }

    /**
     * After the base class reports that it changed the SDK, refreshes the whole project tree so
     * Eclipse sees files written outside its resource API. A failed refresh is only logged and
     * does not change the returned result.
     */
    @Override
    public boolean refreshSDK(EclipseIdeProject project, PersistedSDK sdk) throws IOException {
        final boolean result = super.refreshSDK(project, sdk);
        if (result) {
            try {
                project.getJavaProject().getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
            } catch (Exception e) {
                CrashlyticsAdtPlugin.log(IStatus.ERROR, "An exception occurred while refreshing the project", e);
            }
        }
        return result;
    }

    /**
     * Linear search over the wrappers from getProjects, comparing the underlying IProject. Returns
     * null when none matches.
     */
    @Override
    public EclipseIdeProject findProject(IProject project) {
        for (EclipseIdeProject proj : getProjects()) {
            if (proj.getJavaProject().getProject().equals(project)) return proj;
        }
        return null;
    }

    /**
     * Describes the fixed ADT layout: manifest, res and assets sit directly under the root, and
     * the data directory and properties location are derived from the root. The remaining three
     * slots are given no value: one absent Optional and two nulls.
     */
    public static AndroidProjectStructure createDefaultEclipseStructure(File projectRootDir) {
        return new AndroidProjectStructure(projectRootDir,
                                           new File(projectRootDir, "AndroidManifest.xml"),
                                           new File(projectRootDir, "res"),
                                           new File(projectRootDir, "assets"),
                                           StandardAndroidProject.getDataDirectory(projectRootDir),
                                           StandardAndroidProject.getPropertiesLoc(projectRootDir),
                                           Optional.<File>absent(),
                                           null,
                                           null);
    }

    /**
     * Moves the single listener from the old service to the new one. Passing the same service
     * again returns early, so the listener is never registered twice. Passing null only detaches
     * it.
     */
    public void setSelectionService(ISelectionService selectionService) {
        if (selectionService == _selectionService) return;
        if (_selectionService != null) {
          _selectionService.removeSelectionListener(_selectionListener);
        }
        if (selectionService != null) {
            CrashlyticsAdtPlugin.log("Adding selection service: " + selectionService);
            selectionService.addSelectionListener(_selectionListener);
        } 
        _selectionService = selectionService;
    }

    /**
     * The selection service is detached before the selected project is cleared, so a late
     * selection event cannot set a project again afterwards.
     */
    @Override
    public void dispose() {
        super.dispose();
        setSelectionService(null);
        setSelectedProject(null);
    }

    /**
     * Combines several onboarders into one ChainedOnboarder in a fixed order: manifest, then class
     * code, then either workspace build changes for the legacy SDK, or kits.properties plus an
     * optional ProGuard config when kits are enabled. If neither case holds, only the first two
     * run. Any exception while assembling is logged and gives an absent result instead of a
     * partial chain.
     */
    @Override
    public Optional<Onboarder> getOnboarder(EclipseIdeProject ideProject,
                                            Organization organization,
                                            Kit legacyKit,
                                            Repository repository,
                                            Optional<KitAccount> account,
                                            boolean hasKitsEnabled,
                                            Callback<Progress> progressIndicator) {
        // If the manifest cannot be read, the current key stays absent. The selected key is then
        // written below instead of onboarding being stopped.
        Optional<String> currentApiKey = Optional.absent();
        try {
            AndroidProject androidProject = createAndroidProject(ideProject);
            currentApiKey = Optional.fromNullable(androidProject.getApiKey());
        } catch (Exception e) {
            DeveloperTools.logW("Crashlytics was unable to retrieve API Key from manifest", e);
        }
        try {
            IJavaProject javaProject = ideProject.getJavaProject();

            ManifestProvider manifestProvider = new EclipseManifestProvider(this, ideProject, javaProject.getProject());
            String selectedApiKey = organization.getApiKey();
            SDKManager sdkManager = getSdkManager();

            List<Onboarder> onboarders = new LinkedList<Onboarder>();

            Optional<String> apiKeyToOnboard = Optional.of(selectedApiKey);
            // Example: when the manifest key equals the organization key, the manifest onboarder
            // gets an absent key and leaves the key untouched. A missing or different key is
            // passed on so it gets written.
            if (currentApiKey.isPresent() && currentApiKey.get().equals(selectedApiKey)) {
              // no need to inject the api key
              apiKeyToOnboard = Optional.absent();
            }
            onboarders.add(new ManifestOnboarder(manifestProvider,
                                                 apiKeyToOnboard,
                                                 Optional.of(legacyKit),
                                                 account,
                                                 true,
                                                 PluginProperties.isFabricEnabled()));
            onboarders.add(new EclipseClassOnboarder(manifestProvider, javaProject, legacyKit, hasKitsEnabled, account));
            // This is checked before hasKitsEnabled, so onboarding the legacy SDK takes the
            // build-file path even when kits are enabled.
            if (OnboardingConstants.LEGACY_CRASHLYTICS_KIT.isSameArtifact(legacyKit)) {
                // Only modify the build files if we're onboarding the pre-kits sdk
                onboarders.add(EclipseWorkspaceChange.getOnboarder(selectedApiKey, sdkManager, this, ideProject, javaProject));
            } else if (hasKitsEnabled) {
                if (!OnboardingConstants.LEGACY_CRASHLYTICS_KIT.isSameArtifact(legacyKit)) {
                    // This check only logs the presence of an older jar in the project's libs
                    // folder; it does not change which onboarders are added.
                    IFile sdkJarIFile = EclipseWorkspaceChange.getLibsDir(javaProject).getFile("crashlytics.jar");
                    if (sdkJarIFile.exists()) {
                        DeveloperTools.logD("Legacy Crashlytics detected when generating onboarder.");
                    }
                }

                DeveloperTools.logD("kits enabled - generating kits.properties");
                // Two updaters are built for the same kits.properties file: one through create and
                // one through createDirections. The KitPropertiesOnboarder receives both, together
                // with getLatestKit's result for this kit.
                KitUpdaterCode kitPropertiesUpdater = KitUpdaterCode.create("kits.properties",
                                                                            javaProject,
                                                                            _kitUpdater,
                                                                            progressIndicator);
                KitUpdaterCode kitPropertiesDirections = KitUpdaterCode.createDirections("kits.properties",
                                                                                         javaProject,
                                                                                         _kitUpdater,
                                                                                         progressIndicator);

                onboarders.add(new KitPropertiesOnboarder(kitPropertiesUpdater, kitPropertiesDirections, getLatestKit(legacyKit)));

                if (legacyKit.hasProguardConfiguration()) {
                    // The config is written under the project root at the kit-specific path from
                    // createProguardPath. Its contents are read from the plugin bundle by
                    // getProguardConfigurationContents.
                    File projectRoot = javaProject.getProject().getLocation().toFile();
                    File destFile = new File(projectRoot, createProguardPath(legacyKit.getPackageName()));
                    DeveloperTools.logD("Writing proguard config for kit: " + legacyKit.getPrettyName() + " to: " + destFile);
                    // Once the file is written, the project is refreshed one level deep so Eclipse
                    // notices it. A CoreException is wrapped in an IOException to fit the
                    // callback's signature.
                    ProguardConfigWorkspaceChange.Callback callback = new ProguardConfigWorkspaceChange.Callback() {
                        @Override
                        public void changeApplied() throws IOException {
                            try {
                                javaProject.getProject().refreshLocal(IResource.DEPTH_ONE, null);
                            } catch (CoreException e) {
                                throw new IOException("Error refreshing project", e);
                            }
                        }
                    };
                    onboarders.add(ProguardConfigWorkspaceChange.getOnboarder(getProguardConfigurationContents(legacyKit),
                                                                              destFile,
                                                                              Optional.of(callback)));
                }
            }

            return Optional.<Onboarder>of(new ChainedOnboarder(onboarders));
        } catch (Exception e) {
            CrashlyticsAdtPlugin.log(IStatus.ERROR,
                                     "Error creating onboarder for " + ideProject.getName(),
                                     e);
        }

        return Optional.absent();
    }

    @Override
    public void showInfo(String title, String message) {
      throw new RuntimeException("NOT IMPLEMENTED");
    }

    /**
     * Nothing is displayed here: the cause is rethrown wrapped in an unchecked exception, and the
     * title and message are dropped.
     */
    @Override
    public void showError(String title, String message, Throwable t) {
      throw new RuntimeException(t);
    }

    /**
     * Translates a workbench selection into one of the tracked projects. Tree selections use their
     * first element (a resource, a library container or a Java element). Text selections in a Java
     * editor resolve the element that encloses the caret. A selection that maps to no tracked
     * project leaves the current selection unchanged rather than clearing it.
     */
    private final ISelectionListener _selectionListener = new ISelectionListener() {
        @Override
        public void selectionChanged(IWorkbenchPart part, ISelection selection) {
            IProject selectedProject = null;

            if (selection instanceof IStructuredSelection) {

                Object element = ((IStructuredSelection) selection).getFirstElement();
                if (element instanceof IResource) {
                  selectedProject = ((IResource) element).getProject();
                } else if (element instanceof PackageFragmentRootContainer) {
                  IJavaProject jProject = ((PackageFragmentRootContainer) element).getJavaProject();
                  selectedProject = jProject.getProject();
                } else if (element instanceof IJavaElement) {
                  IJavaProject jProject = ((IJavaElement) element).getJavaProject();
                  selectedProject = jProject.getProject();
                }

            } else if (selection instanceof ITextSelection && part instanceof JavaEditor) {
              // Start: Get project root for selected file in editor

              IJavaElement element = null;
              try {
                // A failed resolve is logged as a warning and leaves the element null, so no
                // project is chosen for this event.
                element = SelectionConverter.resolveEnclosingElement((JavaEditor) part, (ITextSelection) selection);
              } catch (JavaModelException e) {
                CrashlyticsAdtPlugin.log(IStatus.WARNING, "Could not resolve selection.", e);
              }
              if (element != null) {
                // Guards against an element that reports no Java project.
                if (element.getJavaProject() != null) {
                  selectedProject = element.getJavaProject().getProject();
                }
              }

                // End: Get project root for selected file in editor
            }

            EclipseIdeProject proj = null;
            if (selectedProject != null) {
              proj = findProject(selectedProject);
            }

            if (proj != null) {
              setSelectedProject(proj);
            }
        }
    };

    @Override
    public boolean usesIntellijNaming() {
        return false;
    }

    /**
     * Debug aid that rescans the workspace and logs each project with its API key. A project whose
     * parse fails is still logged, with a null key.
     */
    public void logProjects() {
        for (EclipseIdeProject project : currentProjects()) {
            if (project != null) {
                String apiKey = null;
                try {
                  AndroidProject androidProject = createAndroidProject(project);
                  if (androidProject != null) {
                    apiKey = androidProject.getApiKey();
                  }
                } catch (IOException e) {
                  // Parse failures are logged quietly at debug level; any other exception is
                  // logged as a warning with its stack.
                  DeveloperTools.logD("Could not parse project as android project.");
                } catch (Exception e) {
                  DeveloperTools.logW("Crashlytics could not convert to android project..", e);
                }
                DeveloperTools.logD("Crashlytics found project: " +
                  project.getName() + " with api key:" + apiKey);
            }
        }
    }

    @Override
    public DataService getDataService() {
        return _dataService;
    }

    /**
     * A null project gives null. Otherwise the build id reader is built from the project's
     * resource file and handed to the manager along with the project.
     */
    @Override
    public DeobfuscationManager getDeobsManager(AndroidProject project) {
        if (project == null) return null;
        return new DataDirDeobsManager(project, XmlBuildIdReader.create(project.getResourceFile()));
    }

    @Override
    public AndroidBuildHandler getBuildHandler(AndroidProject project) {
      // A new handler is created on each call from the shared factory.
      return factory.create(project);
    }

    @Override
    protected String getProguardIncludePath() {
        return "";
    }

    /**
     * Loads the kit's ProGuard rules bundled with the plugin, located at the common Eclipse
     * ProGuard folder plus the kit-specific path. A missing resource yields an empty string rather
     * than an error.
     */
    @Override
    protected String getProguardConfigurationContents(Kit kit) {
        return iPathToString(EclipseOnboardingConstants.ECLIPSE_COMMON_PROGUARD
                                 .append(createProguardPath(kit.getPackageName())));
    }

    /**
     * Reads a plugin bundle resource into a string. Passing false to FileLocator.openStream uses
     * the path as given, without $nl$-style substitution. An IOException is logged and turns into
     * an empty string.
     */
    private String iPathToString(IPath path) {
      CrashlyticsAdtPlugin plugin = CrashlyticsAdtPlugin.getDefault();
      String pgConfiguration;

      try {
        pgConfiguration = FileUtils.streamToString(FileLocator.openStream(plugin.getBundle(),
                                                                          path,
                                                                          false));
      } catch (IOException e) {
        DeveloperTools.logW("Crashlytics could not load the file at path: " + path.toString(), e);
        pgConfiguration = "";
      }

      return pgConfiguration;
    }

    /**
     * Only projects with a kits.properties file at the project root are updated. Others complete
     * at once with true, so a project with no kits counts as already up to date.
     */
    @Override
    public ListenableFuture<Boolean> refreshKits(EclipseIdeProject project, boolean force) {
      IJavaProject javaProject = project.getJavaProject();
      File kitFile = new File(javaProject.getProject().getLocation().toFile(), "kits.properties");
      if (kitFile.exists()) {
        return _kitUpdater.update(javaProject, kitFile, force);
      } else {
        return Futures.immediateFuture(true);
      }
    }
}
