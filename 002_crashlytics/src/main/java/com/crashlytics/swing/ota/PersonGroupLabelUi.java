/*
 * Draws a JLabel as a rounded pill: a light gray fill at 30% opacity, a colored outline, and
 * centered white text in the group font. installUI saves the label's alignments, foreground and
 * font before overriding them, and uninstallUI puts them back. The saved values live in this UI
 * object, so one instance serves a single label at a time. The size is the basic label size plus
 * padding on every side. The minimum and maximum sizes equal the preferred size, so layouts cannot
 * stretch or shrink the pill.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.UiConstants;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicLabelUI;

public class PersonGroupLabelUi extends BasicLabelUI
{
  private static final int CORNER_RADIUS = 5;
  private static final int HORIZONTAL_PADDING = 5;
  private static final int VERTICAL_PADDING = 2;
  private int _oldHorizontalAlignment;
  private int _oldVerticalAlignment;
  private Color _oldForeground;
  private Font _oldFont;

  @Override
  public void installUI(JComponent component)
  {
    super.installUI(component);

    JLabel label = (JLabel)component;
    _oldHorizontalAlignment = label.getHorizontalAlignment();
    _oldVerticalAlignment = label.getVerticalAlignment();
    _oldForeground = label.getForeground();
    _oldFont = label.getFont();

    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setVerticalAlignment(SwingConstants.CENTER);
    label.setForeground(Color.WHITE);
    label.setFont(UiConstants.DISTRIBUTION_PERSON_GROUP_FONT);
  }

  @Override
  public void uninstallUI(JComponent component)
  {
    // Values saved in installUI are restored here, so the label keeps its earlier look after the
    // UI is removed.
    super.uninstallUI(component);

    JLabel label = (JLabel)component;
    label.setHorizontalAlignment(_oldHorizontalAlignment);
    label.setVerticalAlignment(_oldVerticalAlignment);
    label.setForeground(_oldForeground);
    label.setFont(_oldFont);
  }

  @Override
  public Dimension getPreferredSize(JComponent component)
  {
    Dimension size = super.getPreferredSize(component);
    // Padding is added on both sides. For example, a 40x14 text size becomes 50x18.
    size.width += HORIZONTAL_PADDING * 2;
    size.height += VERTICAL_PADDING * 2;
    return size;
  }

  @Override
  public Dimension getMinimumSize(JComponent component)
  {
    return getPreferredSize(component);
  }

  @Override
  public Dimension getMaximumSize(JComponent component)
  {
    return getPreferredSize(component);
  }

  @Override
  public void paint(Graphics graphics, JComponent component)
  {
    JLabel label = (JLabel) component;
    // Drawing on a copy keeps the hints, color and composite set here from reaching the caller's
    // Graphics. The copy is released at the end.
    Graphics2D g2d = (Graphics2D)graphics.create();

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    // The background and outline are painted before the text so the text ends up on top.
    drawBg(g2d, label);
    drawBorder(g2d, label);

    super.paint(g2d, label);

    g2d.dispose();
  }

  private void drawBg(Graphics2D g2d, JLabel label)
  {
    Composite oldComposite = g2d.getComposite();
    // The earlier composite is restored afterwards, so the outline and text are drawn fully
    // opaque.
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
    g2d.setColor(Color.LIGHT_GRAY);
    g2d.fillRoundRect(0, 0, baseWidthFor(label), baseHeightFor(label), CORNER_RADIUS, CORNER_RADIUS);
    g2d.setComposite(oldComposite);
  }

  private void drawBorder(Graphics2D g2d, JLabel label)
  {
    g2d.setColor(UiConstants.DISTRIBUTION_PERSON_GROUP_BORDER_COLOR);
    g2d.drawRoundRect(0, 0, baseWidthFor(label), baseHeightFor(label), CORNER_RADIUS, CORNER_RADIUS);
  }

  private int baseWidthFor(JLabel label) {
    // Subtracting one keeps the outline's right and bottom edges inside the component. A 50 px
    // wide label gets an outline from x = 0 to x = 49.
    return label.getWidth() - 1;
  }

  private int baseHeightFor(JLabel label) {
    return label.getHeight() - 1;
  }
}
