/*
 * Row contract for DistributionsTable: fill the row panel, optionally paint, and report the row
 * height.
 */
package com.crashlytics.swing.ota;

import java.awt.Graphics;

import javax.swing.JPanel;

public abstract class DistributionsTableItem {

  public abstract void configureRow(JPanel item);

  public abstract void paintRow(Graphics g);

  public abstract int getRowHeight();

}
