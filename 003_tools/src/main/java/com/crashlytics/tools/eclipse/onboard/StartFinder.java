/*
 * Edits a class's source so that its onCreate method calls start on the starter class with the
 * configured kits. While visiting, it records the enclosing type, the onCreate declaration and
 * block, the statement holding super.onCreate(...), and any existing start call, and it removes a
 * legacy Crashlytics start when kits are enabled. When onCreate ends, it either inserts a new
 * start call after super.onCreate along with kit setup, or appends missing kit arguments to the
 * existing call. Every edit goes through the shared ASTRewrite and edit group.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.api.TwitterAppDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitUtils;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.TwitterAuthCodeBlockFactory;
import com.google.common.base.Optional;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.TextEditGroup;

public class StartFinder extends ASTVisitor {

  private ASTRewrite _rewrite;
  private Optional<TwitterAppDetail> _twitterApp;
  private TextEditGroup _editGroup;
  private boolean _hasKitsEnabled;
  /**
   * Both the short and the fully qualified starter name are accepted when matching the text of an
   * existing call's receiver.
   */
  private String _startClass;
  private String _startClassFullyQualified;
  private List<Kit> _kits;

  // onCreate state and visitor methods
  private TypeDeclaration _typeDeclaration;
  /**
   * True only while inside an onCreate declaration; visit(MethodDeclaration) returns it, so the
   * bodies of other methods are not traversed.
   */
  private boolean _inOnCreate;
  private MethodDeclaration _onCreateMethodDeclaration;
  private Block _onCreateMethodBlock;
  /**
   * Holds the most recently entered expression statement. In a pre-order walk this is the
   * statement around the call now being visited, which visit(SuperMethodInvocation) and
   * removeLegacyStart depend on.
   */
  private ExpressionStatement _expressionStatement;
  private ExpressionStatement _superOnCreateExpressionStatement;
  /**
   * Holds either an existing start call found in onCreate or the placeholder created here; once it
   * is set, no further start call is inserted.
   */
  private MethodInvocation _startCall;

  public StartFinder(ASTRewrite rewrite, Optional<TwitterAppDetail> twitterApp, TextEditGroup editGroup,
                     boolean hasKitsEnabled, List<Kit> kits){
    _rewrite = rewrite;
    _twitterApp = twitterApp;
    _editGroup = editGroup;
    _hasKitsEnabled = hasKitsEnabled;
    _kits = kits;
    _startClass = OnboardingConstants.startClass(_hasKitsEnabled);
    _startClassFullyQualified = OnboardingConstants.startClassFullyQualified(_hasKitsEnabled);
  }

  @Override
  public boolean visit(TypeDeclaration node){
    _typeDeclaration = node;
    return true;
  }

  // extract onCreate node
  @Override
  public boolean visit(MethodDeclaration node){
    if (node.getName().getIdentifier().equals("onCreate")){
      _inOnCreate = true;
      _onCreateMethodDeclaration = node;
    }
    return _inOnCreate;
  }

  @Override
  public void endVisit(MethodDeclaration node){
    if (_inOnCreate){
      _inOnCreate = false;
      // if start not here yet and we find super.onCreate, insert
      if (_startCall == null && foundSuperOnCreate()){
        // The new call already carries every kit as an argument, so each kit only needs its extra
        // setup code.
        _startCall = createStartCall();
        ListRewrite lrw = _rewrite.getListRewrite(_onCreateMethodBlock, Block.STATEMENTS_PROPERTY);
        lrw.insertAfter(_startCall, _superOnCreateExpressionStatement, _editGroup);
        for (Kit kit : _kits){
          createKitCodeInjections(kit);
        }
        return; // Don't bother checking for existing Kit setup
      }
      // if start call exist and we have kits on, check for missing kits in current start call
      if (_startCall != null && _hasKitsEnabled){
        checkForKits(_startCall);
      }
    }
  }

  @Override
  public boolean visit(Block node){
    if (node.getParent() == _onCreateMethodDeclaration){
      _onCreateMethodBlock = node;
    }
    return true;
  }

  @Override
  public boolean visit(ExpressionStatement node){
    _expressionStatement = node; //keep a reference to last expression statement
    return true;
  }

  @Override
  public boolean visit(MethodInvocation node){
    // Returning false skips the arguments and any nested calls, so only the outer call of each
    // statement is examined.
    if (_inOnCreate && node.getName().getIdentifier().equals("start") &&
        node.getExpression() != null){
      String expression = node.getExpression().toString();
      if (expression.equals(_startClass) || expression.equals(_startClassFullyQualified)){
        _startCall = node;
      } else if (_hasKitsEnabled){
        removeLegacyStart(expression);
      }
    }
    return false;
  }

  @Override
  public boolean visit(SuperMethodInvocation node){
    if (node.getName().getIdentifier().equals("onCreate")){
      // Records the statement around super.onCreate(...), on the assumption that the call is that
      // statement's own expression; new start code is anchored after it.
      _superOnCreateExpressionStatement = _expressionStatement;
    }
    return false;
  }

  public boolean foundSuperOnCreate() {
    if (_superOnCreateExpressionStatement != null) {
      return true;
    }
    return false;
  }

  /**
   * In the case where more kits have been added since starter.start() was written,
   * looks for existing kits in method args and if they aren't present, adds to existing
   * start call
   */
  private void checkForKits(MethodInvocation startCall) {
    for (Kit kit : _kits) {
      // uses constructor of kit
      String kitArg = KitUtils.createConstructorArg(kit);
      String trimmed = kitArg.replaceAll("\\s","");
      boolean found = false;
huntForKitArg: if (startCall.arguments() != null) {
        for (Object arg : startCall.arguments()){
          // Whitespace is stripped from both sides, so "new K( )" matches "new K()"; the labelled
          // break leaves the if block at the first match.
          String argTrimmed = arg.toString().replaceAll("\\s","");
          if (argTrimmed.equals(trimmed)){
            found = true;
            break huntForKitArg;
          }
        }
      }
      if (!found){
        // Kit arg wasn't found in list, so we add it
        createKitCodeInjections(kit);
        ASTNode argument =
          _rewrite.createStringPlaceholder(kitArg, ASTNode.CONSTRUCTOR_INVOCATION);
        ListRewrite lrw = _rewrite.getListRewrite(startCall, MethodInvocation.ARGUMENTS_PROPERTY);
        lrw.insertLast(argument, _editGroup);
      }
    }
  }


  private void createKitCodeInjections(Kit kit){
    // Only the Twitter core kit needs extra code. This expects _typeDeclaration,
    // _onCreateMethodBlock and _superOnCreateExpressionStatement to have been set by earlier
    // visits.
    if (kit.isSameArtifact(OnboardingConstants.TWITTER_CORE_KIT)) {
      // Add keys
      ListRewrite fieldsRewrite = _rewrite.getListRewrite(_typeDeclaration,
                                                          _typeDeclaration.getBodyDeclarationsProperty());
      // When no Twitter app is present, literal placeholder text is passed to the factory in place
      // of real values.
      String key = "TWITTER_KEY"; // in event that a Twitter app is not found
      if (_twitterApp.isPresent()){
        key = _twitterApp.get().consumerKey;
      }

      ASTNode obfuscationComment =
        _rewrite.createStringPlaceholder(TwitterAuthCodeBlockFactory.getObfuscationComment(),
                                         ASTNode.FIELD_DECLARATION);
      ASTNode keyDeclaration =
        _rewrite.createStringPlaceholder(TwitterAuthCodeBlockFactory.getTwitterKeyConstant(key),
                                         ASTNode.FIELD_DECLARATION);
      String secret = "TWITTER_SECRET";
      if (_twitterApp.isPresent()){
        secret = _twitterApp.get().secret;
      }
      ASTNode secretDeclaration =
          _rewrite.createStringPlaceholder(TwitterAuthCodeBlockFactory.getTwitterSecretConstant(secret),
                                         ASTNode.FIELD_DECLARATION);
      // insertFirst puts each node at the head, so inserting in reverse leaves the comment, then
      // the key, then the secret at the top of the type body.
      fieldsRewrite.insertFirst(secretDeclaration, _editGroup);
      fieldsRewrite.insertFirst(keyDeclaration, _editGroup);
      fieldsRewrite.insertFirst(obfuscationComment, _editGroup);

      // Add onCreate initialization
      ListRewrite initRewrite = _rewrite.getListRewrite(_onCreateMethodBlock,
                                                        Block.STATEMENTS_PROPERTY);
      // Refers to the constants by the names TWITTER_KEY and TWITTER_SECRET, and is anchored after
      // the super.onCreate statement.
      String authConfig = "final TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);";
      ASTNode authConfigInit =
          _rewrite.createStringPlaceholder(authConfig, ASTNode.VARIABLE_DECLARATION_STATEMENT);
      initRewrite.insertAfter(authConfigInit, _superOnCreateExpressionStatement, _editGroup);
    }
  }
  /**
   * Creates MethodInvocation for a `[STARTER CLASS]`.start(this)
   * @return MethodInvocation
   */
  private MethodInvocation createStartCall() {
    StringBuilder start = new StringBuilder(_startClass);
    start.append(".start(this);");
    if (_hasKitsEnabled) {
      for (Kit kit : _kits) {
        String arg = new StringBuilder(", ").append(KitUtils.createConstructorArg(kit)).toString();
        // Each argument goes in before the final ");", so "S.start(this);" with kit arguments A
        // and B becomes "S.start(this, A, B);", since length minus 2 moves with each insert.
        start.insert(start.length() - 2, arg);
      }
    }
    // The string placeholder is typed as METHOD_INVOCATION so it can be held in _startCall; its
    // text is inserted as written.
    return (MethodInvocation) _rewrite.createStringPlaceholder(start.toString(), ASTNode.METHOD_INVOCATION);
  }

  /**
   * Removes legacy Crashlytics kit start call
   */
  private void removeLegacyStart(String expression) {
    String legacyClass = OnboardingConstants.LEGACY_CRASHLYTICS_KIT.getKitClass().getClassName();
    String fullyQualifiedLegacyClass = OnboardingConstants.LEGACY_CRASHLYTICS_KIT.getKitClass().getFullyQualifiedClassName();

    if (expression.equals(legacyClass) || expression.equals(fullyQualifiedLegacyClass)) {
      DeveloperTools.logD("Removing existing call to Crashlytics.start");
      // A statement inside a list, such as a block's statements, can be removed. One in a
      // single-child slot, such as an unbraced if body, is replaced with an empty block so the
      // tree stays valid.
      if (_expressionStatement.getLocationInParent().isChildListProperty()) {
        _rewrite.remove(_expressionStatement, _editGroup);
      } else {
        _rewrite.replace(_expressionStatement, _expressionStatement.getAST().newBlock(), _editGroup);
      }
    }
  }

}
