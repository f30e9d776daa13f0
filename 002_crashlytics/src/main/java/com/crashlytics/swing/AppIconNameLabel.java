/*
 * Places a 42-pixel-square app icon label at fixed positions, with two text labels to its right:
 * the app name on top and the bundle ID 20 pixels lower, all inside a 300-pixel-wide label.
 * Setters change the icon and both texts after construction. The default constructor uses
 * UiConstants.APP_X as the left edge.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.TextResource;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class AppIconNameLabel extends JLabel {

    private static final int PADDING_X = 10;
    
    private JLabel _appIconLabel = new JLabel();
    private JLabel _appBundleID;
    private JLabel _appName;

    public AppIconNameLabel() {
        this(UiConstants.APP_X);
    }
    
    public AppIconNameLabel(int xPosition) {
        _appIconLabel.setBounds(xPosition, UiConstants.APP_Y, 42, 42);
        _appIconLabel.setVerticalTextPosition(SwingConstants.CENTER);
        _appIconLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        add(_appIconLabel);

        _appName = new JLabel();
        _appName.setFont(UiConstants.FONT_APP_NAME);
        _appName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        // Text starts after the 42-pixel icon plus 10 pixels of padding and fills the rest of the
        // 300 width. With x at 20, it starts at 72 and is 228 wide.
        _appName.setLocation(xPosition + 42 + PADDING_X, UiConstants.APP_Y);
        _appName.setText(TextResource.AppIconNameLabel_defaultAppName);
        _appName.setSize(300 - _appName.getLocation().x, _appName.getPreferredSize().height);
        add(_appName);

        _appBundleID = new JLabel();
        _appBundleID.setFont(UiConstants.FONT_APP_NAME);
        _appBundleID.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        _appBundleID.setLocation(xPosition + 42 + PADDING_X, UiConstants.APP_Y + 20);
        _appBundleID.setText(TextResource.AppIconNameLabel_defaultBundleId);
        _appBundleID.setSize(300 - _appBundleID.getLocation().x, _appBundleID.getPreferredSize().height);
        add(_appBundleID);
        
        // Height is the icon height plus the heights of both text labels.
        setSize(300, 42 + _appName.getSize().height + _appBundleID.getSize().height);
    }
    
    public JLabel getAppIconLabel() {
        return _appIconLabel;
    }

    public void setAppIcon(ImageIcon icon) {
        _appIconLabel.setIcon(icon);
    }

    public void setNameText(String name) {
        _appName.setText(name);
    }

    public void setBundleIDText(String bundleID) {
        _appBundleID.setText(bundleID);
    }
}
