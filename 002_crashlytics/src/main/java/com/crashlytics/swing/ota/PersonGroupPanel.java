/*
 * Lays out one tester group as a horizontal row: a spacer as wide as the arrow image, the group
 * icon, the name, a tester count with its label, and a circular selection checkbox. Checking or
 * unchecking the box writes the new state into the PersonGroup and then passes that same group to
 * every registered PersonGroupSelectionListener. Which count is shown depends on whether the group
 * is enabled from the release. For the last group, a separator image border is added below the row
 * unless Fabric is enabled.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.PersonGroup;
import com.crashlytics.swing.CircleCheckboxUi;
import com.jidesoft.swing.JideBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

public class PersonGroupPanel extends JPanel
{
  public static final BufferedImage EXPANDED_ARROW = Resources.createImage("resources/controls/control.arrow.south.png");
  private static final Font GROUP_NAME_FONT = UiConstants.GROUP_NAME_FONT;
  private static final Font TESTER_COUNT_FONT = UiConstants.TESTER_COUNT_FONT;
  private static final Font TESTER_COUNT_DESC_FONT = UiConstants.TESTER_COUNT_DESC_FONT;
  private static final int GRAVATAR_SIZE = 26;
  private static final int BORDER_PADDING_X = 10;
  private static final int BORDER_PADDING_Y = 0;
  private static final ImageIcon SEPARATOR_IMG = Resources.createIcon("resources/Backgrounds/background.distribution.status.separator.png");
  private static final ImageIcon GROUP_IMG = Resources.createIcon("resources/images/image.group.png");

  /**
   * This listener keeps the group's selected flag in step with the checkbox and then notifies the
   * listeners.
   */
  private final ItemListener _selectionListener = new ItemListener()
  {
    public void itemStateChanged(ItemEvent itemEvent)
    {
      // A state change of 1 is ItemEvent.SELECTED, so any other change, such as deselection,
      // stores false.
      _group.setSelected(1 == itemEvent.getStateChange());

      fireGroupSelectionChanged();
    }
  };

  /**
   * Copy-on-write allows listeners to be added or removed while fireGroupSelectionChanged
   * iterates.
   */
  private final List<PersonGroupSelectionListener> _listeners = new CopyOnWriteArrayList<>();

  private final JCheckBox _selectedCheckbox;

  /**
   * This is the model object itself, so selection changes are written into it, not into a copy.
   */
  private PersonGroup _group;

  public PersonGroupPanel(PersonGroup group, boolean lastGroup, boolean enabledFromRelease)
  {
    _group = group;

    setOpaque(false);
    // Only the name label is added with VARY, so it is the one part that takes up extra width.
    // Every other part keeps its size.
    setLayout(new JideBoxLayout(this, 0, 0));
    setBorder(createBorder(lastGroup));

    Dimension labelSize = new Dimension(36, 36);
    JLabel groupImg = new JLabel(null, GROUP_IMG, SwingConstants.CENTER);
    groupImg.setPreferredSize(labelSize);
    groupImg.setMaximumSize(labelSize);
    groupImg.setMinimumSize(labelSize);
    groupImg.setBorder(BorderFactory.createEmptyBorder(6,6,6,6));

    // Reserves the arrow image's width ahead of the icon, although this row never draws an arrow.
    add(Box.createHorizontalStrut(EXPANDED_ARROW.getWidth()), JideBoxLayout.FIX);
    add(groupImg, JideBoxLayout.FIX);
    add(createLabel(group.name, UiConstants.COLOR_TEXT_PRIMARY, GROUP_NAME_FONT), JideBoxLayout.VARY);
    add(Box.createHorizontalStrut(BORDER_PADDING_X), JideBoxLayout.FIX);

    // New testers are shown only when both conditions hold; otherwise the active count is used,
    // with singular or plural wording. For example, 1 gives "1 Tester" and 0 or 3 give "Testers".
    if (enabledFromRelease && group.isAccessEnabled()) {
      addTesterCountLabels(group.getNewTesterCount(), "New");
    } else {
      addTesterCountLabels(group.activeTesterCount, group.activeTesterCount == 1 ? "Tester" : "Testers");
    }
    add(Box.createHorizontalStrut(BORDER_PADDING_X), JideBoxLayout.FIX);

    _selectedCheckbox = new JCheckBox();
    _selectedCheckbox.setUI(new CircleCheckboxUi());
    _selectedCheckbox.setPreferredSize(new Dimension(20, 20));
    // The initial state is set before the item listener is attached, so building the panel neither
    // writes to the group nor notifies anyone.
    _selectedCheckbox.setSelected(_group.isSelected());
    _selectedCheckbox.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
    _selectedCheckbox.addItemListener(_selectionListener);

    add(_selectedCheckbox, JideBoxLayout.FIX);
  }

  public void addPersonSelectionListener(PersonGroupSelectionListener listener)
  {
    // Unlike PersonDetailsPanel, which ignores a null listener, this method rejects null with an
    // exception.
    if (listener == null) {
      throw new NullPointerException("listener must not be null");
    }

    _listeners.add(listener);
  }

  public void removePersonSelectionListener(PersonGroupSelectionListener listener)
  {
    if (listener == null) {
      throw new NullPointerException("listener must not be null");
    }

    _listeners.remove(listener);
  }

  private void addTesterCountLabels(int count, String text) {
    add(createLabel(Integer.toString(count), UiConstants.COLOR_TEXT_PRIMARY, TESTER_COUNT_FONT),
        JideBoxLayout.FIX);
    add(Box.createHorizontalStrut(3), JideBoxLayout.FIX);   // Keeps the count and its description close together
    add(createLabel(text, UiConstants.COLOR_TEXT_SECONDARY, TESTER_COUNT_DESC_FONT),
        JideBoxLayout.FIX);
  }

  private JLabel createLabel(String text, Color color, Font font)
  {
    JLabel label = new JLabel(text, SwingConstants.LEFT);
    label.setFont(font);
    label.setForeground(color);
    return label;
  }

  private Border createBorder(boolean lastGroup)
  {
    // The padding is 0 on top, 2 at the bottom and 10 on each side.
    Border emptyBorder = BorderFactory.createEmptyBorder(
        BORDER_PADDING_Y, BORDER_PADDING_X,
        2,
        BORDER_PADDING_X);
    // The borders nest from the outside in: the 15 px image separator at the bottom, then
    // RowBorder, then the padding.
    if (lastGroup && !PluginProperties.isFabricEnabled()) {
      MatteBorder separatorBorder = new MatteBorder(0, 0, 15, 0, SEPARATOR_IMG);
      return new CompoundBorder(separatorBorder, new CompoundBorder(new RowBorder(), emptyBorder));
    } else {
      return emptyBorder;
    }
  }

  private void fireGroupSelectionChanged() {

    for (PersonGroupSelectionListener listener : _listeners) {
      listener.groupSelectionChanged(_group);
    }
  }
}
