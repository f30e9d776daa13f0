package com.crashlytics.swing;

import javax.swing.JTextArea;

/**
 * A text area without background, with light text and caret for the dark pages.
 */
public class TransparentTextArea extends JTextArea {
    private static final long serialVersionUID = 1L;

    public TransparentTextArea() {
        // Not opaque, so Swing paints no background and the dark page behind shows through.
        setOpaque(false);
        setBackground(UiConstants.COLOR_TRANSPARENT);
        setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        setCaretColor(UiConstants.COLOR_TEXT_PRIMARY);
    }
}
