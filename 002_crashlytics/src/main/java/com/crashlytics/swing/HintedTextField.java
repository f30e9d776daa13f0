/*
 * A text field that draws a hint string while its document is empty and chooses its border style
 * from the PluginProperties flag. HintedTextHelper draws the hint for any JTextComponent, and the
 * field calls it from paintComponent before the normal text painting. BorderFocusHelper installs a
 * border when it is built; as a focus listener it switches to a glowing FormBorder while focused.
 * With the flag set, the field keeps a plain line border that does not change on focus. Otherwise
 * it uses the rounded FormBorder with the focus switch, and fills its own background inside a
 * 3-pixel margin.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

/**
 * A text field that paints a hint while it is empty.
 */
public class HintedTextField extends JTextField {
  private static final long serialVersionUID = 1L;

  private final HintedTextHelper _helper;

  /**
   * @param hint the text of the hint to display
   * @param hintColor the color of the hint text
   * @param hintFont the font used to render the hint text
   * @param hintAlignment a SwingConstants alignment (CENTER, LEFT, RIGHT) of the hint
   */
  public HintedTextField(final String hint, final Color hintColor, final Font hintFont, final int hintAlignment) {
    super();
    _helper = new HintedTextHelper(this, hint, hintColor, hintFont, hintAlignment);

    // Not opaque, so the background is painted here rather than by the look and feel.
    setOpaque(false);

    // The helper's constructor already installs the border, so the flagged branch below sets that
    // same border a second time.
    BorderFocusHelper borderHelper = new BorderFocusHelper(this);
    if (PluginProperties.isFabricEnabled()) {
      setBorder(borderHelper._originalBorder);
    } else {
      // Only the unflagged path listens for focus, so only there does the border switch to the
      // glow.
      addFocusListener(borderHelper);
    }
  }

  @Override
  protected void paintComponent(final Graphics g) {
    if (PluginProperties.isFabricEnabled()) {
      // The hint is drawn first, and the text painting goes on top of it.
      _helper.paintHint(g);
      super.paintComponent(g);
    } else {
      final Graphics g2 = g.create();
      g2.setColor(getBackground());
      // The fill stops 3 pixels short of every edge, inside the rounded FormBorder, so the corners
      // stay transparent; a 100x30 field is filled 94x24 at (3,3).
      g2.fillRect(3, 3, getWidth() - 6, getHeight() - 6);
      _helper.paintHint(g2);
      super.paintComponent(g2);
      g2.dispose();
    }
  }

  /**
   * Paints a hint into an empty text component.
   */
  public static class HintedTextHelper {
    private final JTextComponent _component;
    /**
     * Text, colour and font can be changed through setters that repaint; the alignment is fixed.
     */
    private String _hintText;
    private Color _hintColor;
    private Font _hintFont;
    private final int _hintAlignment;

    public HintedTextHelper(final JTextComponent component, final String hintText, final Color hintColor,
        final Font hintFont, final int hintAlignment) {
      _component = component;
      _hintText = hintText;
      _hintColor = hintColor;
      _hintFont = hintFont;
      _hintAlignment = hintAlignment;
    }

    public void setHintText(final String hintText) {
      _hintText = hintText;
      _component.repaint();
    }

    public void setHintColor(final Color hintColor) {
      _hintColor = hintColor;
      _component.repaint();
    }

    public void setHintFont(final Font hintFont) {
      _hintFont = hintFont;
      _component.repaint();
    }

    /**
     * Draws the hint, vertically centred inside the insets, while the component has no text.
     */
    public void paintHint(final Graphics g) {
      // No hint is drawn for null text or a non-empty document; a single space is enough to hide
      // it.
      if (_hintText == null || _component.getDocument().getLength() > 0) {
        return;
      }
      final Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      // A null hint font falls back to the component's font.
      g2.setFont(_hintFont != null ? _hintFont : _component.getFont());
      g2.setColor(_hintColor);
      final FontMetrics metrics = g2.getFontMetrics();
      final Insets insets = _component.getInsets();
      final int width = _component.getWidth() - insets.left - insets.right;
      final int height = _component.getHeight() - insets.top - insets.bottom;
      final int textWidth = metrics.stringWidth(_hintText);

      int x = insets.left;
      // CENTER splits the spare width and RIGHT or TRAILING aligns to the right; LEFT, LEADING and
      // any other value stay at the left inset. With left inset 5, inner width 200 and text width
      // 80, CENTER gives x = 65 and RIGHT gives x = 125.
      if (_hintAlignment == SwingConstants.CENTER) {
        x += (width - textWidth) / 2;
      } else if (_hintAlignment == SwingConstants.RIGHT || _hintAlignment == SwingConstants.TRAILING) {
        x += width - textWidth;
      }
      // Baseline: top inset, plus half the spare height, plus the ascent. With inset 4, inner
      // height 24, font height 16 and ascent 12, this gives 4 + 4 + 12 = 20.
      final int y = insets.top + (height - metrics.getHeight()) / 2 + metrics.getAscent();
      g2.drawString(_hintText, x, y);
      g2.dispose();
    }
  }

  /**
   * Gives a form field its border and, as a focus listener, the glowing border while focused.
   */
  public static class BorderFocusHelper implements FocusListener {
    /**
     * Package-private so HintedTextField can reuse this border directly.
     */
    final Border _originalBorder;
    private final Border _focusedBorder;
    private final JComponent _component;

    public BorderFocusHelper(final JComponent component) {
      _component = component;
      if (PluginProperties.isFabricEnabled()) {
        _originalBorder = new CompoundBorder(new LineBorder(UIConstantsLabs.TEXT_FIELD_BORDER_COLOR),
            new EmptyBorder(0, 6, 0, 6));
      } else {
        _originalBorder = new FormBorder(false);
      }
      // The focused border is always the glowing FormBorder, even when the flag is set.
      _focusedBorder = new FormBorder(true);
      // Building the helper changes the component's border straight away, even if it is never
      // added as a listener.
      _component.setBorder(_originalBorder);
    }

    @Override
    public void focusGained(final FocusEvent e) {
      _component.setBorder(_focusedBorder);
    }

    @Override
    public void focusLost(final FocusEvent e) {
      _component.setBorder(_originalBorder);
    }
  }

  /**
   * Rounded form border with a bevel line at the bottom, and a glow when focused.
   */
  private static class FormBorder extends AbstractBorder {
    private static final long serialVersionUID = 1L;
    /**
     * The same inset on every side: 3 plus half the border radius.
     */
    private static final int INSET = 3 + UiConstants.FORM_BORDER_RADIUS / 2;

    private final boolean _focused;

    FormBorder(final boolean focused) {
      _focused = focused;
    }

    @Override
    public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width,
        final int height) {
      final Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // The arc is a diameter, so it is twice the radius.
      final int arc = UiConstants.FORM_BORDER_RADIUS * 2;
      g2.setColor(UiConstants.FORM_BORDER_BEVEL_BOTTOM_COLOR);
      g2.setStroke(new BasicStroke(UiConstants.FORM_BORDER_BEVEL_THICKNESS));
      // The bevel outline sits one pixel lower than the focus outline, so it shows as a line along
      // the bottom edge.
      g2.drawRoundRect(x + 2, y + 3, width - 5, height - 5, arc, arc);
      if (_focused) {
        g2.setColor(UiConstants.FORM_BORDER_COLOR);
        g2.setStroke(new BasicStroke(UiConstants.FORM_BORDER_GLOW_THICKNESS / 2));
        g2.drawRoundRect(x + 2, y + 2, width - 5, height - 5, arc, arc);
      }
      g2.dispose();
    }

    @Override
    public Insets getBorderInsets(final Component c) {
      // A new Insets object is returned on every call.
      return new Insets(INSET, INSET, INSET, INSET);
    }
  }
}
