/*
 * Draws the drop-zone background of a DistributionsBg panel and animates it, with one enum
 * constant per display mode. The panel passes drag and drop events to the active constant. That
 * constant switches between a looping "static" animator and a 500 ms fade transition. Timing
 * callbacks write fractions into the constant's fields and call panel.repaint(), and render later
 * reads those fields. Each constant is a singleton, so its state is shared by every panel using
 * that mode, and init must reset it before use. All animators run on one Swing-timer timing
 * source, so their callbacks arrive on the event dispatch thread.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.Animator.Direction;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * This is a modal object--it represents different modes of operation for
 * display of the background content and handles (1) rendering content for its
 * mode, and (2) handling animations and transitions for that mode.
 */
public enum DistributionsBgMode {

    /**
     * Placeholder mode that paints nothing. getAnimator returns null, so pauseAnimations and
     * resumeAnimations do nothing, and the inherited drag and drop hooks are empty.
     */
    INITIAL {

        protected void render(Graphics g, int compWidth, int compHeight) {
        }

        @Override
        protected Animator getAnimator() {
            return null;
        }
    },
    /**
     * Full mode keeps two animators. _staticAnimator loops while no fade runs: the dashed-line
     * crawl when idle, the slow gradient pulse once a drag fade has finished, and the fast pulse
     * during drop handling. _transitionAnimator fades _transitionOpacity between 1 (idle look) and
     * 0 (drag look).
     */
    FULL_SIZE {

        private Animator _staticAnimator;

        private Animator _transitionAnimator;

        // True from startTransitionAnimation until endTransitionAnimation. While it is set,
        // getAnimator reports the fade, so pause and resume act on the fade instead of the loop.
        private boolean _transitioning = false;

        // Dash offset for the dashed curve. It grows by 0.25 on each tick of the no-drag animator,
        // which makes the dashes crawl along the path. init resets it to 0.
        float _dashedLinePhase;

        // A value of 1 shows the idle look and 0 shows the drag look. render uses it as the alpha
        // for the APK decoration and the text, and as 1 minus the value (capped) for the gradient.
        // It stays at the float default of 0 until init sets it to 1.
        private float _transitionOpacity;

        // Pulse position passed to paintDragGradient as cycle. The drag and drop-handling
        // animators write it, and it keeps its last value when they stop.
        double _animationFraction;

        // Resets the shared fields first, because the constant keeps values from any earlier
        // panel. The idle animator starts right away, so animation begins without waiting for a
        // fade.
        protected void init(final DistributionsBg panel) {
            _animationFraction = 0.0;
            _dashedLinePhase = 0.0f;
            _transitionOpacity = 1.0f;

            panel.addUploadButton();
            _staticAnimator = buildNoDragAnimator(panel);
            _staticAnimator.start();
        }

        // Paints back to front, so later layers cover earlier ones. The droid image is the only
        // layer drawn without regard to the transition opacity.
        protected void render(Graphics g, int compWidth, int compHeight) {
            paintBg(g, compWidth, compHeight, 0);
            paintDragGradient(g, compWidth, compHeight, _animationFraction, _transitionOpacity);
            paintDroidDecoration(g, compWidth, compHeight);
            paintApkFileDecoration(g, compWidth, compHeight, _dashedLinePhase, _transitionOpacity);
            paintInstructionsText(g, compWidth, compHeight, _transitionOpacity);
        }

        @Override
        protected Animator getAnimator() {
            return _transitioning ? _transitionAnimator : _staticAnimator;
        }

        @Override
        protected void dragEntered(final DistributionsBg panel) {

            // The loop is stopped so it no longer repaints while the fade owns the display.
            // endTransitionAnimation rebuilds it.
            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            // A fade that is already running, such as an exit fade partway up, is turned around in
            // place with reverseNow rather than replaced. Opacity therefore continues from its
            // current value instead of jumping, and the existing target handles the rest,
            // including its end.
            if (_transitionAnimator != null) {
                _transitionAnimator.reverseNow();
            } else {
                // Starting BACKWARD runs the fraction from 1 down to 0 over 500 ms, fading from
                // the idle look to the drag look. For example, halfway through, opacity is about
                // 0.5 and the gradient alpha is min(0.5, 0.35) = 0.35.
                TimingTarget target = new TimingTargetAdapter() {

                    @Override
                    public void begin(Animator source) {
                        // The upload button leaves as soon as the fade toward the drag look
                        // begins.
                        panel.removeUploadButton();
                    }

                    @Override
                    public void reverse(Animator source) {
                        if (Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    @Override
                    public void timingEvent(Animator source, double fraction) {
                        // Each tick copies the fraction into _transitionOpacity, so the opacity
                        // follows whichever way the fade is currently running.
                        applyTransitionFraction(panel, fraction);
                    }

                    @Override
                    public void end(Animator source) {
                        // The direction the fade finishes in picks the next looping animator.
                        endTransitionAnimation(panel, source);
                    }
                };

                startTransitionAnimation(new Animator.Builder(TIMING_SOURCE).setStartDirection(Direction.BACKWARD).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build());
            }
        }

        @Override
        protected void dragExited(final DistributionsBg panel) {

            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            // When a running entry fade is turned around, it keeps its own target, whose begin
            // does not run again. The button therefore comes back through that target's reverse
            // callback, not through the begin below.
            if (_transitionAnimator != null) {
                _transitionAnimator.reverseNow();
            } else {
                TimingTarget target = new TimingTargetAdapter() {

                    @Override
                    public void begin(Animator source) {
                        // The button returns at the start of the fade, while the decorations are
                        // still nearly transparent.
                        panel.addUploadButton();
                    }

                    @Override
                    public void reverse(Animator source) {
                        // As in dragEntered: a reversal to FORWARD means fading in again, so the
                        // button comes back; a reversal to BACKWARD means fading out, so it goes.
                        if (Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    @Override
                    public void timingEvent(Animator source, double fraction) {
                        applyTransitionFraction(panel, fraction);
                    }

                    @Override
                    public void end(Animator source) {
                        endTransitionAnimation(panel, source);
                    }
                };

                // With the default FORWARD start, the fraction runs from 0 to 1, back to the idle
                // look. Ending FORWARD restarts the dashed-line animator.
                startTransitionAnimation(new Animator.Builder(TIMING_SOURCE).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build());
            }
        }

        @Override
        protected void dropHandlingStarted(final DistributionsBg panel) {

            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            // Only the looping animator is replaced, now with the 300 ms pulse.
            // _transitionAnimator and _transitioning are left untouched.
            _staticAnimator = buildDropHandlingAnimator(panel);
            _staticAnimator.start();
        }

        @Override
        protected void dropHandlingCompleted(final DistributionsBg panel) {

            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            TimingTarget target = new TimingTargetAdapter() {

                @Override
                public void begin(Animator source) {
                    panel.addUploadButton();
                }

                @Override
                public void timingEvent(Animator source, double fraction) {
                    applyTransitionFraction(panel, fraction);
                }

                @Override
                public void end(Animator source) {
                    endTransitionAnimation(panel, source);
                }
            };

            // Fades forward from 0 to 1 back to the idle look. Because this fade ends FORWARD,
            // endTransitionAnimation brings back the dashed-line crawl.
            startTransitionAnimation(new Animator.Builder(TIMING_SOURCE).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build());
        }

        // The animator is stored and _transitioning is set before start. Afterwards, getAnimator
        // reports the fade, and the drag hooks find it in _transitionAnimator to reverse it.
        private void startTransitionAnimation(Animator animator) {
            _transitionAnimator = animator;
            _transitioning = true;
            _transitionAnimator.start();
        }

        // The same opacity goes to the panel's components through setComponentOpacity, so they
        // fade together with the painted layers. Animator fractions stay within 0..1, which
        // AlphaComposite.getInstance requires when render uses the opacity.
        final void applyTransitionFraction(final DistributionsBg panel, double fraction) {
            _transitionOpacity = (float) fraction;
            panel.setComponentOpacity(_transitionOpacity);
            panel.repaint();
        }

        // Clearing _transitionAnimator makes the next drag hook start a new fade instead of
        // reversing a finished one. The loop is then rebuilt from the direction the fade ended in.
        final void endTransitionAnimation(DistributionsBg panel, Animator source) {
            _transitioning = false;
            _transitionAnimator = null;

            _staticAnimator = buildStaticAnimator(panel, source.getCurrentDirection());
            _staticAnimator.start();
        }

        // FORWARD means the fade ended at opacity 1, which gives the dashed-line crawl. BACKWARD
        // means it ended at 0, which gives the slow gradient pulse.
        private Animator buildStaticAnimator(DistributionsBg panel, Direction transitionEndDirection) {
            return Direction.FORWARD.equals(transitionEndDirection) ? buildNoDragAnimator(panel) : buildDragAnimator(panel);
        }

        private Animator buildDragAnimator(final DistributionsBg panel) {

            // With REVERSE repeat, the fraction climbs from 0 to 1 in 700 ms and falls back over
            // the next 700 ms, so one full pulse takes 1.4 s. The interpolator speeds up over the
            // first 85% of each leg and slows over the last 14.9%.
            TimingTarget target = new TimingTargetAdapter() {

                @Override
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };

            // Put this guy in auto-reverse mode and make him really slow, but without linear
            // interpolation -- makes the animation less dizzying.
            return new Animator.Builder(TIMING_SOURCE).setRepeatCount(Animator.INFINITE).addTarget(target).setRepeatBehavior(Animator.RepeatBehavior.REVERSE).setDuration(700, TimeUnit.MILLISECONDS).setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }

        private Animator buildDropHandlingAnimator(final DistributionsBg panel) {

            // Same shape as the drag pulse but with 300 ms legs, giving a 600 ms full pulse. It
            // writes the same _animationFraction.
            TimingTarget target = new TimingTargetAdapter() {

                @Override
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };

            // Put this guy in auto-reverse mode and make him fast.
            return new Animator.Builder(TIMING_SOURCE).setRepeatCount(Animator.INFINITE).addTarget(target).setRepeatBehavior(Animator.RepeatBehavior.REVERSE).setDuration(300, TimeUnit.MILLISECONDS).setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }

        private Animator buildNoDragAnimator(final DistributionsBg panel) {

            // Ignores the fraction and adds 0.25 to the phase on every tick. The crawl speed
            // therefore depends on the timing source's tick rate, and the 1 s duration only marks
            // repeat cycles.
            TimingTarget target = new TimingTargetAdapter() {

                @Override
                public void timingEvent(Animator source, double fraction) {
                    _dashedLinePhase = _dashedLinePhase + 0.25f;
                    panel.repaint();
                }
            };

            return new Animator.Builder(TIMING_SOURCE).setRepeatCount(Animator.INFINITE).addTarget(target).setDuration(1, TimeUnit.SECONDS).build();
        }

        // Removes the button and stops both animators. Nulling them makes a later use start new
        // animators instead of reversing or stopping old ones.
        @Override
        protected void destroy(DistributionsBg panel) {
            panel.removeUploadButton();

            if (_staticAnimator != null) {
                _staticAnimator.stop();
                _staticAnimator = null;
            }

            if (_transitionAnimator != null) {
                _transitionAnimator.stop();
                _transitionAnimator = null;
            }
        }
    },
    /**
     * Reduced mode repeats the fade and pulse logic of FULL_SIZE with its own copy of the state.
     * It paints only the shifted background, the gradient and an optional top shadow. It has no
     * idle animator, so after a FORWARD fade getAnimator returns null.
     */
    REDUCED_SIZE {

        // Positive values move the background down, because Java2D y grows downward. FULL_SIZE
        // passes 0.
        private static final int BG_Y_OFFSET = 8;

        private Animator _staticAnimator;

        private Animator _transitionAnimator;

        private boolean _transitioning = false;

        // Stays at the default of 0 until init sets it to 1. No decorations or text are drawn
        // here, so its only painted effect is the gradient alpha, min(1 - opacity, 0.35).
        private float _transitionOpacity;

        // Stays at 0 after init until a pulse runs, which gives the cycle-0 gradient stops {0,
        // 0.6}.
        double _animationFraction;

        // Resets only the painted state and adds the button. No animator is built here.
        protected void init(final DistributionsBg panel) {
            _animationFraction = 0.0;
            _transitionOpacity = 1.0f;

            panel.addUploadButton();

            // No additional no-drag animation on reduced size -- none needed.
        }

        protected void render(Graphics g, int compWidth, int compHeight) {
            // Shift the background down by BG_Y_OFFSET pixels.
            paintBg(g, compWidth, compHeight, BG_Y_OFFSET);
            paintDragGradient(g, compWidth, compHeight, _animationFraction, _transitionOpacity);
            // The top shadow is painted after the gradient, and only when
            // PluginProperties.isFabricEnabled() returns false.
            if(!PluginProperties.isFabricEnabled()) {
                paintTopShadow(g, compWidth, compHeight);
            }
        }

        @Override
        protected Animator getAnimator() {
            return _transitioning ? _transitionAnimator : _staticAnimator;
        }

        @Override
        protected void destroy(DistributionsBg panel) {
            panel.removeUploadButton();
        }

        @Override
        protected void dragEntered(final DistributionsBg panel) {

            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            if (_transitionAnimator != null) {
                // As in FULL_SIZE, a running fade is turned around in place rather than restarted.
                _transitionAnimator.reverseNow();
            } else {
                TimingTarget target = new TimingTargetAdapter() {

                    @Override
                    public void begin(Animator source) {
                        panel.removeUploadButton();
                    }

                    @Override
                    public void reverse(Animator source) {
                        if (Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    @Override
                    public void timingEvent(Animator source, double fraction) {
                        applyTransitionFraction(panel, fraction);
                    }

                    @Override
                    public void end(Animator source) {
                        endTransitionAnimation(panel, source);
                    }
                };

                // Fades opacity from 1 to 0. Ending BACKWARD makes buildStaticAnimator start the
                // slow gradient pulse.
                startTransitionAnimation(new Animator.Builder(TIMING_SOURCE).setStartDirection(Direction.BACKWARD).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build());
            }
        }

        @Override
        protected void dragExited(final DistributionsBg panel) {

            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            if (_transitionAnimator != null) {
                _transitionAnimator.reverseNow();
            } else {
                TimingTarget target = new TimingTargetAdapter() {

                    @Override
                    public void begin(Animator source) {
                        panel.addUploadButton();
                    }

                    @Override
                    public void reverse(Animator source) {
                        if (Direction.FORWARD.equals(source.getCurrentDirection())) {
                            panel.addUploadButton();
                        } else {
                            panel.removeUploadButton();
                        }
                    }

                    @Override
                    public void timingEvent(Animator source, double fraction) {
                        applyTransitionFraction(panel, fraction);
                    }

                    @Override
                    public void end(Animator source) {
                        endTransitionAnimation(panel, source);
                    }
                };

                // Fades from 0 to 1. Ending FORWARD leaves no looping animator, so the gradient
                // keeps its last cycle at alpha 0.
                startTransitionAnimation(new Animator.Builder(TIMING_SOURCE).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build());
            }
        }

        @Override
        protected void dropHandlingStarted(final DistributionsBg panel) {

            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            // The fast 300 ms pulse runs while the drop is processed.
            _staticAnimator = buildDropHandlingAnimator(panel);
            _staticAnimator.start();
        }

        @Override
        protected void dropHandlingCompleted(final DistributionsBg panel) {

            if (_staticAnimator != null) {
                _staticAnimator.stop();
            }

            TimingTarget target = new TimingTargetAdapter() {

                @Override
                public void begin(Animator source) {
                    panel.addUploadButton();
                }

                @Override
                public void timingEvent(Animator source, double fraction) {
                    applyTransitionFraction(panel, fraction);
                }

                @Override
                public void end(Animator source) {
                    endTransitionAnimation(panel, source);
                }
            };

            // Fades back to opacity 1. Because the end direction is FORWARD, no looping animator
            // follows.
            startTransitionAnimation(new Animator.Builder(TIMING_SOURCE).addTarget(target).setDuration(500, TimeUnit.MILLISECONDS).build());
        }

        private void startTransitionAnimation(Animator animator) {
            _transitionAnimator = animator;
            _transitioning = true;
            _transitionAnimator.start();
        }

        final void applyTransitionFraction(final DistributionsBg panel, double fraction) {
            _transitionOpacity = (float) fraction;
            panel.setComponentOpacity(_transitionOpacity);
            panel.repaint();
        }

        final void endTransitionAnimation(DistributionsBg panel, Animator source) {
            _transitioning = false;
            _transitionAnimator = null;

            _staticAnimator = buildStaticAnimator(panel, source.getCurrentDirection());

            // buildStaticAnimator returns null after a FORWARD end, so start is guarded.
            // _staticAnimator then stays null, and getAnimator reports that null once
            // _transitioning is false.
            if (_staticAnimator != null) {
                _staticAnimator.start();
            }
        }

        private Animator buildDropHandlingAnimator(final DistributionsBg panel) {

            TimingTarget target = new TimingTargetAdapter() {

                @Override
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };

            // Put this guy in auto-reverse mode and make him fast.
            return new Animator.Builder(TIMING_SOURCE).setRepeatCount(Animator.INFINITE).addTarget(target).setRepeatBehavior(Animator.RepeatBehavior.REVERSE).setDuration(300, TimeUnit.MILLISECONDS).setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }

        private Animator buildStaticAnimator(DistributionsBg panel, Direction transitionEndDirection) {
            // There's no static (i.e., no-drag) animation at all in reduced mode -- only a drag
            // animator once a transition has ended going backward.
            return Direction.FORWARD.equals(transitionEndDirection) ? null : buildDragAnimator(panel);
        }

        // Same 700 ms drag pulse as in FULL_SIZE, writing this constant's own _animationFraction.
        private Animator buildDragAnimator(final DistributionsBg panel) {

            TimingTarget target = new TimingTargetAdapter() {

                @Override
                public void timingEvent(Animator source, double fraction) {
                    _animationFraction = fraction;
                    panel.repaint();
                }
            };

            // Put this guy in auto-reverse mode and make him really slow, but without linear
            // interpolation -- makes the animation less dizzying.
            return new Animator.Builder(TIMING_SOURCE).setRepeatCount(Animator.INFINITE).addTarget(target).setRepeatBehavior(Animator.RepeatBehavior.REVERSE).setDuration(700, TimeUnit.MILLISECONDS).setInterpolator(new AccelerationInterpolator(0.85f, 0.149f)).build();
        }
    };

    /**
     * The images are created once when the enum class initializes and are shared by all constants.
     * The paint methods read their sizes on each call.
     */
    private static final BufferedImage BG_IMAGE = Resources.createImage("resources/Backgrounds/background.dropzone.png");

    private static final BufferedImage BG_DROID_DECORATION = Resources.createImage("resources/Backgrounds/background.droid-guy.png");

    private static final BufferedImage BG_APK_FILE_DECORATION = Resources.createImage("resources/Backgrounds/background.apk.png");

    private static final BufferedImage BG_APK_ARROW_DECORATION = Resources.createImage("resources/Backgrounds/background.apk.arrow.png");

    /**
     * The two lines are drawn and centered separately, at baselines 280 and 300, by
     * paintInstructionsText.
     */
    private static final String INSTRUCTIONS_LINE_1 = "Drag an APK file into this window";

    private static final String INSTRUCTIONS_LINE_2 = "to create a beta distribution";

    /**
     * One timing source drives every animator in every constant, and its init must run before any
     * animator starts. Enum statics initialize after the constants are built, so constant bodies
     * use TIMING_SOURCE only inside methods.
     */
    private static final TimingSource TIMING_SOURCE = new SwingTimerTimingSource();
    static {
        TIMING_SOURCE.init();
    }

    /**
     * Acts on whichever animator getAnimator reports, so during a fade only the fade pauses. A
     * null result is skipped.
     */
    public void pauseAnimations() {
        if (getAnimator() != null) {
            getAnimator().pause();
        }
    }

    public void resumeAnimations() {
        if (getAnimator() != null) {
            getAnimator().resume();
        }
    }

    /**
     * Returns the animator currently driving repaints, or null when there is none. Pause and
     * resume rely on this.
     */
    protected abstract Animator getAnimator();

    /**
     * Does nothing by default. Modes override it to reset their shared state and add the upload
     * button.
     */
    protected void init(final DistributionsBg panel) {
    }

    /**
     * Receives the full component size. The implementations also paint at fixed pixel positions
     * measured from the origin of g.
     */
    protected abstract void render(Graphics g, int compWidth, int compHeight);

    /**
     * These default hooks are empty, so a mode that does not override them ignores the event.
     */
    protected void destroy(final DistributionsBg panel) {

    }

    protected void dragEntered(final DistributionsBg panel) {

    }

    protected void dragExited(final DistributionsBg panel) {

    }

    protected void dropHandlingStarted(final DistributionsBg panel) {

    }

    protected void dropHandlingCompleted(final DistributionsBg panel) {

    }

    /**
     * x is always 0, so the image is pinned to the left edge. Only y depends on the component,
     * through UiUtils.centerWithin on the two heights plus yOffset.
     */
    protected void paintBg(Graphics g, int compWidth, int compHeight, int yOffset) {
        int bgHeight = BG_IMAGE.getHeight();
        int yLoc = UiUtils.centerWithin(compHeight, bgHeight) + yOffset;
        g.drawImage(BG_IMAGE, 0, yLoc, null);
    }

    /**
     * Fills the component with a radius-150 radial gradient whose stops slide outward as cycle
     * rises. Cycle 0 gives stops {0, 0.6}, 0.5 gives {0.3, 0.8}, and 1 gives {0.6, 1.0}. For any
     * cycle in 0..1 the stops stay strictly increasing within 0..1, as RadialGradientPaint
     * requires.
     */
    protected void paintDragGradient(Graphics g, int compWidth, int compHeight, double cycle, float transitionOpacity) {
        // Paint the radial-gradient content; it only shows while the transition opacity is below 1
        Point2D.Float center = new Point2D.Float(compWidth / 2, compHeight / 2);
        // The center above uses integer division before widening to float, so an odd width such as
        // 401 puts the center at 200.
        float radius = 150.0f;
        float[] dist = {scaleBetween(0.0, 0.6, cycle), scaleBetween(0.6, 1.0, cycle)};
        Color[] colors = {UiConstants.DISTRIBUTION_PRIMARY_DRAG_GRADIENT, UiConstants.DISTRIBUTION_SECONDARY_DRAG_GRADIENT};
        RadialGradientPaint gradient = new RadialGradientPaint(center, radius, dist, colors);

        // Works on a copy of g so the composite and paint set here do not leak into later layers.
        // dispose releases the copy.
        Graphics2D g2d = (Graphics2D) g.create();
        // Target a max of 0.35 for the alpha, fading in as the transition opacity drops.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(1.0f - transitionOpacity, 0.35f)));
        // Alpha examples: opacity 1 gives 0, so nothing shows; 0.9 gives 0.1; 0.65 or lower gives
        // the 0.35 cap.
        g2d.setPaint(gradient);
        // Beyond radius 150, the outer stop's color continues out to the component edges.
        g2d.fillRect(0, 0, compWidth, compHeight);
        g2d.dispose();
    }

    protected void paintDroidDecoration(Graphics g, int compWidth, int compHeight) {
        // Paint the Android image
        int imageWidth = BG_DROID_DECORATION.getWidth();
        int imageHeight = BG_DROID_DECORATION.getHeight();
        // Centered on both axes and drawn at full alpha, independent of the transition.
        Point p = UiUtils.pointForCenteringWithin(compWidth, compHeight, imageWidth, imageHeight);
        g.drawImage(BG_DROID_DECORATION, p.x, p.y, null);
    }

    /**
     * The APK image, arrow and curve sit at fixed pixel positions, so they do not move when the
     * component is resized. Only the dash phase and alpha change between frames.
     */
    protected void paintApkFileDecoration(Graphics g, int compWidth, int compHeight, float dashedLinePhase, float transitionOpacity) {
        // Paint the APK file and arrow images
        Graphics2D g2d = (Graphics2D) g.create();

        // Target a max of 0.6 for the alpha, also bounded by the current transition opacity.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(transitionOpacity, 0.6f)));
        // For example, opacity 1 gives alpha 0.6, 0.3 gives 0.3, and 0 hides the decoration.
        g2d.drawImage(BG_APK_FILE_DECORATION, 220, 10, null);
        g2d.drawImage(BG_APK_ARROW_DECORATION, 165, 75, null);

        // paint dash line
        g2d.setPaint(Color.WHITE);
        // Dashes are 5 units on and 10 off, so the pattern repeats every 15 units of path length.
        // A larger phase shifts where the pattern starts, moving the dashes along the curve.
        // BasicStroke requires a miter limit of at least 1, and round joins ignore it.
        g2d.setStroke(new BasicStroke(3.0f, // width
                BasicStroke.CAP_ROUND, // cap
                BasicStroke.JOIN_ROUND, // join
                1.5f, // miter limit
                new float[]{5.0f, 10.0f}, // dashes
                dashedLinePhase)); // dash phase
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Path2D.Float path = new Path2D.Float();
        // The cubic curve starts 10 px right of the arrow image's top-left corner and ends 5 px
        // right of the APK image's left edge.
        path.moveTo(175.0f, 75.0f);
        path.curveTo(185.0f, 55.0f, 210.0f, 40.0f, 225.0f, 40.0f);
        g2d.draw(path);
        g2d.dispose();
    }

    /**
     * Text alpha equals the transition opacity with no cap, so the text is fully opaque when idle
     * and gone at the drag look. The font is set before drawCenteredTextAt because that method
     * measures the strings with g's current font.
     */
    protected void paintInstructionsText(Graphics g, int compWidth, int compHeight, float transitionOpacity) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transitionOpacity));
        g2d.setColor(Color.WHITE);
        g2d.setFont(UiConstants.DISTRIBUTION_INSTRUCTION_FONT);
        drawCenteredTextAt(g2d, 280, compWidth, INSTRUCTIONS_LINE_1);
        drawCenteredTextAt(g2d, 300, compWidth, INSTRUCTIONS_LINE_2);
        g2d.dispose();
    }

    /**
     * Drawn at y 0 to 2 regardless of BG_Y_OFFSET, so the shadow stays on the top edge while the
     * background moves down.
     */
    protected void paintTopShadow(Graphics g, int compWidth, int compHeight) {
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setColor(Color.BLACK);

        // Draw a set of 3 alpha'd drop lines, so we fade out as we get (down) from the top.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        g2d.drawLine(0, 0, compWidth, 0);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
        g2d.drawLine(0, 1, compWidth, 1);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2d.drawLine(0, 2, compWidth, 2);
        g2d.dispose();
    }

    /**
     * Linear interpolation where scale 0 gives min and scale 1 gives max. For example, (0.6, 1.0,
     * 0.25) gives 0.4 * 0.25 + 0.6 = 0.7.
     */
    private float scaleBetween(double min, double max, double scale) {
        return (float) ((max - min) * scale + min);
    }

    /**
     * Width is measured with g's current font. yLoc is the baseline passed to drawString, not the
     * top of the text.
     */
    private void drawCenteredTextAt(Graphics g, int yLoc, int compWidth, String text) {
        int stringWidth = g.getFontMetrics().stringWidth(text);
        int stringX = UiUtils.centerWithin(compWidth, stringWidth);
        g.drawString(text, stringX, yLoc);
    }
}
