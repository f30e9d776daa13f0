/*
 * Base Swing panel for one page of a window that swaps pages with animations. The constructor
 * places back, next and OK buttons in one row at fixed coordinates and adds only those whose
 * PageConfig flag is set. Every added button routes clicks through one shared listener to the
 * overridable onClickBack, onClickNext and onClickOK hooks. Navigation goes through showPage,
 * which hands the pages to AppWindow.changePage. While a PageAnimator masquerade is installed, the
 * page's own painting is suppressed and the glass pane draws the transformed image instead. An
 * animation posted before the first onShow is held and started from onShow.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.ProgressUpdater;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.util.FunctionalUtil;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.TimingTarget;

public abstract class AppPage extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Flags the constructor checks to decide which buttons and the small ribbon are added to the
	 * page; hasConfiguration reads the same set later.
	 */
	public static enum PageConfig { NEXT_BUTTON, BACK_BUTTON, OK_BUTTON, SMALL_RIBBON };

	protected static final Color COLOR_PRIMARY_TEXT = Color.WHITE;

	protected static final Color COLOR_SECONDARY_TEXT = Color.LIGHT_GRAY;
	private static final int MARGIN = UiConstants.APP_PADDING;
	private static final int TITLE_Y_OFFSET = PluginProperties.isFabricEnabled() ?
			(14 + UiConstants.APP_PADDING)
			: 52;

	private static final ImageIcon
		IMG_RIBBON_SMALL = Resources.createIcon("resources/images/image.ribbon-small.png");

	protected static final Dimension SMALL_RIBBON_DIMENSION = new Dimension(
		IMG_RIBBON_SMALL.getIconWidth(), IMG_RIBBON_SMALL.getIconHeight()
	);
	protected static final int SMALL_RIBBON_OFFSET_Y = PluginProperties.isFabricEnabled() ?
			MARGIN
			: -1;
	protected static final int SMALL_RIBBON_OFFSET_X =  PluginProperties.isFabricEnabled() ?
			MARGIN
			: 13;
	/**
	 * Right edge of the small ribbon, computed as its x offset plus the icon width; with the
	 * layout flag off the offset is 13, so an icon 40 wide ends at x 53.
	 */
	public static final int SMALL_RIBBON_END_X = SMALL_RIBBON_OFFSET_X + SMALL_RIBBON_DIMENSION.width;

	private ProgressUpdater _progressUpdater;
	private PageAnimator.AppPageMasquerade _animationMasquerade;

	/**
	 * 14 when the shell is transparent and 0 otherwise; it is added to the ribbon's y so the
	 * ribbon moves down with the background, which paintBackground draws at y 14 in transparent
	 * mode.
	 */
	private final int _paneTopOffset;
	private final String _id;

	protected JLabel _title;
	protected JLabel _subtitle;

	private final JButton _next;
	private final JButton _back;
	private final JButton _okay;
	private final AppWindow _crashShell;

	private final Set<PageConfig> _config;

	/** Indicates if the shadow should not be painted. */
	private volatile boolean _disableShadow;

	/**
	 * Becomes true on the first onShow and stays true; until then postAnimation stores animations
	 * instead of starting them.
	 */
	private volatile boolean _showFinished = false;

	/**
	 * Holds at most one postponed animation together with its provider; a second postAnimation
	 * before the page is shown replaces the first.
	 */
	private volatile PageAnimator _pendingAnimation;

	private volatile FunctionalUtil.Provider<TimingTarget[], PageAnimator.UnsupportedPageAnimationException>
		_pendingAnimationTimingTargetProvider;


	/**
	 * Captured once in the constructor; getDataService does not return this field but asks the IDE
	 * again on each call.
	 */
	protected DataService _dataService;

	/**
	 * Selects the pattern background in transparent mode, but only when the shadow is not disabled
	 * for a snapshot.
	 */
	private boolean _showBackgroundPattern;


	/**
	 * The page starts hidden with a null layout, so every child needs absolute bounds. Its size is
	 * copied from the dialog. Both shell and config must be non-null.
	 */
	public AppPage(AppWindow shell, String id, EnumSet<PageConfig> config) {
		if (shell.isTransparent()) {
			_paneTopOffset = 14;
		} else {
			_paneTopOffset = 0;
		}
		setOpaque(false);
		setLayout(null);
		setVisible(false);
		_id = id;
		_crashShell = shell;
		_dataService = _crashShell.getIde().getDataService();

		// Copying the set means later changes to the caller's EnumSet cannot alter this page's
		// configuration.
		_config = Collections.unmodifiableSet(EnumSet.copyOf(config));
		setSize(shell.getDialog().getWidth(), shell.getDialog().getHeight());

		_back = new PageButton(TextResource.AppPage_backButton);
		// The back button's y sets the button row; next and OK reuse it, so all three buttons stay
		// aligned whichever layout flag is active.
		_back.setLocation(UiConstants.APP_PADDING, (PluginProperties.isFabricEnabled() ? (UiConstants.APP_HEIGHT - UiConstants.APP_PADDING - _back.getHeight()) : 495));
		if (_config.contains(PageConfig.BACK_BUTTON)) {
			_back.addActionListener(_backNextListener);
			add(_back);
		}
		// All three buttons are created even when they are not added, so the getters and
		// setNextEnabled and setBackEnabled never see null.
		_back.setEnabled(true);


		_next = new PageButton(TextResource.AppPage_nextButton);
		_next.setLocation(
			PluginProperties.isFabricEnabled() ?
					(UiConstants.APP_WIDTH - UiConstants.APP_PADDING - _next.getWidth())
					: 221, _back.getLocation().y
		);
		if (_config.contains(PageConfig.NEXT_BUTTON)) {
			_next.addActionListener(_backNextListener);
			add(_next);
		}

		_okay = new PageButton(TextResource.AppPage_okayButton);
		// Centres the OK button in the content area; for example, a content width of 300 and a
		// button width of 80 give x = 150 - 40 = 110.
		int center = (shell.getContentWidth() / 2) - (_okay.getWidth() / 2);
		_okay.setLocation(center, _back.getLocation().y);
		if (_config.contains(PageConfig.OK_BUTTON)) {
			_okay.addActionListener(_backNextListener);
			add(_okay);
		}
		if (!PluginProperties.isFabricEnabled()) {
			// small ribbon doesn't show up on Fabric
			JLabel smallRibbon = new JLabel();
			smallRibbon.setSize(SMALL_RIBBON_DIMENSION);
			int ribbonOffsetY = SMALL_RIBBON_OFFSET_Y + _paneTopOffset;
			smallRibbon.setLocation(new Point(SMALL_RIBBON_OFFSET_X, ribbonOffsetY));
			if (_config.contains(PageConfig.SMALL_RIBBON)) {
				smallRibbon.setIcon(IMG_RIBBON_SMALL);
				add(smallRibbon);
			}
		}

		// onShow and onHide run on visibility changes. Exceptions from them are logged as warnings
		// instead of reaching the Swing event thread.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				try {
					onShow();
				} catch (Exception ex) {
					DeveloperTools.logW("Crashlytics encountered a problem showing the page.", ex);
				}
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				try {
					onHide();
				} catch (Exception ex) {
					DeveloperTools.logW("Crashlytics encountered a problem hiding the page.", ex);
				}
			}
		});

	}

	public JButton getBackButton() {
		return _back;
	}

	public JButton getNextButton() {
		return _next;
	}

	public JButton getOkButton() {
		return _okay;
	}

	protected void addStaticImage(ImageIcon img, Point point) {
		JLabel l = new JLabel(img);
		l.setBounds((int)point.getX(), (int)point.getY(), img.getIconWidth(), img.getIconHeight());
		add(l);
	}

	protected AppWindow getCrashlyticsWindow() {
		return _crashShell;
	}

	public boolean hasConfiguration(PageConfig flag) {
		return _config.contains(flag);
	}

	/**
	 * Reads the service through the shell on each call, so it reflects the IDE's current service
	 * rather than the one cached in _dataService.
	 */
	protected DataService getDataService() {
		return _crashShell.getIde().getDataService();
	}

	/**
	 * Dispatches on the identity of the event source. A button that was never added has no
	 * listener, so its hook cannot fire. Failures in the hooks are logged.
	 */
	private final ActionListener _backNextListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				if (e.getSource() == _back) {
					onClickBack();
				} else if (e.getSource() == _okay) {
					onClickOK();
				} else if (e.getSource() == _next) {
					onClickNext();
				}
			} catch (Exception ex) {
				DeveloperTools.logW("Crashlytics encountered a problem navigating to the next page.", ex);
			}
		}
	};

	public PageTransitionHandler getTransitionHandler() {
		return getTransitionHandler(PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
	}

	/**
	 * The returned handler captures the animation type and direction; the no-argument overload
	 * uses SLIDE with NORMAL direction.
	 */
	public PageTransitionHandler getTransitionHandler(final PageAnimator.Type type, final PageAnimator.Direction direction) {
		return new PageTransitionHandler() {

			@Override
			public void transition(AppPage page) {
				showPage(page, type, direction);
			}
		};
	}

	/**
	 * Hides the progress bar before any transition. A null target means this page itself, which
	 * uses the single-page changePage overload; any other target is passed together with this page
	 * as the page being left.
	 */
	protected final void showPage(AppPage newPage, PageAnimator.Type type, PageAnimator.Direction direction) {
		getProgressBar().hide();
		if (newPage == null)
			newPage = this;

		if (this == newPage)
			_crashShell.changePage(newPage, type, direction);
		else
			_crashShell.changePage(this, newPage, type, direction);
	}

	/**
	 * Shows the login page, returning to the given source page when the user
	 * completes the login.
	 *
	 * @param sourcePage Source page to return to
	 */
	protected void showLoginPage(final AppPage sourcePage) {
		// Wraps the fixed page in a provider whose transition always returns to sourcePage,
		// whatever the current page is.
		showLoginPage(new AppPageProvider() {

			@Override
			public void requestTransition(AppWindow window, AppPage currentPage,
					PageTransitionHandler pageHandler) {
				pageHandler.transition(sourcePage);
			}
		});
	}

	/**
	 * Shows the login page, requesting a new {@link AppPage} when the user
	 * completes the login.
	 *
	 * @param sourcePageProvider Provider for the source page(s) to transition
	 *                           to on success
	 */
	protected void showLoginPage(final AppPageProvider sourcePageProvider) {
		// invokeLater defers building the LoginPage and its FLIP transition to a later turn of the
		// event thread, so callers may run off that thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showPage(new LoginPage(_crashShell, sourcePageProvider, Optional.absent()),
					PageAnimator.Type.FLIP, PageAnimator.Direction.NORMAL);
			}
		});
	}

	public abstract boolean isInterruptable();

	protected void onClickNext() {}

	protected void onClickBack() {}

	protected void onClickOK() {}

	protected void setNextEnabled(boolean enabled) {
		_next.setEnabled(enabled);
	}

	protected void setBackEnabled(boolean enabled) {
		_back.setEnabled(enabled);
	}

	/**
	 * A null text removes the title label and clears the field. Otherwise the label is created
	 * once and reused. The text is turned into right-aligned HTML and the label is sized to its
	 * preferred size. It is placed at the left padding when the layout flag is on, or
	 * right-aligned against the content width minus MARGIN when it is off.
	 */
	protected void setTitleText(String text) {
		if (text == null) {
			remove(_title);
			_title = null;
			return;
		}
		if (_title == null) {
			_title = new JLabel(text);
			_title.setFont(UiConstants.TITLE_FONT);
			_title.setForeground(COLOR_PRIMARY_TEXT);
			add(_title);
		}
		_title.setText(UiUtils.toHtml(text, "right"));
		_title.setSize(_title.getPreferredSize().width, _title.getPreferredSize().height);
		_title.setLocation((PluginProperties.isFabricEnabled() ? UiConstants.APP_PADDING : getContentWidth() - _title.getSize().width - MARGIN), TITLE_Y_OFFSET);
		_title.invalidate();
	}

	/**
	 * The title label must already exist, because the subtitle's y is derived from it as title y
	 * plus title height plus TITLE_Y_OFFSET. Its x uses the label's current width, which this
	 * method does not update.
	 */
	protected void setSubTitleText(String text) {
		if (_subtitle == null) {
			_subtitle = new JLabel(text, SwingConstants.RIGHT);
			_subtitle.setFont(UiConstants.SUBTITLE_FONT);
			_subtitle.setForeground(COLOR_SECONDARY_TEXT);
		}
		_subtitle.setText(text);
		_subtitle.setLocation(getContentWidth() - _subtitle.getWidth() - MARGIN,
				_title.getY() + _title.getHeight() + TITLE_Y_OFFSET);
		_subtitle.invalidate();
	}

	/**
	 * Subclasses that override this must call super. Setting _showFinished before postAnimation
	 * makes postAnimation take its start branch and clear the pending fields. Without this, a
	 * queued animation would never run.
	 */
	protected void onShow() {
		DeveloperTools.logD("Page shown: " + getId());
		if (!_showFinished && _pendingAnimation != null) {
			_showFinished = true;
			postAnimation(_pendingAnimation, _pendingAnimationTimingTargetProvider);
		} else {
			_showFinished = true;
		}
	}

	protected void onHide() {};

	/**
	 * getProgressBar creates the progress bar on demand, so disposing a page that never used one
	 * first creates and adds it.
	 */
	protected void dispose() {
		this.getProgressBar().dispose();
	}

	public final String getId() {
		return _id;
	}

	/**
	 * While a masquerade is installed, children are not painted here; the glass pane draws the
	 * transformed image of the page instead.
	 */
	@Override
	protected void paintChildren(Graphics g) {
		if (_animationMasquerade == null)
			super.paintChildren(g);
	}

	/**
	 * Painting uses a copy of the Graphics, released at the end. With a masquerade that transforms
	 * only the children, the background and extras are still painted here.
	 */
	@Override
	final protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g.create();

		if (_animationMasquerade == null || _animationMasquerade.getTransformChildrenOnly())  {
			paintBackground(g2);
			super.paintComponent(g);
			paintComponentExtras(g2);
		}
		g2.dispose();
	}

	/**
	 * In transparent mode one of three backgrounds is drawn at y 14, with disabled shadow taking
	 * precedence over the pattern, and then the tip image at the shell's x offset. In opaque mode
	 * a single full image is drawn at the origin.
	 */
	protected final void paintBackground(Graphics2D g2) {
		if (_crashShell.isTransparent()) {
			if (_disableShadow) {
				g2.drawImage(AppWindow.APP_BACKGROUND_NO_SHADOW,
						0, 14, null);
			} else if (_showBackgroundPattern) {
				Resources.drawImage(g2, UiConstants.APP_BACKGROUND_PATTERN, 0, 14);
			} else {
				Resources.drawImage(g2, AppWindow.APP_BACKGROUND, 0, 14);
			}
			Resources.drawImage(g2, AppWindow.APP_TIP, _crashShell.getTipXOffset(), 0);

		} else {
			g2.drawImage(AppWindow.BACKGROUND_FULL_LONG, 0, 0, null);
		}
	}

	protected void paintComponentExtras(Graphics g) {
	}

	public BufferedImage getSnapshot() {
		return getSnapshot(false);
	}

	/**
	 * The masquerade is cleared so that paint renders the real page, then restored. The shadow
	 * flag is set only for the duration of this call and is reset to false afterwards, not to its
	 * earlier value. The result is an ARGB image of the page size.
	 */
	public BufferedImage getSnapshot(boolean disableShadow) {
		PageAnimator.AppPageMasquerade temp = _animationMasquerade;
		_animationMasquerade = null;
		_disableShadow = disableShadow;
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		paint(g2);
		g2.dispose();
		_disableShadow = false;
		_animationMasquerade = temp;
		return image;
	}

	/**
	 * Calls JPanel's paintChildren directly, so the image holds only the child components on a
	 * transparent canvas, without the background or extras.
	 */
	public BufferedImage getSnapshotChildrenOnly() {
		PageAnimator.AppPageMasquerade temp = _animationMasquerade;
		_animationMasquerade = null;
		BufferedImage image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		super.paintChildren(g2);
		g2.dispose();
		_animationMasquerade = temp;
		return image;
	}

	/**
	 * Installs the masquerade on both this page and the glass pane, and hides the dialog's content
	 * pane so that only the glass pane is visible. A glass pane that is already showing is only
	 * repainted.
	 */
	public void repaintUsingPaintTranformer(PageAnimator.AppPageMasquerade masquerade) {
		_animationMasquerade = masquerade;
		AppGlassPane glassPane = getGlassPane();
		getGlassPane().setAppPageMasquerade(masquerade);
		_crashShell.getDialog().getContentPane().setVisible(false);
		if (!glassPane.isVisible())
			getGlassPane().setVisible(true);
		else
			glassPane.repaint();
	}

	/**
	 * The content pane is restored and the glass pane is hidden and cleared only if the glass pane
	 * is visible; the page's own masquerade is always cleared.
	 */
	public void disablePaintTransformedImage() {
		_animationMasquerade = null;
		AppGlassPane glassPane = getGlassPane();
		if (glassPane.isVisible()) {
			_crashShell.getDialog().getContentPane().setVisible(true);
			getGlassPane().setVisible(false);
			getGlassPane().clearAppPageMasquerade();
		}
	}

	public int getContentWidth() {
		return _crashShell.getContentWidth();
	}

	public int getContentHeight() {
		return _crashShell.getContentHeight();
	}

	/**
	 * The cast requires the dialog's glass pane to be an AppGlassPane, otherwise a
	 * ClassCastException is thrown.
	 */
	public AppGlassPane getGlassPane() {
		return (AppGlassPane)_crashShell.getDialog().getGlassPane();
	}


	/**
	 * Page that remembers the page it came from. Back returns there with a reversed slide and,
	 * unless disabled, disposes this page. Disposal chains through the remembered page, so
	 * disposing the newest page also disposes each earlier page it still holds.
	 */
	public static abstract class BackButtonAppPage extends AppPage {

		protected AppPage _backPage;
		private boolean _disposeOnBack;

		public BackButtonAppPage(AppPage backPage, String id,
				EnumSet<PageConfig> config) {
			this(backPage, id, config, true);
		}
		public BackButtonAppPage(AppPage backPage, String id,
				EnumSet<PageConfig> config, boolean disposeOnBack) {
			super(backPage.getCrashlyticsWindow(), id, config);
			_backPage = backPage;
			setBackEnabled(true);
			_disposeOnBack = disposeOnBack;
		}

		@Override
		protected void onClickBack() {
			showPage(_backPage, getOnClickBackAnimation(), getOnClickBackAnimationDirection());
			// Clearing the reference before dispose keeps dispose from also disposing the page
			// being returned to.
			_backPage = null;
			if (_disposeOnBack)
				dispose();
		}

		protected PageAnimator.Type getOnClickBackAnimation() {
			return PageAnimator.Type.SLIDE;
		}

		protected PageAnimator.Direction getOnClickBackAnimationDirection() {
			return PageAnimator.Direction.REVERSED;
		}

		@Override
		protected void dispose() {
			super.dispose();
			if (_backPage != null)
				_backPage.dispose();
		}
	};

	/**
	 * Starts the animation at once if the page has been shown. Otherwise it keeps the animation
	 * for onShow to start.
	 */
	public void postAnimation(PageAnimator animation,
			FunctionalUtil.Provider<TimingTarget[], PageAnimator.UnsupportedPageAnimationException> timingTargetProvider) {

		if (_showFinished) {
			animation.startOrDelayAnimator(timingTargetProvider);
			_pendingAnimation = null;
			_pendingAnimationTimingTargetProvider = null;
		} else {
			_pendingAnimation = animation;
			_pendingAnimationTimingTargetProvider = timingTargetProvider;
		}
	}

	/**
	 * Created on the first call with the page's current width, so calling this before the page is
	 * sized gives a bar of width 0. Z-order 1 puts the bar just behind the topmost child.
	 */
	public ProgressUpdater getProgressBar() {
		if (_progressUpdater == null) {
			_progressUpdater = ProgressUpdater.createAppFooterProgressUpdater(getWidth());
			JComponent progressBar = _progressUpdater.getProgressBar();
			add(_progressUpdater.getStatusBar());
			add(_progressUpdater.getProgressBar());
			setComponentZOrder(progressBar, 1);
		}

		return _progressUpdater;
	}

	/**
	 * Draws a one-pixel horizontal line at y: a panel one pixel high whose top matte border uses
	 * the table grid colour, starting at x 1.
	 */
	public void addSeparator(int y) {
		JPanel separator = new JPanel();
		separator.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiConstants.APP_TABLE_GRID_COLOR));
		separator.setBounds(1, y, UiConstants.APP_WIDTH_WITHOUT_BORDER, 1);
		add(separator);
	}

	protected void setShowBackgroundPattern(boolean showBackgroundPattern) {
		_showBackgroundPattern = showBackgroundPattern;
	}
}
