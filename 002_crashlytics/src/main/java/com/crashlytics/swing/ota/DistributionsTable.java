/*
 * Table of DistributionsTableItem rows built on AppTable; it hands row layout, painting and height
 * to each item, so header rows and distribution rows can differ in content and height.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.tools.ide.app.AppTable;

import java.awt.Graphics;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class DistributionsTable extends AppTable<DistributionsTableItem> {
  @Override
  protected Class<DistributionsTableItem> getTableClass() {
    return DistributionsTableItem.class;
  }

  @Override
  protected void configureRow(JPanel rowPanel, DistributionsTableItem item) {
    item.configureRow(rowPanel);
  }

  @Override
  protected void paintRow(Graphics g, DistributionsTableItem item) {
    item.paintRow(g);
  }

  @Override
  protected int getRowHeight(DistributionsTableItem item) {
    return item.getRowHeight();
  }
}
