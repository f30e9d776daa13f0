/*
 * Collects a Twitter app's API key and secret and passes them on as a TwitterToken to the Twitter
 * feature selection page. The Next button starts disabled. Every keystroke in either field re-runs
 * onFormUpdated, which enables Next only when both texts pass isSecretValid. Users can press Next
 * or hit Enter in the secret field, and both paths end in onClickNext, which builds the token and
 * slides to TwitterFeatureSelectionPage with this page as its back page.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.Organization;
import com.crashlytics.api.TwitterToken;
import com.crashlytics.swing.HintedTextField;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.EnumSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class TwitterAppSetupPage extends AppPage.BackButtonAppPage {

	public static final String ID = "TwitterAppSetup";

    private static final Font INSTRUCTION_FONT = UiConstants.TWITTER_INSTRUCTION_FONT;
    private static final Font TEXT_FIELD_FONT = UiConstants.TWITTER_TEXT_FIELD_FONT;

    private final AndroidIde _ide;
	private final IdeProject _project;
	private final Organization _organization;
	private final Kit _kit;

	private JTextField _keyField;
	private JTextField _secretField;

	public TwitterAppSetupPage(AppPage backPage, AndroidIde ide,
            IdeProject project, Organization organization, Kit kit) {
		super(backPage, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON, AppPage.PageConfig.NEXT_BUTTON,
				AppPage.PageConfig.SMALL_RIBBON));

        _ide = ide;
		_project = project;
		_organization = organization;
        _kit = kit;

		// Disabled until both fields validate; onFormUpdated is the only place in this class that
		// can turn it back on.
		setNextEnabled(false);
		setTitleText("Set up your Twitter app");
		add(createCopyPanel());

		_keyField = new HintedTextField("API key", UiConstants.COLOR_HINT_TEXT, TEXT_FIELD_FONT, 0);
        // Enter in the key field moves focus on to the secret field instead of submitting.
        _keyField.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                _secretField.requestFocusInWindow();
            }
        });

		_secretField = new HintedTextField("API secret", UiConstants.COLOR_HINT_TEXT, TEXT_FIELD_FONT, 0);
		_secretField.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // Guards Enter so the token is never built from text that fails validation, such
                // as an empty secret.
                if (getNextButton().isEnabled()) {
                    onClickNext();
                }
            }
		});

		KeyListener listener = new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// keyTyped fires before the field's document takes the typed character, so
				// validation is deferred until the text includes it; run directly, the check would
				// lag one keystroke behind.
				SwingUtilities.invokeLater(new Runnable(){
					@Override public void run() {
						onFormUpdated();
					}
				});
			}
		};

		for (JTextField tf : Arrays.<JTextField>asList(_keyField, _secretField)) {
			UiUtils.applyDarkStyle(tf);
			tf.setFont(TEXT_FIELD_FONT);
            tf.addKeyListener(listener);
            add(tf);
		}

		// Fixed pixel bounds: each field is 33 px tall with a 9 px gap (322 + 33 = 355, next field
		// at 364), placed below the copy panel, which ends at y 260.
		_keyField.setBounds(20, 322, 280, 33);
		_secretField.setBounds(20, 364, 280, 33);

		// One-shot timer that fires once after 725 ms to put the cursor in the key field.
		Timer timer = new Timer(725, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				_keyField.requestFocus();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}

	private JPanel createCopyPanel() {
		JPanel copy = new JPanel();
		// Spans the full content width from y 160 to 260, above the two text fields.
		copy.setBounds(0, 160, getContentWidth(), 100);
		copy.setOpaque(false);

		LinkLabel value = new LinkLabel("Configure your Twitter app", "https://apps.twitter.com");
        value.setNormalColor(UiConstants.TWITTER_COLOR_DARK);
		value.setHorizontalAlignment(SwingConstants.CENTER);
		value.setFont(INSTRUCTION_FONT);
		copy.add(value);

        value = new LinkLabel("on apps.twitter.com", "https://apps.twitter.com");
        value.setNormalColor(UiConstants.TWITTER_COLOR_DARK);
		value.setHorizontalAlignment(SwingConstants.CENTER);
		value.setFont(INSTRUCTION_FONT);
		copy.add(value);

        JLabel and = new JLabel("and");
        and.setHorizontalAlignment(SwingConstants.CENTER);
        and.setFont(INSTRUCTION_FONT);
        and.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        copy.add(and);

        JLabel label = new JLabel("enter the credentials below:");
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(INSTRUCTION_FONT);
        label.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
		copy.add(label);
		return copy;
	}

	private void onFormUpdated() {
		setNextEnabled(isSecretValid(_keyField.getText())
				&& isSecretValid(_secretField.getText()));
	}

	/**
	 * Trace: "abc_123" passes, while "", "ab-12" and "ab 12" fail; \w here covers only ASCII
	 * letters, digits and underscore.
	 */
	private static boolean isSecretValid(String text) {
		// One or more word characters and nothing else
		return text.matches("\\A\\w+\\z");
	}

	@Override
	public void onClickNext() {

		// Argument order is secret first, then key, with null for the third value.
		TwitterToken appDetail = new TwitterToken(_secretField.getText(), _keyField.getText(), null);
        showPage(new TwitterFeatureSelectionPage(this, _ide, _project, _organization, _kit,
                        Optional.of(appDetail)), PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
    }

	/**
	 * Don't interrupt the user if they're in the middle of onboarding.
	 */
	@Override
	public boolean isInterruptable() {
		return false;
	}
}
