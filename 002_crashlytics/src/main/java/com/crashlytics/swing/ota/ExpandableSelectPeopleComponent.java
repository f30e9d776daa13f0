/*
 * Shows one person as a row, with a details panel of their devices and groups below it as the
 * expanding part. When the row is expandable, a mouse press on the person panel flips its expanded
 * flag and then asks the base class for an expansion change. The height to expand to is the
 * details panel's computed preferred height. The component starts with an expansion ratio of zero.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonListener;
import com.crashlytics.swing.borders.RowBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class ExpandableSelectPeopleComponent extends ExpandablePeopleComponent
{
  private static final int PREFERRED_WIDTH = 320;

  private final PersonPanel _personPanel;
  private final PersonDetailsPanel _personDetailsPanel;

  @SuppressWarnings("UserInterfaceResource")
  public ExpandableSelectPeopleComponent(Person person, final boolean expandable,
                                         PersonListener selectionListener)
  {
    _personPanel = new PersonPanel(person, expandable);
    if (selectionListener != null) {
      _personPanel.addPersonListener(selectionListener);
    }
    // Without this listener a non-expandable row ignores clicks, although its details panel is
    // still built and added.
    if (expandable) {
      _personPanel.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mousePressed(MouseEvent event)
        {
          // The flag is flipped before the request is fired, so whatever handles the request
          // already sees the new state.
          _personPanel.setExpanded(!_personPanel.isExpanded());

          fireExpansionChangeRequested();
        }
      });
    }

    _personDetailsPanel = new PersonDetailsPanel(person.devices, person.groups);

    setLayout(new BorderLayout());
    setBorder(new RowBorder());
    add(_personPanel, BorderLayout.CENTER);
    add(_personDetailsPanel, BorderLayout.SOUTH);

    setExpansionRatio(0D);
  }

  @Override
  public void dispose()
  {
    // Only the person panel is disposed; the details panel needs no cleanup here.
    _personPanel.dispose();
  }

  @Override
  public Dimension getPreferredSize()
  {
    return new Dimension(PREFERRED_WIDTH, super.getPreferredSize().height);
  }

  @Override
  protected JComponent getExpansionComponent()
  {
    return _personDetailsPanel;
  }

  @Override
  protected int getExpansionPreferredHeight()
  {
    return _personDetailsPanel.getPreferredHeight();
  }
}
