/*
 * Common base for the tester rows, made opaque so it paints its own background. It fills the whole
 * area with a dark solid colour and then draws one of two images at the top-left corner, chosen by
 * whether the row is currently expanded.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

@SuppressWarnings("serial")
public abstract class ExpandableTestersComponent extends ExpandableComponent
{
	private static final BufferedImage EXPANDED_BG = Resources.createImage("resources/Backgrounds/background.testers.expanded.png");
	private static final BufferedImage COLLAPSED_BG = Resources.createImage("resources/Backgrounds/background.testers.collapsed.png");
	private static final Color BG_COLOR = new Color(0x232426);

	public ExpandableTestersComponent() {
		setOpaque(true);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		g.setColor(BG_COLOR);
		g.fillRect(0, 0, getWidth(), getHeight());
		BufferedImage bgImage = isExpanded() ? EXPANDED_BG : COLLAPSED_BG;
		g.drawImage(bgImage, 0, 0, null);
	}
}
