package com.crashlytics.tools.ide.app;

import com.crashlytics.api.KitAccount;
import com.crashlytics.swing.HintedTextField;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.onboard.KeyName;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * App page used to ask for existing account details.
 */
public class ExistingAccountDetailsPage extends AppPage.BackButtonAppPage {

  public static final String ID = "ExistingAccountDetailsPage";

  /**
   * 14 point plain font, used only for the instruction label on this page.
   */
  private static final Font EXISTING_ACCOUNT_FONT = UiUtils.createFont("Lucida Grande", 14,
      Font.PLAIN);

  private static final int TEXT_ENTRY_PADDING_X = 20;

  private static final int TEXT_ENTRY_PADDING_Y = 20;

  private static final int INSTRUCTIONS_Y = 107;

  private static final int KEY_FIELD_WIDTH = 280;
  /**
   * Despite its name, this value is used as the height of each key field.
   */
  private static final int TEXT_ENTRY_WIDTH = 33;

  private final AccountEntryHandler _handler;
  private final Map<KeyName, HintedTextField> _fieldsByKey = new HashMap<KeyName,
      HintedTextField>();

  /**
   * @param accountEntryHandler handler notified when the account details are entered.
   */
  public ExistingAccountDetailsPage(AppPage backPage, Kit kit, String reasonForManualSetup,
      AccountEntryHandler accountEntryHandler) {
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON,
        PageConfig.SMALL_RIBBON));
    _handler = accountEntryHandler;
    setTitleText(String.format("Existing %s account", kit.getPrettyName()));

    JLabel instructionLabel = new JLabel(UiUtils.toHtml(reasonForManualSetup, "center"),
        SwingConstants.CENTER);
    // Instructions span the content width minus equal padding on both sides.
    final int instructionsWidth = getContentWidth() - 2 * TEXT_ENTRY_PADDING_X;
    instructionLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    instructionLabel.setFont(EXISTING_ACCOUNT_FONT);
    instructionLabel.setBounds(TEXT_ENTRY_PADDING_X, INSTRUCTIONS_Y, instructionsWidth, 60);
    add(instructionLabel);

    KeyListener keyListener = new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent event) {
        // keyTyped fires before the field text changes, so validation runs on the next event-loop
        // pass.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Make sure the key field text has changed before comparing.
            onFormUpdated();
          }
        });
      }
    };

    int boundsOffset = 0;
    HintedTextField firstField = null;
    // Fields are stacked downward, each placed below the previous one with 20 pixels between them.
    for (KeyName name : kit.getAccountKeyNames()) {
      HintedTextField keyField = getKeyField(name, keyListener,
          instructionLabel.getY() + instructionLabel.getHeight() + TEXT_ENTRY_PADDING_Y
              + boundsOffset);
      add(keyField);
      // Keeps the first field so focus can be given to it later.
      if (firstField == null) {
        firstField = keyField;
      }

      boundsOffset += TEXT_ENTRY_PADDING_Y + keyField.getHeight();
      _fieldsByKey.put(name, keyField);
    }
    // Next starts disabled while a key field is still empty.
    onFormUpdated();

    final HintedTextField finalFirstField = firstField;

    // Give focus to the first text field after a short delay
    Timer focusTimer = new Timer(725, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        finalFirstField.requestFocus();
      }
    });
    focusTimer.setRepeats(false);
    focusTimer.start();
  }

  /**
   * Get a textfield with stardard settings for the provided key.
   *
   * @param key determines what text and placement settings to use
   * @param keyListener to trigger form validation
   * @param yPos for the field to sit
   * @return styled HintTextField
   */
  private HintedTextField getKeyField(KeyName key, KeyListener keyListener, int yPos) {
    HintedTextField textField = new HintedTextField(key.getPrettyName(), UiConstants.COLOR_HINT_TEXT,
        UiConstants.FONT_DEFAULT, 0);
    UiUtils.applyDarkStyle(textField);
    textField.addKeyListener(keyListener);
    textField.setBounds(TEXT_ENTRY_PADDING_X, yPos, KEY_FIELD_WIDTH, TEXT_ENTRY_WIDTH);
    return textField;
  }

  private void onFormUpdated() {
    boolean allFilled = allFormsFilled();
    // Next is enabled only while every key field has text.
    setNextEnabled(allFilled);
  }

  private boolean allFormsFilled() {
    for (HintedTextField field : _fieldsByKey.values()) {
      // Checks only for empty text; a field holding only spaces still counts as filled.
      if (field.getText().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public void onClickNext() {
    // Maps.transformValues gives a view backed by the fields, so the text is read when
    // KitAccount.fromKeys accesses it.
    Map<KeyName, String> accountDetailsByKeyName = Maps.transformValues(_fieldsByKey,
        new Function<HintedTextField, String>() {
          @Nullable
          @Override
          public String apply(HintedTextField input) {
            return input.getText();
          }
        });
    _handler.accountInformationEntered(this, getTransitionHandler(),
        KitAccount.fromKeys(accountDetailsByKeyName));
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  /**
   * Receives the account details entered by the user if they already have an existing
   * account that they would like to use instead of creating a new one.
   *
   */
  public interface AccountEntryHandler {
    /**
     * Called after the existing account information was received and the flow should be moved to
     * the next page.
     *
     */
    void accountInformationEntered(AppPage thisPage, PageTransitionHandler transitions,
        KitAccount details);
  }
}
