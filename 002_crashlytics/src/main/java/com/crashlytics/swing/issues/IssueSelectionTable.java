package com.crashlytics.swing.issues;

import com.crashlytics.tools.ide.app.AppTable;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A table for displaying {@link IssueTableItem}s. This table also displays a
 * message and embedded control to allow the user to force a crash when there
 * are no items to display.
 * 
 */
public class IssueSelectionTable extends AppTable<IssueTableItem> {
    /**
     * The y position of the {@link #CONTROL_FORCE_CRASH} image relative to the
     * table.
     */
    public static final int FORCE_CRASH_START_Y = 222;

    /**
     * The image for the force crash control.
     */
    public static final BufferedImage CONTROL_FORCE_CRASH = Resources.createImage("resources/controls/control.link.force-crash.inactive.png");

    /**
     * The image to display when there are no items to display.
     */
    private static final BufferedImage IMG_NO_ISSUES = Resources.createImage("resources/images/image.no-issues.png");
    
    /**
     * The table uses this to know the row type it holds.
     */
    @Override
    protected Class<IssueTableItem> getTableClass() {
        return IssueTableItem.class;
    }

    /**
     * @see com.crashlytics.tools.ide.app.AppTable#configureRow(javax.swing.JPanel,
     *      java.lang.Object)
     */
    @Override
    protected void configureRow(JPanel rowPanel, IssueTableItem object) {
        object.configureRow(rowPanel);
    }

    /**
     * @see com.crashlytics.tools.ide.app.AppTable#paintRow(java.awt.Graphics,
     *      java.lang.Object)
     */
    @Override
    protected void paintRow(Graphics g, IssueTableItem object) {
        // Each item paints its own row, so headers, issues and empty rows can differ without the
        // table knowing their types.
        object.paintRow(g);
    }

    /**
     * @see com.crashlytics.tools.ide.app.AppTable#getRowHeight(java.lang.Object)
     */
    @Override
    protected int getRowHeight(IssueTableItem item) {
        // Row height comes from the item because header rows may be taller than issue rows.
        return item.getRowHeight();
    }

    /**
     * @see com.crashlytics.tools.ide.app.AppTable#paintEmptyDataBackground(java.awt.Graphics)
     */
    @Override
    protected void paintEmptyDataBackground(Graphics g) {
        // paint image
        g.drawImage(IMG_NO_ISSUES, getWidth() / 2 - IMG_NO_ISSUES.getWidth()
            / 2, 122, null);

        // paint control
        g.drawImage(CONTROL_FORCE_CRASH, getWidth() / 2
            - CONTROL_FORCE_CRASH.getWidth() / 2, FORCE_CRASH_START_Y, null);
    }
}
