/*
 * Keeps a section header pinned over the top of a scrolling list. A layered pane holds the list's
 * viewport on layer 1 and a header panel on layer 2, above it. A SectionedPane supplies the header
 * component for a given point in view coordinates, and an invisible component hides the header
 * panel. The constructor fills the header for point (0, 0), and listenToScrollPane then refreshes
 * and moves it on every vertical scroll adjustment. StickyTable is the SectionedPane for a JTable
 * whose column 0 values are RowElement objects that mark which rows are section headers.
 */
package com.crashlytics.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class StickyScrollViewport {

  private JLayeredPane _layeredPane;
  private JPanel _headerPane;
  private SectionedPane _pane;

  /**
   * getHeaderPane must return a non-null component, because its visibility and preferred size are
   * read directly.
   */
  public static interface SectionedPane {
    public Component getViewport();
    public Dimension getPreferredSize();
    public Component getHeaderPane(Point point);
  }

  public StickyScrollViewport(SectionedPane pane) {
    _pane = pane;

    _headerPane = new JPanel();
    _layeredPane = new JLayeredPane();

    _layeredPane.setOpaque(false);

    // Higher layer numbers paint on top, so the header panel on layer 2 covers the viewport on
    // layer 1.
    _layeredPane.add(pane.getViewport(), new Integer(1));
    _layeredPane.add(_headerPane, new Integer(2));

    _layeredPane.setPreferredSize(pane.getPreferredSize());

    Component headerElement = pane.getHeaderPane(new Point(0, 0));

    _headerPane.setVisible(headerElement.isVisible());
    _headerPane.setLayout(new BorderLayout());
    _headerPane.add(headerElement);
    _headerPane.setOpaque(true);
    _headerPane.setPreferredSize(headerElement.getPreferredSize());
    // Size is set as well as preferred size because a JLayeredPane has no layout manager by
    // default, so its children keep whatever size they are given.
    _headerPane.setSize(headerElement.getPreferredSize());
    _headerPane.revalidate();
  }

  public JScrollPane listenToScrollPane(final JScrollPane scrollPane) {
    scrollPane.getVerticalScrollBar().addAdjustmentListener(
        new AdjustmentListener() {

          public void adjustmentValueChanged(AdjustmentEvent event) {
            // The view position is the top-left of the visible part of the scroll pane's view, so
            // moving the header there keeps it at the top edge as the content scrolls.
            Point pos = scrollPane.getViewport().getViewPosition();

            _headerPane.setLocation(pos);
            // The old header is removed before the new one is added, and the BorderLayout set in
            // the constructor makes the single child fill the panel.
            _headerPane.removeAll();

            Component headerElement = _pane.getHeaderPane(pos);
            
            _headerPane.setVisible(headerElement.isVisible());
            _headerPane.add(headerElement);
            _headerPane.setOpaque(true);
            _headerPane.setPreferredSize(headerElement.getPreferredSize());
            _headerPane.setSize(headerElement.getPreferredSize());
            _headerPane.revalidate();

          }
        });

    return scrollPane;
  }

  public JComponent getView() {
    return _layeredPane;
  }

  public JComponent getHeader() {
    return _headerPane;
  }

  public static class StickyTable implements SectionedPane {

    public interface RowElement {

      public boolean isHeaderRow();
    }

    /**
     * Cached rendered header for _cachedRow, rebuilt only when a different row becomes the current
     * header. _cachedHeight keeps the full height because the component's own size is overwritten
     * whenever it is cropped.
     */
    private Component _cachedHeaderPane = null;
    private int _cachedRow = -1;
    private int _cachedHeight = -1;
    private JTable _tableViewport;

    public StickyTable(JTable tableViewport) {

      _tableViewport = tableViewport;
    }

    public Component getViewport() {

      return _tableViewport;
    }

    public Dimension getPreferredSize() {

      return _tableViewport.getPreferredSize();
    }

    public Component getHeaderPane(Point point) {

      // A result of -1 means there is no row under the point, for example in an empty table.
      int row = _tableViewport.rowAtPoint(point);
      
      if(row == -1) {
        return makeInvisiblePanel();
      }

      // Looks at the row just below the top one to see whether the next section header is about to
      // push the current one out. The last row has none below it, so it looks at itself, and
      // nothing is cropped.
      int nextRow = Math.min(row + 1, _tableViewport.getRowCount() - 1);
      Object valueAtRow = _tableViewport.getModel().getValueAt(nextRow, 0);
      Component viewAtRow =
          _tableViewport.getCellRenderer(nextRow, 0).getTableCellRendererComponent(
              _tableViewport, valueAtRow, true, false, nextRow, 0);


      // Column 0 of every row read here must hold a RowElement, or this cast throws
      // ClassCastException.
      RowElement elementAtRow = (RowElement) valueAtRow;

      // Probes one rendered row height below the top. If that point already falls in the next row,
      // the next row's top lies inside the header's area.
      int newY = viewAtRow.getPreferredSize().height + point.y;

      Point pointWithOffset = new Point(point.x, newY);

      int rowAfterOffset = _tableViewport.rowAtPoint(pointWithOffset);

      Integer croppedHeight = null;

      // The next section header is pushing into view, so crop the current header
      if (rowAfterOffset == row + 1
          && elementAtRow.isHeaderRow()) {

        Rectangle rect2 = _tableViewport.getCellRect(rowAfterOffset, 0, false);

        // Example: the top is at y 100 and the next header row starts at y 120 and is 30 tall. y
        // 130 falls in row + 1, so the header is cropped to 120 - 100 = 20.
        croppedHeight = rect2.y - point.y;
      }

      row = Math.max(0, row);
      // Walks upward from the top row to the nearest header row, so rows inside a section show
      // their own section's header.
      for (int i = row; i >= 0; i--) {
        valueAtRow = _tableViewport.getModel().getValueAt(i, 0);
        elementAtRow = (RowElement) valueAtRow;

        if (elementAtRow.isHeaderRow()) {
          Component retComp = null;
          if (_cachedRow != i) {
            _cachedHeaderPane =
                _tableViewport.getCellRenderer(i, 0).getTableCellRendererComponent(
                    _tableViewport, valueAtRow, true, false, i, 0);
            _cachedHeight = _cachedHeaderPane.getPreferredSize().height;

            _cachedRow = i;
          }
          retComp = _cachedHeaderPane;

          int width = _cachedHeaderPane.getPreferredSize().width;
          int height =
              croppedHeight == null ? _cachedHeight : croppedHeight;
          Dimension headerSize = new Dimension(width, height);

          // Both sizes are set so that the header panel, which copies the preferred size, shrinks
          // with the crop.
          retComp.setSize(headerSize);
          retComp.setPreferredSize(headerSize);

          return retComp;
        }
      }

      // There is no header row at or above the top row, so nothing is pinned.
      return makeInvisiblePanel();
    }

  }

  /**
   * Callers copy this panel's visibility, so a hidden panel makes the header panel hide itself.
   */
  private static JPanel makeInvisiblePanel() {
    JPanel panel = new JPanel();
    panel.setVisible(false);
    return panel;
  }
}
