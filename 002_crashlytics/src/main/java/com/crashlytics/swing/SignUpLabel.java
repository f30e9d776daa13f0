/*
 * A LoginLabel preset to the text Sign Up, with the shared normal, hover and active colours and
 * icons, linking to an address picked by the PluginProperties flag.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import javax.swing.SwingConstants;

public class SignUpLabel extends LoginLabel {

    public SignUpLabel() {
        super("Sign Up", NORMAL_ICON, createSignupLink(), SwingConstants.LEFT);
        setNormalColor(UiConstants.COLOR_TEXT_NORMAL);
        setHoverColor(UiConstants.COLOR_TEXT_HOVER);
        setActiveColor(UiConstants.COLOR_TEXT_ACTIVE);
        setNormalIcon(NORMAL_ICON);
        setHoverIcon(HOVER_ICON);
        setActiveIcon(ACTIVE_ICON);
    }

    /**
     * Static so the constructor can pass its result to super before the instance exists.
     */
    public static String createSignupLink() {
        return PluginProperties.isFabricEnabled() ?
            "https://fabric.io" :
            "http://www.crashlytics.com";
    }

}
