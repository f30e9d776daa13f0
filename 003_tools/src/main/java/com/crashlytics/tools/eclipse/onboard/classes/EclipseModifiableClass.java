/*
 * Loads one Java source type from an Eclipse project into a JDT syntax tree. It queues edits
 * against that tree through a single ASTRewrite and TextEditGroup, then turns the edits into
 * offset-based insertions and deletions. Each search for a nested call is cached in
 * methodSearches, and each call's edit builder is cached in methodBuilders, so repeated requests
 * for the same call share one builder. Fields are queued right away, but imports and builders are
 * only collected; they reach the rewrite when getCodeChange runs applyPendingChanges. Searches run
 * on the parsed tree, which the rewrite only records changes against, so queued edits never affect
 * later lookups.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.eclipse.onboard.EclipseCode;
import com.crashlytics.tools.eclipse.onboard.EclipseOnboardingConstants;
import com.crashlytics.tools.eclipse.utils.EclipseFileUtils;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.TextEditGroup;

public class EclipseModifiableClass implements ModifiableClass {

  private final IProject _project;
  private File _resourceLocation;
  private ASTRewrite _rewrite;
  private TextEditGroup _editGroup;
  private CompilationUnit _compUnit;
  /**
   * Search results keyed by the requested call, matched by its equals and hashCode, so each
   * distinct call is searched at most once.
   */
  private Map<NestedMethodInvocation, NestedMethodInvocationFinder> methodSearches = new HashMap<NestedMethodInvocation, NestedMethodInvocationFinder>();
  /**
   * One builder per requested call; applyPendingChanges runs build on each of them.
   */
  private Map<NestedMethodInvocation, EclipseModifiableInvocation> methodBuilders = new HashMap<NestedMethodInvocation, EclipseModifiableInvocation>();
  private IPath _projectLocation;
  /**
   * Imports requested through addImports; being a set, duplicates collapse to one.
   */
  private Set<String> _imports = new HashSet<>();
  /**
   * Priority stamped on every block change produced; flagUpgrade raises it to FORCED_UPGRADE.
   */
  private HasChange.ChangePriority _priority = HasChange.ChangePriority.NEW;
  private ClassType _classType;

  public static EclipseModifiableClass create(IJavaProject javaProject, String className, ClassType classType) throws OnboardException {
    IType startType = null;
    try {
      // Only look for this class in the context of this project (find, not search).
      startType = javaProject.findType(className);
    } catch (JavaModelException e) {
      throw new OnboardException("Crashlytics could not access type "
          + FileUtils.unqualifiedClassname(className) + " in "
          + javaProject.getProject().getName(), e);
    }
    if (startType == null) {
      throw new OnboardException("Crashlytics could not access type "
          + FileUtils.unqualifiedClassname(className) + " in "
          + javaProject.getProject().getName(), null);
    }

    ICompilationUnit iCompUnit = startType.getCompilationUnit();
    // Refuses to go on when this file has a file buffer with unsaved changes, before anything is
    // parsed.
    if (EclipseFileUtils.hasDirtyBuffer(iCompUnit.getPath(), LocationKind.IFILE)) {
      throw new OnboardException("Dirty FileBuffer for " + iCompUnit.getPath());
    }


    ASTParser parser = ASTParser.newParser(EclipseOnboardingConstants.AST_JLS_VERSION);
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    parser.setSource(iCompUnit);

    // A null progress monitor means the parse runs without progress reporting.
    CompilationUnit compUnit = (CompilationUnit)(parser.createAST(null));
    AST ast = compUnit.getAST();
    // The rewrite records changes without altering compUnit; rewriteAST later turns them into text
    // edits on the original source.
    ASTRewrite rewrite = ASTRewrite.create(ast);
    TextEditGroup editGroup = new TextEditGroup("Adding to" + className);

    // The raw location is the file on disk, whose name later becomes the CodeChange's file name.
    return new EclipseModifiableClass(javaProject.getProject(), javaProject.getProject().getLocation(),
        iCompUnit.getResource().getRawLocation().toFile(), compUnit, rewrite, editGroup, classType);
  }

  public EclipseModifiableClass(IProject project, IPath projectLocation, File resourceLocation, CompilationUnit compUnit,
      ASTRewrite rewrite, TextEditGroup editGroup, ClassType classType) {
    _project = project;
    _projectLocation = projectLocation;
    _resourceLocation = resourceLocation;
    _compUnit = compUnit;
    _rewrite = rewrite;
    _editGroup = editGroup;
    _classType = classType;
  }

  @Override
  public void addFields(ImmutableList<String> fields) throws OnboardException {
    TypeFinder finder = new TypeFinder();
    _compUnit.accept(finder);
    Optional<TypeDeclaration> typeDeclaration = finder.getTypeDeclaration();
    if (!typeDeclaration.isPresent()) {
      throw new OnboardException("Crashlytics could not find on create method.");
    }
    ListRewrite fieldsRewrite = _rewrite.getListRewrite(typeDeclaration.get(),
        typeDeclaration.get().getBodyDeclarationsProperty());
    // Inserting each string at the front in reverse order keeps the given order at the top of the
    // body; for [a, b], b goes in first, then a in front of it, giving a, b.
    for (int i = fields.size() - 1; i >= 0; i--) {
      fieldsRewrite.insertFirst(_rewrite.createStringPlaceholder(fields.get(i),
          ASTNode.FIELD_DECLARATION), _editGroup);
    }
  }

  @Override
  public Optional<ModifiableMethodInvocation> get(NestedMethodInvocation method) throws OnboardException {
    NestedMethodInvocationFinder finder = find(method);
    NestedMethodInvocationFinder.ExistingMethod methodInBlock = finder.getExistingMethod().orNull();
    // A call found in the tree is returned through its cached preexisting-call builder; a call not
    // found gives absent and registers nothing.
    return methodInBlock != null
        ? Optional.<ModifiableMethodInvocation>of(getMethod(method, methodInBlock.blockWithLocation,
            methodInBlock.locationOfMethod, methodInBlock.method))
        : Optional.<ModifiableMethodInvocation>absent();
  }

  @Override
  public ModifiableMethodInvocation create(NestedMethodInvocation method, List<String> parameters) throws OnboardException {
    NestedMethodInvocationFinder finder = find(method);
    // Three outcomes: no place to insert throws, an existing call returns its builder, and
    // otherwise a new-call builder is placed after the previous expression in the parent.
    if (!finder.foundLocationForMethod()) {
      throw new OnboardException("Crashlytics was unable to find the location to insert:" + method);
    } else if (finder.foundMethod()) {
      NestedMethodInvocationFinder.ExistingMethod methodInBlock = finder.getExistingMethod().get();
      return getMethod(method, methodInBlock.blockWithLocation, methodInBlock.locationOfMethod,
          methodInBlock.method);
    } else {
      return createMethod(method, finder.getParentToAddMethod().get(),
          finder.getPreviousExpressionInParent().get(), parameters);
    }
  }

  private ModifiableMethodInvocation getMethod(NestedMethodInvocation method, Block parentMethodBlock,
      ASTNode locationInBlock, MethodInvocation invocation) {
    // A builder already registered for this call wins, even one made by createMethod, so the block
    // and location passed here are then ignored.
    EclipseModifiableInvocation methodBuilder = methodBuilders.get(method);
    if (methodBuilder == null) {
      methodBuilder = new ModifiablePreexistingInvocation(_rewrite, _editGroup, parentMethodBlock,
          locationInBlock, invocation);
      methodBuilders.put(method, methodBuilder);
    }
    return methodBuilder;
  }

  private ModifiableMethodInvocation createMethod(NestedMethodInvocation method, ASTNode parentMethodBlock,
      ASTNode previousExpression, List<String> parameters) {
    // As in getMethod, an earlier builder for the same call is returned unchanged and the
    // parameters passed here are dropped.
    EclipseModifiableInvocation methodBuilder = methodBuilders.get(method);
    if (methodBuilder == null) {
      methodBuilder = new ModifiableMissingInvocation(_rewrite, _editGroup, parentMethodBlock,
          method, previousExpression, parameters);
      methodBuilders.put(method, methodBuilder);
    }
    return methodBuilder;
  }

  @Override
  public boolean hasMethodInvocation(NestedMethodInvocation method) {
    return find(method).foundMethod();
  }

  @Override
  public boolean deleteMethodInvocation(NestedMethodInvocation method) {
    NestedMethodInvocationFinder finder = find(method);
    // When the call is absent nothing is queued and false is returned.
    if (finder.foundMethod()) {
      NestedMethodInvocationFinder.ExistingMethod existingMethod = finder.getExistingMethod().get();
      deleteExpression(existingMethod.blockWithLocation,
          existingMethod.methodCallExpressionStatement);
      return true;
    }
    return false;
  }

  private void deleteExpression(ASTNode containerBlock, ExpressionStatement deletedExpression) {
    // Removes the whole statement holding the call from its enclosing block's statement list.
    _rewrite.getListRewrite(containerBlock, Block.STATEMENTS_PROPERTY).remove(deletedExpression,
        _editGroup);
  }

  private NestedMethodInvocationFinder find(NestedMethodInvocation method) {
    NestedMethodInvocationFinder finder = methodSearches.get(method);
    if (finder == null) {
      finder = new NestedMethodInvocationFinder(method);
      _compUnit.accept(finder);
      methodSearches.put(method, finder);
    }
    return finder;
  }

  @Override
  public void addImports(ImmutableList<String> imports) {
    _imports.addAll(imports);
  }

  protected void applyPendingChanges() throws OnboardException {
    // ImportFinder drops requested imports the file already covers and queues the rest when its
    // visit of the unit ends.
    _compUnit.accept(new ImportFinder(_rewrite, _editGroup, _imports));

    for (EclipseModifiableInvocation builder : methodBuilders.values()) {
      builder.build();
    }
  }

  @Override
  public CodeChange getCodeChange() throws OnboardException {
    applyPendingChanges();
    try {
      // The rewrite's edits are positioned against the source text as it was parsed.
      List<CodeChange.BlockChange> classChanges = textEditToBlockChanges(_rewrite.rewriteAST(),_priority);
      // EclipseCode gets the project and the file on disk so the change can be tied back to them.
      return new CodeChange(_resourceLocation.getName(), new EclipseCode(_projectLocation, _project,
          _resourceLocation), classChanges);
    } catch (Exception e) {
      // Any failure here, including a failed cast in editToBlockChange, becomes an
      // OnboardException.
      throw new OnboardException("Crashlytics could not create the edits", e);
    }
  }

  private static List<CodeChange.BlockChange> textEditToBlockChanges(TextEdit edit, HasChange.ChangePriority priority) {
    List<CodeChange.BlockChange> insertions = new LinkedList<>();
    // A MultiTextEdit root is flattened one level into its direct children; any other root becomes
    // a single change.
    if (edit instanceof MultiTextEdit) {
      for (TextEdit childEdit : edit.getChildren()) {
        insertions.add(editToBlockChange(childEdit, priority));
      }
    } else {
      insertions.add(editToBlockChange(edit, priority));
    }
    return insertions;
  }

  private static CodeChange.BlockChange editToBlockChange(TextEdit edit, HasChange.ChangePriority priority) {
    // Only DeleteEdit becomes a deletion; every other edit is cast to InsertEdit, so a different
    // edit type throws ClassCastException.
    if (edit instanceof DeleteEdit) {
      return new CodeChange.Deletion(edit.getOffset(), edit.getExclusiveEnd(), priority);
    } else {
      return new CodeChange.Insertion(edit.getOffset(), ((InsertEdit) edit).getText(),priority);
    }
  }

  @Override
  public void flagUpgrade() {
    _priority = HasChange.ChangePriority.FORCED_UPGRADE;
  }

  @Override
  public Optional<ModifiableMethodInvocation> replace(NestedMethodInvocation invocation, NestedMethodInvocation replacedMethod,
      List<String> initialParameters) throws OnboardException {
    NestedMethodInvocationFinder finder = find(replacedMethod);
    NestedMethodInvocationFinder.ExistingMethod existingMethod = finder.getExistingMethod().orNull();
    // When the old call isn't in the tree nothing is changed and absent is returned.
    if (existingMethod == null) {
      return Optional.<ModifiableMethodInvocation> absent();
    }
    deleteExpression(existingMethod.blockWithLocation,
        existingMethod.methodCallExpressionStatement);
    // Registers the new call's builder to go right after the statement being removed.
    createMethod(invocation, existingMethod.blockWithLocation,
        existingMethod.methodCallExpressionStatement, initialParameters);
    // create finds this new call's builder already registered and returns it, unless no place to
    // insert the call is found, in which case it throws.
    return Optional.<ModifiableMethodInvocation> of(create(invocation, initialParameters));
  }

  @Override
  public ClassType getClassType() {
    return _classType;
  }
}
