/*
 * Merges the imports that the chosen kits need into a compilation unit's import list, skipping any
 * that are already there. The constructor loads the needed imports into a min-heap ordered by
 * string. visit(ImportDeclaration) records each existing import and drops heap entries that a
 * single-type import names exactly or that an on-demand import covers by package. After the whole
 * unit has been visited, endVisit(CompilationUnit) walks the existing imports in visit order and
 * inserts each smaller pending import ahead of them.
 */
package com.crashlytics.tools.eclipse.onboard;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitUtils;
import com.google.common.collect.Lists;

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
   * Polling returns the lexicographically smallest pending import, and endVisit relies on this to
   * insert in sorted order.
   */
  private PriorityQueue<String> _importStringsHeap = new PriorityQueue<String>();
  private List<ImportDeclaration> _existing = Lists.newArrayList();
  private ASTRewrite _rewrite;
  private TextEditGroup _editGroup;

  public ImportFinder(ASTRewrite rewrite, TextEditGroup editGroup, boolean hasKitsEnabled, List<Kit> kits){
    _importStringsHeap.addAll(KitUtils.importsForKits(kits, hasKitsEnabled));
    _rewrite = rewrite;
    _editGroup = editGroup;
  }

  @Override
  public boolean visit(ImportDeclaration node) {
    _existing.add(node);
    if (node.isOnDemand()) {
      // remove all kit imports already covered by this on-demand import
      Iterator<String> importsIter = _importStringsHeap.iterator();
      while (importsIter.hasNext()){
        String importString = importsIter.next();
        String packageName = truncateClass(importString); // strip classname to just package
        // For "import a.b.*;" the name is "a.b", so a pending "a.b.C" is dropped because
        // truncateClass gives "a.b"; a pending "a.b.c.D" stays.
        if (node.getName().getFullyQualifiedName().equals(packageName)) {
          importsIter.remove();
        }
      }
      return false;
    }

    // Remove imports that already exist
    _importStringsHeap.remove(node.getName().getFullyQualifiedName());
    return false;
  }

  /**
   * Returns the text before the last dot, so "a.b.C" gives "a.b"; a string without a dot gives an
   * empty string.
   */
  private static String truncateClass(String importString){
    int lastDot = importString.lastIndexOf('.');
    if (lastDot >= 0){
      return importString.substring(0, lastDot);
    }
    return "";
  }

  @Override
  public void endVisit(CompilationUnit node){
    ListRewrite listRewrite = _rewrite.getListRewrite(node, CompilationUnit.IMPORTS_PROPERTY);
    int insertAt = -1; // start at -1 because we ++ right away in the loop

    // Trace with existing imports b and d and pending a, c and e: a goes in at 0 and c is put
    // back; then c goes in at 2 and e at 4, giving a, b, c, d, e. The increment before a put-back
    // counts the existing import's slot.
    for (ImportDeclaration existingImport : _existing){
      while (!_importStringsHeap.isEmpty()){
        insertAt++;
        String importString = _importStringsHeap.poll();

        int importStringCompare = importString.compareTo(existingImport.getName().getFullyQualifiedName());
        if (importStringCompare < 0){
          insertImport(importString, listRewrite, insertAt);
        } else {
          // put the import string back on top of the heap
          _importStringsHeap.add(importString);
          break;
        }
      }
    }

    while (!_importStringsHeap.isEmpty()){
      insertAt++;
      String importString = _importStringsHeap.poll();

      insertImport(importString, listRewrite, insertAt);
    }
  }

  private void insertImport(String importString, ListRewrite listRewrite, int insertAt){
    StringBuilder newImport = new StringBuilder("import ");
    newImport.append(importString);
    newImport.append(";");
    ASTNode importPlaceholder = _rewrite.createStringPlaceholder(newImport.toString(),
                                                                 ASTNode.IMPORT_DECLARATION);
    listRewrite.insertAt(importPlaceholder, insertAt, _editGroup);
  }
}
