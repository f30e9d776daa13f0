/*
 * Stands for a call not yet in the source. Parameters are collected until build. build inserts the
 * call as a text placeholder, produced by KitUtils.createMethodInvocation, directly after the
 * previous expression in the parent block. Queued statements are then placed just before the call.
 * Parameters can only be added: removeParameter and isParameterSet always return false.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.kits.KitUtils;
import com.google.common.base.Optional;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.TextEditGroup;

public class ModifiableMissingInvocation extends EclipseModifiableInvocation {

  private final List<String> _parameters;
  private final NestedMethodInvocation _method;
  private final ASTRewrite _rewrite;
  private final TextEditGroup _editGroup;
  private final ASTNode _parentBlock;
  private final ASTNode _previousExpression;

  public ModifiableMissingInvocation(ASTRewrite rewrite, TextEditGroup editGroup, ASTNode parentBlock,
      NestedMethodInvocation method, ASTNode previousExpression, List<String> parameters) {
    _previousExpression = previousExpression;
    _method = method;
    _rewrite = rewrite;
    _editGroup = editGroup;
    _parentBlock = parentBlock;
    // Copied, so later addParameter calls leave the caller's list unchanged.
    _parameters = new LinkedList<String>(parameters);

  }

  @Override
  public boolean addParameter(String parameter) {
    _parameters.add(parameter);
    return true;
  }

  @Override
  public boolean removeParameter(String parameter) throws OnboardException {
    return false;
  }

  private MethodInvocation createMethodInvocation() {
    // The call text is produced when build runs, so every parameter added before then is included.
    return (MethodInvocation) _rewrite.createStringPlaceholder(
        KitUtils.createMethodInvocation(_method, _parameters), ASTNode.METHOD_INVOCATION);

  }

  @Override
  public boolean isParameterSet(String parameter) {
    return false;
  }

  @Override
  public void build() {
    MethodInvocation methodInvocation = createMethodInvocation();
    // The new call becomes a statement in the parent block, directly after the previous
    // expression.
    _rewrite.getListRewrite(_parentBlock, Block.STATEMENTS_PROPERTY).insertAfter(methodInvocation, _previousExpression,
        _editGroup);
    buildInsertions(methodInvocation);
  }

  public void buildInsertions(MethodInvocation invocationLocation) {
    // Each statement is inserted directly before the new call, so statements keep their order
    // and all end up above the call.
    for (String statement : this._statements) {
      ASTNode statementPlaceholder = _rewrite.createStringPlaceholder(statement,
          ASTNode.VARIABLE_DECLARATION_STATEMENT);
      ListRewrite initRewrite = _rewrite.getListRewrite(_parentBlock,
          Block.STATEMENTS_PROPERTY);
      initRewrite.insertBefore(statementPlaceholder, invocationLocation, _editGroup);
    }
  }

  @Override
  public boolean existed() {
    return false;
  }

  @Override
  public Optional<String> getParameter(int position) {
    // A position past the end gives absent; with two parameters, position 2 is absent.
    if (_parameters.size() > position) {
      return Optional.of(_parameters.get(position));
    } else {
      return Optional.absent();
    }
  }
}
