/*
 * Wraps a PersonGroupPanel as an expandable row whose expanding part is an empty panel with no
 * layout manager, reported as one pixel tall. The component starts with an expansion ratio of
 * zero. Any listener given is attached straight to the inner group panel, so selection changes go
 * to it without passing through this class.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.PersonGroup;
import com.crashlytics.swing.borders.RowBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ExpandableSelectGroupComponent extends ExpandablePeopleComponent
{
  private static final int PREFERRED_WIDTH = 320;

  private final JPanel _expansionPanel = new JPanel(null);
  private final PersonGroupPanel _groupPanel;

  public ExpandableSelectGroupComponent(PersonGroup group, boolean lastGroup, boolean enabledFromRelease, PersonGroupSelectionListener listener)
  {
    _groupPanel = new PersonGroupPanel(group, lastGroup, enabledFromRelease);
    // The null check is required because PersonGroupPanel throws NullPointerException for a null
    // listener.
    if (listener != null) {
      _groupPanel.addPersonSelectionListener(listener);
    }

    setLayout(new BorderLayout());
    setBorder(new RowBorder());
    add(_groupPanel, BorderLayout.CENTER);
    add(_expansionPanel, BorderLayout.SOUTH);

    setExpansionRatio(0D);
  }

  @Override
  public Dimension getPreferredSize()
  {
    // Width is fixed at 320 whatever the content; only the height comes from the base class.
    return new Dimension(PREFERRED_WIDTH, super.getPreferredSize().height);
  }

  @Override
  protected JComponent getExpansionComponent()
  {
    return _expansionPanel;
  }

  @Override
  protected int getExpansionPreferredHeight()
  {
    return 1;
  }
}
