/*
 * Builds the top part of a distribution status view from two stacked rows. The first row holds a
 * "builds" back link, the display and build versions with the distribution time, and an
 * add-testers icon link. The second row holds three columns of counts: people, accepted and
 * installed. The constructor must create every label before layout, because the layout helpers add
 * those label fields directly into their panels. setRelease then rewrites the label texts in
 * place, and both links pass left-button presses to the owning page.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Release;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.ide.app.ota.OtaDistributionStatusPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Responsible for the top portion of the distribution status page which displays the build/info
 * for a release as well as the number of people, acceptances and installs.
 */
public class DistributionStatusSummaryPanel extends JPanel {
    //////////////////////////////////////////////////////////
    //
    //  CONSTANTS
    //
    //////////////////////////////////////////////////////////
    
    private final static BufferedImage BACKGROUND = Resources.createImage(
            "resources/Backgrounds/background.window.center.dark.png");
    
    /**
     * Icons for the add-testers link in its normal, hover and active states; LinkLabel switches
     * among them as the mouse moves over and presses the link.
     */
    private final static ImageIcon ADD_TESTER_NORMAL = Resources.createIcon(
            "resources/controls/control.button.add.tester.normal.png");
    
    private final static ImageIcon ADD_TESTER_HOVER = Resources.createIcon(
            "resources/controls/control.button.add.tester.hover.png");
    
    private final static ImageIcon ADD_TESTER_ACTIVE = Resources.createIcon(
            "resources/controls/control.button.add.tester.active.png");
    
    private final static ImageIcon ARROW_WEST = Resources.createIcon(
            "resources/controls/control.arrow.west.png");
    
    /**
     * The first %s takes the short-style date and the second the short-style time, both formatted
     * from the same received timestamp in setRelease.
     */
    private final static String DISTRIBUTED_FORMAT = "Distributed %s %s";
    /**
     * Static and shared by every panel instance, so all panels format dates and times with the
     * default locale's SHORT style.
     */
    private final static DateFormat DISTRIBUTED_DATE_FORMAT = DateFormat.getDateInstance(
            DateFormat.SHORT);
    private final static DateFormat DISTRIBUTED_TIME_FORMAT = DateFormat.getTimeInstance(
            DateFormat.SHORT);
    
    private final static Font COUNT_NUMBER_FONT = UiConstants.DISTRIBUTION_COUNT_NUMBER_FONT;
    private final static Font COUNT_LABEL_FONT = UiConstants.DISTRIBUTION_LABEL_NUMBER_FONT;
    private final static Font BUILDS_BUTTON_FONT = UiConstants.DISTRIBUTION_BUILDS_BUTTON_FONT;
    private final static Font VERSION_FONT = UiConstants.DISTRIBUTION_VERSION_FONT;
    
    private final static int APP_INFO_VERTICAL_GAP = 3;
    private final static int SUMMARY_COUNT_VERTICAL_GAP = 5;
    private final static int VERSION_HORIZONTAL_GAP = 5;
    private final static int BORDER_GAP = 10;
    /**
     * Both side links are forced to this width, so the WEST and EAST slots of the header match and
     * the version text in CENTER stays centered.
     */
    private final static int SIDE_BUTTON_WIDTH = 50;
    /**
     * The header and summary rows keep their computed preferred width but have their preferred
     * height replaced by these fixed values.
     */
    private final static int FIXED_HEADER_HEIGHT = 56;
    private final static int FIXED_SUMMARY_HEIGHT = 57;
    
    //////////////////////////////////////////////////////////
    //
    //  MEMBER VARIABLES
    //
    //////////////////////////////////////////////////////////
    
    private final OtaDistributionStatusPage _page;
    /**
     * Created once in initComponents and kept as fields, so setRelease can change their text after
     * they are placed in nested panels.
     */
    private JLabel _displayVersionLabel;
    private JLabel _buildVersionLabel;
    private JLabel _distributionTimeLabel;
    private JLabel _peopleCountNumberLabel;
    private JLabel _acceptedNumberLabel;
    private JLabel _installedNumberLabel;
    private JLabel _peopleCountDescLabel;
    private JLabel _acceptedDescLabel;
    private JLabel _installedDescLabel;
    
    //////////////////////////////////////////////////////////
    //
    //  PUBLIC METHODS
    //
    //////////////////////////////////////////////////////////
    
    /**
     * Construct the panel.
     * @param page the parent page
     */
    public DistributionStatusSummaryPanel(OtaDistributionStatusPage page) {
        // Stored before any link is built, because the mouse listeners on both links call methods
        // on this page.
        _page = page;
        
        // This order is required: layoutComponents adds the label fields, which would still be
        // null if it ran first.
        initComponents();
        layoutComponents();
    }
    
    /**
     * Call this method to show information about the release in the panel.
     * @param release the release to view
     */
    public void setRelease(Release release) {
        // A null release changes nothing, so the labels keep whatever values they held before.
        if (release != null) {
            _displayVersionLabel.setText(release.summary.displayVersion);
            // The build version is wrapped in parentheses, so a build version of 42 shows as
            // "(42)" next to the display version.
            _buildVersionLabel.setText("(" + release.summary.buildVersion + ")");
            
            String dateText = DISTRIBUTED_DATE_FORMAT.format(release.summary.receivedAt);
            String timeText = DISTRIBUTED_TIME_FORMAT.format(release.summary.receivedAt);
            _distributionTimeLabel.setText(String.format(DISTRIBUTED_FORMAT, dateText, timeText));
            
            _peopleCountNumberLabel.setText(Long.toString(release.getPeopleCount()));
            // Only a count of exactly 1 uses the singular text; counts of 0, 2 or more use the
            // plural. The accepted and installed descriptions never change.
            _peopleCountDescLabel.setText(release.getPeopleCount() == 1L ?
                    TextResource.DistributionStatusSummaryPanel_person :
                    TextResource.DistributionStatusSummaryPanel_people);
            
            _acceptedNumberLabel.setText(Long.toString(release.getAcceptedCount()));
            _installedNumberLabel.setText(Long.toString(release.getInstalledCount()));
        }
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        // When Fabric is enabled, nothing is drawn here, and because the panel is non-opaque the
        // parent's background shows through.
        if (!PluginProperties.isFabricEnabled()) {
            // Draws the image at its natural size from the top-left corner, without scaling, so a
            // larger panel shows uncovered areas outside the image.
            g.drawImage(BACKGROUND, 0, 0, null);
        }
    }
    
    //////////////////////////////////////////////////////////
    //
    //  PRIVATE METHODS
    //
    //////////////////////////////////////////////////////////
    
    private void initComponents() {
        _displayVersionLabel = createStyledLabel("", JLabel.CENTER, VERSION_FONT,
                UiConstants.COLOR_TEXT_PRIMARY);
        
        _buildVersionLabel = createStyledLabel("", JLabel.CENTER, VERSION_FONT,
                UiConstants.COLOR_TEXT_SECONDARY);
        
        _distributionTimeLabel = createStyledLabel("", JLabel.CENTER,
                UiConstants.DISTRIBUTION_TIMESTAMP_FONT,
                UiConstants.COLOR_TEXT_SECONDARY);
        
        _peopleCountNumberLabel = createCountNumberLabel(0);
        _peopleCountDescLabel = createCountLabel(
                TextResource.DistributionStatusSummaryPanel_people);
        
        _acceptedNumberLabel = createCountNumberLabel(0);
        _acceptedDescLabel = createCountLabel(TextResource.DistributionStatusSummaryPanel_accepted);
        
        _installedNumberLabel = createCountNumberLabel(0);
        _installedDescLabel = createCountLabel(
                TextResource.DistributionStatusSummaryPanel_installed);
    }
    
    private void layoutComponents() {
        // Non-opaque, so any part that the background image does not paint falls through to the
        // container behind it.
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        add(createHeaderPanel());
        add(createSummaryPanel());
    }
    
    private JPanel createSummaryPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        
        Border emptyBorder = BorderFactory.createEmptyBorder(BORDER_GAP, BORDER_GAP,
                BORDER_GAP, BORDER_GAP);
        // RowBorder is the outer border and the empty gap sits inside it, giving BORDER_GAP pixels
        // of padding within the row's edge.
        Border border = BorderFactory.createCompoundBorder(new RowBorder(), emptyBorder);
        panel.setBorder(border);
        
        // Each count column places its number above its description. BoxLayout on the X axis lines
        // up the three columns in people, accepted, installed order.
        panel.add(createCountPanel(_peopleCountNumberLabel, _peopleCountDescLabel));
        panel.add(createCountPanel(_acceptedNumberLabel, _acceptedDescLabel));
        panel.add(createCountPanel(_installedNumberLabel, _installedDescLabel));
        
        // Manually optimize the size of the panel. We don't care what the size of the panels
        // end up, we just want to shrink the panel so that it displays properly in the view.
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, FIXED_SUMMARY_HEIGHT));
        
        return panel;
    }
    
    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        
        Border emptyBorder = BorderFactory.createEmptyBorder(BORDER_GAP, BORDER_GAP,
                BORDER_GAP, BORDER_GAP);
        Border border = BorderFactory.createCompoundBorder(new RowBorder(), emptyBorder);
        panel.setBorder(border);
        
        // BorderLayout gives WEST and EAST their preferred widths (both SIDE_BUTTON_WIDTH) and
        // gives all remaining width to the app info in CENTER.
        panel.add(createBuildsButton(), BorderLayout.WEST);
        panel.add(createAppInfoPanel(), BorderLayout.CENTER);
        panel.add(createAddTestersButton(), BorderLayout.EAST);
        
        // Manually optimize the size of the panel. We don't care what the size of the panels
        // end up, we just want to shrink the panel so that it displays properly in the view.
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, FIXED_HEADER_HEIGHT));
        
        return panel;
    }
    
    private Component createAddTestersButton() {
        // Created with no icon and no text; the three state icons set next supply everything the
        // link shows.
        LinkLabel label = new LinkLabel((Icon) null, (String) null, SwingConstants.CENTER);
        label.setNormalIcon(ADD_TESTER_NORMAL);
        label.setHoverIcon(ADD_TESTER_HOVER);
        label.setActiveIcon(ADD_TESTER_ACTIVE);
        // Only the width is overridden, to 50; the height stays the one LinkLabel computes from
        // its icon.
        label.setPreferredSize(new Dimension(SIDE_BUTTON_WIDTH, label.getPreferredSize().height));
        
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Reacts on press, not on click or release; right and middle buttons are ignored.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    _page.showAddTesters();
                }
            }
        });
        
        return label;
    }
    
    private Component createBuildsButton() {
        LinkLabel label = new LinkLabel(TextResource.DistributionStatusSummaryPanel_builds,
                ARROW_WEST, null, SwingConstants.LEFT);
        label.setFont(BUILDS_BUTTON_FONT);
        
        label.setNormalColor(UiConstants.COLOR_TEXT_SECONDARY);
        label.setHoverColor(UiConstants.COLOR_TEXT_PRIMARY);
        // The active (pressed) color is a darker shade of the hover color, so pressing the link
        // looks different from hovering over it.
        label.setActiveColor(UiConstants.COLOR_TEXT_PRIMARY.darker());
        label.setPreferredSize(new Dimension(SIDE_BUTTON_WIDTH, label.getPreferredSize().height));
        
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    _page.goBack();
                }
            }
        });
        
        return label;
    }
    
    private Component createAppInfoPanel() {
        // The vertical gap of 3 pixels separates the version row in NORTH from the distribution
        // time in SOUTH.
        JPanel panel = new JPanel(new BorderLayout(0, APP_INFO_VERTICAL_GAP));
        panel.setOpaque(false);
        
        panel.add(createVersionInfoPanel(), BorderLayout.NORTH);
        panel.add(_distributionTimeLabel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    private JPanel createVersionInfoPanel() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        
        // Glue on both sides of the display and build version labels splits the spare width
        // evenly, so the pair stays centered with a 5 pixel strut between them.
        panel.add(Box.createHorizontalGlue());
        panel.add(_displayVersionLabel);
        panel.add(Box.createHorizontalStrut(VERSION_HORIZONTAL_GAP));
        panel.add(_buildVersionLabel);
        panel.add(Box.createHorizontalGlue());
        
        return panel;
    }
    
    /**
     * The number sits in CENTER and takes any extra height, while the description keeps its
     * preferred height at the bottom, 5 pixels below.
     */
    private JPanel createCountPanel(JLabel valueLabel, JLabel descLabel) {
        JPanel panel = new JPanel(new BorderLayout(0, SUMMARY_COUNT_VERTICAL_GAP));
        panel.setOpaque(false);
        
        panel.add(valueLabel, BorderLayout.CENTER);
        panel.add(descLabel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Called with 0 during construction, so each count reads "0" until setRelease supplies real
     * values.
     */
    private JLabel createCountNumberLabel(long number) {
        return createStyledLabel(Long.toString(number), JLabel.CENTER,
                COUNT_NUMBER_FONT, UiConstants.COLOR_TEXT_PRIMARY);
    }
    
    private JLabel createCountLabel(String text) {
        return createStyledLabel(text, JLabel.CENTER, COUNT_LABEL_FONT,
                UiConstants.COLOR_TEXT_SECONDARY);
    }
    
    /**
     * Shared by every label factory here, so only text, alignment, font and foreground color
     * differ between labels.
     */
    private JLabel createStyledLabel(String text, int textAlign, Font font, Color color) {
        JLabel label = new JLabel(text, textAlign);
        label.setFont(font);
        label.setForeground(color);
        return label;
    }
}
