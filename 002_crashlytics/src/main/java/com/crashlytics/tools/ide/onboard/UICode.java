/*
 * Shows a sequence of code edits as a preview in a CodePane's styled document. Deletions keep
 * their text and only get the deleted-text attributes. Insertions are added to the document,
 * highlighted and marked copyable. Edit positions refer to the unedited code, so _currentOffset
 * counts the characters inserted so far and shifts each later position. This works only because
 * edits must come in non-decreasing order of start. start() resets that state before a new
 * sequence.
 */
package com.crashlytics.tools.ide.onboard;

import com.crashlytics.swing.CodePane;
import com.crashlytics.tools.android.onboard.Code;

import java.io.IOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class UICode implements Code {
  private final StyledDocument _doc;
  private final AttributeSet _insertedTextAttributes;
  private final AttributeSet _deletedTextAttributes;
  private final CodePane _codePane;

  /**
   * start() does not reset this, so only the first edit ever made through this instance sets the
   * pane's start character.
   */
  private boolean _foundFirstChange = false;
  private int _minimumChangeAllowedAt;
  private int _currentOffset;

  public UICode(CodePane codePane, AttributeSet insertedText,  AttributeSet deletedText) {
    _doc = (StyledDocument) codePane.getDocument();
    _insertedTextAttributes = insertedText;
    _deletedTextAttributes = deletedText;
    _codePane = codePane;
  }

  public void delete(int start, int numCharsDeleting) throws CodeModificationException {
    if (!_foundFirstChange) {
      _foundFirstChange = true;
      // Set the start character.
      _codePane.setStartCharacter(start);
    }
    
    if (start < _minimumChangeAllowedAt) {
      throw new CodeModificationException("Code can only be manipulated in increasing order:" + start
          + " vs " + _minimumChangeAllowedAt);
    }

    // No text is removed, so the offset stays the same.
    _doc.setCharacterAttributes(start + _currentOffset, numCharsDeleting, _deletedTextAttributes, false);

    _minimumChangeAllowedAt = start;
  }

  public void insert(int start, String text) throws CodeModificationException {
    if (!_foundFirstChange) {
      _foundFirstChange = true;
      // Set the start character.
      _codePane.setStartCharacter(start);
    }
    
    if (start < _minimumChangeAllowedAt) {
      throw new CodeModificationException("Code can only be manipulated in increasing order:" + start
          + " vs " + _minimumChangeAllowedAt);
    }

    int numCharsAdded = text.length();

    try {
      _doc.insertString(start + _currentOffset, text, null);
    } catch (BadLocationException e) {
      throw new CodeModificationException("Unexpected error generating preview.", e);
    }

    // Highlight the inserted text without its surrounding whitespace
    String trimmedContent = text.trim();
    // Example: with start 10, offset 0 and text "  foo\n", the trimmed "foo" sits at index 2.
    // Highlighting then covers document positions 12 to 14, and the offset grows by 6.
    int startHighlighting = start + text.indexOf(trimmedContent) + _currentOffset;
    _doc.setCharacterAttributes(
        startHighlighting,
        trimmedContent.length(), _insertedTextAttributes, false);

    _codePane.setCopyable(startHighlighting, trimmedContent);

    _minimumChangeAllowedAt = start;
    _currentOffset += numCharsAdded;
  }

  public void start() {
    this._minimumChangeAllowedAt = 0;
    this._currentOffset = 0;
  }

  public void complete() {
  }

  @Override
  public String getCode() throws IOException {
    try {
      return _doc.getText(0, _doc.getLength() - 1);
    } catch (BadLocationException e) {
      throw new IOException("Crashlytics could not get the string for the document ", e);
    }
  }
}
