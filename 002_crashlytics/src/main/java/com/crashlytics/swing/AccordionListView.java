/*
 * Stacks CollapsiblePanel items vertically and keeps at most one of them expanded. setItems
 * rebuilds the children and gives each a click listener that calls setSelected with the panel's
 * UID. setSelected updates the selected index, then either sets the expansion amounts at once or
 * starts a SwitchSelectionAnimation. A single-thread scheduler drives that animation and hands
 * each step to the AWT Event thread, which collapses the old panel and expands the new one in ten
 * steps over 150 ms.
 */
package com.crashlytics.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AccordionListView extends JPanel {

    private static final int ANIMATION_NUM_STEPS = 10;
    private static final int ANIMATION_TOTAL_MILLIS = 150;
    /**
     * Integer division: 150 / 10 gives 15 ms between animation steps.
     */
    private static final int ANIMATION_MILLIS_PER_STEP = ANIMATION_TOTAL_MILLIS / ANIMATION_NUM_STEPS; 

    private ScheduledExecutorService _scheduler;
    private List<CollapsiblePanel> _items;
    
    /**
     * Set when an animated switch starts and cleared only on its final step, so clicks during a
     * slide are dropped.
     */
    private boolean _isSwitchingSelectedItem;
    private int _currentSelected;
    /**
     * Elapsed animation time: it grows by 15 ms per step and is reset to 0 by every selection
     * change.
     */
    private int _currentMillis;
    
    /**
     * When false, setItems selects the first item and clicking the open item keeps it open; when
     * true, that click collapses it.
     */
    private boolean _allowNoneSelected;
    
    public AccordionListView(List<CollapsiblePanel> items, boolean allowNoneSelected) {        
        this(allowNoneSelected);
        setItems(items);
    }
    
    public AccordionListView(boolean allowNoneSelected) {
        _scheduler = Executors.newScheduledThreadPool(1);
        // An empty list here means the first setItems call finds no old panels to unregister.
        _items = Collections.emptyList();
        
        _isSwitchingSelectedItem = false;
        _currentSelected = -1;
        _currentMillis = 0;
        
        _allowNoneSelected = allowNoneSelected;
        
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    }
    
    public void setItems(List<CollapsiblePanel> items) {
        
        if (_items != null && _items.size() > 0) {
            // Unregister events.
            for (final CollapsiblePanel item : _items) {
                // Removes every mouse listener on the panel, including any that this view did not
                // add.
                for (final MouseListener listener : item.getMouseListeners()) {
                    item.removeMouseListener(listener);
                }
                remove(item);
            }
        }        
        // Copies the caller's list, so later changes to that list do not reach the view; the old
        // selected index no longer applies.
        _items = new LinkedList<CollapsiblePanel>(items);
        _currentSelected = -1;
                
        for (final CollapsiblePanel item : _items) {
            add(item);
            item.addMouseListener(new MouseAdapter() {
                // A release counts as a click only if the press happened on this panel and the
                // mouse never exited. For example, pressing, dragging out and releasing selects
                // nothing.
                boolean wasClicking;
                @Override
                public void mouseExited(MouseEvent event) {
                    wasClicking = false;
                }
                @Override
                public void mousePressed(MouseEvent event) {
                    wasClicking = true;
                }
                
                @Override
                public void mouseReleased(MouseEvent event) {
                    if (wasClicking) {
                        setSelected(item.getUID(), false);
                    }
                }
            });
        }
        
        if (!_allowNoneSelected && items.size() > 0) {
            // Select the first item without animation.
            setSelected(items.get(0).getUID(), true);
        }
    }
    
    /**
     * Counts up from -1 through the panels until a UID matches, so a match at position k leaves k.
     * Example: with A selected (index 0) and B clicked, previousSelected is 0 and newSelectedId is
     * 1, so A starts collapsing and B expanding.
     */
    private void setSelected(String selected, boolean noAnimation) {
        if (_isSwitchingSelectedItem) {
            // Selection changes are ignored while an animation is running.
            return;
        }
        
        int newSelectedId = -1;
        for (final CollapsiblePanel item : _items) {
            ++newSelectedId;
            if (item.getUID().equals(selected)) {
                break;
            }
        }

        final int previousSelected = _currentSelected;
        
        _currentSelected = newSelectedId;
        
        // This handles a click on the item that is already selected.
        if (previousSelected == newSelectedId) {
            if (_allowNoneSelected) {
                // De-select the currently selected item.
                _currentSelected = -1;                
                newSelectedId = -1;
            } else {
                return;                
            }
        }
        
        CollapsiblePanel previous = null;
        if (previousSelected != -1) {
            previous = _items.get(previousSelected);
            previous.setExpanding(false);
        }
        
        CollapsiblePanel newlySelected = null;
        if (newSelectedId != -1) {
            newlySelected = _items.get(newSelectedId);
            newlySelected.setExpanding(true);            
        }
        
        _currentMillis = 0;
        if (noAnimation) {
            if (previous != null) {
                previous.setExpandedAmount(0.0);
            }
            if (newlySelected != null) {
                newlySelected.setExpandedAmount(1.0);
            }
            
            for (CollapsiblePanel accordion : _items) {
                accordion.revalidate();
            }
            
            return;
        }
        
        _isSwitchingSelectedItem = true;
        // The first step runs after 15 ms; each later step schedules the next until the ratio
        // reaches 1.
        _scheduler.schedule(new SwitchSelectionAnimation(previous, newlySelected), ANIMATION_MILLIS_PER_STEP, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Runs on the scheduler thread only to post one step to the Event thread, where all panel and
     * field updates happen.
     */
    private class SwitchSelectionAnimation implements Runnable {
        
        private CollapsiblePanel _previous;
        private CollapsiblePanel _newlySelected;
        
        public SwitchSelectionAnimation(CollapsiblePanel previous, CollapsiblePanel newlySelected) {
            _previous = previous;
            _newlySelected = newlySelected;
        }
                
        @Override
        public void run() {
            
            SwingUtilities.invokeLater(new Runnable() {                
                @Override
                public void run() {
                    _currentMillis += ANIMATION_MILLIS_PER_STEP;
                    // Example: after the third step _currentMillis is 45 and the ratio is 0.3, so
                    // the old panel sits at 0.7 and the new one at 0.3. The tenth step reaches
                    // 150, giving 1.0 and the else branch.
                    final double ratio = _currentMillis / (double)ANIMATION_TOTAL_MILLIS;
                    
                    if (ratio < 1.0) {
                        if (_previous != null) {
                            _previous.setExpandedAmount(1 - ratio);
                        }
                        if (_newlySelected != null) {
                            _newlySelected.setExpandedAmount(ratio);
                        }
                        // Reschedules the outer runnable, so later steps are posted to the Event
                        // thread too.
                        _scheduler.schedule(SwitchSelectionAnimation.this, ANIMATION_MILLIS_PER_STEP, TimeUnit.MILLISECONDS);
                    } else {
                        // Clearing the flag here, on the Event thread, is what lets the next click
                        // start a new switch.
                        _isSwitchingSelectedItem = false;                        
                        
                        if (_previous != null) {
                            _previous.setExpandedAmount(0.0);
                        }
                        if (_newlySelected != null) {
                            _newlySelected.setExpandedAmount(1.0);                        
                        }
                    }
                    
                    for (CollapsiblePanel accordion : _items) {
                        accordion.revalidate();
                    }
                }
            });
        }
    }
    
}
