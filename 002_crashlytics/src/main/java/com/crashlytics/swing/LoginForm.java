package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An email (or user name) field above a password field. The listener hears whether both fields
 * hold text after every change, and gets the two values once the form is submitted with both
 * filled; a further submission is ignored until the listener calls {@link #notifyFormHandled()}.
 */
public class LoginForm extends JPanel {
  private static final long serialVersionUID = 1L;

  public interface LoginFormListener {
    void notifyFormUpdated(boolean textInBothFields);

    void onFormCompleted(String email, String password);
  }

  private final LoginFormListener _listener;
  private final HintedTextField _emailField;
  private final HintedPasswordField _passwordField;
  /**
   * This blocks repeated submissions. Only notifyFormHandled clears it.
   */
  private boolean _submitted;

  public LoginForm(LoginFormListener listener, String emailHint, String passwordHint, int width) {
    super(new GridLayout(2, 1, 0, 0));
    _listener = listener;
    setOpaque(false);
    // Only the width is fixed here. GridLayout splits the panel into two equal rows.
    setSize(width, getHeight());

    final int hintAlignment = PluginProperties.isFabricEnabled() ? SwingConstants.LEFT : SwingConstants.CENTER;
    _emailField = new HintedTextField(emailHint, UiConstants.COLOR_HINT_TEXT, UiConstants.FORM_HINT_FONT,
        hintAlignment);
    _passwordField = new HintedPasswordField(passwordHint, UiConstants.COLOR_HINT_TEXT,
        UiConstants.FORM_HINT_FONT, hintAlignment);

    final DocumentListener updateListener = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        // Every edit in either field reports the combined state of both fields.
        _listener.notifyFormUpdated(bothFieldsFilled());
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        _listener.notifyFormUpdated(bothFieldsFilled());
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        _listener.notifyFormUpdated(bothFieldsFilled());
      }
    };

    UiUtils.applyDarkStyle(_emailField);
    _emailField.setFont(UiConstants.FORM_FONT);
    _emailField.getDocument().addDocumentListener(updateListener);
    // Enter in the email field moves on to the password while that is still empty.
    _emailField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // When the password already holds text, Enter in the email field submits the form.
        if (_passwordField.getPassword().length == 0) {
          _passwordField.requestFocusInWindow();
        } else {
          submitForm();
        }
      }
    });
    add(_emailField);

    UiUtils.applyDarkStyle(_passwordField);
    _passwordField.setFont(UiConstants.FORM_FONT);
    _passwordField.getDocument().addDocumentListener(updateListener);
    _passwordField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        submitForm();
      }
    });
    add(_passwordField);
  }

  private boolean bothFieldsFilled() {
    return _emailField.getDocument().getLength() > 0 && _passwordField.getDocument().getLength() > 0;
  }

  /**
   * Hands the values to the listener; an empty field gets the focus instead.
   */
  public void submitForm() {
    if (_submitted) {
      return;
    }
    final String email = _emailField.getText();
    final String password = new String(_passwordField.getPassword());
    // Only truly empty fields are refused. A field holding just spaces counts as filled.
    if (email.isEmpty()) {
      _emailField.requestFocusInWindow();
      return;
    }
    if (password.isEmpty()) {
      _passwordField.requestFocusInWindow();
      return;
    }
    // This is set before the listener runs, so a submission triggered from inside onFormCompleted
    // is ignored.
    _submitted = true;
    _listener.onFormCompleted(email, password);
  }

  /**
   * The submission has been dealt with; the form may be submitted again.
   */
  public void notifyFormHandled() {
    // The listener has to call this after every submission, whatever its outcome, or the form
    // stays locked.
    _submitted = false;
  }
}
