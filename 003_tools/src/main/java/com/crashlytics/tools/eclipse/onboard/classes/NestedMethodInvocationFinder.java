/*
 * Walks a Java syntax tree to find a call with a given name on a given class inside an onCreate
 * method, or else a place where one could be added. Only onCreate bodies are descended into. The
 * latest expression statement is remembered so a matching call, or the super call named by
 * parentMethod, can be tied to its statement. Results build up in the Optional fields during
 * traversal, so the getters and found checks mean something only after a node has accepted this
 * visitor.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.google.common.base.Optional;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class NestedMethodInvocationFinder extends ASTVisitor{

  private final NestedMethodInvocation _invocation;

  /**
   * Holds where a match was found: the call, the expression statement last visited before it, the
   * child of the nearest enclosing block on the path up from the call, and that block.
   */
  public class ExistingMethod {
    public ExistingMethod(MethodInvocation method, ExpressionStatement methodCallExpressionStatement,
                              ASTNode locationOfMethod, Block blockWithLocation) {
      this.method = method;
      this.locationOfMethod = locationOfMethod;
      this.blockWithLocation = blockWithLocation;
      this.methodCallExpressionStatement = methodCallExpressionStatement;
    }

    public MethodInvocation method;
    public ASTNode locationOfMethod;
    public Block blockWithLocation;
    public ExpressionStatement methodCallExpressionStatement;
  }

  /**
   * This is a single flag rather than a depth count, so the end of any method declaration clears
   * it, including one nested inside onCreate.
   */
  private boolean _inSearchedMethod = false;
  private ExpressionStatement _expressionStatement;
  private Optional<MethodDeclaration> _onCreateMethodDeclaration = Optional.absent();
  private Optional<ExpressionStatement> _previousExpressionInBlock = Optional.absent();
  private Optional<ExistingMethod> _methodInBlock = Optional.absent();
  private Optional<TypeDeclaration> _typeDeclaration = Optional.absent();
  /**
   * Like the other Optionals this starts absent, and is set only when visit(Block) runs for
   * onCreate's body.
   */
  private Optional<Block> _parentOfAddedMethod = Optional.absent();


  public NestedMethodInvocationFinder(NestedMethodInvocation invocation) {
    this._invocation = invocation;
  }

  @Override
  public boolean visit(TypeDeclaration node) {
    _typeDeclaration = Optional.of(node);
    return true;
  }

  @Override
  public boolean visit(MethodDeclaration methodDeclaration) {
    if (methodDeclaration.getName().getIdentifier().equals("onCreate")) {
      _inSearchedMethod = true;
      _onCreateMethodDeclaration = Optional.of(methodDeclaration);
    }
    // Returning false for other methods skips their bodies, so no block, statement or call outside
    // onCreate is ever visited.
    return _inSearchedMethod;
  }

  @Override
  public void endVisit(MethodDeclaration methodDeclaration) {
    if (_inSearchedMethod) {
      _inSearchedMethod = false;
    }
  }

   @Override
   public boolean visit(Block b) {
     // This matches only onCreate's own body block, which is visited before its statements, so
     // foundMethod here reflects only matches from earlier in the traversal.
     if (!foundMethod() && b.getParent() == _onCreateMethodDeclaration.orNull()) {
       _parentOfAddedMethod = Optional.of(b);
     }
     return true;
   }

  @Override
  public boolean visit(ExpressionStatement expressionStatement) {
    _expressionStatement = expressionStatement;
    return true;
  }

  @Override
  public boolean visit(MethodInvocation methodInvocation) {

    String expression = null;
    if (methodInvocation.getExpression() != null) {
      expression = methodInvocation.getExpression().toString();
    } else {
      return false;
    }
    String methodName = methodInvocation.getName().getIdentifier();
    if (methodName.equals(_invocation.methodName)) {
      // The receiver's source text is compared, so Foo.start() matches className Foo and
      // com.example.Foo.start() matches the fully qualified form.
      if (expression.equals(_invocation.className) || expression.equals(_invocation.fullyQualifiedClass)) {
        _methodInBlock = getParentBlock(methodInvocation, _expressionStatement, methodInvocation);
      }
    }
    // Returning false stops descent into the receiver and arguments, so a match nested inside
    // another call is not seen.
    return false;
  }

  /**
   * Climbs to the first enclosing Block, carrying the child on that path. For if (x) Foo.start();
   * inside a block, the location is the if statement. The result is absent when no Block encloses
   * the call.
   */
  private Optional<ExistingMethod> getParentBlock(MethodInvocation method, ExpressionStatement expression, ASTNode node) {
    ASTNode parent = node.getParent();
    if (parent == null) return Optional.absent();
    if (parent instanceof Block) {
      return Optional.of(new ExistingMethod(method, expression, node, (Block) parent));
    }
    return getParentBlock(method, expression, parent);
  }

  @Override
  public boolean visit(SuperMethodInvocation superMethodInvocation) {
    if (superMethodInvocation.getName().getIdentifier().equals(_invocation.parentMethod)) {
      // fromNullable is used because no expression statement may have been visited yet.
      _previousExpressionInBlock = Optional.fromNullable(_expressionStatement);
    }
    return false;
  }

  public boolean foundMethod() {
    return _methodInBlock.isPresent();
  }

  public boolean foundPreviousExpressionInParent() {
    return _previousExpressionInBlock.isPresent();
  }

  public Optional<ExistingMethod> getExistingMethod() {
    return _methodInBlock;
  }

  public Optional<TypeDeclaration> getTypeDeclaration() {
    return _typeDeclaration;
  }

  public Optional<Block> getParentToAddMethod() {
    return _parentOfAddedMethod;
  }

  public Optional<ExpressionStatement> getPreviousExpressionInParent() {
    return _previousExpressionInBlock;
  }

  /**
   * This needs a type, onCreate's body and the super call statement, and does not consult
   * foundMethod.
   */
  public boolean foundLocationForMethod() {
    if (_typeDeclaration.isPresent() &&
      _parentOfAddedMethod.isPresent() &&
      _previousExpressionInBlock.isPresent()) {
      return true;
    }
    return false;
  }
}
