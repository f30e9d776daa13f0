/*
 * Merges requested imports into a compilation unit's import list. Visiting each existing import
 * removes the requested imports it already covers. When the unit's visit ends, the rest are queued
 * into the rewrite in sorted order, each one before the first existing import that sorts after it.
 * The merge depends on the unit being visited whole, so every import is seen before endVisit runs.
 */
package com.crashlytics.tools.eclipse.onboard.classes;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.text.edits.TextEditGroup;

class ImportFinder extends ASTVisitor {

  /**
   * A String min-heap, so poll returns the remaining imports in alphabetical order.
   */
  private PriorityQueue<String> _importStringsHeap = new PriorityQueue<String>();
  private List<ImportDeclaration> _existing = Lists.newArrayList();
  private ASTRewrite _rewrite;
  private TextEditGroup _editGroup;

  public ImportFinder(ASTRewrite rewrite, TextEditGroup editGroup, Collection<String> imports) {
    _importStringsHeap.addAll(imports);
    _rewrite = rewrite;
    _editGroup = editGroup;
  }

  @Override
  public boolean visit(ImportDeclaration node) {
    _existing.add(node);
    // A wildcard import covers any requested import whose package part equals its name; "a.b.*"
    // has name "a.b", which removes "a.b.C".
    if (node.isOnDemand()) {
      Iterator<String> importsIter = _importStringsHeap.iterator();
      while (importsIter.hasNext()) {
        String importString = importsIter.next();
        String packageName = truncateClass(importString);
        if (node.getName().getFullyQualifiedName().equals(packageName)) {
          importsIter.remove();
        }
      }
    } else {
      // A single-type import removes only a requested string exactly equal to it.
      _importStringsHeap.remove(node.getName().getFullyQualifiedName());
    }
    // Returning false skips the import's child nodes, which hold nothing needed here.
    return false;
  }

  private static String truncateClass(String importString) {
    int lastDot = importString.lastIndexOf('.');
    if (lastDot >= 0) {
      return importString.substring(0, lastDot);
    } else {
      // A name with no dot has no package part and yields the empty string.
      return "";
    }
  }

  @Override
  public void endVisit(CompilationUnit node) {
    ListRewrite listRewrite = _rewrite.getListRewrite(node, CompilationUnit.IMPORTS_PROPERTY);
    // Example: existing [a.X, c.Y], requested [b.Z]. At a.X, insertAt becomes 0 and b.Z sorts
    // after it, so it goes back. At c.Y, insertAt becomes 1 and b.Z sorts before it, so it is
    // inserted at 1, giving a.X, b.Z, c.Y.
    int insertAt = -1;
    for (ImportDeclaration existingImport : _existing) {
      while (!_importStringsHeap.isEmpty()) {
        insertAt++;
        String importString = _importStringsHeap.poll();
        int importStringCompare = importString.compareTo(
            existingImport.getName().getFullyQualifiedName());
        if (importStringCompare >= 0) {
          // Sorts after this existing import: put it back and move to the next one
          _importStringsHeap.add(importString);
          break;
        } else {
          insertImport(importString, listRewrite, insertAt);
        }
      }
    }

    // Imports sorting after every existing one, or all of them when the file has none, are
    // appended in order.
    while (!_importStringsHeap.isEmpty()) {
      insertAt++;
      String importString = _importStringsHeap.poll();
      insertImport(importString, listRewrite, insertAt);
    }
  }

  private void insertImport(String importString, ListRewrite listRewrite, int insertAt) {
    String placeholder = "import " + importString + ";";
    ASTNode importPlaceholder = _rewrite.createStringPlaceholder(placeholder, ASTNode.IMPORT_DECLARATION);
    listRewrite.insertAt(importPlaceholder, insertAt, _editGroup);
  }
}
