/*
 * Builds the header row for one tester in a horizontal box: a direction arrow, a fixed-size
 * Gravatar picture and a stacked name and email, with ten-pixel gaps between them. setExpanded
 * swaps the arrow icon in place and records the state that the enclosing row reads back.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Tester;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class TesterPanel extends JPanel {

	public static final BufferedImage EXPANDED_ARROW = Resources.createImage("resources/controls/control.arrow.south.png");
	public static final BufferedImage COLLAPSED_ARROW = Resources.createImage("resources/controls/control.arrow.east.png");
	private static final Font TESTER_INFO_FONT = UiUtils.createFont("Lucida Grande", 11, Font.PLAIN);
	private static final int GRAVATAR_SIZE = 26;
	private static final int BORDER_PADDING = 5;

	/**
	 * Both arrows exist from the start, and only the one at child index 0 is shown.
	 */
	private final JLabel _expandedArrowLabel = new JLabel(new ImageIcon(EXPANDED_ARROW));
	private final JLabel _collapsedArrowLabel = new JLabel(new ImageIcon(COLLAPSED_ARROW));

	private boolean _expanded = false;

	public TesterPanel(Tester tester) {
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(BORDER_PADDING, BORDER_PADDING, BORDER_PADDING, BORDER_PADDING));

		// Fixing the minimum, preferred and maximum sizes to the 26-pixel image size keeps the box
		// layout from resizing the picture.
		Dimension gravatarSize = new Dimension(GRAVATAR_SIZE, GRAVATAR_SIZE);
		GravatarImageLabel gravatar = new GravatarImageLabel(tester.email, GRAVATAR_SIZE);
		gravatar.setPreferredSize(gravatarSize);
		gravatar.setMaximumSize(gravatarSize);
		gravatar.setMinimumSize(gravatarSize);

		add(_collapsedArrowLabel);
		// Rigid areas add fixed ten-pixel gaps between the arrow, the picture and the text.
		add(Box.createRigidArea(new Dimension(10,1)));
		add(gravatar);
		add(Box.createRigidArea(new Dimension(10,1)));
		JPanel nameEmailPanel = new JPanel();
		nameEmailPanel.setLayout(new BoxLayout(nameEmailPanel, BoxLayout.Y_AXIS));
		nameEmailPanel.add(initLabel(tester.name));
		nameEmailPanel.add(initLabel(tester.email, UiConstants.COLOR_TEXT_SECONDARY));
		add(nameEmailPanel);
	}

	public void setExpanded(boolean expanded) {
		if (_expanded != expanded) {
			_expanded = expanded;
			// Index 0 is the arrow added first in the constructor; the check above makes repeat
			// calls with the same state do nothing.
			remove(0);
			add((expanded ? _expandedArrowLabel : _collapsedArrowLabel), 0);
			revalidate();
			repaint();
		}
	}

	public boolean isExpanded() {
		return _expanded;
	}

	/**
	 * Names use the primary text colour, while the email line passes the secondary colour to the
	 * overload below.
	 */
	private JLabel initLabel(String text) {
		return initLabel(text, UiConstants.COLOR_TEXT_PRIMARY);
	}

	private JLabel initLabel(String text, Color color) {
		JLabel label = new JLabel(text, SwingConstants.LEFT);
		label.setFont(TESTER_INFO_FONT);
		label.setForeground(color);
		return label;
	}
}
