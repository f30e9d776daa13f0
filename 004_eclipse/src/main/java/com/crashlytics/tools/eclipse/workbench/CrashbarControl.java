package com.crashlytics.tools.eclipse.workbench;

import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * Delegate interface for controlling the Crashlytics crashbar button.
 * Implementors can call any of these methods to set its appearance.
 *
 */
public interface CrashbarControl {
    /**
     * A null image falls back to the disabled button icon.
     */
    void setIcon(Image image);
    void setToolTipText(String text);
    void addMouseListener(MouseListener mouseListener);
    void removeMouseListener(MouseListener mouseListener);
    Control getControl();
}
