package com.crashlytics.swing;

import com.crashlytics.api.App;
import com.crashlytics.tools.ide.app.AppOrgTable;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JViewport;

/**
 * Implements the two stage mouse event for table selection.
 * Things we have to beware of:
 * 1) events occurring on "dead" space.
 * 2) short movements between down and up events.
 * 3) select app org header.
 */
public abstract class AppTableSelectionListener extends MouseAdapter implements AppSelectionListener {

  private JTable _table;
  private JComponent _header;
  private JViewport _view;

  public AppTableSelectionListener(JTable table, JComponent header, JViewport view) {
    _table = table;
    _header = header;
    _view = view;
  }

  @Override
  public void mousePressed(MouseEvent evt) {
    Point contentPoint = evt.getPoint();
    // rowAtPoint returns -1 below the last row, so such presses are ignored; only rows whose
    // first column holds an AppElement get selected.
    int row = _table.rowAtPoint(contentPoint);
    if (row == -1) {
      return;
    }

    Object data = _table.getValueAt(row, 0);
    if (!(data instanceof AppOrgTable.AppElement)) {
      // don't select non-app rows
      // don't select app org if tried to select it
      return;
    }

    // Selection happens on press so that release can confirm it by comparing against
    // getSelectedRow.
    _table.getSelectionModel().setSelectionInterval(row, row);
  }

  @Override
  public void mouseReleased(MouseEvent evt) {
    int viewOffset = _view.getViewPosition().y;
    Point contentPoint = evt.getPoint();

    // Clicks at or above the header's bottom edge, measured in view coordinates shifted by the
    // scroll offset, are ignored.
    if (contentPoint.y <= _header.getHeight() + viewOffset) {
      // dead space
      return;
    }

    int row = _table.rowAtPoint(contentPoint);

    // The release must land on the same row the press selected, so a drag onto another row opens
    // nothing.
    if (row == -1 || row != _table.getSelectedRow()) {
      return;
    }

    Object data = _table.getValueAt(row, 0);
    if (data instanceof AppOrgTable.AppElement) {
      App app = ((AppOrgTable.AppElement) data).getApp();
      onAppSelected(app);
    }
  }

  @Override
  public abstract void onAppSelected(App app);
}
