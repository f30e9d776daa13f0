/*
 * Keeps the last TypeDeclaration met in traversal order, so with several or nested types the
 * getter returns the last one visited, or absent if none.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import com.google.common.base.Optional;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class TypeFinder extends ASTVisitor{

  private Optional<TypeDeclaration> _typeDeclaration = Optional.absent();

  @Override
  public boolean visit(TypeDeclaration node) {
    _typeDeclaration = Optional.of(node);
    return true;
  }

  public Optional<TypeDeclaration> getTypeDeclaration() {
    return _typeDeclaration;
  }
}
