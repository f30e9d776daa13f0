/*
 * Panel that holds one CodePane and passes its size on to it whenever setSize(Dimension) is
 * called, so the code pane matches the wrapper.
 */
package com.crashlytics.swing;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class WrappedCodePane extends JPanel {

  private final CodePane _codePane;

  public WrappedCodePane(LayoutManager layoutManager, CodePane codePane) {
    super(layoutManager);
    _codePane = codePane;
    add(codePane);
  }

  @Override
  public void setSize(Dimension dim) {
    super.setSize(dim);

    _codePane.setSize(dim);
  }

  public CodePane getCodePane() {
    return _codePane;
  }
}
