/*
 * Lists the IDE's projects in a table and passes the chosen one to a ProjectSelectionHandler when
 * Next is clicked. The table asks the AndroidIde for each project's API key once per refresh. It
 * lists projects without a key first, and greys out keyed projects and marks them with an
 * indicator icon. The constructor and every onShow call selectCurrentProject, which reloads the
 * list, selects a row and resets the Next button. Back and the legacy link either cross-fade to
 * the cancel page or, when there is none, go through the login page or a provider-supplied page,
 * and the page disposes itself as it leaves.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.User;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectSelectionPage extends AppPage {

  public static final String ID = "ProjectSelection";

  /**
   * Called from onClickNext with this page, the table's current selection and a
   * PageTransitionHandler whose transition(nextPage) shows that page with the animation chosen in
   * getPageTransitionHandler.
   */
  public interface ProjectSelectionHandler {
    void projectSelected(AppPage projSelectionPage, PageTransitionHandler pageHandler, IdeProject proj);
  }

  private static final BufferedImage IMG_NO_ANDROID_PROJECTS = Resources.createImage("resources/images/image.no-android-projects.png");
  private static final BufferedImage IMG_NO_ANDROID_MODULES = Resources.createImage("resources/images/image.no-android-modules.png");

  private static final ImageIcon IMG_LOCK = Resources.createIcon("resources/images/image.lock.png");
  private static final ImageIcon IMG_CRASHLYTICS_ENABLED = Resources.createIcon("resources/controls/crashlytics.enabled.indicator.png");

  private static final int ICON_PADDING = 8;
  /**
   * Leaves ICON_PADDING of space above and below the icon inside a row; for example, a 60-pixel
   * row would give a 44-pixel icon.
   */
  private static final int ICON_SIZE = AppTable.DEFAULT_ROW_HEIGHT - 2 * ICON_PADDING;

  private final ProjectSelectionHandler _handler;

  /**
   * Drawn when the table has no rows; the constructor switches it to the modules picture when
   * _ide.usesIntellijNaming() is true.
   */
  private BufferedImage _imgEmptyProjectTable = IMG_NO_ANDROID_PROJECTS;

  private class ProjectSelectionTable extends AppTable<IdeProject> {
    /**
     * Both caches are keyed by project and emptied at the start of every setObjects, so each
     * refresh rereads icons and API keys from the IDE.
     */
    private final Map<IdeProject, Image> _cachedProjIcons = new HashMap<IdeProject, Image>();
    private final Map<IdeProject, String> _cachedProjApiKeys = new HashMap<IdeProject, String>();

    public ProjectSelectionTable() {
      setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UiConstants.APP_TABLE_GRID_COLOR));
    }

    @Override
    public void setObjects(Collection<? extends IdeProject> projects) {
      _cachedProjIcons.clear();
      _cachedProjApiKeys.clear();

      // Projects without Crashlytics come first, each group sorted by name
      ArrayList<IdeProject> projectsWithCrashlytics = new ArrayList<IdeProject>();
      ArrayList<IdeProject> projectsWithoutCrashlytics = new ArrayList<IdeProject>();

      // Filling the key cache here means configureRow reuses these lookups instead of asking the
      // IDE again; a null or empty key counts as not set up.
      for (IdeProject ideProject : projects) {
        String apiKey = getCachedApiKey(ideProject);
        if (apiKey != null && !apiKey.isEmpty()) {
          projectsWithCrashlytics.add(ideProject);
        } else {
          projectsWithoutCrashlytics.add(ideProject);
        }
      }
      Collections.sort(projectsWithoutCrashlytics, IdeProject.NAME_COMPARATOR);
      Collections.sort(projectsWithCrashlytics, IdeProject.NAME_COMPARATOR);
      // Unkeyed projects go first, then keyed ones, each group in name order: unkeyed C, B and
      // keyed A come out as B, C, A.
      projectsWithoutCrashlytics.addAll(projectsWithCrashlytics);

      super.setObjects(projectsWithoutCrashlytics);
    }

    @Override
    protected void paintEmptyDataBackground(Graphics g) {
      // Centres the picture horizontally at a fixed y of 122 pixels.
      g.drawImage(_imgEmptyProjectTable, getWidth() / 2 - _imgEmptyProjectTable.getWidth() / 2, 122, null);
    }

    private Image getCachedIcon(IdeProject proj) {
      if (!_cachedProjIcons.containsKey(proj)) {
        try {
          // A null icon file stores nothing, so later calls look the file up again and return
          // null.
          File imageFile = proj.getIcon();
          if (imageFile != null) {
            BufferedImage origImage = ImageIO.read(imageFile);
            // Scales to an ICON_SIZE square without keeping the aspect ratio.
            Image scaledImg = origImage.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_DEFAULT);
            _cachedProjIcons.put(proj, scaledImg);
          }
        } catch (Exception e) {
          DeveloperTools.logW("Logging caught exception: Could not load launcher icon for: " + proj.getName(), e);
          // Failures are not cached, so the next row paint tries the load again.
          return null;
        }
      }
      return _cachedProjIcons.get(proj);
    }

    private String getCachedApiKey(IdeProject proj) {
      // containsKey is used rather than a null check, so a project whose key is null is fetched
      // only once per refresh.
      if (!_cachedProjApiKeys.containsKey(proj)) {
        String apiKey = _ide.getApiKey(proj);
        _cachedProjApiKeys.put(proj, apiKey);
      }
      return _cachedProjApiKeys.get(proj);
    }

    @Override
    protected Class<IdeProject> getTableClass() {
      return IdeProject.class;
    }

    @Override
    protected void configureRow(JPanel rowPanel, IdeProject proj) {
      Color projNameColor = UiConstants.COLOR_TEXT_PRIMARY;
      Color projIdColor = UiConstants.COLOR_TEXT_SECONDARY;

      String apiKey = getCachedApiKey(proj);
      // Rows are laid out with absolute bounds. Already set-up projects get greyed text and the
      // indicator, which is added before the launcher icon and sits over its area.
      if (apiKey != null && apiKey.length() > 0) {
        projNameColor = projIdColor = UiConstants.COLOR_TEXT_DISABLED;

        // Add the small "crashy" image to the row for the already setup projects.
        Rectangle crashIconBounds = new Rectangle(3, 18, 24, 24);
        JLabel imageLabel = new JLabel(IMG_CRASHLYTICS_ENABLED);
        imageLabel.setBounds(crashIconBounds);
        rowPanel.add(imageLabel);
      }

      Image icon = getCachedIcon(proj);
      // The icon area is reserved even when there is no icon, so the name and id columns line up
      // across rows.
      Rectangle iconBounds = new Rectangle(0, 0, ICON_SIZE + 2 * ICON_PADDING,
          ICON_SIZE + 2 * ICON_PADDING);
      if (icon != null) {
        JLabel imageLabel = new JLabel(new ImageIcon(icon));
        imageLabel.setBounds(iconBounds);
        rowPanel.add(imageLabel);
      }

      JLabel projName = new JLabel(proj.getName());
      projName.setForeground(projNameColor);
      projName.setFont(_projectNameFont);
      projName.setLocation(iconBounds.x + iconBounds.width, 8);
      projName.setSize(projName.getPreferredSize());
      rowPanel.add(projName);

      if (proj.getId() != null) {
        JLabel projId = new JLabel(proj.getId());
        projId.setForeground(projIdColor);
        projId.setFont(_projectPathFont);
        // The id sits 3 pixels below the name's measured height, so it follows the name font's
        // size.
        projId.setLocation(iconBounds.x + iconBounds.width, projName.getY() + projName.getHeight() + 3);
        projId.setSize(projId.getPreferredSize());
        rowPanel.add(projId);
      }
    }
  };

  private final ProjectSelectionTable _projectsTable;

  private final AndroidIde _ide;
  private LinkLabel _cancel;
  private AppPage _cancelPage;

  public ProjectSelectionPage(AppWindow shell, AppPage cancelPage, ProjectSelectionHandler handler) {
    // The Back button exists only when isFabricEnabled() is true, and there it is relabelled as
    // the cancel action.
    super(shell, ID, PluginProperties.isFabricEnabled()
        ? EnumSet.of(PageConfig.NEXT_BUTTON, PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON)
        : EnumSet.of(PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
    _ide = shell.getIde();
    _cancelPage = cancelPage;
    _handler = handler;
    if (_ide.usesIntellijNaming()) {
      _imgEmptyProjectTable = IMG_NO_ANDROID_MODULES;
    }

    setTitleText(PluginProperties.isFabricEnabled()
        ? TextResource.ProjectSelectionPage_title
        : TextResource.ProjectSelectionPage_titleLegacy);

    _projectsTable = new ProjectSelectionTable();

    if (PluginProperties.isFabricEnabled()) {
      _projectsTable.setBounds(
          UiConstants.APP_PADDING,
          UiConstants.APP_TABLE_Y,
          UiConstants.APP_CONTENTS_WIDTH,
          324);
    } else {
      // Legacy mode uses fixed coordinates that match the legacy layout in initLegacyUi.
      _projectsTable.setBounds(19, 115, 284, 324);
    }

    _projectsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // when this gets selected, we want to enable the next button
        if (e.getValueIsAdjusting()) {
          setNextEnabled(_projectsTable.getSelected() != null);
        }
      }
    });
    add(_projectsTable.addToScrollPane());

    if (PluginProperties.isFabricEnabled()) {
      getBackButton().setText(TextResource.ProjectSelectionPage_cancelButton);
    } else {
      initLegacyUi(shell);
    }

    // Fills and selects the table right away, so the page is usable before onShow runs.
    selectCurrentProject();
  }

  /**
   * Builds the privacy note, lock image and centred text link used only when isFabricEnabled() is
   * false. The link cancels to _cancelPage if one was given; otherwise it reads as done and takes
   * the already-set-up route.
   */
  private void initLegacyUi(AppWindow shell) {
    JLabel privacy1 = new JLabel(TextResource.ProjectSelectionPage_safeMsg);
    privacy1.setFont(UiConstants.PRIMARY_PRIVACY_FONT);
    privacy1.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    Point privacyLocation = PluginProperties.isFabricEnabled()
        ? new Point(UiConstants.APP_PADDING + IMG_LOCK.getIconWidth() + 5, UiConstants.APP_HEIGHT - 44)
        : new Point(31, 497);
    privacy1.setLocation(privacyLocation);
    privacy1.setSize(privacy1.getPreferredSize());
    add(privacy1);

    LinkLabel privacy2 = new LinkLabel(TextResource.ProjectSelectionPage_readMore,
        "http://link.example/privacy");
    privacy2.setFont(UiConstants.SECONDARY_PRIVACY_FONT);
    privacy2.setNormalColor(UiConstants.COLOR_TEXT_NORMAL);
    privacy2.setHoverColor(UiConstants.COLOR_TEXT_HOVER);
    privacy2.setActiveColor(UiConstants.COLOR_TEXT_ACTIVE);
    Point privacy2Location = PluginProperties.isFabricEnabled()
        ? new Point(privacyLocation.x, privacyLocation.y + 14)
        : new Point(31, 508);
    privacy2.setLocation(privacy2Location);
    privacy2.setSize(privacy2.getPreferredSize());
    add(privacy2);

    Point lockPosition = PluginProperties.isFabricEnabled()
        ? new Point(UiConstants.APP_PADDING, 497)
        : new Point(12, 498);
    addStaticImage(IMG_LOCK, lockPosition);

    _cancel = new LinkLabel();
    _cancel.setNormalColor(UiConstants.COLOR_ACCENT_NORMAL);
    _cancel.setHoverColor(UiConstants.COLOR_ACCENT_HOVER);
    _cancel.setActiveColor(UiConstants.COLOR_ACCENT_ACTIVE);
    _cancel.setEnabled(true);
    _cancel.setFont(UiConstants.CANCEL_FONT);
    if (_cancelPage != null) {
      _cancel.setText(TextResource.ProjectSelectionPage_cancelButton);
      _cancel.addMouseListener(_cancelListener);
    } else {
      _cancel.setText(TextResource.ProjectSelectionPage_doneMsg);
      _cancel.addMouseListener(_setUpListener);
    }
    _cancel.setSize(_cancel.getPreferredSize());
    // Centres the link in the content width; the extra 10 pixels on each side enlarge its
    // clickable area.
    int centerCancel = shell.getContentWidth() / 2 - _cancel.getWidth() / 2;
    _cancel.setBounds(centerCancel,
        PluginProperties.isFabricEnabled() ? 462 : 465,
        _cancel.getWidth() + 10,
        _cancel.getHeight() + 10);
    add(_cancel);
  }

  @Override
  protected void onShow() {
    super.onShow();
    selectCurrentProject();
  }

  /**
   * Rebuilds the rows from the IDE and selects the IDE's current project. Otherwise it selects the
   * first project in the IDE's own order, which may not be the table's top row after sorting. With
   * no projects, nothing is selected and Next is disabled.
   */
  private void selectCurrentProject() {
    List<IdeProject> projects = _ide.getProjects();
    _projectsTable.setObjects(projects);
    IdeProject currentProject = _ide.getSelectedProject();

    if (currentProject == null && !projects.isEmpty()) {
      currentProject = projects.get(0);
    }

    _projectsTable.setSelected(currentProject);

    // Reset the Next button state
    setNextEnabled(_projectsTable.getSelected() != null);

    _projectsTable.requestFocus();
  }

  @Override
  protected void dispose() {
    if (_cancelPage != null) {
      _cancelPage.dispose();
    }
    super.dispose();
  }

  private final MouseAdapter _cancelListener = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      cancelClicked();
    }
  };

  private final MouseAdapter _setUpListener = new MouseAdapter() {
    @Override
    public void mouseClicked(MouseEvent e) {
      alreadySetupAppClicked(false);
    }
  };

  private final void requestTransition(PageTransitionHandler pageHandler) {
    _handler.projectSelected(this, pageHandler, _projectsTable.getSelected());
  }

  @Override
  protected void onClickNext() {
    requestTransition(getPageTransitionHandler(false));
  }

  /**
   * A LoginPage always flips, a cancelling transition cross-fades, and any other transition slides
   * forward.
   */
  private PageTransitionHandler getPageTransitionHandler(final boolean cancelling) {
    return new PageTransitionHandler() {
      public void transition(AppPage nextPage) {
        PageAnimator.Type animation;
        if (nextPage instanceof LoginPage) {
          animation = PageAnimator.Type.FLIP;
        } else if (cancelling) {
          animation = PageAnimator.Type.CROSS_FADE;
        } else {
          animation = PageAnimator.Type.SLIDE;
        }
        showPage(nextPage, animation, PageAnimator.Direction.NORMAL);
      }
    };
  }

  @Override
  public boolean isInterruptable() {
    // Returns false, telling the page framework this page cannot be interrupted.
    return false;
  }

  @Override
  protected void onClickBack() {
    // Only head "back" to the cancel page if it's set.
    if (_cancelPage != null) {
      cancelClicked();
    } else {
      alreadySetupAppClicked(true);
    }
  }

  /**
   * Order matters: show the cancel page, drop the reference so dispose() leaves it alone, then
   * dispose this page.
   */
  private void cancelClicked() {
    showPage(_cancelPage, PageAnimator.Type.CROSS_FADE, PageAnimator.Direction.NORMAL);
    _cancelPage = null;
    dispose();
  }

  /**
   * Without a logged-in user it flips to a LoginPage that leads to the configured-kit provider,
   * and disposes at once. Otherwise it asks that provider for the next page, and this page is
   * disposed only when a different page is shown.
   */
  private void alreadySetupAppClicked(final boolean cancelling) {
    AppPageProvider cancelPageProvider = getCrashlyticsWindow().getController().getCrashlyticsKitConfiguredProvider(Optional.absent());

    User user = DeveloperTools.getWebApi().getCurrentUser();
    if (user == null) {
      // Not logged-in yet, so show the login page.
      showPage(
          new LoginPage(getCrashlyticsWindow(), cancelPageProvider, Optional.absent()),
          PageAnimator.Type.FLIP,
          PageAnimator.Direction.NORMAL);
      dispose();
      return;
    }

    // Already logged into Crashlytics. Transition to the the appropriate next provided page.
    PageTransitionHandler pageHandler = new PageTransitionHandler() {
      public void transition(final AppPage nextPage) {
        // Only transition if the provided page is different from this current page.
        if (!nextPage.equals(ProjectSelectionPage.this)) {
          getPageTransitionHandler(cancelling).transition(nextPage);
          dispose();
        }
      }
    };

    cancelPageProvider.requestTransition(getCrashlyticsWindow(), this, pageHandler);
  }

  /**
   * Static fields are initialised when the class loads, before any row is configured, so declaring
   * them last still works.
   */
  private static final Font _projectNameFont = UiConstants.PROJECT_NAME_FONT;
  private static final Font _projectPathFont = UiConstants.PROJECT_PATH_FONT;
}
