/*
 * Edits a call that already exists in the source. Argument additions and removals and statements
 * to insert are only recorded until build writes them into the shared rewrite. Arguments are
 * matched by their text with all whitespace removed. build removes the matched arguments, appends
 * the added ones at the end of the argument list, and then puts the queued statements before the
 * recorded location in the block.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Optional;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.TextEditGroup;

public class ModifiablePreexistingInvocation extends EclipseModifiableInvocation {

  private final List<String> _addedArguments = new LinkedList<>();
  private final List<Object> _deletedArguments = new LinkedList<>();
  private final MethodInvocation _method;
  private final ASTRewrite _rewrite;
  private final TextEditGroup _editGroup;
  private ASTNode _parentBlock;
  private ASTNode _locationInBlock;

  public ModifiablePreexistingInvocation(ASTRewrite rewrite, TextEditGroup editGroup,
      ASTNode parentBlock, ASTNode locationInBlock, MethodInvocation method) {
    _parentBlock = parentBlock;
    _method = method;
    _locationInBlock = locationInBlock;
    _rewrite = rewrite;
    _editGroup = editGroup;
  }

  @Override
  public boolean addParameter(String parameter) {
    // Checks only the call's original arguments, so adding the same new parameter twice queues it
    // twice.
    if (this.isParameterSet(parameter)) {
      return false;
    } else {
      _addedArguments.add(parameter);
      return true;
    }
  }

  @Override
  public boolean isParameterSet(String parameter) {
    return findMatchingArguments(parameter, _method.arguments()).isPresent();
  }

  @Override
  public boolean removeParameter(String parameter) throws OnboardException {
    // Only the first argument that matches is queued for removal.
    Optional<Object> matchingArgument = findMatchingArguments(parameter, _method.arguments());
    if (matchingArgument.isPresent()) {
      _deletedArguments.add(matchingArgument.get());
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void build() {
    for (Object deletedParameter : _deletedArguments) {
      ListRewrite listRewrite = _rewrite.getListRewrite(_method, MethodInvocation.ARGUMENTS_PROPERTY);
      listRewrite.remove((ASTNode) deletedParameter, _editGroup);
    }

    for (String parameter : _addedArguments) {
      // The text is inserted verbatim as the last argument, after any removals queued above.
      ASTNode argument = _rewrite.createStringPlaceholder(parameter, ASTNode.CONSTRUCTOR_INVOCATION);
      ListRewrite listRewrite = _rewrite.getListRewrite(_method, MethodInvocation.ARGUMENTS_PROPERTY);
      listRewrite.insertLast(argument, _editGroup);
    }
    buildInsertions(_method);
  }

  public void buildInsertions(MethodInvocation invocationLocation) {
    // Each statement goes directly before the same anchor, after those inserted before it, so the
    // statements keep their order.
    for (String statement : _statements) {
      ASTNode statementPlaceholder = _rewrite.createStringPlaceholder(statement,
          ASTNode.VARIABLE_DECLARATION_STATEMENT);
      ListRewrite initRewrite = _rewrite.getListRewrite(_parentBlock,
          Block.STATEMENTS_PROPERTY);
      // The anchor is the location recorded by the finder, not the call node itself.
      initRewrite.insertBefore(statementPlaceholder, _locationInBlock, _editGroup);
    }
  }

  private Optional<Object> findMatchingArguments(String parameter, List<Object> arguments) {
    // Matching ignores every whitespace character, even inside tokens: "new Foo( a )" and
    // "newFoo(a)" both become "newFoo(a)".
    String trimmed = parameter.replaceAll("\\s", "");
    if (arguments != null) {
      for (Object arg : arguments) {
        // The argument node's toString rendering is the text that gets compared.
        if (arg.toString().replaceAll("\\s", "").equals(trimmed)) {
          return Optional.of(arg);
        }
      }
    }
    return Optional.absent();
  }

  @Override
  public boolean existed() {
    return true;
  }

  @Override
  public Optional<String> getParameter(int index) {
    final List<Object> arguments = _method.arguments();
    // An index at or past the argument count gives absent; otherwise the argument is returned as
    // its toString text.
    return (arguments == null || arguments.size() <= index)
        ? Optional.<String>absent()
        : Optional.of(arguments.get(index).toString());
  }
}
