package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPasswordField;

public class HintedPasswordField extends JPasswordField {
  /**
   * Hint painting is delegated to the same helper HintedTextField uses.
   */
  private final HintedTextField.HintedTextHelper _helper;

  /*
   * The HintedPasswordField class represents a password field that paints a hint when the field
   * is empty.
   *
   * @param hint the text of the hint to display
   * @param hintColor the color of the hint text
   * @param hintFont the font used to render the hint text
   * @param hintAlignment the alignment of the text within the hint box
   */
  public HintedPasswordField(final String hint, final Color hintColor, final Font hintFont, final int hintAlignment) {
    super();

    // Create a hinted text helper
    _helper = new HintedTextField.HintedTextHelper(this, hint, hintColor, hintFont, hintAlignment);

    // Make the password field non-opaque so the background of the text
    //  box can be changed
    this.setOpaque(false);

    HintedTextField.BorderFocusHelper borderHelper = new HintedTextField.BorderFocusHelper(this);
    // In Fabric mode the original border is kept and doesn't change on focus; otherwise the focus
    // listener switches borders.
    if (PluginProperties.isFabricEnabled()) {
      this.setBorder(borderHelper._originalBorder);
    } else
      this.addFocusListener(borderHelper);
  }

  /**
   * Sets the hint text to use when painting the textfield.
   *
   * @param hintText
   *     The String to display as the hint on the field
   */
  public void setHintText(final String hintText) {
    _helper.setHintText(hintText);
  }

  /**
   * Sets the color to use when painting the hint text.
   *
   * @param hintColor
   *     The Color object to use as the hint text color
   */
  public void setHintColor(final Color hintColor) {
    _helper.setHintColor(hintColor);
  }

  /**
   * Sets the font to use when painting the hint text.
   *
   * @param hintFont
   *     The Font used to represent the hint text
   */
  public void setHintFont(final Font hintFont) {
    _helper.setHintFont(hintFont);
  }

  /**
   * This override paints the hint text as necessary in addition to the normal password box content.
   *
   * @param g
   *     the Graphics used to paint the text area
   */

  protected void paintComponent(final Graphics g) {
    if (PluginProperties.isFabricEnabled()) {
      _helper.paintHint(g);
      super.paintComponent(g);
    } else {
      // A copy is used because its colour changes, and it is disposed below.
      final Graphics g2 = g.create();
      // Paint the text box background
      int width = getWidth() - 6;
      int height = getHeight() - 6;
      g2.setColor(getBackground());
      g2.fillRect(3, 3, width, height);
      // Paint the hint text and the text component on top of the background.
      _helper.paintHint(g2);
      super.paintComponent(g2);
      // We created this Graphics copy, so we should dispose of it when we're done.
      g2.dispose();
    }
  }
}
