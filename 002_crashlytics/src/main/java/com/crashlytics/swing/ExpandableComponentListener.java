package com.crashlytics.swing;

/**
 * Receives a row's request to change expansion, together with its state before the change.
 */
public interface ExpandableComponentListener {

    public void expansionChangeRequested(ExpandableComponent expandoComp, boolean expanded);
}
