/*
 * Gives a LinkLabel the login font and provides three shared icons meant for its normal, hover and
 * active looks.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The small links under the login form, in the login font.
 */
public class LoginLabel extends LinkLabel {
    private static final long serialVersionUID = 1L;

    /**
     * Loaded once when the class is initialised and shared by all labels; nothing here installs
     * them, so a label shows them only after the icon setters are called.
     */
    public static final ImageIcon NORMAL_ICON = Resources.createIcon(UiConstants.CONTROL_PLUS_NORMAL);
    public static final ImageIcon HOVER_ICON = Resources.createIcon(UiConstants.CONTROL_PLUS_HOVER);
    public static final ImageIcon ACTIVE_ICON = Resources.createIcon(UiConstants.CONTROL_PLUS_ACTIVE);

    public LoginLabel(String text, Icon icon, String url, int horizontalAlignment) {
        super(text, icon, url, horizontalAlignment);
        setFont(UiConstants.LOGIN_FONT);
    }

    public LoginLabel(String text, String url, int horizontalAlignment) {
        // Passes a null icon, so the label shows none until one is set.
        this(text, null, url, horizontalAlignment);
    }
}
