package com.crashlytics.swing.ota;

import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for rendering the general background used by a panel
 * that displays the distributions page.
 * 
 */
public class DistributionsBg extends JPanel {
  // /////////////////////////////////////////////////////////
  //
  // CONSTANTS
  //
  // ///////////////////////////////////////////////////////////

  private final ComponentListener _componentListener = new ComponentAdapter() {
    @Override
    public void componentShown(ComponentEvent e) {
      // The button is repositioned on show and on resize because the null layout never moves it
      // automatically.
      updateApkButtonLocation();
    }

    @Override
    public void componentResized(ComponentEvent e) {
      updateApkButtonLocation();
    }
  };

  // /////////////////////////////////////////////////////////
  //
  // MEMBER VARIABLES
  //
  // ///////////////////////////////////////////////////////////

  private LinkLabel _uploadApkButton;

  private DistributionsBgMode _renderingMode = DistributionsBgMode.INITIAL;
  private float _componentOpacity = 1.0f;

  private UploadApkButtonListener _uploadApkButtonListener;

  // /////////////////////////////////////////////////////////
  //
  // PUBLIC METHODS
  //
  // ///////////////////////////////////////////////////////////

  /**
   * Construct a DistributionsBg.
   */
  public DistributionsBg() {
    setOpaque(false);
    // The null layout means children keep the bounds set explicitly. The upload button is sized
    // once in configureUploadApkButton and positioned by updateApkButtonLocation.
    setLayout(null);

    configureUploadApkButton();

    // This runs after configureUploadApkButton because a mode's init may add the upload button,
    // which must already exist.
    setRenderingMode(DistributionsBgMode.FULL_SIZE);
    addComponentListener(_componentListener);
  }

  /**
   * This method defines the current rendering mode for the code.
   * 
   * @param mode
   *            one of the defined rendering modes
   */
  public void setRenderingMode(DistributionsBgMode mode) {
    if (mode == null) {
      throw new IllegalArgumentException("mode must not be null");
    }

    // The outgoing mode is always torn down before the new one is initialised, so it can remove
    // what it added, such as the upload button. This holds even when the same mode is set again.
    // The initial value INITIAL exists so this first destroy call has a non-null target.
    _renderingMode.destroy(this);
    _renderingMode = mode;
    _renderingMode.init(this);

    // Tell the panel to redraw itself if needed.
    repaint();
  }

  /**
   * This method is called by another component to indicate that a drag has entered the
   * distributions panel.
   */
  public void dragEntered() {
    _renderingMode.dragEntered(this);
  }

  /**
   * This method is called by another component to indicate that a drag has exited the distribution
   * panel.
   */
  public void dragExited() {
    _renderingMode.dragExited(this);
  }

  /**
   * This method is called by another component to indicate that a drop has started being handled by
   * the distribution panel.
   */
  public void dropHandlingStarted() {
    _renderingMode.dropHandlingStarted(this);
  }

  /**
   * This method is called by another component to indicate that drop handling has ended.
   */
  public void dropHandlingEnded() {
    _renderingMode.dropHandlingCompleted(this);
  }

  /**
   * Call this method to tell the panel to stop running animations
   */
  public void pauseAnimations() {
    _renderingMode.pauseAnimations();
  }

  /**
   * Call this method to tell the panel to resume running animations
   */
  public void resumeAnimations() {
    _renderingMode.resumeAnimations();
  }

  /**
   * This method is exposed to the package so that the rendering mode can affect the opacity of the
   * component.
   * 
   * @param opacity
   *            the opacity of the component (0 to 1)
   */
  void setComponentOpacity(float opacity) {
    // The value is used directly as an AlphaComposite alpha, so it must stay between 0 and 1, or
    // getInstance throws. A repaint is not triggered here.
    _componentOpacity = opacity;
  }

  void addUploadButton() {
    add(_uploadApkButton);
  }

  void removeUploadButton() {
    remove(_uploadApkButton);
  }

  // /////////////////////////////////////////////////////////
  //
  // PROTECTED METHODS
  //
  // ///////////////////////////////////////////////////////////

  @Override
  protected void paintComponent(Graphics g) {
    // super.paintComponent is not called, so the current mode paints the whole background. The
    // panel is non-opaque and nothing else clears the area.
    _renderingMode.render(g, getWidth(), getHeight());
  }

  @Override
  protected void paintChildren(Graphics g) {
    // Painting goes through a copy of the Graphics so the alpha composite does not leak back to
    // the caller's context. The copy is disposed afterwards.
    Graphics2D g2d = (Graphics2D) g.create();

    // Apply opacity before delegating painting responsibility to the children components.
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _componentOpacity));
    super.paintChildren(g2d);

    g2d.dispose();
  }

  // ///////////////////////////////////////////////////////////

  private void updateApkButtonLocation() {
    // This pins the button's bottom-right corner 8 pixels in from the panel's bottom-right corner.
    // For example, in a 300x350 panel an 80x20 button goes to (212, 322).
    _uploadApkButton.setLocation(getWidth() - _uploadApkButton.getWidth()
        - 8, getHeight() - _uploadApkButton.getHeight()
        - 8);
  }

  public void setUploadApkButtonListener(UploadApkButtonListener buttonListener) {
    _uploadApkButtonListener = buttonListener;
  }

  private void configureUploadApkButton() {
    _uploadApkButton = new LinkLabel();
    _uploadApkButton.setText(TextResource.DistributionsBg_uploadFile);
    _uploadApkButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent mouseEvent) {
        super.mouseClicked(mouseEvent);
        // If no listener has been set, this throws a NullPointerException on click.
        _uploadApkButtonListener.uploadApkButtonClicked();
      }
    });

    // Adjust the styling of the button.
    _uploadApkButton.setFont(UiConstants.DISTRIBUTION_UPLOAD_FONT);
    _uploadApkButton.setActiveColor(UiConstants.LINK_LABEL_BLUE_ACTIVE);
    _uploadApkButton.setHoverColor(UiConstants.LINK_LABEL_BLUE_HOVER);
    _uploadApkButton.setNormalColor(UiConstants.LINK_LABEL_BLUE_NORMAL);
    // The size is fixed from the preferred size at this point, so the text and font must be
    // applied before it.
    _uploadApkButton.setSize(_uploadApkButton.getPreferredSize());
    _uploadApkButton.setEnabled(true);
  }

  // ///////////////////////////////////////////////////////////

  public static void main(String[] args) {
    // Building the frame inside invokeLater keeps Swing construction on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame frame = new JFrame();
        frame.setTitle("Distributions Background");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        final Container c = frame.getContentPane();
        c.setLayout(new BorderLayout());

        final DistributionsBg bg = new DistributionsBg();
        c.add(bg, BorderLayout.CENTER);

        frame.setSize(322, 382);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }
}
