/*
 * Adds Crashlytics to an Eclipse Android project by copying the cached SDK jar into the project's
 * libs folder and building code changes for the manifest and the start activity. updateBuildSystem
 * refreshes the SDK through the SdkOnboarder before copying it. createStartCrashlyticsChange reads
 * the manifest data to find the start class and parses its compilation unit with JDT. Two AST
 * visitors then locate an import anchor and the super.onCreate call, and both insertions go into
 * one ASTRewrite whose TextEdit is flattened into offset and text insertions. Reading the manifest
 * or the start source is refused while an editor buffer for it holds unsaved changes.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.FileBasedSDK;
import com.crashlytics.tools.android.PersistedSDK;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.onboard.AndroidOnboarder;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.SdkOnboarder;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.eclipse.CrashlyticsAdtPlugin;
import com.crashlytics.tools.eclipse.EclipseIde;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.TextEditGroup;
import org.eclipse.ui.statushandlers.StatusManager;

public class EclipseOnboarder extends AndroidOnboarder {

  /**
   * Folder the SDK jar goes into; when neither this nor the capitalized variant exists, this one
   * is created.
   */
  private static final String PROJECT_LIB_DIRECTORY = "libs";
  private static final String PROJECT_LIB_DIRECTORY_CAPITALIZED = "Libs";

  /**
   * Bundle-relative folder of the template files read through FileLocator from the plugin bundle.
   */
  private static final IPath ECLIPSE_COMMON_RESOURCES =
      new Path("Common-Ide-resources").append("examples");
  private static final IPath ECLIPSE_SRC_ACTIVITY =
      ECLIPSE_COMMON_RESOURCES.append("MainActivity.java.txt");

  private static final IPath ECLIPSE_SRC_MANIFEST =
      ECLIPSE_COMMON_RESOURCES.append("AndroidManifest.xml.txt");

  /**
   * Newest JLS level the running JDT offers of the two checked, chosen once at class load.
   */
  private static final int AST_JLS_VERSION;
  static {
    int jls = AST.JLS3;
    try {
      // Looked up by reflection so the class still loads against a JDT whose AST lacks JLS4; the
      // JLS3 fallback then stays in effect.
      Field jls4 = AST.class.getField("JLS4");
      // JLS4 is a static field, so the object argument is ignored.
      jls = jls4.getInt(AST.class);
    } catch (Exception e) {
      DeveloperTools.logD("Crashlytics Onboarding Parser: "
          + "No JLS4 field, using JLS3");
    }
    AST_JLS_VERSION = jls;
  }

  // TODO: This should be an interface thing, instead of each implementation running it separately.
  private class StartFinder extends ASTVisitor {
    /**
     * Last super.onCreate(...) call met during traversal; null when none is found, which
     * createStartCrashlyticsInOnCreate turns into an OnboardException.
     */
    SuperMethodInvocation _superOnCreateNode;

    @Override
    public boolean visit(MethodDeclaration node) {
      // Returning false skips the body of every method not named onCreate, so only super calls
      // inside onCreate methods are recorded.
      return (node.getName().getIdentifier().equals("onCreate"));
    }

    @Override
    public boolean visit(SuperMethodInvocation node) {
      if (node.getName().getIdentifier().equals("onCreate")) _superOnCreateNode = node;
      // The call's arguments are not searched further.
      return false;
    }
  }

  // TODO: This should be an interface thing, instead of each implementation running it separately.
  private class ImportFinder extends ASTVisitor {
    /**
     * Set once an import already brings in com.crashlytics.android.Crashlytics; every later import
     * is then ignored.
     */
    boolean _found = false;
    /**
     * Import before which createImportRewrite places the new one. It starts as the first import
     * and moves to a later import sorting after the Crashlytics name only while it still sorts
     * before that name. Trace: with android.app.Activity, android.os.Bundle and java.util.List it
     * ends at java.util.List. If nothing sorts after the name, it stays at the first import.
     */
    ImportDeclaration _insertAfter;

    @Override
    public boolean visit(ImportDeclaration node) {
      if (_found) return false;
      if (matchesCrashlytics(node)) {
        _found = true;
      } else {
        if (_insertAfter == null) {
          _insertAfter = node;
        } else {
          String prevName = _insertAfter.getName().getFullyQualifiedName();
          String currentName = node.getName().getFullyQualifiedName();
          // Insert the Crashlytics import sorted alphabetically.
          if (prevName.compareTo("com.crashlytics.android.Crashlytics") < 0
              && currentName.compareTo("com.crashlytics.android.Crashlytics") > 0) {
            _insertAfter = node;
          }
        }
      }
      // Imports have no children worth visiting.
      return false;
    }

    private boolean matchesCrashlytics(ImportDeclaration node) {
      String fqn = node.getName().getFullyQualifiedName();
      // Either the on-demand import of the com.crashlytics.android package or the single-type
      // import of Crashlytics counts as already present.
      if (node.isOnDemand() && fqn.equals("com.crashlytics.android")) {
        return true;
      } else if (!node.isOnDemand() && fqn.equals("com.crashlytics.android.Crashlytics")) {
        return true;
      }
      return false;
    }

  }

  private final IdeProject _ideProject;
  /**
   * JDT view of the project, resolved once in the constructor; every workspace lookup below goes
   * through it.
   */
  private final IJavaProject _javaProject;
  private final EclipseIde _ide;

  /**
   * Refreshes the cached SDK and owns the SDKManager used for copying it into the project.
   */
  private SdkOnboarder _sdkOnboarder;

  public EclipseOnboarder(IdeProject proj, SDKManager sdkManager, Organization org, EclipseIde eclipseIde)
      throws IOException {
    // The same API key goes to the base class and to the SDK onboarder.
    super(org.getApiKey());
    _ide = eclipseIde;
    _ideProject = proj;
    _javaProject = _ide.getJavaProject(proj);
    _sdkOnboarder = new SdkOnboarder(org.getApiKey(), sdkManager);
  }

  /**
   * Updates the cached Crashlytics SDK and copies it into the current project.
   * If the project already has an SDK jar, it is removed from the build path first;
   * otherwise the jar is placed in the project's libs folder.
   *
   * @throws OnboardException
   */
  @Override
  public void updateBuildSystem() throws OnboardException {
    try {
      // Runs first so the cached SDK is current before it is copied into the project.
      _sdkOnboarder.updateBuildSystem();

      CrashlyticsAdtPlugin
          .log("Crashlytics has an SDK available to use in build system updates.");
      // exists() decides between first-time setup, which picks a target in a libs folder, and an
      // update, which replaces the current jar.
      PersistedSDK projectCrashlyticsSDK = _ide.getProjectCrashlyticsSDK(_ideProject);
      if (!projectCrashlyticsSDK.exists()) {
        // Set up the build path, using the libs folder
        IFolder libsDir = _javaProject.getProject().getFolder(PROJECT_LIB_DIRECTORY);
        // Prefers an existing libs, then an existing Libs, and only creates libs when neither
        // exists.
        if (!libsDir.exists()) {
          IFolder libsDirCapitalized =
              _javaProject.getProject().getFolder(PROJECT_LIB_DIRECTORY_CAPITALIZED);
          if (libsDirCapitalized.exists()) {
            libsDir = libsDirCapitalized;
          } else {
            libsDir.create(true, true, null);
          }
        }
        IFile sdkJarIFile = libsDir.getFile("crashlytics.jar");
        // File system location of the jar, not yet present, which becomes the copy target.
        java.io.File sdkJar = sdkJarIFile.getRawLocation().toFile();
        projectCrashlyticsSDK = new FileBasedSDK(sdkJar);
      } else {
        // Remove the old SDK from the build path, because we're updating it.
        IFile sdkJarIFile = getIFile(projectCrashlyticsSDK.getLocation().getAbsolutePath());
        removeFromBuildPath(_javaProject, sdkJarIFile);
      }

      // Copies the cached SDK for the selected API key to the target; false means nothing was
      // updated.
      boolean copied =
          _sdkOnboarder.getSdkManager().copyCachedSDK(getSelectedApiKey(), projectCrashlyticsSDK);
      if (copied) {
        // Refreshes the whole project tree so the workspace sees the file written outside its
        // resource API.
        _javaProject.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
        DeveloperTools
            .logD("Updated Crashlytics SDK for " + _ideProject.getName());
      } else {
        DeveloperTools
            .logD("No updates to Crashlytics SDK found for " + _ideProject.getName());
      }
    } catch (Exception e) {
      // Any failure, workspace or copy, surfaces as this one OnboardException carrying the cause.
      throw new OnboardException(
          "An Exception occurred while attempting to add Crashlytics to the build path", e);
    }
  }

  /**
   * Drops every raw classpath entry whose path matches the trailing segments of the jar's
   * location, and writes the classpath back only if one matched.
   */
  private static void removeFromBuildPath(IJavaProject javaProject, IFile jarFile)
      throws JavaModelException {
    boolean change = false;
    List<IClasspathEntry> entries = new LinkedList<IClasspathEntry>();
    IPath jarPath = jarFile.getRawLocation();
    for (IClasspathEntry entry : javaProject.getRawClasspath()) {
      IPath entryPath = entry.getPath().makeRelative();
      // Normalize the path we're comparing with the absolute jar path
      IPath relativeJarPath = jarPath.removeFirstSegments(jarPath.segmentCount()
          - entryPath.segmentCount());
      if (entryPath.equals(relativeJarPath)) {
        CrashlyticsAdtPlugin.log("Removing Crashlytics classpath entry: " + entry);
        change = true;
      } else {
        entries.add(entry);
      }
    }

    // When nothing matched, the classpath is not written at all.
    if (change) {
      javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), null);
    }
  }

  /**
   * Maps an absolute file system path to the workspace file at that location.
   */
  private static IFile getIFile(String path) {
    IWorkspace workspace = ResourcesPlugin.getWorkspace();
    IPath location = Path.fromOSString(path);
    IFile file = workspace.getRoot().getFileForLocation(location);
    return file;
  }

  /**
   * Get the default manifest and start activity code changes.
   *
   * @throws OnboardException
   */
  @Override
  public List<CodeChange> getCodeChangeDirections() throws OnboardException {

    // TODO: Lots of things could go wrong (Manifest not found, missing onCreate(), etc)
    try {
      // Two directions in fixed order, manifest first and start activity second, each built from a
      // bundled template.
      return Arrays.asList(new CodeChange[] {
          createDefaultManifestChanges(getSelectedApiKey(), "AndroidManifest.xml",
                  getDefaultManifestContents()),
          createDefaultJavaChanges("Start Activity", getDefaultJavaActivityContents()) });
    } catch (IOException e) {
      throw new OnboardException("Could not read default code change objects.", e);
    }
  }

  /**
   * Reads the bundled activity template as text; false turns off argument substitution in the
   * path.
   */
  private String getDefaultJavaActivityContents() throws IOException {
    IPath srcActivity = ECLIPSE_SRC_ACTIVITY;
    CrashlyticsAdtPlugin plugin = CrashlyticsAdtPlugin.getDefault();
    return FileUtils.streamToString(FileLocator.openStream(plugin.getBundle(), srcActivity, false));
  }

  private String getDefaultManifestContents() throws IOException {
    IPath manifest = ECLIPSE_SRC_MANIFEST;
    CrashlyticsAdtPlugin plugin = CrashlyticsAdtPlugin.getDefault();
    return FileUtils.streamToString(FileLocator.openStream(plugin.getBundle(), manifest, false));
  }

  /**
   * The manifest change targets the project's real manifest, with block changes computed by
   * _onboarder from this onboarder and the project's API key.
   */
  @Override
  protected CodeChange createManifestChange() throws OnboardException {
    try {
      EclipseCode eclipseCode =
          new EclipseCode(_javaProject.getProject().getLocation(),
                  _javaProject.getProject(), getManifestFile());
      List<CodeChange.BlockChange> changes =
          _onboarder.getChanges(this, getAndroidProject().getApiKey());
      return new CodeChange(getManifestFile().getName(), eclipseCode, changes);
    } catch (ManifestData.ManifestIOException e) {
      throw new OnboardException(e.getMessage(), e);
    } catch (IOException e) {
      throw new OnboardException(e.getMessage(), e);
    }
  }

  /**
   * Gets the string contents of the androidManifest.xml
   */
  @Override
  public String getManifestString() throws ManifestData.ManifestIOException {
    IFile manIFile = _javaProject.getProject().getFile("AndroidManifest.xml");
    // Refuses to read while an editor holds unsaved manifest edits, since getContents reads the
    // file as stored and would miss them.
    if (hasDirtyBuffer(manIFile.getFullPath(), LocationKind.IFILE)) {
      throw new ManifestData.ManifestIOException(
          "Crashlytics could not read the manifest. Has it been modified and not saved?");
    }

    try {
      // A CoreException here is reported as a general read failure.
      return FileUtils.streamToString(manIFile.getContents());
    } catch (CoreException e) {
      // Could not find the manifest file.
      throw new ManifestData.ManifestIOException("Crashlytics could not read the manifest.");
    }
  }

  @Override
  public ManifestData getManifestData() throws ManifestData.ManifestIOException {
    try {
      // Delegates to the AndroidProject from the IDE; its IOException becomes a
      // ManifestIOException.
      return getAndroidProject().getManifestData();
    } catch (IOException e) {
      throw new ManifestData.ManifestIOException(
          "Crashlytics could not retrieve the manifest data from the android project.");
    }
  }

  @Override
  public InputStream getManifestStream() throws ManifestData.ManifestIOException {
    // Built from getManifestString, so it carries the same unsaved-edit check; getBytes encodes
    // with the platform default charset.
    return new ByteArrayInputStream(getManifestString().getBytes());
  }

  @Override
  public File getManifestFile() throws ManifestData.ManifestIOException {
    try {
      return getAndroidProject().getManifestFile();
    } catch (IOException e) {
      throw new ManifestData.ManifestIOException(
          "Crashlytics could not retrieve the manifest file from the android project.");
    }
  }

  @Override
  public AndroidProject getAndroidProject() throws IOException {
    // Each call asks the IDE for the AndroidProject of _ideProject.
    return _ide.createAndroidProject(_ideProject);
  }

  @Override
  public void commitCodeChanges(List<CodeChange> changes) {
    // FIXME Change to multiple IFiles on the Android side?
    for (CodeChange change : changes) {
      // Each change is applied in its own try, so one failure is logged and shown to the user
      // while the remaining changes still run.
      try {
        change.applyChange(change.getTarget());
      } catch (Exception e) {
        CrashlyticsAdtPlugin.log(IStatus.ERROR, "Error occurred during onboard.", e);
        StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.crashlytics.tools.eclipse.core",
            "An error occurred adding Crashlytics to your project. If the problem persists, "
                + "please contact Crashlytics support.",
            e), StatusManager.SHOW);
      }
    }
  }

  @Override
  public CodeChange createStartCrashlyticsChange() throws OnboardException {
    ManifestData data;
    try {
      // The manifest data supplies the start class name.
      data = getManifestData();
    } catch (ManifestData.ManifestIOException e1) {
      throw new OnboardException(e1.getMessage(), e1);
    }
    String startClass = getStartClassName(data);
    if (startClass == null) {
      throw new OnboardException("Could not identify class from which" + " to start Crashlytics.");
    }

    IType startType = null;
    try {
      // findType may throw or return null for a missing class; both cases end in the same message.
      startType = _javaProject.findType(startClass);
    } catch (JavaModelException e) {
      throw new OnboardException("Crashlytics could not access type "
          + FileUtils.unqualifiedClassname(startClass) + " in " + _javaProject.getProject()
          .getName(), e);
    }
    if (startType == null) {
      throw new OnboardException("Crashlytics could not access type "
          + FileUtils.unqualifiedClassname(startClass) + " in " + _javaProject.getProject()
          .getName(), null);
    }
    ICompilationUnit compUnit = startType.getCompilationUnit();
    // Refuses to edit a start class whose editor holds unsaved changes.
    if (hasDirtyBuffer(compUnit.getPath(), LocationKind.IFILE)) {
        throw new OnboardException("Dirty FileBuffer for " + compUnit.getPath());
    }
    TextEdit edit = createStartCrashlyticsInOnCreate(compUnit);
    // Raw file system location of the source, used as the change target and for its display name.
    File file = compUnit.getResource().getRawLocation().toFile();
    IPath projectPath = _javaProject.getProject().getLocation();
    EclipseCode eclipseCode =
        new EclipseCode(projectPath, _javaProject.getProject(), file);
    return new CodeChange(file.getName(), eclipseCode,
        textEditToInsertions(edit));
  }

  /**
   * A MultiTextEdit contributes its direct children in order and any other edit is taken alone.
   * Every edit handled must be an InsertEdit, or the cast throws ClassCastException.
   */
  public List<CodeChange.BlockChange> textEditToInsertions(TextEdit edit) {
    List<CodeChange.BlockChange> insertions = new LinkedList<CodeChange.BlockChange>();
    // TODO: This works assuming there are ONLY insertions.
    if (edit instanceof MultiTextEdit) {
      for (TextEdit childEdit:edit.getChildren()) {
        insertions.add(editToInsertion((InsertEdit) childEdit));
      }
    } else {
      insertions.add(editToInsertion((InsertEdit) edit));
    }
    return insertions;
  }

  private CodeChange.Insertion editToInsertion(InsertEdit edit) {
    // The offset counts characters into the source the edit was computed from.
    return new CodeChange.Insertion(edit.getOffset(), edit.getText());
  }

  /**
   * Both insertions are recorded into one ASTRewrite, so the returned TextEdit holds the import
   * and the start call together, positioned against the parsed source.
   */
  public TextEdit createStartCrashlyticsInOnCreate(ICompilationUnit unit)
      throws OnboardException {

    // Uses the JLS level picked by the static initializer.
    ASTParser parser = ASTParser.newParser(AST_JLS_VERSION);
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    // set source
    parser.setSource(unit);

    // parse the source code
    CompilationUnit cUnit = (CompilationUnit) parser.createAST(null);

    // Create AST visitors

    // import com.crashlytics.android.Crashlytics import visitor

    ImportFinder importFinder = new ImportFinder();
    cUnit.accept(importFinder);
    // Needs either an existing Crashlytics import or at least one import to anchor the new one on.
    if (!importFinder._found && importFinder._insertAfter == null) {
      throw
          new OnboardException(
              "Could not automatically import com.crashlytics.android.Crashlytics into source file.");
    }

    // start Crashlytics in onCreate visitor
    StartFinder startFinder = new StartFinder();
    cUnit.accept(startFinder);
    // Without a super.onCreate call there is no anchor for the start statement.
    if (startFinder._superOnCreateNode == null) {
      throw new OnboardException("Could not find call to super.onCreate() in source file for "
          + unit.getElementName());
    }

    // Create modifications on the AST
    AST ast = cUnit.getAST();

    // Create an AST rewriter
    ASTRewrite rewrite = ASTRewrite.create(ast);

    // Groups the import and start insertions under one label.
    TextEditGroup editGroup = new TextEditGroup("Added Crashlytics.start...");

    // Create the Crashlytics import
    createImportRewrite(importFinder, rewrite, editGroup);
    // Create the Crashlytics.start() rewrite
    createStartRewrite(startFinder, rewrite, editGroup);

    TextEdit toReturn = null;
    try {
      // Turns the recorded rewrites into text edits; any failure is wrapped with the resource
      // named in the message.
      toReturn = rewrite.rewriteAST();
    } catch (Exception e) {
      throw new OnboardException("Error creating edits to source file: "
          + unit.getResource(), e);
    }
    return toReturn;
  }

  private void createStartRewrite(StartFinder finder, ASTRewrite rewrite, TextEditGroup editGroup)
      throws OnboardException {
    // Climbs from the super call to its nearest enclosing Block, the statement list the start call
    // joins.
    ASTNode block = finder._superOnCreateNode.getParent();
    while (!(block instanceof Block)) {
      block = block.getParent();
    }
    // Skips insertion when that block already starts Crashlytics, so running onboarding again adds
    // no second call.
    if (callsStartCrashlytics((Block) block)) {
      // Nothing to do. Call already exists.
      CrashlyticsAdtPlugin.log("Call to Crashlytics.start already exists");
      return;
    }
    ListRewrite lrw = rewrite.getListRewrite(block, Block.STATEMENTS_PROPERTY);
    // Inserted verbatim as source text, relying on the import added by createImportRewrite or one
    // already present.
    String placeholder = "Crashlytics.start(this);";
    ASTNode startCrashlytics = rewrite.createStringPlaceholder(placeholder,
            ASTNode.METHOD_INVOCATION);
    // Insert after the super.onCreate()
    int insertAt = 1;
    // insertAt starts at 1 and counts the statements before the super call, giving the slot right
    // after it. Example: in [super.onCreate(b), setContentView(v)] the first statement matches,
    // insertAt stays 1 and the start call lands between the two.
    boolean found = false;
    for (Object obj : lrw.getOriginalList()) {
      if (obj instanceof ExpressionStatement) {
        ExpressionStatement es = (ExpressionStatement) obj;
        // Identity match against the recorded node; it succeeds only when the super call is itself
        // a whole statement of this block, otherwise found stays false.
        if (es.getExpression().equals(finder._superOnCreateNode)) {
          found = true;
          break;
        }
      }
      insertAt++;
    }
    if (!found) {
      throw new OnboardException("Unexpected null value for onCreate node.");
    }
    lrw.insertAt(startCrashlytics, insertAt, editGroup);
  }

  private void createImportRewrite(ImportFinder finder, ASTRewrite rewrite, TextEditGroup editGroup)
      throws OnboardException {
    // No import needed, do nothing
    if (finder._found) return;

    ASTNode block = null;
    if (finder._insertAfter == null) {
      throw new OnboardException("Could not find imports in source file.");
    } else {
      // The anchor import's parent is the CompilationUnit, whose imports list is rewritten.
      block = finder._insertAfter.getParent();
    }
    ListRewrite lrw = rewrite.getListRewrite(block, CompilationUnit.IMPORTS_PROPERTY);
    String placeholder = "import com.crashlytics.android.Crashlytics;";
    ASTNode importCrashlytics =
        rewrite.createStringPlaceholder(placeholder, ASTNode.IMPORT_DECLARATION);

    // Insert at the position of the matching import.
    int insertAt = 0;
    // Finds the anchor's index in the original list; inserting at that index puts the new import
    // just before the anchor. Example: anchor java.util.List at index 2 gives insertAt 2.
    for (Object obj: lrw.getOriginalList()) {
      ImportDeclaration id = (ImportDeclaration) obj;
      // Name nodes compare by identity, so this stops at the anchor's own declaration.
      if (id.getName().equals(finder._insertAfter.getName())) {
        break;
      }
      insertAt++;
    }
    lrw.insertAt(importCrashlytics, insertAt, editGroup);

  }

  /**
   * Looks only at direct statements of the block and matches each method call by its printed form,
   * so both the simple and the fully qualified Crashlytics.start count, while a call nested inside
   * another statement does not.
   */
  private boolean callsStartCrashlytics(Block block) {
    for (Object statement : block.statements()) {
      if (statement instanceof ExpressionStatement) {
        Expression expression = ((ExpressionStatement) statement).getExpression();
        if (expression.getNodeType() == ASTNode.METHOD_INVOCATION) {
          MethodInvocation method = (MethodInvocation) expression;
          String methodString = method.toString();
          if (methodString.startsWith("Crashlytics.start(")
              || methodString.startsWith("com.crashlytics.android.Crashlytics.start(")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * A missing buffer manager, no buffer for the path, or a clean buffer all count as not dirty.
   */
  private boolean hasDirtyBuffer(IPath path, LocationKind locationKind) {
    // TODO Handle this better, since there are file buffers on every Java file
    // TODO Test dirty .xml files
    IFileBufferManager fbm = null;
    try {
      fbm = FileBuffers.getTextFileBufferManager();
    } catch(IllegalStateException e) {
      CrashlyticsAdtPlugin.log(IStatus.WARNING,
          "Exception acquiring FileBufferManager: " + e.getLocalizedMessage(), null);
      // Without a buffer manager the state cannot be checked, so a warning is logged and the
      // caller proceeds.
      return false;
    }
    IFileBuffer fb = fbm.getFileBuffer(path, locationKind);
    // A null buffer means none is connected for this path.
    if (fb != null  &&  fb.isDirty()) {
        return true;
    }
    return false;
  }
}
