/*
 * Right-aligned login label with forgot-password text, linking to a path added to the sign-up link
 * and using the normal text colours.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.TextResource;

import javax.swing.SwingConstants;

public class ForgotPasswordLabel extends LoginLabel {
  public ForgotPasswordLabel() {
    super(TextResource.ForgotPasswordLabel_label, (SignUpLabel.createSignupLink() + "/accounts/password/new"), SwingConstants.RIGHT);

    setNormalColor(UiConstants.COLOR_TEXT_NORMAL);
    setHoverColor(UiConstants.COLOR_TEXT_HOVER);
    setActiveColor(UiConstants.COLOR_TEXT_ACTIVE);
  }
}
