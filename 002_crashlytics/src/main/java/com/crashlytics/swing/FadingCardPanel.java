package com.crashlytics.swing;

import com.crashlytics.tools.android.PluginProperties;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;

/**
 * The FadingCardPanel class is a JPanel subclass that replicates the panels of a CardLayout, except
 *  it fades between each of the cards when the card selection changes.
 */
public class FadingCardPanel extends JPanel
{
  /**
   * While non-null, paint draws only this image instead of the children, so whatever the animation
   * last set is what the user sees.
   */
  private BufferedImage _override = null;
  
  /**
   * Both values are milliseconds, passed to the animator with TimeUnit.MILLISECONDS.
   */
  private static final int CROSS_FADE_DURATION = 400;
  private static final int CROSS_FADE_START_DELAY = 40;
  
  /**
   * Copy-on-write lets a listener add or remove listeners from inside a callback without breaking
   * the fire loops.
   */
  private final List<FadingCardLayoutListener> _listeners = new CopyOnWriteArrayList<FadingCardLayoutListener>();
  
  /**
   * Name-to-component map used to find the start and end cards for capture; one component may be
   * stored under several names.
   */
  private final Map<String, Component> _children = new HashMap<String, Component>();
  private final CardLayout _cardLayout = new CardLayout();
  
  /**
   * Name of the card currently shown; it only changes when an animation ends, so during a fade it
   * still names the old card.
   */
  private String _startChildName;
  private String _endChildName;
  
  private Animator _animator;
  
  private AnimationTarget _animationTarget;
  
  public FadingCardPanel()
  {
    super();
    setLayout(_cardLayout);
    
    // In Fabric mode the panel is transparent so the parent's background shows through between
    // cards.
    if (PluginProperties.isFabricEnabled()) {
      this.setOpaque(false);
    }
  }
  
  /**
   * Adds a FadingCardLayoutListener to this FadingCardPanel.
   *
   * @param listener the FadingCardLayoutListener to add
   */
  public void addFadingCardLayoutListener(final FadingCardLayoutListener listener)
  {
    if (listener != null)
    {
      _listeners.add(listener);
    }
  }
  
  /**
   * Removes a FadingCardLayoutListener from this FadingCardPanel.
   *
   * @param listener The FadingCardLayoutListener to remove
   */
  public void removeFadingCardLayoutListener(final FadingCardLayoutListener listener)
  {
    if (listener != null)
    {
      _listeners.remove(listener);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void add(final Component comp, final Object constraints)
  {
    // Every card needs a String name, because show() and the CardLayout look cards up by that
    // name.
    if (constraints instanceof String)
    {
      // Only the first named card becomes the start card, which matches CardLayout showing its
      // first child.
      if (_startChildName == null)
      {
        // The first child is always the one that's shown.
        _startChildName = (String)constraints;
      }
      
      // Cache a reference to the child by name.
      _children.put((String)constraints, comp);
      super.add(comp, constraints);
    }
    else
    {
      throw new IllegalArgumentException("FadingCardLayout requires a name for each card.");
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(final Component comp)
  {
    // Update the currently shown child if necessary.
    if (_startChildName != null && _children.get(_startChildName) == comp)
    {
      // With no shown card, the next show() has a null start component, and capturing it in
      // begin() will fail.
      _startChildName = null;
    }
    
    // Determine which children have the component we're removing
    final Set<String> keysToRemove = new HashSet<String>();
    // Matching uses identity, and every name mapped to this component is collected before
    // removing, so the map is not changed while it is iterated.
    for (final Map.Entry<String, Component> entry : _children.entrySet())
    {
      if (entry.getValue() == comp)
      {
        keysToRemove.add(entry.getKey());
      }
    }
    
    // Remove the references we found.
    for (final String key : keysToRemove)
    {
      _children.remove(key);
    }
    
    super.remove(comp);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void paint(final Graphics g)
  {
    if (_override != null)
    {
      // The image is drawn at the origin without scaling, so it covers the panel only while the
      // size matches the one it was captured at.
      g.drawImage(_override, 0, 0, this);
    }
    else
    {
      super.paint(g);
    }
  }
  
  /**
   * Uses the specified image as an override for the panel's paint operation. This is used by the
   *  animation target to draw the card fade effect.
   *
   * @param override The override BufferedImage
   */
  public void setImageOverride(final BufferedImage override)
  {
    _override = override;
    // The repaint is needed so that each frame and the final clear actually reach the screen.
    this.repaint();
  }
  
  /**
   * Clears the image used as an override for the panel's paint operation.
   */
  public void clearImageOverride()
  {
    setImageOverride(null);
  }
  
  /**
   * Gets the name of the card that is currently being shown.
   *
   * @return the name of the card that is currently being shown
   */
  public String getShownName()
  {
    return _startChildName;
  }
  
  /**
   * Initiates a fade from the name of the current card to the next named card.
   *
   * @param name the name of the next card to show
   */
  public void show(final String name)
  {
    // A name with no card still starts an animation, but begin() then fails because the end
    // component is null.
    if (name == null)
    {
      throw new IllegalArgumentException("name must not be null");
    }
    
    _endChildName = name;
    
    // If no card has ever been added, _startChildName is null and HashMap returns null here.
    final Component currentChild = _children.get(_startChildName);
    final Component pendingChild = _children.get(_endChildName);
    
    BufferedImage currentImage = null;
    BufferedImage pendingImage = null;
    BufferedImage resultImage = null;
    
    // A non-null animator means a fade was started earlier, and it may still be running. stop()
    // triggers end(), which nulls that target's result image, so this reuse may return null and
    // fall back to a fresh capture.
    if (_animator != null)
    {
      // If the animator is currently running, stop it and reuse the previous animation target's
      //  result image as the start image.
      _animator.stop();
      
      // Use the result cached in the previous animation target.
      currentImage = _animationTarget.getResultImage();
    }
    
    // The size is taken now; a resize during the fade leaves the captured images at the old size.
    _animationTarget = new AnimationTarget(currentChild, pendingChild, currentImage, pendingImage, resultImage, getWidth(), getHeight());
    _animator = new Animator.Builder()
      .addTarget(_animationTarget)
      .setStartDelay(CROSS_FADE_START_DELAY, TimeUnit.MILLISECONDS)
      .setDuration(CROSS_FADE_DURATION, TimeUnit.MILLISECONDS)
      .build();
    _animator.start();
  }
  
  /**
   * Notifies all FadingCardLayoutListeners that animation is about to begin.
   */
  private void fireAnimationStarting()
  {
    for (final FadingCardLayoutListener listener : _listeners)
    {
      // Listeners are called on the animator's thread, not necessarily on the EDT.
      listener.animationStarting(_startChildName, _endChildName);
    }
  }
  
  /**
   * Notifies all FadingCardLayoutListeners that animation has completed.
   */
  private void fireAnimationComplete()
  {
    for (final FadingCardLayoutListener listener : _listeners)
    {
      listener.animationComplete(_startChildName, _endChildName);
    }
  }
  
  /**
   * The AnimationTarget class is a TimingTarget implementation that performs the cross-fade
   *  animation between the two cards associated with a FadingCardPanel.
   */
  class AnimationTarget extends TimingTargetAdapter
  {
    private final Component _startComponent;
    private final Component _endComponent;
    
    private final int _width;
    private final int _height;
    
    private BufferedImage _startImage;
    private BufferedImage _endImage;
    /**
     * A non-null result image at construction marks the animation as a continuation of an
     * interrupted fade.
     */
    private BufferedImage _resultImage;
    
    private Graphics2D _resultGraphics;
    
    /**
     * Creates a new AnimationTarget
     * 
     * @param startComponent the component whose details will be shown at the start of animation
     * @param endComponent the component that will be animated to show at the end of animation
     * @param startImage the hard coded image to use as a start image for the animation
     * @param endImage the hard coded image to use as an end image for the animation
     * @param resultImage the hard coded result image
     * @param width the width of the animation target's bounds
     * @param height the height of the animation target's bounds
     */
    public AnimationTarget(final Component startComponent,
                           final Component endComponent,
                           final BufferedImage startImage,
                           final BufferedImage endImage,
                           final BufferedImage resultImage,
                           final int width,
                           final int height)
    {
      _startComponent = startComponent;
      _endComponent = endComponent;
      _width = width;
      _height = height;
      
      _startImage = startImage;
      _endImage = endImage;
      _resultImage = resultImage;
    }
    
    /**
     * Gets the animation target's result image. This is needed when continuing
     *  an animation that already started. The result of the current animation
     *  becomes the start point of the new animation.
     *
     * @return the animation target's BufferedImage result
     */
    public synchronized BufferedImage getResultImage()
    {
      return _resultImage;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void begin(final Animator source)
    {
      // Fire an event indicating we're about to move to a new child
      fireAnimationStarting();
      
      // Capture the currently shown component
      if (_startImage == null)
      {
        // The start card is painted off-screen before the layout switch, because after the switch
        // it is no longer visible.
        _startImage = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D startGraphics = _startImage.createGraphics();
        _startComponent.paintAll(startGraphics);
        startGraphics.dispose();
      }
      
      // Update the panel layout to preempt capturing the the end image.
      _cardLayout.show(FadingCardPanel.this, _endChildName);
      
      // Capture the end component
      if (_endImage == null)
      {
        _endImage = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D endGraphics = _endImage.createGraphics();
        _endComponent.paintAll(endGraphics);
        endGraphics.dispose();
      }
      
      // Prepare the result image. If it's currently null, it's a new animation
      if (_resultImage == null)
      {
        _resultImage = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_ARGB);
        _resultGraphics = _resultImage.createGraphics();
        // The end card is painted into the result twice; the first timingEvent clears and redraws
        // the whole result anyway.
        _endComponent.paintAll(_resultGraphics);
        _endComponent.paintAll(_resultGraphics);
      }
      // Otherwise, it's a continuation on top of the previous animation.
      else
      {
        // Keep the result image as it was when the previous animation was interrupted and
        //  draw on top of it.
        
        _resultGraphics = _resultImage.createGraphics();
      }
      
      // Tell the FadingCardPanel to use the start image during the animation.
      setImageOverride(_startImage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void timingEvent(final Animator source, final double fraction)
    {
      // Reset the result image to an initial state.
      _resultGraphics.clearRect(0, 0, _width, _height);
      
      // Always draw the end image as a full opaque image first
      _resultGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
      // The same drawing order is used for every frame.
      _resultGraphics.drawImage(_endImage, 0, 0, null);
      
      // Now draw the old image, fading in reverse from 100% alpha to 0% alpha
      final float currentOpacity = 1.0f - (float)fraction;
      _resultGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, currentOpacity));
      _resultGraphics.drawImage(_startImage, 0, 0, null);
      
      // Tell the FadingCardPanel to use the current state of the image override
      setImageOverride(_resultImage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void end(final Animator source)
    {
      // Release the result graphics and the cached images.
      _resultGraphics.dispose();
      _startImage = null;
      _endImage = null;
      _resultImage = null;
      
      // Stop using our hard coded image
      clearImageOverride();
      
      // Note that we're complete
      fireAnimationComplete();
      
      // Update the shown component
      _startChildName = _endChildName;
    }
  }
  
  /**
   * The FadingCardLayoutListener interface defines a listener for animations on
   *  a FadingCardPanel instance.
   */
  public interface FadingCardLayoutListener
  {
    /**
     * Notifies the listener that the FadingCardPanel is about to animate away
     *  from one child and to show another.
     *
     * @param name1 the name of the currently shown card
     * @param name2 the name of the card that will be shown after the animation
     */
    public void animationStarting(final String name1, final String name2);
    
    /**
     * Notifies the listener that the FadingCardPanel has completed it's animation
     *  and shown a new child.
     *
     * @param name1 the name of the card that is no longer shown
     * @param name2 the name of the card that is now shown
     */
    public void animationComplete(final String name1, final String name2);
  }
}
