/*
 * Builds one horizontal row for a person: an arrow slot, a gravatar, the name above the email, and
 * either a lock icon for a locked person or a circular selection checkbox. Selection flows both
 * ways. Ticking the checkbox writes the flag into the Person and then notifies the listeners
 * registered on this panel. A selection change reported by the Person is mirrored back into the
 * checkbox. The constructor registers the panel on the Person, so dispose must be called when the
 * row is discarded.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonListener;
import com.crashlytics.swing.CircleCheckboxUi;
import com.crashlytics.swing.GravatarImageLabel;
import com.jidesoft.swing.JideBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PersonPanel extends JPanel {
    private static final ImageIcon EXPANDED_ARROW = Resources.createIcon("resources/controls/control.arrow.south.png");
    private static final ImageIcon COLLAPSED_ARROW = Resources.createIcon("resources/controls/control.arrow.east.png");
    private static final ImageIcon LOCK_IMG = Resources.createIcon("resources/controls/control.distribution.row.locked.png");
    private static final int GRAVATAR_SIZE = 24;
    private static final int BORDER_PADDING_X = 10;
    private static final int BORDER_PADDING_Y = 5;
    /**
     * Runs on every checkbox toggle: any state other than SELECTED clears the person's flag, and
     * the panel's listeners are told only after the Person has been updated, so they read the new
     * value.
     */
    private final ItemListener _selectionListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            _person.setSelected(ItemEvent.SELECTED == e.getStateChange());
            firePersonSelectionChanged();
        }
    };
    /**
     * Copy-on-write list: firePersonSelectionChanged iterates over a snapshot, so a listener that
     * adds or removes listeners while being notified does not cause a
     * ConcurrentModificationException.
     */
    private final List<PersonListener> _listeners = new CopyOnWriteArrayList<PersonListener>();
    private final JLabel _expandedArrowLabel = new JLabel(EXPANDED_ARROW);
    private final JLabel _collapsedArrowLabel = new JLabel(COLLAPSED_ARROW);
    private JCheckBox _selectedCheckbox;
    private boolean _expanded = false;
    /**
     * Held in a field so dispose can remove exactly the instance the constructor registered on the
     * Person.
     */
    private final PersonListener _personListener = new PersonListener() {
        @Override
        public void selectionChanged(Person person, boolean selected) {
            // Only a person that is not locked gets a checkbox, so a locked person reporting a
            // selection change has no checkbox to mirror here.
            if (_selectedCheckbox != null) {
                _selectedCheckbox.setSelected(_person.isSelected());
            }
        }
    };
    private Person _person;

    public PersonPanel(Person person, boolean expandable) {
        _person = person;
        _person.addPersonListener(_personListener);
        setOpaque(false);
        setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS, 0));
        // Padding is 5 pixels above, 7 below and 10 on each side.
        setBorder(BorderFactory.createEmptyBorder(BORDER_PADDING_Y, BORDER_PADDING_X, BORDER_PADDING_Y + 2, BORDER_PADDING_X));
        // Component index 0 is the arrow slot that setExpanded replaces; a non-expandable row gets
        // an empty strut as wide as the arrow icon so its avatar lines up with expandable rows.
        add(expandable ? _collapsedArrowLabel : Box.createHorizontalStrut(EXPANDED_ARROW.getIconWidth()), JideBoxLayout.FIX);
        // The 24-pixel image plus the 6-pixel empty border on each side gives a 36 by 36 box;
        // pinning minimum, preferred and maximum keeps the layout from stretching it.
        Dimension gravatarSize = new Dimension(GRAVATAR_SIZE + 12, GRAVATAR_SIZE + 12);
        GravatarImageLabel gravatar = new GravatarImageLabel(person.email, GRAVATAR_SIZE, person.isDeleted());
        gravatar.setPreferredSize(gravatarSize);
        gravatar.setMaximumSize(gravatarSize);
        gravatar.setMinimumSize(gravatarSize);
        gravatar.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        add(gravatar, JideBoxLayout.FIX);
        JPanel nameEmailPanel = new JPanel();
        nameEmailPanel.setOpaque(false);
        nameEmailPanel.setLayout(new JideBoxLayout(nameEmailPanel, JideBoxLayout.Y_AXIS));
        // Flexible spacers above and below the two fixed labels share any spare height, which
        // centres the name and email vertically.
        nameEmailPanel.add(createSpacerPanel(), JideBoxLayout.FLEXIBLE);
        nameEmailPanel.add(createLabel(person.name, UiConstants.COLOR_TEXT_PRIMARY), JideBoxLayout.FIX);
        nameEmailPanel.add(createLabel(person.email, UiConstants.COLOR_TEXT_SECONDARY), JideBoxLayout.FIX);
        nameEmailPanel.add(createSpacerPanel(), JideBoxLayout.FLEXIBLE);
        add(nameEmailPanel, JideBoxLayout.VARY);
        add(Box.createHorizontalStrut(BORDER_PADDING_X), JideBoxLayout.FIX);
        if (_person.isLocked()) {
            JLabel lockLabel = new JLabel(LOCK_IMG);
            add(lockLabel, JideBoxLayout.FIX);
        } else {
            _selectedCheckbox = new JCheckBox();
            _selectedCheckbox.setUI(new CircleCheckboxUi());
            _selectedCheckbox.setPreferredSize(new Dimension(20, 20));
            // The initial state is copied before the item listener is attached, so building the
            // panel neither writes back into the Person nor notifies anyone.
            _selectedCheckbox.setSelected(_person.isSelected());
            _selectedCheckbox.setBorder(new EmptyBorder(2, 0, 0, 0));
            _selectedCheckbox.addItemListener(_selectionListener);
            add(_selectedCheckbox, JideBoxLayout.FIX);
        }
    }

    /**
     * Without this, the Person keeps a reference to this panel through _personListener.
     */
    public void dispose() {
        _person.removePersonListener(_personListener);
        _listeners.clear();
    }

    public void addPersonListener(PersonListener listener) {
        if (listener == null) throw new NullPointerException("Listener must not be null");
        _listeners.add(listener);
    }

    public void removePersonListener(PersonListener listener) {
        if (listener == null) throw new NullPointerException("Listener must not be null");
        _listeners.remove(listener);
    }

    public void setExpanded(boolean expanded) {
        if (_expanded != expanded) {
            _expanded = expanded;
            // Removes whatever sits in slot 0, arrow or strut, and inserts the chosen arrow at the
            // same index; revalidate and repaint make the swap visible, and a call that does not
            // change the state does nothing.
            remove(0);
            add(expanded ? _expandedArrowLabel : _collapsedArrowLabel, JideBoxLayout.FIX, 0);
            revalidate();
            repaint();
        }
    }

    public boolean isExpanded() {
        return _expanded;
    }

    private JPanel createSpacerPanel() {
        JPanel panel = new JPanel(null);
        panel.setOpaque(false);
        return panel;
    }

    private JLabel createLabel(String text, Color color) {
        JLabel label = new JLabel(text, JLabel.LEFT);
        label.setFont(UiConstants.TESTER_INFO_FONT);
        label.setForeground(color);
        return label;
    }

    private void firePersonSelectionChanged() {
        for (PersonListener listener : _listeners) {
            listener.selectionChanged(_person, _person.isSelected());
        }
    }
}
