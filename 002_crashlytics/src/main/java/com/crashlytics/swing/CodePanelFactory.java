/*
 * Builds accordion panels that wrap a scrollable code pane, filled either from a CodeChange under
 * its pretty title or from a plain title and text. Each panel gets two headers over accordion
 * background icons. The collapsed header has an east arrow and secondary text color, and the
 * expanded header has a bold title, a south arrow and primary text color. The 300-pixel minimum
 * height set on the code pane is what CollapsiblePanel reads as its expanded content height.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.ide.app.AppTable;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.EtchedBorder;

public class CodePanelFactory {
  private static final int CODE_PANE_SIZE = 300;
  public static final ImageIcon ACCORDION_EXPANDED = Resources.createIcon(
      "resources/controls/control.accordion.header.expanded.png");
  public static final ImageIcon ACCORDION_CONTRACTED = Resources.createIcon(
      "resources/controls/control.accordion.header.collapsed.png");
  public static final ImageIcon ARROW_EAST = Resources.createIcon("resources/controls/control.arrow.east.png");
  public static final ImageIcon ARROW_SOUTH = Resources.createIcon("resources/controls/control.arrow.south.png");

  /**
   * Create an accordion panel with base code contents.
   */
  public static CollapsiblePanel create(CodeChange changes, boolean enableCopy)
      throws IOException {
    // Both public builders pass the shared table background image, but createCodePane applies it
    // only when the Fabric property is off.
    BufferedImage backgroundImage = AppTable.IMG_TABLE_BG;
    return create(changes.getPrettyTitle(), changes, UiConstants.INSTRUCTION_FONT_CODE_PANEL, backgroundImage,
        CODE_PANE_SIZE, enableCopy);
  }

  public static CollapsiblePanel createWithJustText(String title, String contents, boolean enableCopy) {
    BufferedImage backgroundImage = AppTable.IMG_TABLE_BG;
    ScrollableCodePane codePane = createCodePane(backgroundImage, CODE_PANE_SIZE, enableCopy);
    codePane.setContent(contents);
    JLabel collapsedLabel = createCollapsedLabel(title);
    JLabel expandedLabel = createExpandedLabel(title);
    return new CollapsiblePanel(collapsedLabel, expandedLabel, codePane);
  }

  private static CollapsiblePanel create(String title, CodeChange changes, Font font,
                                         BufferedImage backgroundImage, int codePaneSize, boolean enableCopy)
      throws IOException {
    ScrollableCodePane codePane = createCodePane(backgroundImage, codePaneSize, enableCopy);
    // Filling the pane from the CodeChange is what can throw IOException; the header labels are
    // built only after it succeeds.
    codePane.setContent(changes);
    JLabel collapsedLabel = createCollapsedLabel(title);
    JLabel expandedLabel = createExpandedLabel(title);
    return new CollapsiblePanel(collapsedLabel, expandedLabel, codePane);
  }

  private static JLabel createCollapsedLabel(String title) {
    // The title is wrapped in HTML so the label renders it as markup; the expanded variant wraps
    // it in bold as well.
    return createLabel(ACCORDION_CONTRACTED, String.format("<html>%s</html>", title), ARROW_EAST,
                UiConstants.COLOR_TEXT_SECONDARY);
  }

  private static JLabel createExpandedLabel(String title) {
    return createLabel(ACCORDION_EXPANDED, String.format("<html><b>%s</b></html>", title), ARROW_SOUTH,
                UiConstants.COLOR_TEXT_PRIMARY);
  }

  private static ScrollableCodePane createCodePane(final BufferedImage backgroundImage, int codePaneSize, boolean enableCopy) {
    CodePane codePane = new CodePane(new CodePane.Config(enableCopy));
    // The pane is nested inside a WrappedCodePane and then a ScrollableCodePane. CodePane's
    // first-resize scroll looks up the WrappedCodePane ancestor and the viewport above it.
    WrappedCodePane wrapPanel = new WrappedCodePane(new BorderLayout(), codePane);
    ScrollableCodePane scrollableCodePane = new ScrollableCodePane(wrapPanel);
    scrollableCodePane.setMinimumSize(new Dimension(0, codePaneSize));

    // With Fabric off the pane gets the background image and an etched border. With it on, neither
    // is set, and CodePane sets its own background color instead.
    if (!PluginProperties.isFabricEnabled()) {
      scrollableCodePane.setBackgroundImage(backgroundImage);
      scrollableCodePane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, Color.BLACK));
    }

    return scrollableCodePane;
  }

  /**
   * The background-icon label acts as the container: a horizontal BoxLayout row with a 10-pixel
   * left gap, followed by a text label whose BorderLayout pins the arrow icon to its east edge.
   */
  private static JLabel createLabel(ImageIcon backgroundIcon, String format, ImageIcon rightAlignedIcon, Color textColor) {
    JLabel imageLayer = new JLabel(backgroundIcon);
    imageLayer.setLayout(new BoxLayout(imageLayer, BoxLayout.X_AXIS));


    JLabel text = new JLabel();
    text.setLayout(new BorderLayout());
    JLabel icon = new JLabel(rightAlignedIcon);
    text.add(icon, BorderLayout.EAST);
    text.setForeground(textColor);
    text.setAlignmentX(Component.LEFT_ALIGNMENT);
    text.setText(format);

    imageLayer.add(Box.createRigidArea(new Dimension(10, 0)));
    imageLayer.add(text);

    return imageLayer;
  }
}
