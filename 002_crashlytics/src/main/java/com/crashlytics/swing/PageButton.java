/*
 * A JButton that paints its own text, centred in its bounds, rather than through the inherited
 * text property. The PluginProperties flag picks between two styles: when set, a FlatButtonUi
 * drives painting and supplies the text colour; otherwise the button shows push images for its
 * inactive, pressed and disabled states and colours text by enabled state. setText only updates
 * the private string and repaints.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A page navigation button that draws its own text.
 */
public class PageButton extends JButton {

    public static final ImageIcon IMG_PUSH_ACTIVE =
        Resources.createIcon("resources/controls/control.button.push.active.png");

    public static final ImageIcon IMG_PUSH_INACTIVE =
        Resources.createIcon("resources/controls/control.button.push.inactive.png");

    public static final ImageIcon IMG_PUSH_DISABLED =
        Resources.createIcon("resources/controls/control.button.push.hover.png");

    private String _text;

    public PageButton(String text) {
        super();
        setLayout(null);

        // The text is kept here rather than passed to super, so the inherited text stays null and
        // the base painting draws no label of its own.
        _text = text;
        setEnabled(true);
        setFocusable(false);
        setHorizontalTextPosition(JButton.CENTER);
        setVerticalTextPosition(JButton.CENTER);
        setContentAreaFilled(false);

        if (PluginProperties.isFabricEnabled()) {
            setSize(52, 29);
        } else {
            setSize(IMG_PUSH_ACTIVE.getIconWidth(), IMG_PUSH_ACTIVE
                .getIconHeight());
        }

        // Preferred size always comes from the active image, even in the flag-set style where the
        // actual size is 52x29.
        setPreferredSize(new Dimension(IMG_PUSH_ACTIVE.getIconWidth(),
            IMG_PUSH_ACTIVE.getIconHeight()));
        
        if (PluginProperties.isFabricEnabled()) {
            setUI(new FlatButtonUi());
        } else {
            setBorder(null);
            setIcon(IMG_PUSH_INACTIVE);
            setPressedIcon(IMG_PUSH_ACTIVE);
            setDisabledIcon(IMG_PUSH_DISABLED);
            setBorderPainted(false);
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (PluginProperties.isFabricEnabled()) {
            g.setColor(FlatButtonUi.getTextColor(this));
        } else {
            g.setColor(isEnabled() ?
                UiConstants.PAGE_BUTTON_ENABLED_COLOR :
                UiConstants.PAGE_BUTTON_DISABLED_COLOR);
        }

        if (PluginProperties.isFabricEnabled()) {
            g.setFont(UiConstants.FONT_DEFAULT);
        }

        // Centring example: a 52x29 button with 30x12 text bounds gives x = 11 and y = 8 plus the
        // ascent, because drawString takes a baseline rather than a top edge.
        final FontMetrics fm = g.getFontMetrics();
        final Rectangle2D r = fm.getStringBounds(_text, g);

        int x = (getWidth() - (int) r.getWidth()) / 2;
        int y = (getHeight() - (int) r.getHeight()) / 2 + fm.getAscent();

        g.drawString(_text, x, y);
    }

    @Override
    public void setText(String text) {
        // Only the private string changes; the inherited text stays null, and repaint redraws
        // through paintComponent.
        _text = text;
        repaint();
    }

}
