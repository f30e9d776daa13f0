/*
 * Plays a looping frame animation inside a label. createAnimationLabel loads the images numbered 1
 * through getFrames() and builds the label. The label's Animator loops forever over numFrames
 * times frameLength milliseconds. Each timing event stores the fraction and repaints, and
 * paintComponent draws the matching frame stretched to the label's size; dispose stops the loop.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;

@SuppressWarnings("serial")
public class AnimationLabel extends JLabel {

    private final List<BufferedImage> _icons;
    private final Animator _animator;
    private double _timingStep;

    public static AnimationLabel createAnimationLabel(AnimationDefinition animDefn) {
        List<BufferedImage> icons = new LinkedList<BufferedImage>();
        for (int i = 1; i <= animDefn.getFrames(); i++) {
            icons.add(Resources.createImage(animDefn.getPath(i)));
        }
        return new AnimationLabel(icons, animDefn.getFrameLength(), animDefn.getFrames());
    }

    private AnimationLabel(List<BufferedImage> icons, long frameLength, int numFrames) {
        _icons = icons;

        // Example: 12 frames of 50 ms give a 600 ms loop.
        long duration = numFrames * frameLength;

        TimingTargetAdapter target = new TimingTargetAdapter() {
            public void timingEvent(Animator source, double fraction) {
                setStep(fraction);
                repaint();
            }

        };

        _animator = new Animator.Builder().setDuration(duration, TimeUnit.MILLISECONDS).setRepeatCount(Animator.INFINITE)
                .setRepeatBehavior(Animator.RepeatBehavior.LOOP).addTarget(target).build();

        _animator.start();
    }

    public void setStep(double fraction) {
        _timingStep = fraction;
    }

    public void dispose() {
        _animator.stop();
    }
    
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        // Maps the 0 to 1 fraction to a frame index; with 12 frames, 0.5 picks index 6. The bound
        // check skips drawing when the fraction reaches 1, which would point one past the last
        // frame.
        int position = (int) Math.floor(_timingStep * _icons.size());
        if (position < _icons.size()) {
            g.drawImage(_icons.get(position), 0, 0, getWidth(), getHeight(), null);
        }
    }
}
