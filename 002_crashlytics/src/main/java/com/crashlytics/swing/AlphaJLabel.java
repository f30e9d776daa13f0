/*
 * A label that paints itself with an adjustable opacity, used to fade its text in and out. A
 * timing-framework Animator sets the alpha property from 0 up to a maximum over 500 ms. fadeIn
 * runs it forward, and fadeOut runs it backward only if the label was faded in. Each setAlpha call
 * stores the value and repaints, and paintComponent applies it as a source-over composite.
 */
package com.crashlytics.swing;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.PropertySetter;

public class AlphaJLabel extends JLabel {

    private static final long serialVersionUID = 1539409202545855600L;

    private static final int FADE_DURATION_MS = 500;

    private final Animator _animator;

    private float _alpha = 1.0f;

    /**
     * Stays true until fadeIn runs, so fadeOut does nothing on a label that was never shown.
     */
    private boolean _alreadyHidden = true;

    public AlphaJLabel(final String label, int alignment, boolean useWorkaround) {
        super(label, alignment);

        // With useWorkaround the fade stops at 0.999 instead of fully opaque 1.0.
        float maxAlpha = useWorkaround ? 0.999f : 1.0f;

        // PropertySetter finds "alpha" by name, so it relies on the public setAlpha and getAlpha
        // pair.
        this._animator = new Animator.Builder().addTarget(
                PropertySetter.getTarget(this, "alpha", new Float[] { 0.0f, maxAlpha })).setDuration(FADE_DURATION_MS,
                TimeUnit.MILLISECONDS).build();

        // Hide the label on startup.
        setAlpha(0.0f);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Painting into a copy keeps the composite out of the caller's Graphics.
        final Graphics2D g2 = (Graphics2D) g.create();
        final AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _alpha);
        g2.setComposite(ac);
        super.paintComponent(g2);
        g2.dispose();
    }

    public void setAlpha(float alpha) {
        this._alpha = alpha;
        // make sure we are repainted
        repaint();
    }

    public float getAlpha() {
        return this._alpha;
    }

    public void fadeIn(final int delayMillis) {
        // Each call creates a new java.util.Timer, whose own thread calls fadeIn after
        // delayMillis.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                fadeIn();
            }
        }, delayMillis);
    }

    public void fadeIn() {
        if (_animator.isRunning()) {
            _animator.restart();
        } else {
            _animator.start();
        }
        _alreadyHidden = false;
    }

    public void fadeOut() {
        // A running animator is turned around in place by reverseNow; only when that returns false
        // does the fade restart in reverse from the top.
        if (!_alreadyHidden && !_animator.reverseNow()) {
            _animator.restartReverse();
        }
        _alreadyHidden = true;
    }
}
