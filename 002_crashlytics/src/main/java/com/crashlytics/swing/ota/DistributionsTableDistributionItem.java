/*
 * One table row for a release. configureRow lays out fixed-position labels for the word BUILD, the
 * build version, the day and time of last activity, the people count, and PERSON or PEOPLE with an
 * east-arrow icon, and paintRow adds nothing. The createLabel overloads fill in defaults and all
 * end in the five-argument form, which sets the shared font.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Dimension;
import java.awt.Graphics;
import java.text.SimpleDateFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DistributionsTableDistributionItem extends DistributionsTableItem {
  /**
   * Abbreviated month name followed by the day number without a leading zero.
   */
  private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM d");
  /**
   * K is the hour from 0 to 11, so half past noon shows as "0:30 PM".
   */
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("K:mm a");
  private static final ImageIcon ARROW_EAST = Resources.createIcon(
      "resources/controls/control.arrow.east.png");
  private static final String PERSON = "PERSON";
  private static final String PEOPLE = "PEOPLE";
  /**
   * Height in pixels that getRowHeight reports for every distribution row.
   */
  private static final int ROW_HEIGHT = 47;
  private final ReleaseSummary _releaseSummary;

  public DistributionsTableDistributionItem(ReleaseSummary releaseSummary) {
    _releaseSummary = releaseSummary;
  }

  public ReleaseSummary getReleaseSummary() {
    return _releaseSummary;
  }

  @Override
  public void configureRow(JPanel rowPanel) {
    // Each label gets an absolute x position, y 16, a fixed width and its preferred height; the
    // last label ends at 250 + 60, so the row content spans 310 pixels.
    JLabel buildText = createLabel("BUILD", SwingConstants.CENTER);
    buildText.setLocation(10, 16);
    buildText.setSize(new Dimension(38, buildText.getPreferredSize().height));
    buildText.setForeground(UiConstants.DISTRIBUTIONS_COLOR_TEXT_SECONDARY);
    rowPanel.add(buildText);

    JLabel buildNumber = createLabel(_releaseSummary.buildVersion, SwingConstants.LEFT);
    buildNumber.setLocation(54, 16);
    buildNumber.setSize(new Dimension(58, buildNumber.getPreferredSize().height));
    buildNumber.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    rowPanel.add(buildNumber);

    JLabel dayText = createLabel(DAY_FORMAT.format(_releaseSummary.lastActivityAt),
        SwingConstants.RIGHT);
    dayText.setLocation(116, 16);
    dayText.setSize(new Dimension(46, dayText.getPreferredSize().height));
    dayText.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    rowPanel.add(dayText);

    JLabel timeText = createLabel(TIME_FORMAT.format(_releaseSummary.lastActivityAt));
    timeText.setLocation(166, 16);
    timeText.setSize(new Dimension(60, timeText.getPreferredSize().height));
    timeText.setForeground(UiConstants.DISTRIBUTIONS_COLOR_TEXT_SECONDARY);
    rowPanel.add(timeText);

    JLabel distCountText = createLabel(Long.toString(_releaseSummary.getPeopleCount()),
        SwingConstants.RIGHT);
    distCountText.setLocation(226, 16);
    distCountText.setSize(new Dimension(25, distCountText.getPreferredSize().height));
    distCountText.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    rowPanel.add(distCountText);

    // Right alignment with the text placed LEFT of the icon puts the arrow after the word, 4
    // pixels away; a count of 1 shows "1 PERSON", while 0 or 3 show "PEOPLE".
    JLabel peopleText = createLabel(pluralizePerson(_releaseSummary.getPeopleCount()),
        ARROW_EAST, SwingConstants.RIGHT, SwingConstants.LEFT);
    peopleText.setIconTextGap(4);
    peopleText.setLocation(250, 16);
    peopleText.setSize(new Dimension(60, peopleText.getPreferredSize().height));
    peopleText.setForeground(UiConstants.DISTRIBUTIONS_COLOR_TEXT_SECONDARY);
    rowPanel.add(peopleText);
  }

  /**
   * Nothing to paint: the row's content comes only from the labels added in configureRow.
   */
  @Override
  public void paintRow(Graphics g) {
  }

  @Override
  public int getRowHeight() {
    return ROW_HEIGHT;
  }

  /**
   * The overloads default to no icon, LEFT alignment and text to the RIGHT of any icon.
   */
  private JLabel createLabel(String text) {
    return createLabel(text, null);
  }

  private JLabel createLabel(String text, int horiz) {
    return createLabel(text, null, horiz);
  }

  private JLabel createLabel(String text, Icon icon) {
    return createLabel(text, icon, SwingConstants.LEFT);
  }

  private JLabel createLabel(String text, Icon icon, int horiz) {
    return createLabel(text, icon, horiz, SwingConstants.RIGHT);
  }

  private JLabel createLabel(String text, Icon icon, int horiz, int horizTextPos) {
    JLabel label = new JLabel(text, icon, horiz);
    label.setHorizontalTextPosition(horizTextPos);
    label.setFont(UiConstants.FONT_ISSUE_TITLE);
    return label;
  }

  /**
   * Only a count of exactly 1 takes the singular; 0 gives PEOPLE.
   */
  private String pluralizePerson(long count) {
    return count == 1 ? PERSON : PEOPLE;
  }
}
