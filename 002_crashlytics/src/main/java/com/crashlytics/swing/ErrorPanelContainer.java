/*
 * Overlays a slide-up error panel on a wrapped component inside a layered pane that has no layout
 * manager. The wrapped component fills the pane on the default layer. The panel sits on the
 * palette layer, inset on both sides and pushed below the bottom edge while hidden. Every text
 * change and every show or hide goes to one single-thread executor, and each animation blocks that
 * thread until it ends, so queued toggles and text changes run strictly one after another. The
 * animation writes one vertical offset, and that offset sets both the panel's position and its
 * height.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

public class ErrorPanelContainer extends JLayeredPane {

    /**
     * Serializes text changes and toggles; because startToggleAnimation waits for its animation to
     * end, a task never starts while an earlier animation is still running.
     */
    private final ExecutorService _animationExecutor = Executors.newSingleThreadExecutor();
    private final ErrorPanel _errorPanel = new ErrorPanel(this);
    private final JComponent _wrappedComponent;
    private final TimingSource _timingSource;

    /**
     * How far the panel has risen above the pane's bottom, in pixels; zero means hidden. It is
     * written by the animation callbacks and read on the executor thread by isErrorPanelVisible,
     * hence volatile.
     */
    private volatile int _animationYOffset = 0;

    /**
     * Visibility the panel will have once every queued toggle has run.
     */
    private volatile boolean _errorPanelTargetVisible = false;

    public ErrorPanelContainer(JComponent wrappedComponent) {
        // A null component is rejected at once rather than failing later in layout.
        if (wrappedComponent == null) {
            throw new NullPointerException("wrappedComponent must not be null");
        }

        _wrappedComponent = wrappedComponent;

        // Scrolling a wrapped scroll pane moves its view without resizing this pane, so a repaint
        // is requested to keep the panel and the bottom shadow drawn over the new content.
        if (_wrappedComponent instanceof JScrollPane) {
            ((JScrollPane) _wrappedComponent).getViewport().addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent changeEvent) {
                    ErrorPanelContainer.this.repaint();
                }
            });
        }

        // The shared timing source must be initialised before any animator is built on it; dispose
        // releases it.
        _timingSource = new SwingTimerTimingSource();
        _timingSource.init();

        layoutComponents();
    }

    public void dispose() {
        _timingSource.dispose();
        // After shutdown the executor rejects further toggles or text changes, so dispose must be
        // the last call.
        _animationExecutor.shutdown();
    }

    public void showErrorText(String text) {
        showErrorTextDelayed(text, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Example: with the panel visible and a 2 second delay, the hide waits 2 seconds, the text is
     * swapped while the panel is hidden, and the show starts at once because delay was reset to
     * zero.
     */
    public void showErrorTextDelayed(String text, long delay, TimeUnit timeUnit) {
        // If the error panel is visible after the queued toggles, then hide it before toggling.
        if (_errorPanelTargetVisible) {
            toggleErrorPanelVisibleDelayed(delay, timeUnit);
            delay = 0;
        }
        // Queued between the two toggles, so the new text appears only after any hide has
        // finished.
        setErrorText(text);
        toggleErrorPanelVisibleDelayed(delay, timeUnit);
    }

    /**
     * The executor task only posts the change to the Swing event thread, so the text changes in
     * queue order relative to the animations but on the event thread.
     */
    public void setErrorText(final String text) {
        _animationExecutor.submit(new Runnable() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        _errorPanel.setText(text);
                    }
                });
            }
        });
    }

    public void toggleErrorPanelVisible() {
        toggleErrorPanelVisibleDelayed(0, TimeUnit.MILLISECONDS);
    }

    public void toggleErrorPanelVisibleDelayed(final long delay, final TimeUnit timeUnit) {
        // The target flips on the caller's thread right away, so the next showErrorTextDelayed
        // call sees the final state even while earlier toggles are still queued.
        _errorPanelTargetVisible = !_errorPanelTargetVisible;
        _animationExecutor.submit(new Runnable() {
            @Override
            public void run() {
                startToggleAnimation(delay, timeUnit);
            }
        });
    }

    /**
     * Runs on the executor thread. A hidden panel animates forward from offset 0 to its full
     * height, and a visible one runs backward down to 0.
     */
    private void startToggleAnimation(long delay, TimeUnit timeUnit) {
        final CountDownLatch latch = new CountDownLatch(1);

        Animator.Builder animatorBuilder =
                new Animator.Builder(_timingSource).addTarget(new TimingTargetAdapter() {
                    @Override
                    public void timingEvent(Animator animator, double fraction) {
                        // The height is read again on each frame, so a text change or resize
                        // during the animation is followed. Example: height 40 and fraction 0.5
                        // give an offset of 20.
                        int errorPanelHeight = getPreferredErrorPanelSize().height;
                        _animationYOffset = (int) (errorPanelHeight * fraction);
                        updateErrorPanelBounds();
                        repaint();
                    }

                    @Override
                    public void end(Animator animator) {
                        latch.countDown();
                    }
                }).setStartDelay(delay, timeUnit).setDuration(600, TimeUnit.MILLISECONDS)
                        .setInterpolator(new AnticipateOvershootInterpolator());

        // The direction comes from the offset at the moment the task runs, not from the target
        // flag, so a visible panel is hidden by the next toggle.
        if (isErrorPanelVisible()) {
            animatorBuilder.setStartDirection(Animator.Direction.BACKWARD);
        }

        animatorBuilder.build().start();

        try {
            // Blocks the executor until end fires, which holds back every queued task; an
            // interrupt only logs and lets the next task start.
            latch.await();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Interrupted while waiting for error panel animation", e);
        }
    }

    /**
     * Also true during an animation in either direction, since only an offset of exactly zero
     * counts as hidden.
     */
    public boolean isErrorPanelVisible() {
        return _animationYOffset != 0;
    }

    /**
     * Each size or bounds change resizes the wrapped component to fill the pane from its origin
     * and places the error panel against the new bottom edge.
     */
    @Override
    public void setSize(int w, int h) {
        super.setSize(w, h);
        _wrappedComponent.setLocation(0, 0);
        _wrappedComponent.setSize(w, h);
        updateErrorPanelBounds();
    }

    @Override
    public void setSize(Dimension dimension) {
        super.setSize(dimension);
        _wrappedComponent.setLocation(0, 0);
        _wrappedComponent.setSize(dimension);
        updateErrorPanelBounds();
    }

    @Override
    public void setBounds(Rectangle rectangle) {
        super.setBounds(rectangle);
        // The wrapped component fills this pane from its own origin, as in setSize.
        _wrappedComponent.setBounds(0, 0, rectangle.width, rectangle.height);
        updateErrorPanelBounds();
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        _wrappedComponent.setBounds(0, 0, w, h);
        updateErrorPanelBounds();
    }

    /**
     * The shadow is drawn after the children, so it lies over both the wrapped component and the
     * panel.
     */
    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        if (!PluginProperties.isFabricEnabled()) {
            paintShadow(graphics, getWidth() - 1, getHeight() - 1);
        }
    }

    /**
     * Draws three one-pixel lines on the bottom rows, fading from 0.6 alpha on the last row to 0.2
     * two rows up. It draws on a copy of the graphics, so the composite change does not reach
     * other painting.
     */
    private void paintShadow(Graphics g, int width, int height) {
        // Paint shadow
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setColor(Color.BLACK);

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g2d.drawLine(0, height, width, height);

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2d.drawLine(0, height - 1, width, height - 1);

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2d.drawLine(0, height - 2, width, height - 2);

        g2d.dispose();
    }

    private void layoutComponents() {
        // With a null layout every child's bounds must be set by hand; the setSize and setBounds
        // overrides and updateErrorPanelBounds do this.
        setLayout(null);
        add(_wrappedComponent, JLayeredPane.DEFAULT_LAYER);
        _wrappedComponent.setLocation(0, 0);
        _wrappedComponent.setSize(_wrappedComponent.getSize());
        add(_errorPanel, JLayeredPane.PALETTE_LAYER);
        // Starting at the pane's bottom edge keeps the panel out of view until the first toggle.
        _errorPanel.setLocation(X_OFFSET, getHeight());
        _errorPanel.setSize(getDisplayedErrorPanelSize());
        invalidate();
    }

    /**
     * Called on each animation frame and on every resize; the position and the height both follow
     * the current offset.
     */
    private void updateErrorPanelBounds() {
        _errorPanel.setLocation(X_OFFSET, getErrorPanelYLoc());
        _errorPanel.setSize(getDisplayedErrorPanelSize());
        invalidate();
    }

    /**
     * Horizontal inset on each side of the panel; a pane 400 pixels wide gives a panel 380 pixels
     * wide starting at x 10.
     */
    private static final int X_OFFSET = 10;

    private int getErrorPanelWidth() {
        return getWidth() - (2 * X_OFFSET);
    }

    /**
     * Places the panel six pixels lower than the offset alone would. Example: pane height 300 and
     * offset 0 give y 306, fully below the edge; offset 40 gives y 266.
     */
    private int getErrorPanelYLoc() {
        return getHeight() - _animationYOffset + 6;
    }

    private Dimension getPreferredErrorPanelSize() {
        return new Dimension(getErrorPanelWidth(), _errorPanel.getPreferredSize().height);
    }

    private Dimension getDisplayedErrorPanelSize() {
        // This works out to exactly the current offset. When the offset is larger than the
        // preferred height, the panel stretches so its bottom stays six pixels past the edge; for
        // example, preferred 40 and offset 50 give a height of 50. Otherwise the panel keeps its
        // preferred height and its lower part hangs below the pane.
        int exactHeight = getHeight() - getErrorPanelYLoc() + 6;
        int displayHeight = Math.max(getPreferredErrorPanelSize().height, exactHeight);
        return new Dimension(getErrorPanelWidth(), displayHeight);
    }
}
