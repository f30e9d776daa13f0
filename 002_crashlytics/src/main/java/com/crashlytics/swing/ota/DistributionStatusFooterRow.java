/*
 * Fixed-size footer row that paints a background image and centers one line made of plain white
 * text, a 4-pixel gap and a clickable link. The border stacks a RowBorder outside 8 pixels of
 * padding, and flexible spacers on both sides center the fixed-width labels horizontally.
 */
package com.crashlytics.swing.ota;

import com.jidesoft.swing.JideBoxLayout;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;

public class DistributionStatusFooterRow extends JComponent {

    private static final BufferedImage BACKGROUND
            = Resources.createImage("resources/Backgrounds/background.testers.collapsed.png");

    public DistributionStatusFooterRow(String plainText, String linkText, String linkUrl) {
        // Preferred size is fixed at 320 by 32, regardless of text length.
        setPreferredSize(new Dimension(320, 32));
        setBorder(new CompoundBorder(new RowBorder(), BorderFactory.createEmptyBorder(8, 8, 8, 8)));

        JLabel textLabel = new JLabel(plainText);
        textLabel.setForeground(Color.WHITE);
        textLabel.setFont(UiConstants.DISTRIBTUION_LABEL_FONT);

        LinkLabel linkLabel = new LinkLabel(linkText, linkUrl);
        linkLabel.setFont(UiConstants.DISTRIBTUION_LABEL_FONT);
        // Link colors are set for the active, hover and normal states so all three match the blue
        // palette.
        linkLabel.setActiveColor(UiConstants.LINK_LABEL_BLUE_ACTIVE);
        linkLabel.setHoverColor(UiConstants.LINK_LABEL_BLUE_HOVER);
        linkLabel.setNormalColor(UiConstants.LINK_LABEL_BLUE_NORMAL);

        setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 0));
        add(UiUtils.createHorizontalSpacer(), JideBoxLayout.FLEXIBLE);
        add(textLabel, JideBoxLayout.FIX);
        add(Box.createHorizontalStrut(4), JideBoxLayout.FIX);
        add(linkLabel, JideBoxLayout.FIX);
        add(UiUtils.createHorizontalSpacer(), JideBoxLayout.FLEXIBLE);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn at the origin at its natural size after the default painting; the labels are
        // children, which JComponent paints after paintComponent, so they appear on top of the
        // image.
        g.drawImage(BACKGROUND, 0, 0, null);
    }

}
