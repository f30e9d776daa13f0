package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.ProgressUpdater;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.pageanimation.PageAnimationStrategy;
import com.crashlytics.swing.pageanimation.PageAnimationStrategyFactory;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.controller.AppPageController;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * The main window class that holds a {@link JDialog}. The actual contents of
 * this window are defined by {@link AppPage}s.
 */
public class AppWindow {

  /** Cache the current operating system of this machine. */
  public static final String OS = System.getProperty("os.name");

  public static final BufferedImage APP_BACKGROUND = UiConstants.APP_BACKGROUND;

  public static final BufferedImage APP_TIP = UiConstants.APP_TIP;

  public static final int TIP_SIZE = 14;

  static final BufferedImage APP_BACKGROUND_NO_SHADOW =
      Resources.createImage("resources/Backgrounds/background.full.noshadow.png");

  static final BufferedImage BACKGROUND_FULL_LONG =
      Resources.createImage("resources/Backgrounds/background.full.long.png");

  public static final int EXTRA_HEIGHT_FOR_FLIP_TRANSITION = 30;

  public static final int DROP_SHADOW_HEIGHT = 18;

  private final AndroidIde<IdeProject> _ide;
  private ReleaseNotesManager _releaseNotesManager;

  private AppPage _currentPage;

  private int _tipXLoc;

  private boolean _transparency;

  private PageAnimationStrategy _animationStrategy;

  private ProgressUpdater _progressUpdater;

  private JDialog _dialog = new JDialog();

  private boolean _alwaysOnTop;

  private List<WindowListener> _windowListeners = new ArrayList<WindowListener>();
  private List<WindowFocusListener> _windowFocusListeners = new ArrayList<WindowFocusListener>();

  private Point _location = new Point(0, 0);

  private AppPageController _controller;
  private final boolean _isMigratedUser;

  private KeyEventDispatcher _logoutDispatcher;

  public AppWindow(AndroidIde ide, ReleaseNotesManager releaseNotesManager, boolean isMigratedUser) {
    _ide = ide;
    _releaseNotesManager = releaseNotesManager;

    _controller = new AppPageController(this, _ide);

    _isMigratedUser = isMigratedUser;

    initWindow();
  }

  /**
   * Transparency is enabled only when the OS name passes supportsTransparency and the screen
   * reports per-pixel translucency; any exception along the way leaves it off.
   */
  private void initWindow() {
    try {
      if (!supportsTransparency(OS)
          || !GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
              .isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
        throw new UnsupportedOperationException("Translucency Unsupported");
      }

      _transparency = true;
    } catch (Exception e) {
      _transparency = false;
    }

    // The strategy is chosen once here and never re-evaluated, so _transparency must be settled
    // before this line.
    _animationStrategy = PageAnimationStrategyFactory.create(_transparency);

    // Starts the tip centred over the background; setShellAnchorLocation later replaces it with
    // the anchor-based value.
    _tipXLoc = (APP_BACKGROUND.getWidth() / 2) - (APP_TIP.getWidth() / 2);

    // Registers a Swing timer as the default timing source so animations tick on the event
    // dispatch thread; it must be set before any Animator is created.
    TimingSource dTS = new SwingTimerTimingSource();
    Animator.setDefaultTimingSource(dTS);
    dTS.init();

    initLogoutHotkey();

  }

  /**
   * Recreates the dialog if its owner differs from the given parent, then
   * shows it.
   */
  public void showDialogWithParent(final Window parent) {

    // Compares owners by identity, so a null parent matches the initial ownerless dialog and
    // reuses it.
    if (_dialog.getOwner() != parent) {
      JDialog oldDialog = _dialog;
      _dialog = createDialog(parent);
      for (WindowListener l : _windowListeners) {
        oldDialog.removeWindowListener(l);
      }
      for (WindowFocusListener l : _windowFocusListeners) {
        oldDialog.removeWindowFocusListener(l);
      }
      oldDialog.dispose();
    }

    show();
  }

  /**
   * Builds an undecorated dialog owned by the given parent (if any), re-adds
   * the registered listeners and places the current page in it.
   */
  private JDialog createDialog(Window parent) {

    JDialog dialog;

    if (parent != null) {
      dialog = new JDialog(parent);
    } else {
      dialog = new JDialog();
    }

    // Disables the platform window shadow; the background images carry their own shadow.
    dialog.getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);

    dialog.setUndecorated(true);
    dialog.setLocation(_location.x, _location.y);

    // With transparency the window is taller by EXTRA_HEIGHT_FOR_FLIP_TRANSITION so a flip
    // animation is not clipped; getContentHeight subtracts this back out.
    if (_transparency) {
      dialog.setBackground(new Color(0, 0, 0, 0));

      dialog.setSize(APP_BACKGROUND.getWidth(), APP_TIP.getHeight() + APP_BACKGROUND.getHeight()
          + EXTRA_HEIGHT_FOR_FLIP_TRANSITION);
    } else {
      dialog.setSize(APP_BACKGROUND.getWidth(), APP_TIP.getHeight() + APP_BACKGROUND_NO_SHADOW.getHeight());
    }
    dialog.setGlassPane(new AppGlassPane(this));

    dialog.getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);

    // Listeners stored by addWindowListener/addWindowFocusListener are copied onto the new dialog
    // so callers keep receiving events after recreation.
    for (WindowFocusListener l : _windowFocusListeners) {
      dialog.addWindowFocusListener(l);
    }

    for (WindowListener l : _windowListeners) {
      dialog.addWindowListener(l);
    }

    // An ownerless dialog is always kept on top, since no parent window holds it in front.
    dialog.setAlwaysOnTop(_alwaysOnTop || parent == null);

    // The first page is created lazily on first dialog creation; later recreations reuse the same
    // page.
    if (_currentPage == null) {
      _currentPage = _controller.getPluginInitializationPage(_isMigratedUser);
    }

    dialog.add(_currentPage);

    return dialog;
  }

  public void installKit(Kit kit) {
    OnboardingConstants.enableThirdPartyKit(kit.getPrettyName());
    // Assumes a current page exists; this throws if called before any dialog was created.
    _controller.installKit(_currentPage.getTransitionHandler(), kit);
  }

  private boolean supportsTransparency(String osName) {
    if (osName == null) {
      return false;
    }

    // Matches Unix-like names such as Linux or AIX by substring and turns transparency off for
    // them; every other non-null name is allowed.
    if (osName.contains("nix") || osName.contains("nux") || osName.contains("aix")) {
      return false;
    } else {
      return true;
    }
  }

  // ^L
  private void initLogoutHotkey() {
    KeyStroke ctrlLKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK);

    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    // The dispatcher is global to the keyboard focus manager, so Ctrl+L is caught in any window of
    // the process, not only this dialog, and is consumed by returning true.
    _logoutDispatcher = new KeyEventDispatcher() {

      @Override
      public boolean dispatchKeyEvent(KeyEvent e) {
        KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e);
        if (ctrlLKeyStroke.equals(keyStroke)) {
          // The page switch and logout are deferred to the event dispatch thread; the page is
          // switched before logout is called.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              forceChangePage(new LoginPage(AppWindow.this, _controller.getSetupKitsProvider(),
                  Optional.<String>absent()));
              DeveloperTools.getWebApi().logout();
            }
          });
          return true;
        }
        return false;
      }
    };
    kfm.addKeyEventDispatcher(_logoutDispatcher);
  }

  /**
   * Switches to the given page with a reversed flip animation, then disposes
   * the previous page.
   * 
   * @param newPage AppPage
   */
  private void forceChangePage(AppPage newPage) {
    // The previous page is disposed right after showPage starts the transition; does nothing when
    // there is no current page.
    AppPage previousPage = _currentPage;
    if (previousPage == null) {
      return;
    }
    previousPage.showPage(newPage, PageAnimator.Type.FLIP, PageAnimator.Direction.REVERSED);
    previousPage.dispose();
  }

  public void hide() {
    if (_dialog.isVisible()) {
      _dialog.setVisible(false);
      if (_currentPage != null) {
        _currentPage.onHide();
      }
    }
  }

  /**
   * Shows the dialog if hidden. Updated release notes are shown first unless
   * the current page already is the release notes page.
   */
  private void show() {
    // Does nothing when already visible, so repeated calls do not reshow release notes or fire
    // onShow twice.
    if (!_dialog.isVisible()) {
      _currentPage.setVisible(true);
      _dialog.setVisible(true);

      final StageableReleaseNotes notes = _releaseNotesManager.getKitAndPluginReleaseNotes();
      // When updated notes exist they are shown without animation and onShow is not called on the
      // current page.
      if (notes.isUpdated() && !(_currentPage instanceof ReleaseNotesPage)) {
        _currentPage.showPage(new ReleaseNotesPage(this, _controller.getSetupKitsProvider(), notes,
            true), PageAnimator.Type.NONE, PageAnimator.Direction.NORMAL);
      } else {
        _currentPage.onShow();
      }
      _dialog.toFront();
    }
  }

  public void pageChanged(AppPage page) {
    _currentPage = page;

  }

  /**
   * <ul>
   * <li>Hide and dispose of the current page. May be null
   * <li>Dispose of the main JDialog.
   * </ul>
   */
  public void dispose() {
    if (_currentPage != null) {
      _currentPage.setVisible(false);
      _currentPage.dispose();
    }
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(_logoutDispatcher);
    _dialog.dispose();
  }

  /**
   * Use the y ordinate from anchor for this calculation and the x ordinate for
   * the calculation of the tip location.
   * 
   * @param anchor the xy coordinate that is the absolute desktop
   *        xy coordinate of the tip
   */
  public void setShellAnchorLocation(Point anchor) {
    int tipWidth = APP_TIP.getWidth();
    int windowWidth = APP_BACKGROUND.getWidth();

    // Keeps the tip clear of the small ribbon on the left edge (plus 3 px) and half a tip width
    // (plus 1 px) from the right edge.
    int maxOffsetLeft = AppPage.SMALL_RIBBON_OFFSET_X + AppPage.SMALL_RIBBON_DIMENSION.width + 3;
    int maxOffsetRight = tipWidth / 2 + 1;

    int minX;
    int maxX;
    if (_dialog.getGraphicsConfiguration() != null) {
      Rectangle bounds = _dialog.getGraphicsConfiguration().getBounds();
      minX = bounds.x;
      maxX = minX + bounds.width;
    } else {
      minX = 0;
      maxX = Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    // Centres the window on the anchor; e.g. anchor.x 500 with a 400 px window gives x = 300.
    int x = anchor.x - (windowWidth / 2);

    // Branches keep the window inside the screen: left edge of the primary screen, left edge of a
    // negative-coordinate screen, right edge of the current screen, and a window straddling 0 from
    // the left.
    if ((anchor.x >= 0) && (x <= 0)) {
      if (anchor.x < maxOffsetLeft) {
        x += maxOffsetLeft;
      } else {
        x = 1;
      }
    } else if ((anchor.x < 0) && (x < minX)) {
      if (anchor.x < minX + maxOffsetLeft) {
        x += maxOffsetLeft;
      } else {
        x = minX + 1;
      }
    } else if (x + windowWidth > maxX) {
      x = maxX - windowWidth - 1;
      if (x + windowWidth - anchor.x < maxOffsetRight) {
        x += maxOffsetRight;
      }
    } else if ((anchor.x <= 0) && (x + windowWidth > 0)) {
      x = -windowWidth - 1;
      if (x + windowWidth - anchor.x < maxOffsetRight) {
        x += maxOffsetRight;
      }
    }

    // Tip offset is relative to the window; e.g. anchor.x 500, x 300, tip 14 px wide gives 193.
    _tipXLoc = anchor.x - x - (tipWidth / 2);
    _location = new Point(x, anchor.y);
    _dialog.setLocation(_location);

  }

  public int getTipXOffset() {
    return _tipXLoc;
  }

  /**
   * Indicates that interruption should be allowed
   * 
   * @return true if there is no current page, the current page is the
   * migration page, or the dialog is hidden and the current page is one of the
   * listed pages, else false
   */
  boolean isInterruptable() {

    // Allowed with no page; the migration page always allows it, otherwise a visible dialog blocks
    // it and a hidden one allows it only for the listed page ids.
    if (_currentPage == null) {
      return true;
    }

    // Always interruptible
    if (_currentPage.getId().equals("FabricMigrationPage")) {
      return true;
    }

    if (_dialog.isVisible()) {
      return false;
    }

    if (_currentPage.getId().equals("PowerOn")
        || _currentPage.getId().equals("IssueSelection")
        || _currentPage.getId().equals("ReleaseNotes")
        || _currentPage.getId().equals("ProjectSelection")) {
      return true;
    }
    return false;
  }

  public AndroidIde<IdeProject> getIde() {
    return _ide;
  }

  public boolean isTransparent() {
    return _transparency;
  }

  protected void changePage(AppPage first, AppPage second, PageAnimator.Type type, PageAnimator.Direction direction) {
    // Ignores requests from a page that is no longer current, so stale transitions cannot replace
    // the shown page.
    if (_currentPage == null || first != _currentPage) {
      return;
    }
    _animationStrategy.animate(this, first, second, type, direction);

  }

  protected void changePage(AppPage first, PageAnimator.Type type, PageAnimator.Direction direction) {
    _animationStrategy.animate(this, first, type, direction);
  }

  public AppPage getCurrentPage() {
    return _currentPage;
  }

  public int getContentWidth() {
    return _dialog.getWidth();
  }

  public int getContentHeight() {
    if (isTransparent()) {
      // Removes the flip margin and the drop shadow so callers get the usable area only in
      // transparent mode.
      return _dialog.getHeight() - EXTRA_HEIGHT_FOR_FLIP_TRANSITION - DROP_SHADOW_HEIGHT;
    }
    return _dialog.getHeight();

  }

  public File selectFile(String dialogTitle, FileFilter fileFilter, Optional<String> selectedFilePath) {
    return getIde().selectFile(_dialog, dialogTitle, fileFilter, selectedFilePath);
  }
 
  /**
   * @return the dialog
   * @deprecated in favor of using AppWindow.selectFile and returning the file.
   */
  @Deprecated
  public JDialog getDialog() {
    return _dialog;
  }

  // Window listeners are kept so they can be re-added when the dialog is recreated.
  public void addWindowListener(WindowListener l) {
    // Stored as well as added so createDialog can re-add it to a recreated dialog.
    _windowListeners.add(l);
    _dialog.addWindowListener(l);
  }

  public void removeWindowListener(WindowListener l) {
    // Removes from both the stored list and the current dialog so recreation does not bring it
    // back.
    _windowListeners.remove(l);
    _dialog.removeWindowListener(l);
  }

  public void addWindowFocusListener(WindowFocusListener l) {
    _windowFocusListeners.add(l);
    _dialog.addWindowFocusListener(l);
  }

  public void removeWindowFocusListener(WindowFocusListener l) {
    _windowFocusListeners.remove(l);
    _dialog.removeWindowFocusListener(l);
  }

  public void setAlwaysOnTop(boolean alwaysOnTop) {
    // Remembered so a recreated dialog keeps the setting.
    _alwaysOnTop = alwaysOnTop;
    _dialog.setAlwaysOnTop(alwaysOnTop);
  }

  public AppPageController getController() {
    return _controller;
  }

}
