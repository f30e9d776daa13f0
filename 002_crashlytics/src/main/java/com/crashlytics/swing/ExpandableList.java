/*
 * Shows each item of a model as a row made by a component builder, stacked vertically, with an
 * optional footer row at the end. Model events, footer changes and expansion requests all go to
 * one single-thread executor. UI changes are passed on to the Swing event thread. Each expand or
 * collapse animation holds that thread until it ends or one second passes, so changes apply in the
 * order they were requested.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

public class ExpandableList<T> extends JPanel implements Scrollable {

    /**
     * Loaded once when the class loads, and drawn unscaled from the top-left corner only when
     * Fabric is disabled.
     */
    public static final BufferedImage BACKGROUND =
            Resources.createImage("resources/Backgrounds/background.window.center.dark.png");

    private final ExpandableListComponentBuilder<T> _compBuilder;
    private final ExpandableListModel<T> _model;

    public ExpandableList(ExpandableListModel<T> model, ExpandableListComponentBuilder<T> compBuilder) {
        super();
        _model = model;
        // _modelListener is already set here because field initializers run before the constructor
        // body.
        _model.addExpandableListModelListener(_modelListener);
        _compBuilder = compBuilder;
        // Opaque with a black background only when Fabric is disabled; otherwise the parent shows
        // through.
        setOpaque(!PluginProperties.isFabricEnabled());
        if (!PluginProperties.isFabricEnabled()) {
            setBackground(Color.BLACK);
        }

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // No footer is built yet, since _showingFooterRow starts false.
        refreshComponents();
    }

    @Override
    public ExpandableComponent getComponent(int index) {
        return (ExpandableComponent) super.getComponent(index);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (!PluginProperties.isFabricEnabled()) {
            g.drawImage(BACKGROUND, 0, 0, null);
        }
    }

    private void refreshComponents() {
        // Children are removed from the last index down so that each removal never shifts the
        // indices still to visit; each child is detached and disposed first so it stops reporting
        // to this list.
        int componentCount = getComponentCount();
        for (int i = componentCount - 1; i >= 0; i--) {
            ExpandableComponent expandoComp = getComponent(i);
            expandoComp.removeExpandableComponentListener(_expandoCompListener);
            expandoComp.dispose();
            remove(i);
        }

        int itemCount = _model.getSize();
        for (int i = 0; i < itemCount; i++) {
            ExpandableComponent expandoComp = _compBuilder.buildComponentFor(_model.itemAt(i), i, _model.isExpandable(i));
            expandoComp.addExpandableComponentListener(_expandoCompListener);
            add(expandoComp);
        }

        // The footer goes after every item row, and it is added only when showing is on and a
        // component is set.
        JComponent footerRowComponent = getFooterRowComponent();
        if (isShowingFooterRow() && footerRowComponent != null) {
            add(wrapInExpandableComponent(footerRowComponent));
        }

        revalidate();
    }

    /**
     * Wrapping keeps every child an ExpandableComponent; the wrapper has no expansion component
     * and an expansion height of zero.
     */
    private ExpandableComponent wrapInExpandableComponent(final JComponent footerRowComponent) {
        return new ExpandableComponent() {
            {
                setLayout(new BorderLayout(0, 0));
                add(footerRowComponent, BorderLayout.CENTER);
            }

            @Override
            protected JComponent getExpansionComponent() {
                return null;
            }

            @Override
            protected int getExpansionPreferredHeight() {
                return 0;
            }
        };
    }

    /**
     * Inserts at the model's index, so rows before it keep their place and the footer stays last.
     */
    private void addComponent(T item, int index) {
        ExpandableComponent expandoComp = _compBuilder.buildComponentFor(item, index, _model.isExpandable(index));
        expandoComp.addExpandableComponentListener(_expandoCompListener);
        add(expandoComp, index);
        revalidate();
    }

    /**
     * The flag is the row's state before its toggle: an expanded row plays backward with the ratio
     * going from 1 to 0, and a collapsed row plays forward from 0 to 1, over 300 ms.
     */
    private void enqueueAnimation(final ExpandableComponent expandoComp, final boolean expanded) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final CountDownLatch latch = new CountDownLatch(1);
                    final TimingTarget target = new TimingTargetAdapter() {
                        @Override
                        public void timingEvent(Animator source, double fraction) {
                            expandoComp.setExpansionRatio(fraction);
                        }

                        @Override
                        public void end(Animator source) {
                            latch.countDown();
                        }
                    };

                    Animator.Direction direction = expanded ? Animator.Direction.BACKWARD : Animator.Direction.FORWARD;
                    Animator animator = new Animator.Builder().addTarget(target).setStartDirection(direction)
                            .setDuration(300, TimeUnit.MILLISECONDS)
                            .setInterpolator(new AccelerationInterpolator(0.85, 0.0 + 0.149)).build();
                    animator.start();
                    // Waiting holds back every later task on the executor, but for at most one
                    // second, so a missing end event does not stall the queue longer than that.
                    latch.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        });
    }

    /**
     * Passes through the executor before reaching the event thread, so a rebuild waits for any
     * animation queued before it.
     */
    private void enqueueUiRefresh() {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        refreshComponents();
                    }
                });
            }
        });
    }

    private void enqueueUiAddition(final T item, final int index) {
        _executor.submit(new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        addComponent(item, index);
                    }
                });
            }
        });
    }

    //////////////
    // Scrolling
    //////////////

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle rectangle, int orientation, int direction) {
        // Fixed step of 10 pixels for each unit scroll.
        return 10;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // A block is the visible extent less one unit, so 10 pixels of the previous view stay in
        // sight; for example, a view 500 pixels high scrolls by 490.
        int baseIncrement = orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        return baseIncrement - getScrollableUnitIncrement(visibleRect, orientation, direction);
    }

    /**
     * Rows always take the viewport's width, so there is no horizontal scrolling; the height is
     * left free, so the list scrolls vertically.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }

    //////////////////
    // Event Handling
    //////////////////

    private ExpandableComponentListener _expandoCompListener = new ExpandableComponentListener() {
        // Every row's request becomes a queued animation rather than an immediate change.
        @Override
        public void expansionChangeRequested(ExpandableComponent expandoComp, boolean expanded) {
            enqueueAnimation(expandoComp, expanded);
        }
    };

    private final ExpandableListModelListener<T> _modelListener = new ExpandableListModelListener<T>() {
        @Override
        public void itemsChanged() {
            enqueueUiRefresh();
        }

        @Override
        public void itemAdded(T item, int index) {
            enqueueUiAddition(item, index);
        }
    };

    /**
     * Shared by all UI changes and animations, so they run one at a time in submission order.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private boolean _showingFooterRow = false;
    private JComponent _footerRowComponent;

    /////////////
    // Optional Footer Row
    /////////////

    public boolean isShowingFooterRow() {
        return _showingFooterRow;
    }

    public void setShowingFooterRow(boolean showFooterRow) {
        // Only a real change triggers a rebuild.
        if (_showingFooterRow != showFooterRow) {
            _showingFooterRow = showFooterRow;
            enqueueUiRefresh();
        }
    }

    public JComponent getFooterRowComponent() {
        return _footerRowComponent;
    }

    public void setFooterRowComponent(JComponent component) {
        // Compared by reference. A new footer triggers a rebuild only while the footer row is
        // shown; otherwise it takes effect at the next rebuild.
        if (_footerRowComponent != component) {
            _footerRowComponent = component;
            if (isShowingFooterRow()) {
                enqueueUiRefresh();
            }
        }
    }
}
