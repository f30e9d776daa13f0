package com.crashlytics.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A FlowLayout whose preferred size counts the rows it wraps into, so a container using it grows
 * in height instead of hiding the components that do not fit on one row.
 */
public class WrapLayout extends FlowLayout {
    private static final long serialVersionUID = 1L;

    public WrapLayout(int align) {
        super(align);
    }

    public WrapLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = layoutSize(target, false);
        // Reports slightly less than the laid-out width, so a container that holds this layout can
        // still shrink and let the rows wrap again.
        minimum.width -= getHgap() + 1;
        return minimum;
    }

    /**
     * Lays the components out in rows no wider than the target (or its parent, before the target
     * has a width) and returns the size of the result.
     */
    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            Container sized = target;
            // Before the target is laid out its width is 0, so the nearest ancestor that has a
            // width bounds the rows instead.
            while (sized.getSize().width == 0 && sized.getParent() != null) {
                sized = sized.getParent();
            }
            int targetWidth = sized.getSize().width;
            if (targetWidth == 0) {
                // With no sized ancestor at all, nothing wraps and every component stays on one
                // row.
                targetWidth = Integer.MAX_VALUE;
            }

            final int hgap = getHgap();
            final int vgap = getVgap();
            final Insets insets = target.getInsets();
            // For example, a width of 400, insets of 5 and 5 and an hgap of 5 leave rows of at
            // most 380.
            final int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

            final Dimension size = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;

            for (int i = 0; i < target.getComponentCount(); i++) {
                final Component component = target.getComponent(i);
                if (!component.isVisible()) {
                    continue;
                }
                final Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
                // The rowWidth > 0 check means a component wider than maxWidth still gets a row of
                // its own, and no empty row is added before it.
                if (rowWidth > 0 && rowWidth + hgap + d.width > maxWidth) {
                    addRow(size, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                if (rowWidth > 0) {
                    rowWidth += hgap;
                }
                rowWidth += d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            // The last row is always added. With no visible components, the size is just the
            // insets and the gaps.
            addRow(size, rowWidth, rowHeight);

            size.width += insets.left + insets.right + hgap * 2;
            size.height += insets.top + insets.bottom + vgap * 2;

            // Inside a scroll pane the layout must not force the width past the viewport.
            final Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
            if (scrollPane != null && target.isValid()) {
                size.width -= hgap + 1;
            }
            return size;
        }
    }

    private void addRow(Dimension size, int rowWidth, int rowHeight) {
        size.width = Math.max(size.width, rowWidth);
        // The vgap goes only between rows. For example, rows 20 and 30 high with a vgap of 5 give
        // 55.
        if (size.height > 0) {
            size.height += getVgap();
        }
        size.height += rowHeight;
    }
}
