package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * FlatButtonUi is a ButtonUI that simplifies button drawing to prevent painting the normal Metal or
 *  Nimbus UI implementations of a JButton.
 */
public class FlatButtonUi extends BasicButtonUI {
	/**
	 * Creates a UI delegate for the passed component.
	 *
	 * @param c
	 *            A component that needs a UI delegate for the current look and feel.
	 * @return The UI delegate for the passed component.
	 */
	public static ComponentUI createUI(final JComponent c) {
		return new FlatButtonUi();
	}

	// Rounding radius for the rectangular button borders
	private static final int CORNER_RADIUS = PluginProperties.isFabricEnabled() ? 5 : 10;

	// Constant pixel offset for the button shadow
	private static final int SHADOW_OFFSET = 1;

	/**
	 * The button's own settings are saved here so uninstallUI can put them back; each button needs
	 * its own UI instance for this.
	 */
	private boolean _oldOpaque;
	private boolean _oldBorderPainted;
	private boolean _oldContentAreaFilled;

	private MouseListener _rolloverListener;
	private AncestorListener _removalListener;

	private Font _textFont = UiConstants.TEXT_FONT;

	private int _horizontalOffset;
	private int _verticalOffset;

	public FlatButtonUi() {
		// By default, width and height are both reduced by one pixel to leave room for the shadow.
		this(SHADOW_OFFSET, SHADOW_OFFSET);
	}

	public FlatButtonUi(int horizontalOffset, int verticalOffset) {
		_horizontalOffset = horizontalOffset;
		_verticalOffset = verticalOffset;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void installUI(final JComponent c) {
		super.installUI(c);
		final AbstractButton button = (AbstractButton) c;

		_oldOpaque = button.isOpaque();
		_oldBorderPainted = button.isBorderPainted();
		_oldContentAreaFilled = button.isContentAreaFilled();

		// Simplify the button appearance.
		button.setOpaque(false);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);

		// Install a mouse listener on the button to allow us to update the
		//  button model so the UI can display correctly on mouse roll-over.
		_rolloverListener = new MouseAdapter() {
			public void mouseEntered(final MouseEvent e) {
				button.getModel().setRollover(true);
				button.repaint();
			}

			public void mouseExited(final MouseEvent e) {
				button.getModel().setRollover(false);
				button.repaint();
			}
		};
		button.addMouseListener(_rolloverListener);

		// Install a ancestor listener on the button to clean up the
		//  button model if it's ever removed from it's container
		_removalListener = new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
			}

			public void ancestorMoved(AncestorEvent event) {
			}

			// A button taken off screen while hovered gets no mouseExited, so the rollover state
			// is cleared here.
			public void ancestorRemoved(AncestorEvent e) {
				button.getModel().setRollover(false);
				button.repaint();
			}
		};
		button.addAncestorListener(_removalListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uninstallUI(final JComponent c) {
		final AbstractButton button = (AbstractButton) c;

		// Remove the mouse listener for rollover.
		button.removeMouseListener(_rolloverListener);
		button.removeAncestorListener(_removalListener);

		// Restore the properties we started with.
		button.setOpaque(_oldOpaque);
		button.setBorderPainted(_oldBorderPainted);
		button.setContentAreaFilled(_oldContentAreaFilled);

		super.uninstallUI(c);
	}

	/**
	 * Gets the font used to paint the button's text.
	 *
	 * @return The Font used to paint the UI's text
	 */
	public Font getFont() {
		return _textFont;
	}

	/**
	 * Sets the font used to paint the button's text.
	 *
	 * @param f
	 *            The Font to use to paint the UI's text
	 */
	public void setFont(Font f) {
		if (f == null) {
			throw new NullPointerException("Font must not be null.");
		} else {
			_textFont = f;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(final Graphics g, final JComponent c) {
		final AbstractButton button = (AbstractButton) c;
		// A copy of the Graphics is used, so the hints, stroke and composite set below don't
		// affect the caller's Graphics.
		final Graphics2D g2d = (Graphics2D) g.create();

		// Setup the rendering hints.
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// The shadow is drawn only outside Fabric mode and only while not pressed, so a pressed
		// button looks sunk in.
		if (!PluginProperties.isFabricEnabled()) {
			if (!button.getModel().isPressed()) {
				drawShadow(g2d, button);
			}
		}

		// Paint the bg for the button without the shadow offset.
		drawBg(g2d, button);

		drawText(g2d, button);

		drawBorder(g2d, button);

		g2d.dispose();
	}

	private void drawShadow(Graphics2D g2d, AbstractButton button) {
		// Store any state on the graphics we might manip and restore later.
		final Composite oldComposite = g2d.getComposite();

		// Paint the shadow about half opaque offset by one pixel.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));

		g2d.setColor(Color.BLACK);
		// The shadow is the button shape shifted down by SHADOW_OFFSET, so it shows under the
		// bottom edge.
		g2d.fillRoundRect(0, SHADOW_OFFSET, baseWidthFor(button), baseHeightFor(button), CORNER_RADIUS, CORNER_RADIUS);

		// Restore state
		g2d.setComposite(oldComposite);
	}

	private void drawBg(Graphics2D g2d, AbstractButton button) {
		final int bgShrink = PluginProperties.isFabricEnabled() ? 0 : 1;
		g2d.setColor(getBgColor(button));
		// For example, with a 100x30 button, default offsets and a shrink of 1, the fill is at
		// (1,1) with size 98x27.
		g2d.fillRoundRect(bgShrink, bgShrink, baseWidthFor(button) - bgShrink, baseHeightFor(button) - bgShrink - 1, CORNER_RADIUS, CORNER_RADIUS);
	}

	private void drawText(Graphics2D g2d, AbstractButton button) {
		// Paint the button's text
		g2d.setFont(_textFont);
		g2d.setColor(getTextColor(button));

		// Determine the center alignment for the text.
		final FontMetrics fm = g2d.getFontMetrics(_textFont);
		// The text is centred on the full button size, not on the size minus the offsets. For
		// example, width 100 and text width 40 give x = 30.
		final int x = (button.getWidth() - fm.stringWidth(button.getText())) / 2;
		// The baseline sits ascent below the top of a vertically centred text block. For example,
		// height 30, ascent 12 and descent 4 give y = 12 + 7 = 19.
		final int y = fm.getAscent() + (button.getHeight() - (fm.getAscent() + fm.getDescent())) / 2;

		// Draw the text.
		g2d.drawString(button.getText(), x, y);
	}

	private void drawBorder(Graphics2D g2d, AbstractButton button) {
		g2d.setColor(getBorderColor(button));
		g2d.setStroke(new BasicStroke(0.5f));
		// The height is one pixel smaller so the bottom edge stays inside the component.
		g2d.drawRoundRect(0, 0, baseWidthFor(button), baseHeightFor(button) - 1, CORNER_RADIUS, CORNER_RADIUS);
	}

	public static Color getTextColor(final AbstractButton button) {
		return PluginProperties.isFabricEnabled() ? getColorForState(button,
				UIConstantsLabs.BUTTON_HOVER_TEXT_COLOR,
				UIConstantsLabs.BUTTON_HOVER_TEXT_COLOR,
				UIConstantsLabs.BUTTON_NORMAL_COLOR,
				UIConstantsLabs.BUTTON_DISABLED
		) : getColorForState(button,
				UiConstants.BUTTON_PRESSED_TEXT_COLOR,
				UiConstants.BUTTON_HOVER_TEXT_COLOR,
				UiConstants.BUTTON_NORMAL_TEXT_COLOR,
				UiConstants.BUTTON_DISABLED_TEXT_COLOR);
	}

	private static Color getBgColor(final AbstractButton button) {
		return PluginProperties.isFabricEnabled() ? getColorForState(button,
				UIConstantsLabs.BUTTON_NORMAL_COLOR,
				UIConstantsLabs.BUTTON_HOVER_BACKGROUND,
				UIConstantsLabs.BUTTON_TRANSPARENT_BACKGROUND,
				UIConstantsLabs.BUTTON_TRANSPARENT_BACKGROUND) : getColorForState(button,
				UiConstants.BUTTON_PRESSED_BG_COLOR,
				UiConstants.BUTTON_HOVER_BG_COLOR,
				UiConstants.BUTTON_NORMAL_BG_COLOR,
				UiConstants.BUTTON_DISABLED_BG_COLOR);
	}

	private static Color getBorderColor(final AbstractButton button) {
		return PluginProperties.isFabricEnabled() ? getColorForState(button,
				UIConstantsLabs.BUTTON_HOVER_BORDER_COLOR,
				UIConstantsLabs.BUTTON_HOVER_BORDER_COLOR,
				UIConstantsLabs.BUTTON_NORMAL_COLOR,
				UIConstantsLabs.BUTTON_DISABLED_BORDER_COLOR) : getColorForState(button,
				UiConstants.BUTTON_PRESSED_BORDER_COLOR,
				UiConstants.BUTTON_HOVER_BORDER_COLOR,
				UiConstants.BUTTON_NORMAL_BORDER_COLOR,
				UiConstants.BUTTON_DISABLED_BORDER_COLOR);
	}

	private static Color getColorForState(final AbstractButton button, final Color pressedColor,
	                                      final Color hoverColor, final Color normalColor, final Color disabledColor) {
		// Disabled wins over pressed, and pressed wins over rollover.
		if (!button.isEnabled()) {
			return disabledColor;
		} else if (button.getModel().isPressed()) {
			return pressedColor;
		} else if (button.getModel().isRollover()) {
			return hoverColor;
		} else {
			return normalColor;
		}
	}

	private int baseWidthFor(final AbstractButton button) {
		return button.getWidth() - _horizontalOffset;
	}

	private int baseHeightFor(final AbstractButton button) {
		return button.getHeight() - _verticalOffset;
	}
}
