/*
 * Read-only, transparent text pane that centers its paragraphs and reports a preferred height
 * fitted to its current width.
 */
package com.crashlytics.swing;

import java.awt.Dimension;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ErrorTextArea extends JTextPane {

    public ErrorTextArea() {
        super();
        setOpaque(false);
        setBackground(UiConstants.ERROR_TEXT_AREA_COLOR);
        setEditable(false);
        setFont(UiConstants.ERROR_TEXT_AREA_FONT);

        StyledDocument styledDocument = getStyledDocument();
        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_CENTER);
        styledDocument.setParagraphAttributes(0, styledDocument.getLength(), attributeSet, false);
    }

    @Override
    public Dimension getPreferredSize() {
        // Setting a very tall size at the current width makes the text wrap to that width, so the
        // preferred height read next is the wrapped height; Y_PADDING adds 6 pixels to it.
        int width = getWidth();
        setSize(width, 100000);
        return new Dimension(width, super.getPreferredSize().height + Y_PADDING);
    }

    private static final int Y_PADDING = 6;
}
