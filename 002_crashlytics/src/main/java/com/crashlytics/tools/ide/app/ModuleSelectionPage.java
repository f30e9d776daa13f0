/*
 * Lists one checkbox per default module on a panel with a background image, so the user can choose
 * modules to add to the project. On Next it gathers the checked modules. It then slides to a
 * CredentialsPage whose provider, once credentials yield an authenticated repository, builds an
 * OnboardPage from the project, organization, chosen modules, IDE and that repository.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.Organization;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.onboard.Module;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.Repository;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ModuleSelectionPage extends AppPage.BackButtonAppPage {
  public static final BufferedImage IMG_TABLE_BG = Resources.createImage("resources/Backgrounds/background.window.center.dark.png");
  private static final Font INSTRUCTION_FONT = UiUtils.createSystemFont(14, Font.BOLD);
  public static final String ID = "Module";

  private final Organization _currentOrg;
  private final IdeProject _currentProject;
  private final AndroidIde _ide;
  /**
   * Keys are modules and values their checkboxes; HashMap order is unspecified, so the list built
   * on Next need not follow display order.
   */
  private Map<Module, JCheckBox> _checkBoxes;

  public ModuleSelectionPage(AppPage backPage, IdeProject project, Organization org, AndroidIde ide) {
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
    _ide = ide;
    _currentProject = project;
    _currentOrg = org;
    _checkBoxes = new HashMap<Module, JCheckBox>();

    setTitleText("Add Kits\nto your project");

    // Draws the background image scaled to the panel's current width and height.
    JPanel moduleSelectorPanel = new JPanel() {
      @Override protected void paintComponent(Graphics g) {
        g.drawImage(IMG_TABLE_BG, 0, 0, getWidth(), getHeight(), null);
        super.paintComponent(g);
      }
    };
    moduleSelectorPanel.setFont(INSTRUCTION_FONT);
    moduleSelectorPanel.setBounds(19, 115, 284, 324);
    moduleSelectorPanel.setLayout(new BoxLayout(moduleSelectorPanel, BoxLayout.Y_AXIS));
    // Checkboxes start unselected, so with nothing checked Next still proceeds with an empty
    // module list.
    for (Module module : OnboardingConstants.DEFAULT_MODULES) {
      JCheckBox checkBox = new JCheckBox(module.getArtifactId());
      checkBox.setForeground(UiUtils.COLOR_TEXT_NORMAL);
      moduleSelectorPanel.add(checkBox);
      _checkBoxes.put(module, checkBox);
    }
    add(moduleSelectorPanel);
  }

  @Override public boolean isInterruptable() {
    return false;
  }

  @Override public void onClickNext() {
    // Final so the anonymous provider can capture it; it is filled at click time, so later
    // checkbox changes do not reach it.
    final List<Module> modules = new ArrayList<Module>();
    for (Map.Entry<Module,JCheckBox> entry : _checkBoxes.entrySet()) {
      if (entry.getValue().isSelected()) {
        modules.add(entry.getKey());
      }
    }
    showPage(new CredentialsPage(this, new CredentialsPage.NextPageProvider() {
      @Override public AppPage getPage(AppWindow crashlyticsWindow, AppPage credentialsPage, Repository repository) {
        // Runs only when the credentials page completes, so the OnboardPage gets the repository
        // built from the entered credentials and has the credentials page as its back page.
        return new OnboardPage(credentialsPage, _currentProject, _currentOrg, modules, _ide, repository,
                true);
      }
    }), PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
  }
}
