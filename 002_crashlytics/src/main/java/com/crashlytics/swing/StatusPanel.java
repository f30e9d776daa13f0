/*
 * Runs a status strip that slides up from its starting position to show text and back down to
 * hide. setStatus and hideAfter set the label on the calling thread and queue a show or hide on a
 * single-thread executor, so animations run one after another; each queued toggleStatusBar blocks
 * that thread until its Animator, driven by a Swing timer source, reports its end. The visibility
 * state is written when an animation ends and read before the next one starts, which turns a
 * repeated show or hide into a no-op. dispose clears the text and queues the release of the timing
 * source and executor behind any pending animations.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * The status panel is a convenient way to let users know what is going on in the app.
 * It will animate in or out with progress updates.
 */
public class StatusPanel {
    private static final int HORIZONTAL_GAP = 5;
    private static final int VERTICAL_GAP = 1;

    private final JPanel _statusPane;
    private final JLabel _statusText;

    private final ExecutorService _animationExecutor;
    private final TimingSource _timingSource;

    /**
     * The y of the given bounds, which stays the panel's bottom edge: at fraction f the panel
     * spans from _startY - f*height down to _startY.
     */
    private int _startY;

    private enum Visibility {
        SHOW,
        HIDE
    }

    /**
     * Starts hidden to match the zero-height bounds the constructor sets.
     */
    private Visibility _visibilityState = Visibility.HIDE;

    public StatusPanel(final Rectangle panelSize) {
        _animationExecutor = Executors.newSingleThreadExecutor();
        // The source is initialised before any Animator is built on it.
        _timingSource = new SwingTimerTimingSource();
        _timingSource.init();

        _statusPane = new JPanel() {
            @Override
            public void paintComponent(final Graphics graphics) {
                // One is subtracted so the lines drawn at width and height land on the last
                // visible column and row.
                paintStatusBox(graphics, getWidth() -1, getHeight() -1);
            }

            private void paintStatusBox(final Graphics g, final int width, final int height) {
                final Graphics2D g2d = (Graphics2D) g.create();

                // Draw the shadow line. Multiple for a gradient effect
                g2d.setColor(Color.BLACK);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
                g2d.drawLine(0, height, width, height);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                g2d.drawLine(0, height - 1, width, height - 1);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
                g2d.drawLine(0, height - 2, width, height - 2);

                // Fill in the status panel
                g2d.setColor(UIConstantsLabs.STATUS_PANEL_COLOR);
                // The composite goes back to full opacity so the fill does not keep the last
                // shadow line's alpha.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                g2d.fillRect(0, 0, width, height);

                g2d.dispose();
            }
        };

        _statusText = new JLabel();
        // Trailing label alignment plus a trailing FlowLayout keep the text at the trailing edge
        // of the strip.
        _statusText.setHorizontalAlignment(JLabel.TRAILING);
        _statusText.setForeground(UIConstantsLabs.STATUS_PANEL_TEXT_COLOR);

        _statusPane.setOpaque(true);
        _statusPane.setLayout(new FlowLayout(FlowLayout.TRAILING, HORIZONTAL_GAP, VERTICAL_GAP));

        _statusPane.add(_statusText);

        _statusPane.setBounds(panelSize);
        _statusPane.setPreferredSize(new Dimension(panelSize.width, panelSize.height));

        _startY = _statusPane.getY();

        // Fraction 0 collapses the panel to zero height at _startY, matching the initial HIDE
        // state.
        updatePanelBounds(0);
    }

    public void dispose() {
        // Runs on the event thread, and the shutdown itself is queued on the executor so it
        // happens after any animations already queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _statusText.setText("");
                // Submitting to an executor that is already shut down throws
                // RejectedExecutionException, so the task is only queued while it is still
                // running.
                if (!_animationExecutor.isShutdown()) {
                    _animationExecutor.submit(new Runnable() {
                        public void run() {
                            _timingSource.dispose();
                            _animationExecutor.shutdown();
                        }
                    });
                }
            }
        });
    }

    public JComponent getView() {
        return _statusPane;
    }

    /**
     * Sets the status text and shows the bar if it is not visible.
     */
    public void setStatus(final String status) {
        // The text changes at once, before any slide-in; if the panel is already shown, the queued
        // toggle returns immediately.
        _statusText.setText(status);
        if (!_animationExecutor.isShutdown()) {
            _animationExecutor.submit(new Runnable() {
                public void run() {
                    toggleStatusBar(Visibility.SHOW, 0, TimeUnit.MILLISECONDS);
                }
            });
        }
    }

    /**
     * Clears the status text and hides the bar after the given delay.
     */
    public void hideAfter(final long delay, final TimeUnit timeUnit) {
        // The text is cleared at once, so the panel slides out empty after the delay.
        _statusText.setText("");
        if (!_animationExecutor.isShutdown()) {
            _animationExecutor.submit(new Runnable() {
                public void run() {
                    toggleStatusBar(Visibility.HIDE, delay, timeUnit);
                }
            });
        }
    }

    /**
     * Animates the status bar's appearance or disappearance.
     *
     * <p>This method will block until the animation is completed,
     * so it should be called asynchronously.
     *
     * @param animationMode Whether we are sliding the panel in or out.
     * @param delay Delay to wait before starting the animation.
     * @param timeUnit The time unit of delay.
     */
    private void toggleStatusBar(final Visibility animationMode, long delay,
        TimeUnit timeUnit) {
        // end writes the state before counting the latch down, and await returns only after that,
        // so the executor thread sees the state left by the previous animation.
        if (animationMode.equals(_visibilityState)) {
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        // Each animation lasts 300 ms after the start delay; FORWARD runs the fraction from 0 to 1
        // to slide in, BACKWARD runs it from 1 to 0 to slide out.
        final Animator animator = new Animator.Builder(_timingSource)
            .addTarget(new TimingTargetAdapter() {

                @Override
                public void timingEvent(final Animator animator, final double animationFraction) {
                    updatePanelBounds(animationFraction);
                    _statusPane.repaint();
                }

                @Override
                public void end(final Animator animator) {
                    _visibilityState = animationMode;
                    latch.countDown();
                }
            })
            .setStartDelay(delay, timeUnit)
            .setDuration(300, TimeUnit.MILLISECONDS)
            .setInterpolator(new AnticipateOvershootInterpolator())
            .setStartDirection(animationMode.equals(Visibility.SHOW) ? Animator.Direction.FORWARD :
                Animator.Direction.BACKWARD)
            .build();

        animator.start();
        try {
            // Blocks the executor thread until end fires; if interrupted, it logs and returns
            // without waiting, and the state may not yet reflect this animation.
            latch.await();
        } catch (InterruptedException e) {
            DeveloperTools.logE("Interrupted while waiting for error panel animation", e);
        }
    }

    /**
     * Example: a preferred height of 24 at fraction 0.5 moves the top to _startY - 12 with height
     * 12, keeping the bottom at _startY; the width is reset to the preferred width on every call.
     */
    private void updatePanelBounds(final double animationFraction) {
        _statusPane.setLocation(
            _statusPane.getX(),
            _startY - (int) (_statusPane.getPreferredSize().getHeight() * animationFraction)
        );

        _statusPane.setSize(
            (int) _statusPane.getPreferredSize().getWidth(),
            (int) (_statusPane.getPreferredSize().getHeight() * animationFraction)
        );
    }
}
