/*
 * Shows release notes as HTML in a read-only pane with two images, and on OK or Back clears the
 * staged update and asks the next-page provider for the following page. displayUpdates runs from
 * the constructor. It reads the staged notes, falls back to the built-in resource at
 * getBuiltInPath() when that fails, and shows an empty pane if the built-in read throws
 * IOException. Leaving uses a reversed peel, or a plain cross-fade when dontPeelOnExit is set.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.utils.FileUtils;

import java.awt.Graphics;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ReleaseNotesPage extends AppPage {

  public static final String ID = "ReleaseNotes";

  private static final ImageIcon IMG_RIBBON_NEW = Resources.createIcon("resources/images/image.ribbon.new.png");
  private static final ImageIcon IMG_SDK_BACKWARD = Resources.createIcon("resources/images/image.backward-compatible.png");

  private final AppPageProvider _nextPageProvider;
  private final boolean _dontPeelOnExit;
  private StageableReleaseNotes _releaseNotes;

  public ReleaseNotesPage(AppWindow shell, AppPageProvider nextPageProvider, StageableReleaseNotes releaseNotes,
      boolean dontPeelOnExit) {
    super(shell, ID, EnumSet.of(PageConfig.OK_BUTTON, PageConfig.SMALL_RIBBON));

    _nextPageProvider = nextPageProvider;

    _releaseNotes = releaseNotes;
    _dontPeelOnExit = dontPeelOnExit;

    setTitleText(TextResource.ReleaseNotesPage_title);
    setSubTitleText(TextResource.ReleaseNotesPage_subtitle);

    displayUpdates();
  }

  protected void displayUpdates() {
    InputStream is = null;
    String html;
    try {
      // The inner catch handles any failure of the staged notes; only an IOException from the
      // fallback reaches the outer catch.
      try {
        is = _releaseNotes.getInput();

        html = FileUtils.streamToString(is);
      } catch (Exception e) {
        DeveloperTools.logW("Could not open updated release notes, using built in release notes", e);

        is = Resources.getResourceProvider().getResourceStream(_releaseNotes.getBuiltInPath());

        html = FileUtils.streamToString(is);
      }
    } catch (IOException e) {
      DeveloperTools.logE("Could not open built in release notes", e);
      // An empty string leaves the pane blank instead of failing page construction.
      html = "";
    } finally {
      // Closes whichever stream was opened last, staged or built in.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          DeveloperTools.logW("Exception while closing release notes:", e);
        }
      }
    }

    JLabel newCorner = new JLabel(IMG_RIBBON_NEW);
    newCorner.setBounds(265, 100,
        IMG_RIBBON_NEW.getIconWidth(), IMG_RIBBON_NEW.getIconHeight());
    add(newCorner);

    JLabel sdkBackward = new JLabel(IMG_SDK_BACKWARD);
    int sdkImageWidth = IMG_SDK_BACKWARD.getIconWidth();
    // Centres horizontally: a 320-pixel content width and a 200-pixel image give x = 60.
    sdkBackward.setBounds((getContentWidth() - sdkImageWidth) / 2, 450,
        sdkImageWidth, IMG_SDK_BACKWARD.getIconHeight());
    add(sdkBackward);

    JTextPane browser = new BrowserPane();
    browser.setText(html);
    // Moves the caret to the start so the scroll view begins at the top of the notes.
    browser.setCaretPosition(0);
    browser.setSize(300, 310);
    browser.setLocation(15, 122);

    add(new CustomScrollPane(browser));
  }

  public boolean isInterruptable() {
    return true;
  }

  @Override
  protected void onClickOK() {
    // OK shares the Back path, so both exits clear the update and move on the same way.
    onClickBack();
  }

  @Override
  protected void onClickBack() {
    try {
      // A failure here is only logged, and the transition still goes ahead.
      _releaseNotes.clearUpdate();
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not clear release notes update.", e);
    }

    _nextPageProvider.requestTransition(
        getCrashlyticsWindow(),
        this,
        getTransitionHandler(getOnClickBackAnimation(), getOnClickBackAnimationDirection()));

    // Disposed after the transition request, so the provider still receives a live page as the
    // current one.
    dispose();
  }

  protected PageAnimator.Type getOnClickBackAnimation() {
    return _dontPeelOnExit ? PageAnimator.Type.CROSS_FADE : PageAnimator.Type.PEEL;
  }

  protected PageAnimator.Direction getOnClickBackAnimationDirection() {
    // Pairs with the animation type: a cross-fade plays normally and a peel plays reversed.
    return _dontPeelOnExit ? PageAnimator.Direction.NORMAL : PageAnimator.Direction.REVERSED;
  }

  /**
   * A read-only HTML pane that opens activated links in the system browser.
   */
  private class BrowserPane extends JTextPane implements HyperlinkListener {
    public BrowserPane() {
      setContentType("text/html");
      setEditable(false);
      setOpaque(false);
      setMargin(new Insets(5, 5, 5, 5));

      addHyperlinkListener(this);

      if (PluginProperties.isFabricEnabled()) {
        setBackground(UiConstants.COLOR_TRANSPARENT);
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      // Outside isFabricEnabled() mode, the table background image is stretched over the content
      // size before the text is painted.
      if (!PluginProperties.isFabricEnabled()) {
        // draw the table background image behind the text
        g.drawImage(AppTable.IMG_TABLE_BG, 0, 0, getContentWidth(), getContentHeight(), null);
      }

      super.paintComponent(g); // now paint the text on top
    }

    public void hyperlinkUpdate(HyperlinkEvent evt) {
      // Only ACTIVATED events (clicks) open a link; hover enter and exit events are ignored.
      if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        UiUtils.safeOpenUrlInBrowser(evt.getURL().toString());
      }
    }
  }
}
