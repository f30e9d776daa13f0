/*
 * Shows a warning page with a title, a block of HTML-wrapped instructions and two build-tool icons
 * side by side, then hands navigation to a supplied page provider when Next is clicked. The
 * constructor lays everything out with absolute sizes and positions. The instructions label is
 * built first, and both icons are then placed relative to its bottom edge, so the label must exist
 * before the icons are positioned. The back page is passed to the superclass, which provides the
 * Back button handling.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.util.EnumSet;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

@SuppressWarnings("serial")
public class AarSupportWarningPage extends AppPage.BackButtonAppPage {
	private static final Font INTRO_FONT = UiConstants.INTRO_FONT;
	
	private static final int INSTRUCTION_LABEL_PADDING = 20;
	private static final int TOOL_ICON_SIZE = 160;
	private static final int TOOL_ICON_PADDING_Y = 55;
	private static final int TOOL_ICON_PADDING_X = 10;
	/**
	 * Factor applied to the Next button's default width so the longer button text fits.
	 */
	private static final double BUTTON_MULTIPLIER = 2.5;
	
	private final AppPageProvider _nextPageProvider;
	
	public static final String ID = "AarSupportWarning";
	
	private static final int INSTRUCTIONS_ABSOLUTE_HEIGHT = 90;
    private static final int INSTRUCTIONS_ABSOLUTE_Y = 85;
    
    
	public AarSupportWarningPage(AppPage backPage,
			AppPageProvider nextPageProvider) {
		super(backPage, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON, 
										AppPage.PageConfig.NEXT_BUTTON,
				AppPage.PageConfig.SMALL_RIBBON));
		_nextPageProvider = nextPageProvider;
		
		setTitleText(TextResource.AarSupportWarningPage_title);
		
		JLabel instructionLabel = createInstructionsLabel(TextResource.AarSupportWarningPage_instructions);
		add(instructionLabel);
		
		getNextButton().setText(TextResource.AarSupportWarningPage_nextButton);
		
		// Resize the next button to make it fit the text and also right align it.
		int originalWidth = getNextButton().getWidth();
		JButton nextButton = getNextButton();
		// Widens the button by BUTTON_MULTIPLIER while keeping its right edge fixed, so it grows
		// leftwards: a button 80 wide at x 300 ends at 380, becomes 200 wide and moves to x 180.
		int originalRightEdge = nextButton.getWidth() + nextButton.getX();
		nextButton.setSize(new Dimension((int) (originalWidth * BUTTON_MULTIPLIER), nextButton.getHeight()));
		nextButton.setLocation(originalRightEdge - nextButton.getWidth(), nextButton.getY());
		nextButton.revalidate();
		
		
		JLabel mavenLabel = new JLabel(new ImageIcon(Resources.createImage("resources/images/buildtool.gradle.png").getScaledInstance(TOOL_ICON_SIZE, TOOL_ICON_SIZE, Image.SCALE_SMOOTH)));
		JLabel gradleLabel = new JLabel(new ImageIcon(Resources.createImage("resources/images/buildtool.maven.png").getScaledInstance(TOOL_ICON_SIZE, TOOL_ICON_SIZE, Image.SCALE_SMOOTH)));
		
		// Both icons sit TOOL_ICON_PADDING_Y below the instructions label's bottom edge, which
		// with the label at y 85 and 90 high puts them at y 230; this one is inset
		// TOOL_ICON_PADDING_X from the left.
		mavenLabel.setLocation(TOOL_ICON_PADDING_X,
				(instructionLabel.getY() + instructionLabel.getHeight()) + TOOL_ICON_PADDING_Y);
		mavenLabel.setSize(mavenLabel.getPreferredSize());
		gradleLabel.setSize(gradleLabel.getPreferredSize());
		// The size is set before the location because the x position subtracts the label's width
		// from the page's current width, right-aligning the icon with the same padding.
		gradleLabel.setLocation(getWidth() - TOOL_ICON_PADDING_X - gradleLabel.getWidth(), 
				(instructionLabel.getY() + instructionLabel.getHeight()) + TOOL_ICON_PADDING_Y);
		
		add(mavenLabel);
		add(gradleLabel);
	}
	

	@Override
	public void onClickNext() {
		// Delegates to the provider, passing the window, this page and a forward slide transition.
		_nextPageProvider.requestTransition(getCrashlyticsWindow(), this, getTransitionHandler(PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL));
	}

	@Override
	public boolean isInterruptable() {
		return false;
	}
	

	private JLabel createInstructionsLabel(String instructions)
	{
		JLabel instructionsLabel = new JLabel(UiUtils.toHtml(instructions, "left"));
		instructionsLabel.setFont(INTRO_FONT);
		instructionsLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
		// Fixed width of 280 and absolute position below the title area.
		instructionsLabel.setSize(280,INSTRUCTIONS_ABSOLUTE_HEIGHT);
		instructionsLabel.setLocation(INSTRUCTION_LABEL_PADDING,INSTRUCTIONS_ABSOLUTE_Y);

		return instructionsLabel;
	}

	

}
