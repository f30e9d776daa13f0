package com.crashlytics.swing;

import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Makes flat buttons that show only their text and icon, with no border or background.
 */
public class TextButtonFactory {

    private TextButtonFactory() {}

    public static JButton create(Icon icon) {
        // A null text gives a button that shows only its icon.
        return create(null, icon);
    }

    public static JButton create(String text, Icon icon) {
        JButton button = new JButton(text, icon);
        button.setOpaque(false);
        // The button gets no background fill, even while it is pressed.
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setFocusPainted(false);
        // A null border drops the default margins, so the button's size is just its icon and text.
        button.setBorder(null);
        button.setIconTextGap(4);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }
}
