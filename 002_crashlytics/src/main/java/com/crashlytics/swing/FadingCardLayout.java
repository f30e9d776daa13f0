package com.crashlytics.swing;

import com.crashlytics.tools.utils.IdenticalPair;
import com.crashlytics.tools.utils.Pair;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * Extension of the Swing CardLayout that cross fades the current and next components (cards) upon a user's request to
 * show the next component.
 *
 */
public class FadingCardLayout extends CardLayout
{
    private static final long serialVersionUID = -945640129449648350L;
    private static final int CROSS_FADE_DURATION = 400;
    private static final int CROSS_FADE_START_DELAY = 40;

    /**
     * Maps each card name to its component so show() can find the component to fade in; a later
     * add under the same name replaces the earlier entry.
     */
    private HashMap<String, Component> _children = new HashMap<String, Component>();
    /**
     * The card visible when no fade is running; when its card is removed it becomes null until
     * another card is added or shown.
     */
    private Pair<String, Component> _currentChild;
    /**
     * The card being faded in; it is swapped with _currentChild when a running fade is reversed.
     */
    private Pair<String, Component> _pendingChild;
    private FadeController _currentController;

    /**
     * {@inheritDoc}
     */
    public void addLayoutComponent(Component comp, Object constraints)
    {
        if (constraints instanceof String)
        {
            // The first card added becomes the current one, matching CardLayout, which shows its
            // first card by default.
            if (_currentChild == null)
            {
                _currentChild = new Pair<String, Component>((String) constraints, comp);
            }
            _children.put((String) constraints, comp);
            super.addLayoutComponent(comp, constraints);
        }
        else
        {
            // A name is required because show() looks up the pending card in _children by that
            // name.
            throw new IllegalArgumentException("FadingCardLayout requires a name for each card.");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeLayoutComponent(Component comp)
    {
        // Reference comparison is intended here: only the exact component instance held as current
        // is cleared.
        if (_currentChild != null && _currentChild.snd == comp)
        {
            _currentChild = null;
        }
        // Removes every name mapped to this component, since one component may have been added
        // under several names.
        _children.values().removeAll(Collections.singleton(comp));
        super.removeLayoutComponent(comp);
    }

    /**
     * {@inheritDoc}
     */
    public void show(final Container parent, final String name)
    {
        // The fade is drawn as an image override on the parent, which only OverpaintableJPanel
        // supports.
        if (!(parent instanceof OverpaintableJPanel))
        {
            throw new IllegalArgumentException("First argument of FadingCardLayout#show(Container, name) must be"
                    + "of type OverpaintableJPanel.");
        }
        // With no current card there is nothing to fade from, so the card is shown directly.
        if (_currentChild == null)
        {
            if (_currentController != null && !_currentController.isDisabled())
            {
                _currentController.disconnectController();
                ((OverpaintableJPanel) parent).clearImageOverride();
            }
            _currentChild = new Pair<String, Component>(name, _children.get(name));
            FadingCardLayout.super.show(parent, name);
            return;
        }
        // A new controller is needed unless the running animation could be reversed
        final boolean newFadeControllerNeeded = _currentController == null
                || _currentController.isDisabled()
                || !_currentController.reverseAnimation();
        // A reversed animator keeps using its captured images, so the swap in the else branch is
        // enough and no new snapshots are taken.
        if (newFadeControllerNeeded)
        {
            // First disconnect the previous fade controller to ensure it is no longer attached as a listener
            if (_currentController != null)
            {
                // The old animator is not stopped; disabling its controller makes its later
                // callbacks return at once, so two fades never write to the same parent.
                _currentController.disconnectController();
            }
            // Initialize start and end frame snapshots
            final int width = _currentChild.snd.getWidth();
            // Both snapshots and the blend buffer use the current card's size, so the fade assumes
            // the pending card has the same size; a width or height of 0 makes BufferedImage
            // throw.
            final int height = _currentChild.snd.getHeight();
            final OverpaintableJPanel overpaintableParent = (OverpaintableJPanel) parent;
            final IdenticalPair<BufferedImage> captures = new IdenticalPair<BufferedImage>(new BufferedImage(width,
                    height, BufferedImage.TYPE_INT_ARGB), new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
            // Create background image to hold the result of blending
            final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D resultGraphics = result.createGraphics();
            final IdenticalPair<Graphics2D> captureGraphics = new IdenticalPair<Graphics2D>(captures.fst.createGraphics(),
                    captures.snd.createGraphics());
       
            // Create and start the animation
            final Animator animator = new Animator.Builder().setStartDelay(CROSS_FADE_START_DELAY, TimeUnit.MILLISECONDS)
                    .setDuration(CROSS_FADE_DURATION, TimeUnit.MILLISECONDS).build();
            // Grab the "from" image to be processed during animation
            _pendingChild = new Pair<String, Component>(name, _children.get(name));
            // The outgoing card must be painted before super.show() hides it, or the "from"
            // capture would be blank.
            _currentChild.snd.paintAll(captureGraphics.fst);
            // Show the new pending card so that the scene and contents validate
            FadingCardLayout.super.show(parent, name);
            // Replace whatever the animation will be over onto our custom canvas since we can now update the
            // captures for the next selected card
            overpaintableParent.updateImageOverrideAndRepaint(captures.fst);
            // Only the "from" graphics is disposed here; the "to" graphics stays open until the
            // first timing event paints the pending card.
            captureGraphics.fst.dispose();

            // The constructor starts the animator, so the fade begins as soon as this controller
            // exists.
            _currentController = new FadeController(overpaintableParent, _pendingChild.snd, captures, result,
                    resultGraphics, captureGraphics, animator, width, height);
        }
        else
        {
            // Swap current and pending components and continue animation in the reverse direction
            final Pair<String, Component> temp = _currentChild;
            // After a reversal the card being faded back in becomes pending again, so
            // onAnimationFinished() still leaves the visible card as current.
            _currentChild = _pendingChild;
            _pendingChild = temp;
            FadingCardLayout.super.show(parent, name);
        }
    }

    /**
     * Called upon the end of each animation run. Swaps the pending card to become the current card.
     */
    public void onAnimationFinished()
    {
        // Called only from FadeController.end(), which does nothing once the controller is
        // disabled.
        _currentChild = _pendingChild;
    }

    /**
     * Cross-fading controller that handles showing a result image cross-fade from one card (component) to the next.
     *
     */
    private class FadeController implements TimingTarget
    {
        private boolean _disabled = false;
        private final OverpaintableJPanel _parent;
        private final Component _pendingChild;
        private final Animator _animator;
        private final IdenticalPair<BufferedImage> _captures;
        private IdenticalPair<Graphics2D> _captureGraphics;
        private final BufferedImage _buffer;
        private final Graphics2D _bufferGraphics;
        private final int _width;
        private final int _height;

        /**
         * @param parent The {@code OverpaintableJPanel} whose image override is updated through
         *            {@link OverpaintableJPanel#updateImageOverrideAndRepaint(BufferedImage)}.
         * @param pendingChild The {@code Component} to show in the animation. Painted in {@link #timingEvent(Animator, double)}.
         * @param captures The "from" and "to" states that contain the scene to morph between. The components contained in these
         *            images should match the desired component size.
         * @param result The {@code BufferedImage} to store the results of current animation processing.
         * @param resultGraphics The {@code Graphics2D} that can set the alpha composition value for {@code result} and render
         *            the images in {@code captures}.
         * @param captureGraphics The {@code Graphics2D} used to paint the current and pending child components into the
         *            {@code captures}.
         * @param animator The type of animator that describes how timing events are fired, how long they last, etc.
         * @param width Width of the canvas to paint the current face on.
         * @param height Height of the canvas to paint the current face on.
         */
        public FadeController(final OverpaintableJPanel parent, final Component pendingChild, final IdenticalPair<BufferedImage> captures,
                final BufferedImage result, final Graphics2D resultGraphics, final IdenticalPair<Graphics2D> captureGraphics,
                final Animator animator, final int width, final int height)
        {
            _parent = parent;
            _pendingChild = pendingChild;
            _captures = captures;
            _buffer = result;
            _bufferGraphics = resultGraphics;
            _captureGraphics = captureGraphics;
            _animator = animator;
            _width = width;
            _height = height;

            // Kick off the animation
            _animator.addTarget(this);
            _animator.start();
        }

        /**
         * Every callback checks _disabled first, so a replaced controller stops touching the
         * parent and its graphics.
         */
        public void begin(Animator source)
        {
            if (_disabled)
            {
                return;
            }
            // Unused
        }

        public void end(Animator source)
        {
            if (_disabled)
            {
                return;
            }
            // Clean up any residual data
            _parent.clearImageOverride();
            // The buffer graphics is disposed here, so this controller cannot draw again after its
            // animation ends.
            _bufferGraphics.dispose();
            // Faces swap, the from now becomes the to and vice versa
            // This is done at this point to allow for animation reversal in the time between the start of the animation up
            // and until the end
            onAnimationFinished();
            // Disabling the controller here makes the next show() create a fresh controller
            // instead of trying to reverse a finished animator.
            disconnectController();
        }

        public void repeat(Animator source)
        {
            if (_disabled)
            {
                return;
            }
            // Unused
        }

        public void reverse(Animator source)
        {
            if (_disabled)
            {
                return;
            }
            // Unused
        }

        public void timingEvent(Animator source, double fraction)
        {
            if (_disabled)
            {
                return;
            }

            // First time the animator starts, paint the pending child into the "to" capture
            if (_captureGraphics != null)
            {
                // The pending card is painted lazily on the first tick, after super.show() has
                // made it visible and validated.
                _pendingChild.paintAll(_bufferGraphics);
                _pendingChild.paintAll(_bufferGraphics);

                _pendingChild.paintAll(_captureGraphics.snd);
                _captureGraphics.snd.dispose();
                // Setting this to null makes the capture happen only once per controller.
                _captureGraphics = null;
            }

            // Each frame blends from scratch: the target is drawn opaque, then the source on top
            // at alpha 1 - fraction; at fraction 0.25 the old card shows at 75%.
            _bufferGraphics.clearRect(0, 0, _width, _height);
            // First draw the target image
            _bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
            _bufferGraphics.drawImage(_captures.snd, 0, 0, null);
            // Now overlay the current face, fading it out as fraction grows
            _bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f - (float) fraction));
            _bufferGraphics.drawImage(_captures.fst, 0, 0, null);

            _parent.updateImageOverrideAndRepaint(_buffer);
        }

        /**
         * Marks this controller as obsolete. Effectively disables all subsequent animation callbacks.
         */
        public void disconnectController()
        {
            // This is one-way: nothing sets _disabled back to false.
            _disabled = true;
        }

        /**
         * @return <code>true</code> if this controller has been disconnected for animation processing, <code>false</code>
         *         otherwise.
         */
        public boolean isDisabled()
        {
            return _disabled;
        }

        /**
         * Reverses the fading animation.
         *
         * @return <code>true</code> if the animation was reversed, <code>false</code> otherwise.
         */
        public boolean reverseAnimation()
        {
            // A false result makes show() build a new controller from fresh snapshots.
            return _animator.reverseNow();
        }
    }
}
