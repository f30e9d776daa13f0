/*
 * Paints a navigation toggle button itself instead of using the default look. installUI saves the
 * button's opaque, border-painted and content-area-filled flags and turns them off, paint draws a
 * translucent selection fill, a centred label and optionally a two-tone frame, and uninstallUI
 * restores the saved flags. The saved flags live in instance fields, so one instance should serve
 * one button at a time; installing it on a second button overwrites what uninstall later restores.
 * Selection colour and opacity depend on the PluginProperties flag, read once when the class
 * loads.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicButtonUI;

public class NavigationToggleButtonUi<T extends AbstractButton>
    extends BasicButtonUI {

    // Constants
    private static final Color NORMAL_TEXT_COLOR = Color.LIGHT_GRAY;
    private static final Color SELECTED_TEXT_COLOR = Color.WHITE;
    /**
     * Fixed at class load from the PluginProperties flag: full opacity with the table selection
     * colour when set, otherwise white at 30% alpha.
     */
    private static final float SELECTION_OPACITY = PluginProperties
        .isFabricEnabled() ? 1.0f : 0.3f;
    private static final Color SELECTION_COLOR = PluginProperties
        .isFabricEnabled() ? UiConstants.APP_TABLE_SELECTION_COLOR
        : Color.WHITE;

    // Cached old properties
    private boolean _oldOpaque;
    private boolean _oldBorderPainted;
    private boolean _oldContentAreaFilled;

    // Whether the borders are left undrawn
    private boolean _suppressBorders;

    /**
     * When suppressBorders is true, paint skips drawBorders, so only the selection fill and the
     * label appear.
     */
    public NavigationToggleButtonUi(boolean suppressBorders) {
        _suppressBorders = suppressBorders;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        // T erases to AbstractButton, so this cast fails with ClassCastException only when the
        // component is not an AbstractButton.
        final T button = (T) c;
        _oldOpaque = button.isOpaque();
        _oldBorderPainted = button.isBorderPainted();
        _oldContentAreaFilled = button.isContentAreaFilled();
        // With these off, the base painting draws no background or border of its own, so paint
        // below is the only drawing the button gets.
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
    }

    @Override
    public void uninstallUI(JComponent c) {
        final T button = (T) c;
        button.setOpaque(_oldOpaque);
        button.setBorderPainted(_oldBorderPainted);
        button.setContentAreaFilled(_oldContentAreaFilled);
        super.uninstallUI(c);
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        final T button = (T) c;
        // Drawing on a copy keeps the hints, composite and translations out of the caller's
        // Graphics; the copy is disposed at the end.
        final Graphics2D g2d = (Graphics2D) g.create();

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The selection is filled first so the label and borders land on top of it.
        drawSelection(g2d, button);
        drawLabel(g2d, button);
        if (!_suppressBorders) {
            drawBorders(g2d, button);
        }

        g2d.dispose();
    }

    private void drawSelection(Graphics2D g2d, T button) {
        if (button.isSelected()) {
            final Composite oldComposite = g2d.getComposite();
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                SELECTION_OPACITY));
            g2d.setColor(SELECTION_COLOR);
            // The fill starts one pixel down, leaving the top row for the upper border line.
            g2d.fillRect(0, 1, button.getWidth(), button.getHeight());
            // Restoring the composite keeps the label from being drawn at the selection's
            // translucency.
            g2d.setComposite(oldComposite);
        }
    }

    private void drawLabel(Graphics2D g2d, T button) {
        // While pressed, the label drops one pixel for a pushed look.
        final int yOffset = button.getModel().isPressed() ? 1 : 0;
        // A throwaway JLabel does the text-and-icon layout; it is sized to its preferred size and
        // painted straight onto the button's graphics without being added to any container.
        final JLabel label = new JLabel(button.getText(), getIcon(button),
            SwingConstants.LEFT);
        label.setFont(UiConstants.TEXT_FONT_SMALL);
        label.setForeground(getTextColor(button));
        final Dimension labelSize = label.getPreferredSize();
        label.setSize(labelSize);

        // Centring example: a 120x30 button with an 80x16 label gives x = 20 and y = 7, or 8 while
        // pressed.
        final int x =
            (button.getWidth() - (int) labelSize.getWidth()) / 2;
        final int y =
            (button.getHeight() - (int) labelSize.getHeight()) / 2 + yOffset;

        // Translating back afterwards returns the origin to button coordinates for the border
        // drawing that follows.
        g2d.translate(x, y);
        label.paint(g2d);
        g2d.translate(-x, -y);
    }

    private void drawBorders(Graphics2D g2d, T button) {
        // Subtracting one keeps the right and bottom lines inside the component, whose pixels run
        // from 0 to width-1 and height-1.
        final int rightX = button.getWidth() - 1;
        final int bottomY = button.getHeight() - 1;

        // Upper and left edges are dark grey against black lower and right edges, giving the frame
        // two tones.
        g2d.setColor(Color.DARK_GRAY);
        g2d.drawLine(0, 0, rightX, 0); // Upper border
        g2d.drawLine(0, 0, 0, bottomY); // Left border
        g2d.setColor(Color.BLACK);
        g2d.drawLine(0, bottomY, rightX, bottomY); // Bottom border
        g2d.drawLine(rightX, 0, rightX, bottomY); // Right border
    }

    private Color getTextColor(T button) {
        return button.getModel().isSelected() ?
            SELECTED_TEXT_COLOR :
            NORMAL_TEXT_COLOR;
    }

    /**
     * Uses the selected icon when selected; if none is set, Swing returns null and the label shows
     * text only.
     */
    private Icon getIcon(T button) {
        return button.getModel().isSelected() ?
            button.getSelectedIcon() :
            button.getIcon();
    }

}
