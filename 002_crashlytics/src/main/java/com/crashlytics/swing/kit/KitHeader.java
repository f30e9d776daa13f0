/*
 * Builds a clickable header for one kit: a centered label showing the kit's name and its icon,
 * with an arrow image painted at the label's right edge. The static factories pair a bundled kit
 * image with a Kit constant and pass on the caller's size. The constructor builds the label and
 * attaches a mouse listener that changes the text color and updates a state field. paintComponent
 * reads that field to choose which arrow to draw. Callers get the kit back through getKit and
 * place the label with getView.
 */
package com.crashlytics.swing.kit;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.WrapLayout;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class KitHeader {

    /**
     * Interaction state. The mouse listener writes it and paintComponent reads it to pick the
     * arrow image.
     */
    private enum ControlState {
        HOVER, SELECTED, NONE
    }

    /**
     * Logos are loaded once, when the class initializes. The constructor scales each one to three
     * quarters of the header height.
     */
    private static final Image IMG_KIT_CRASHLYTICS =
                                                    Resources
                                                             .createImage("resources/images/kit.crashlytics.png");
    private static final Image IMG_KIT_MOPUB =
                                          Resources
                                                   .createImage("resources/images/kit.mopub.1.png");
    private static final Image IMG_KIT_TWITTER =
                                                    Resources
                                                             .createImage("resources/images/kit.twitter.png");

    private static final Font KIT_HEADER_FONT = UiUtils.createSystemFont(20, Font.BOLD);
    /**
     * There is one arrow image per ControlState. paintComponent positions every one of them using
     * the hover image's width and height.
     */
    private static final BufferedImage CONTROL_KIT_ARROW =
                                                    Resources
                                                             .createImage("resources/controls/control.kit.arrow.png");
    private static final BufferedImage CONTROL_KIT_ARROW_DOWN =
                                                    Resources
                                                             .createImage("resources/controls/control.kit.arrow.down.png");
    private static final BufferedImage CONTROL_KIT_ARROW_HOVER =
                                                    Resources
                                                             .createImage("resources/controls/control.kit.arrow.hover.png");

    private final Kit _kit;
    private final JLabel _kitHeaderPane;

    /**
     * Starts at NONE, so the plain arrow is drawn before any mouse event arrives.
     */
    private ControlState _controlState = ControlState.NONE;

    /**
     * Each factory passes the caller's width and height straight through. Only the image and the
     * Kit constant differ between factories.
     */
    public static KitHeader createCrashlyticsKitHeader(int headerWidth, int headerHeight) {
        return new KitHeader(IMG_KIT_CRASHLYTICS,
                             OnboardingConstants.CRASHLYTICS_KIT,
                             headerWidth,
                             headerHeight);
    }

    public static KitHeader createMopubKitHeader(int headerWidth, int headerHeight) {
        return new KitHeader(IMG_KIT_MOPUB,
                             OnboardingConstants.MOPUB_KIT,
                             headerWidth,
                             headerHeight);
    }

    public static KitHeader createTwitterKitHeader(int headerWidth, int headerHeight) {
        return new KitHeader(IMG_KIT_TWITTER,
                             OnboardingConstants.CRASHLYTICS_KIT,
                             headerWidth,
                             headerHeight);
    }

    /**
     * The icon is scaled to a square of headerHeight * 3 / 4 in integer arithmetic. A height of 60
     * gives 45x45; a height of 50 gives 150 / 4 = 37, truncated.
     */
    public KitHeader(Image icon, Kit kit, final int headerWidth, final int headerHeight) {
        _kit = kit;

        _kitHeaderPane = new JLabel(kit.getPrettyName(),
                                    new ImageIcon(icon.getScaledInstance(headerHeight * 3 / 4,
                                                                         headerHeight * 3 / 4,
                                                                         Image.SCALE_DEFAULT)),
                                    SwingConstants.CENTER) {
            {
                // Preferred and minimum size are both fixed to the requested size, so a layout
                // cannot shrink the header below it.
                setPreferredSize(new Dimension(headerWidth, headerHeight));
                setMinimumSize(new Dimension(headerWidth, headerHeight));
                setBorder(new EmptyBorder(10, 10, 10, 10));
                // The label also acts as a container, laying out any children right-aligned with
                // wrapping.
                setLayout(new WrapLayout(FlowLayout.RIGHT));
                setForeground(UiConstants.COLOR_TEXT_SECONDARY);
                setFont(KIT_HEADER_FONT);

                // Each handler sets the text color and the state together. Press gives SELECTED,
                // enter gives HOVER, and release or exit gives NONE. After a release the state
                // stays NONE, not HOVER, until the mouse leaves and re-enters.
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        // Refers to the outer field rather than this. Events can only arrive once
                        // the label is shown, which happens after the constructor has assigned the
                        // field.
                        _kitHeaderPane.setForeground(UiConstants.COLOR_TEXT_ACTIVE);
                        _controlState = ControlState.SELECTED;
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        _kitHeaderPane.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
                        _controlState = ControlState.NONE;
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                        _kitHeaderPane.setForeground(UiConstants.COLOR_TEXT_HOVER);
                        _controlState = ControlState.HOVER;
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        _kitHeaderPane.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
                        _controlState = ControlState.NONE;
                    }
                });
            }

            @Override
            public void paintComponent(Graphics g) {
                // Text and icon are painted first, so the arrow is drawn over them.
                super.paintComponent(g);
                // The arrow is right-aligned and vertically centered: x = width - arrowWidth and y
                // = height / 2 - arrowHeight / 2. On a 300x60 label with a 20x20 arrow it is drawn
                // at (280, 20).
                switch (_controlState) {
                    case HOVER:
                        g.drawImage(CONTROL_KIT_ARROW_HOVER,
                                    getWidth() - CONTROL_KIT_ARROW_HOVER.getWidth(),
                                    getHeight() / 2 - CONTROL_KIT_ARROW_HOVER.getHeight() / 2,
                                    null);
                        break;
                    case SELECTED:
                        g.drawImage(CONTROL_KIT_ARROW_DOWN,
                                    getWidth() - CONTROL_KIT_ARROW_HOVER.getWidth(),
                                    getHeight() / 2 - CONTROL_KIT_ARROW_HOVER.getHeight() / 2,
                                    null);
                        break;
                    case NONE:
                        g.drawImage(CONTROL_KIT_ARROW,
                                    getWidth() - CONTROL_KIT_ARROW_HOVER.getWidth(),
                                    getHeight() / 2 - CONTROL_KIT_ARROW_HOVER.getHeight() / 2,
                                    null);
                        break;
                }
            }
        };
    }

    public Kit getKit() {
        return _kit;
    }

    /**
     * Returns the live label, which the caller adds to its own container; the hover and press
     * handling stays attached to it.
     */
    public JLabel getView() {
        return _kitHeaderPane;
    }
}
