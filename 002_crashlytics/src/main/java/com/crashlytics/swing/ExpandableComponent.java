/*
 * Base class for list rows that grow through a separate expansion component, whose height is
 * scaled by a ratio from 0 to 1. Subclasses supply that component and its full height. Expansion
 * requests go out to registered listeners, and those listeners drive the ratio.
 */
package com.crashlytics.swing;

import java.awt.Dimension;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

public abstract class ExpandableComponent extends JComponent {

    /**
     * Copy-on-write lets listeners be added or removed while a request is being fired.
     */
    private final List<ExpandableComponentListener> _listeners = new CopyOnWriteArrayList<>();
    private boolean _expanded = false;

    public void addExpandableComponentListener(ExpandableComponentListener listener) {
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void removeExpandableComponentListener(ExpandableComponentListener listener) {
        if (listener != null) {
            _listeners.remove(listener);
        }
    }

    public boolean isExpanded() {
        return _expanded;
    }

    public void setExpansionRatio(double ratio) {
        JComponent expansionComp = getExpansionComponent();
        Dimension prefSize = getPreferredSize();
        // Example: a full expansion height of 200 and a ratio of 0.25 give a preferred height of
        // 50; the width comes from this component's own preferred width.
        expansionComp.setPreferredSize(new Dimension(prefSize.width, (int) (getExpansionPreferredHeight() * ratio)));
        revalidate();
        repaint();
    }

    public void dispose() {}

    /**
     * Reporting the preferred size as the maximum stops a BoxLayout parent from stretching the
     * row.
     */
    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    protected abstract JComponent getExpansionComponent();

    protected abstract int getExpansionPreferredHeight();

    /**
     * The flag flips once per registered listener, and each listener receives the value read just
     * before its flip.
     */
    protected final void fireExpansionChangeRequested() {
        for (ExpandableComponentListener listener : _listeners) {
            boolean expanded = isExpanded();
            setExpanded(!expanded);
            listener.expansionChangeRequested(this, expanded);
        }
    }

    private void setExpanded(boolean expanded) {
        _expanded = expanded;
    }
}
