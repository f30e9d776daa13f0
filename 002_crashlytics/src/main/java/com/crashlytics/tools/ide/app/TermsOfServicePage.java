/*
 * Shows a kit's terms HTML in a fixed-size BrowserPane, followed by an account-creation sentence
 * when the kit lists account key names, and relabels the next button "Agree". When the kit
 * supports automatic account provisioning, a pre-checked "Create new account" checkbox row is
 * added near the bottom. Pressing Agree passes the transition handler and a createAccount flag to
 * the TermsAgreementHandler; the page reports itself as not interruptable.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.TermsOfService;
import com.crashlytics.api.User;
import com.crashlytics.swing.ColoredCheckBoxIcon;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.util.MathUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class TermsOfServicePage extends AppPage.BackButtonAppPage {
  public static final String ID = "TermsOfService";
  public static final int HEIGHT = 200;
  public static final int Y_PADDING = 80;
  /**
   * Vertical centre line of the checkbox row: 55 px above the bottom padding edge of the app area.
   */
  public static final int AUTOMATIC_PROVISIONING_Y = UiConstants.APP_HEIGHT -
    UiConstants.APP_PADDING - 55;
  public static final int CHECKBOX_X_PADDING = 15;
  public static final int CHECKBOX_SIZE = 20;
  /**
   * One shared icon serves the normal, rollover and selected states, so any visual difference
   * between states comes from the icon's own painting.
   */
  public static final ColoredCheckBoxIcon CHECKBOX_ICON =
    ColoredCheckBoxIcon.createTwitterCheckBoxIcon(CHECKBOX_SIZE);

  private final User _user;
  private final TermsAgreementHandler _handler;
  private final Kit _kit;
  /**
   * Assigned only for kits with automatic provisioning and null otherwise; onClickNext relies on
   * that guard.
   */
  private JCheckBox _selectedCheckbox;

  public interface TermsAgreementHandler {
    void termsAgreed(PageTransitionHandler transitionHandler, boolean createAccount);
  }

  public TermsOfServicePage(
      AppPage backPage,
      Kit kit,
      TermsOfService terms,
      User user,
      TermsAgreementHandler handler) {
    super(backPage, ID, EnumSet.of(
      PageConfig.BACK_BUTTON,
      PageConfig.NEXT_BUTTON,
      PageConfig.SMALL_RIBBON));

    // Fields are assigned before createAgreementText runs, because the agreement sentence reads
    // _user's email.
    _user = user;
    _handler = handler;
    _kit = kit;

    setTitleText(kit.getPrettyName() + " Agreement");
    getNextButton().setText("Agree");
    add(createAgreementText(kit, terms));

    if (kit.hasAutomaticAccountProvisioning()) {
      addAutomaticAccountProvisioningCheckbox();
    }
  }

  /**
   * The checkbox and label are laid out as one row, centred in the content width. With a 20 px
   * checkbox, 15 px gap and a 120 px label, the total is 155. Both parts are centred vertically on
   * AUTOMATIC_PROVISIONING_Y using the checkbox's height.
   */
  private void addAutomaticAccountProvisioningCheckbox() {
    JLabel createAccountLabel =
      new JLabel(UiUtils.toHtml("Create new account", "center"), SwingConstants.CENTER);
    createAccountLabel.setForeground(UiConstants.CHECKBOX_TEXT_COLOR);
    createAccountLabel.setFont(UiConstants.CHECKBOX_TEXT_FONT);
    createAccountLabel.setSize(createAccountLabel.getPreferredSize());

    _selectedCheckbox = new JCheckBox();
    _selectedCheckbox.setPreferredSize(new Dimension(CHECKBOX_SIZE, CHECKBOX_SIZE));
    _selectedCheckbox.setIcon(CHECKBOX_ICON);
    _selectedCheckbox.setRolloverIcon(CHECKBOX_ICON);
    _selectedCheckbox.setSelectedIcon(CHECKBOX_ICON);
    _selectedCheckbox.setSelected(true);
    _selectedCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0,
      0, 0));
    // Sizing to the preferred size first matters because getWidth() below would otherwise return
    // 0.
    _selectedCheckbox.setSize(_selectedCheckbox.getPreferredSize());

    int totalWidth = _selectedCheckbox.getWidth() + CHECKBOX_X_PADDING + createAccountLabel
      .getWidth();
    int totalX = MathUtil.middleAlign(getContentWidth(), totalWidth);
    _selectedCheckbox.setLocation(
      totalX,
      MathUtil.centerAt(TermsOfServicePage.AUTOMATIC_PROVISIONING_Y, _selectedCheckbox
        .getHeight()));
    createAccountLabel.setLocation(
      totalX + _selectedCheckbox.getWidth() + CHECKBOX_X_PADDING,
      MathUtil.centerAt(TermsOfServicePage.AUTOMATIC_PROVISIONING_Y, _selectedCheckbox
        .getHeight()));

    add(createAccountLabel);
    add(_selectedCheckbox);
  }

  private Component createAgreementText(Kit kit, TermsOfService terms) {
    Component component = new BrowserPane(
      terms.html + getCreateAccountAgreementText(kit),
      UiConstants.FONT_DEFAULT.getSize());
    component.setSize(UiConstants.APP_CONTENTS_WIDTH, HEIGHT);
    component.setLocation(UiConstants.APP_PADDING, Y_PADDING);

    return component;
  }

  /**
   * Decided by getAccountKeyNames(), not by hasAutomaticAccountProvisioning(), so the sentence and
   * the checkbox can appear independently. The email is concatenated into the HTML unchanged.
   */
  private String getCreateAccountAgreementText(Kit kit) {
    if (kit.getAccountKeyNames().isEmpty()) {
      return ".";
    }

    return ". By clicking Agree, you authorize Fabric to create a developer account for " +
      kit.getPrettyName() + " using <b>" + _user.getEmail() + "</b>, the email address you " +
      "have provided to Fabric.";
  }

  @Override
  public void onClickNext() {
    // createAccount is true whenever the kit lacks automatic provisioning; short-circuit
    // evaluation keeps the null checkbox from being read in that case.
    _handler.termsAgreed(getTransitionHandler(), !_kit.hasAutomaticAccountProvisioning() ||
      _selectedCheckbox.isSelected());
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }
}
