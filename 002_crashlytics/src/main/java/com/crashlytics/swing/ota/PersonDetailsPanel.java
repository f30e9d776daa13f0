/*
 * Builds a fixed-size vertical panel with a person's groups as pill labels, their devices, and
 * optionally a button that toggles access. All content is laid out once in the constructor, and
 * the size is then frozen from the children's heights. Pressing the button disables it and passes
 * the current person to every DevicesPanelListener. The caller then uses setPerson to relabel the
 * button for the new state and permissionToggleFinished to re-enable it unless the person is
 * deleted.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Device;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonGroup;
import com.crashlytics.swing.FlatButtonUi;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.WrapLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PersonDetailsPanel extends JPanel
{
  private static final int HEADER_BOTTOM_SPACING = 5;
  private static final int VERT_SPACING = 10;
  private static final int HORIZ_SPACING = 10;
  private static final int GROUPS_SPACING = 6;

  /**
   * Copy-on-write lets a listener add or remove listeners while firePermissionToggled is
   * iterating, without a ConcurrentModificationException.
   */
  private final List<DevicesPanelListener> _listeners = new CopyOnWriteArrayList<DevicesPanelListener>();
  private Person _person;
  /**
   * Created only when the permission button is requested and a person is given; otherwise this
   * stays null.
   */
  private JButton _permissionButton;

  public PersonDetailsPanel(List<Device> devices, List<PersonGroup> groups)
  {
    this(devices, groups, false, null);
  }

  public PersonDetailsPanel(List<Device> devices, List<PersonGroup> groups,
                            boolean displayPermissionButton, Person person)
  {
    _person = person;
    layoutComponent(devices, groups, displayPermissionButton);
  }

  /**
   * Adds up the children's preferred heights and then adds the top and bottom border insets. For
   * example, a 20 px header and a 30 px groups panel give 20 + 30 + 2 * 10 = 70.
   */
  public int getPreferredHeight()
  {
    int height = 0;
    int compCount = getComponentCount();
    for (int i = 0; i < compCount; i++) {
      height += getComponent(i).getPreferredSize().height;
    }

    return height + VERT_SPACING * 2;
  }

  public void addDevicesPanelListener(DevicesPanelListener listener)
  {
    // A null listener is ignored here, while PersonGroupPanel throws for one.
    if (listener != null) {
      _listeners.add(listener);
    }
  }

  public void removeDevicesPanelListener(DevicesPanelListener listener)
  {
    if (listener != null) {
      _listeners.remove(listener);
    }
  }

  public void setPerson(Person person)
  {
    _person = person;
    updateUi(_person);
  }

  public void permissionToggleFinished()
  {
    // Does nothing when no button was built. A deleted person's button stays disabled.
    if (_permissionButton != null) {
      _permissionButton.setEnabled(!_person.isDeleted());
    }
  }

  private void firePermissionToggled()
  {
    for (DevicesPanelListener listener : _listeners) {
      listener.permissionToggled(_person);
    }
  }

  private void layoutComponent(List<Device> devices, List<PersonGroup> groups,
                               boolean displayPermissionButton)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setOpaque(false);

    setBorder(BorderFactory.createEmptyBorder(VERT_SPACING, HORIZ_SPACING, VERT_SPACING, HORIZ_SPACING));

    // Each section is added only when its list is non-empty, so an empty list produces neither a
    // header nor spacing.
    if (!groups.isEmpty()) {
      add(createHeader("GROUPS", -1));

      JPanel groupsPanel = new JPanel(new WrapLayout(WrapLayout.LEFT, 0, GROUPS_SPACING));
      groupsPanel.setOpaque(false);
      // The 47 px left inset matches the headers' inset, so the group pills line up under the
      // GROUPS label.
      groupsPanel.setBorder(new EmptyBorder(0, 47, VERT_SPACING, 0));
      int groupCount = groups.size();
      for(int i = 0; i < groupCount; i++) {
        // The horizontal gap of the layout is zero, so the spacing comes from these rigid areas.
        // They go only between labels, never before the first one.
        if (i > 0) {
          groupsPanel.add(Box.createRigidArea(new Dimension(GROUPS_SPACING, 1)));
        }

        PersonGroup group = groups.get(i);
        JLabel groupLabel = new JLabel(group.name);
        groupLabel.setUI(new PersonGroupLabelUi());
        groupsPanel.add(groupLabel);
      }

      add(groupsPanel);
    }
    if (!devices.isEmpty())
    {
      add(createHeader("DEVICES", HEADER_BOTTOM_SPACING));

      int deviceCount = devices.size();
      for (int i = 0; i < deviceCount; i++)
      {
        Device device = devices.get(i);
        // The spacer is added only between devices, so a single device gets no extra gap.
        if (i > 0) {
          add(Box.createRigidArea(new Dimension(1, VERT_SPACING)));
        }
        add(new DevicePanel(device));
      }
    }

    // Both conditions are needed because the button reads the person for its text and its enabled
    // state.
    if (displayPermissionButton && _person != null) {
      add(createPermissionButton());
    }

    // This must run after every child is added, because the height is summed from them. Setting
    // the minimum, preferred and maximum sizes to one value stops the parent layout from
    // stretching the panel.
    Dimension size = new Dimension(320, getPreferredHeight());
    setSize(size);
    setPreferredSize(size);
    setMinimumSize(size);
    setMaximumSize(size);
  }

  private Component createPermissionButton()
  {
    FlatButtonUi flatButtonUi = new FlatButtonUi();
    flatButtonUi.setFont(UiConstants.DISTRIBUTION_PERMISSION_BUTTON_FONT);

    _permissionButton = new JButton();
    _permissionButton.setUI(flatButtonUi);
    _permissionButton.setAction(new AbstractAction(createPermissionButtonText(_person))
    {
      public void actionPerformed(ActionEvent actionEvent)
      {
        // Disabling first means further clicks do nothing until permissionToggleFinished runs.
        _permissionButton.setEnabled(false);
        firePermissionToggled();
      }
    });
    _permissionButton.setEnabled(!_person.isDeleted());

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(VERT_SPACING, 0, 0, 0));
    panel.setOpaque(false);
    panel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
    panel.add(_permissionButton, BorderLayout.EAST);

    return panel;
  }

  private Component createHeader(String text, int bottomMargin) {
    JLabel devicesHeader = new JLabel(text);
    devicesHeader.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    devicesHeader.setFont(UiConstants.DISTRIBUTION_DEVICES_HEADER_FONT);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);
    panel.setBorder(BorderFactory.createEmptyBorder(0, 47, bottomMargin, 0));
    panel.add(devicesHeader, BorderLayout.WEST);
    panel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);

    return panel;
  }

  private void updateUi(Person person)
  {
    _permissionButton.setText(createPermissionButtonText(person));
  }

  private String createPermissionButtonText(Person person)
  {
    // Deleted takes priority over access. Otherwise an enabled person gives "Revoke Access" and a
    // disabled person gives "Restore Access".
    if (person.isDeleted()) {
      return "Deleted";
    } else {
      return (person.isAccessEnabled() ? "Revoke" : "Restore") + " Access";
    }

  }
}
