/*
 * Builds one collapsible tester row with a TesterPanel header in the centre and a DevicesPanel
 * listing the tester's devices along the bottom. Pressing the header flips the header's own arrow
 * state and then asks the base class to change expansion. The base class grows or shrinks the
 * devices panel toward its preferred height, and the row starts fully collapsed.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Tester;
import com.crashlytics.swing.borders.RowBorder;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class ExpandableAddTestersComponent extends ExpandableTestersComponent
{
	private final TesterPanel _testerPanel;
	private final DevicesPanel _devicesPanel;

	public ExpandableAddTestersComponent(Tester tester)
	{
		_testerPanel = new TesterPanel(tester);
		_testerPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				_testerPanel.setExpanded(!_testerPanel.isExpanded());
				fireExpansionChangeRequested();
			}
		});
		_devicesPanel = new DevicesPanel(tester.devices);
		setLayout(new BorderLayout());
		setBorder(new RowBorder());
		add(_testerPanel, BorderLayout.CENTER);
		add(_devicesPanel, BorderLayout.SOUTH);
		setExpansionRatio(0);
	}

	@Override
	protected JComponent getExpansionComponent() {
		return _devicesPanel;
	}

	@Override
	protected int getExpansionPreferredHeight() {
		return _devicesPanel.getPreferredHeight();
	}
}
