/*
 * Checks that LoginForm tells its listener whether both fields hold text, ignores a submit while a
 * field is empty, and completes only once until notifyFormHandled is called.
 */
package com.crashlytics.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginFormTest {

  private final List<String> _completed = new ArrayList<String>();
  /**
   * Holds the last value passed to notifyFormUpdated.
   */
  private boolean _bothFilled;

  private final LoginForm _form = new LoginForm(new LoginForm.LoginFormListener() {
    @Override
    public void notifyFormUpdated(boolean textInBothFields) {
      _bothFilled = textInBothFields;
    }

    @Override
    public void onFormCompleted(String email, String password) {
      _completed.add(email + ":" + password);
    }
  }, "Email", "Password", 280);

  @BeforeClass
  public static void headless() {
    // Runs before any test instance creates its form, so the Swing components are built in
    // headless mode.
    System.setProperty("java.awt.headless", "true");
  }

  @Test
  public void refusesAnEmptyFieldAndSubmitsOnceUntilHandled() {
    // The test assumes the form's first component is the email field and the second is the
    // password field.
    JTextField email = (JTextField) _form.getComponent(0);
    JPasswordField password = (JPasswordField) _form.getComponent(1);

    email.setText("dev@example.com");
    assertFalse(_bothFilled);
    _form.submitForm();
    assertTrue(_completed.isEmpty());

    password.setText("secret");
    assertTrue(_bothFilled);
    _form.submitForm();
    // The second submit is ignored because the first has not been handled yet.
    _form.submitForm();
    assertEquals(1, _completed.size());
    assertEquals("dev@example.com:secret", _completed.get(0));

    // Handling the first submission lets the next submit complete again.
    _form.notifyFormHandled();
    _form.submitForm();
    assertEquals(2, _completed.size());
  }
}
