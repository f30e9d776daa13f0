/*
 * Builds a one-row Swing view of a single device: an idiom icon on the left and two lines of text
 * (name, then maker, model and API level) filling the rest. The constructor calls two private
 * builders, each returning a transparent vertical sub-panel that the outer BorderLayout places
 * west and center. All spacing comes from the class constants, and nothing changes after
 * construction.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Device;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class DevicePanel extends JPanel {

    /**
     * Compared against device.uiIdiom with the constant on the left, so a null or any non-matching
     * idiom gets the tablet icon.
     */
    private static final String PHONE_IDIOM = "phone";
    public static final ImageIcon PHONE_IDIOM_IMG = Resources.createIcon("resources/images/ui.idiom.phone.png");
    public static final ImageIcon TABLET_IDIOM_IMG = Resources.createIcon("resources/images/ui.idiom.tablet.png");

    private static final Font NAME_FONT = UiConstants.DEVICE_NAME_FONT;
    private static final Font DETAILS_FONT = UiConstants.DEVICE_DETAILS_FONT;

    private static final int VERT_SPACING = 1;
    private static final int HORIZ_SPACING = 10;
    public static final int IDIOM_TOP_PADDING = 3;
    public static final int IDIOM_LEFT_PADDING = 47;
    public static final int TEXT_TOP_PADDING = 2;

    public DevicePanel(Device device) {
        setOpaque(false);
        // The 10-pixel horizontal gap separates the icon column from the text column.
        setLayout(new BorderLayout(HORIZ_SPACING, 0));
        add(createIdiomPanel(device), BorderLayout.WEST);
        add(createTextPanel(device), BorderLayout.CENTER);
    }

    private JComponent createIdiomPanel(Device device) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(new EmptyBorder(IDIOM_TOP_PADDING, IDIOM_LEFT_PADDING, 0, 0));

        ImageIcon icon = PHONE_IDIOM.equals(device.uiIdiom) ? PHONE_IDIOM_IMG : TABLET_IDIOM_IMG;
        JLabel label = new JLabel(icon, SwingConstants.RIGHT);
        // Same fixed size for either idiom icon
        Dimension labelSize = new Dimension(TABLET_IDIOM_IMG.getIconWidth(), TABLET_IDIOM_IMG.getIconHeight());
        // Pinning preferred, minimum and maximum to the same size keeps the vertical BoxLayout
        // from stretching or shrinking the label; with RIGHT alignment a smaller phone icon sits
        // against the right edge of that box.
        label.setPreferredSize(labelSize);
        label.setMinimumSize(labelSize);
        label.setMaximumSize(labelSize);
        panel.add(label);

        return panel;
    }

    private JComponent createTextPanel(Device device) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(TEXT_TOP_PADDING, 0, 0, 0));

        JLabel label = new JLabel(device.name);
        label.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        label.setFont(NAME_FONT);
        panel.add(label);
        // Rigid area adds a fixed 1-pixel vertical gap between the name and details lines.
        panel.add(Box.createRigidArea(new Dimension(1, VERT_SPACING)));

        // Example: manufacturer A, model B, osVersion 23 gives "A B  (API level 23)", with two
        // spaces before the parenthesis; a null field is appended as the text "null".
        String details = new StringBuilder()
                .append(device.manufacturer).append(" ").append(device.model)
                .append("  (API level ").append(device.osVersion).append(")").toString();
        label = new JLabel(details);
        label.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        label.setFont(DETAILS_FONT);
        panel.add(label);
        return panel;
    }
}
