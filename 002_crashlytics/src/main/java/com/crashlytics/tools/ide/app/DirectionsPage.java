/*
 * Shows the manual code changes a user must apply themselves, as a collapsible list under a short
 * instruction label, before the flow moves on. buildAppPageProvider goes straight to the next
 * provider when the list is empty. Otherwise it wraps that provider so that a fresh page is built,
 * with the requesting page as its Back target. Clicking Next hands control to the wrapped provider
 * with a sliding animation. Type groups the page id, header title and instruction text for the
 * ProGuard, layout and code variants.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.AccordionListView;
import com.crashlytics.swing.CodePanelFactory;
import com.crashlytics.swing.CollapsiblePanel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.CodeChange;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Displays the directions and requires that the user do something else before continuing.
 */
public final class DirectionsPage extends AppPage.BackButtonAppPage {
  private static final Font INTRO_FONT = UiConstants.INTRO_FONT;
  private static final int INSTRUCTION_LABEL_LEFT = 20;
  private static final int INSTRUCTION_LABEL_BOTTOM = 146;

  private final AppPageProvider _nextPageProvider;

  public static AppPageProvider buildAppPageProvider(final Type type,
      final List<CodeChange> manualChanges, final AppPageProvider nextPageProvider) {
    // With no manual changes this page is skipped entirely, and the caller receives the next
    // provider unchanged.
    if (manualChanges.isEmpty()) {
      return nextPageProvider;
    } else {
      return new AppPageProvider() {
        @Override
        public void requestTransition(AppWindow window, AppPage currentPage,
            PageTransitionHandler pageHandler) {
          // A new page is built on each request. The page that asked for the transition becomes
          // the Back target, so Back returns to wherever the flow came from.
          pageHandler.transition(new DirectionsPage(type.id, currentPage, manualChanges,
              nextPageProvider, type.title, type.instructions));
        }
      };
    }
  }

  private DirectionsPage(String id, AppPage backPage, List<CodeChange> manualChanges,
      AppPageProvider nextPageProvider, String titleText, String instructions) {
    super(backPage, id, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON,
        PageConfig.SMALL_RIBBON));
    _nextPageProvider = nextPageProvider;
    setTitleText(titleText);
    add(createInstructionsLabel(instructions));
    add(createDirectionsView(manualChanges));
  }

  @Override
  public void onClickNext() {
    // Passes this page as the current page. If the next provider is another wrapped DirectionsPage
    // provider, this page becomes its Back target.
    _nextPageProvider.requestTransition(getCrashlyticsWindow(), this,
        getTransitionHandler(PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL));
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  private JLabel createInstructionsLabel(String instructions) {
    // Label appears directly above the directions list
    // TODO: This is not very dynamic. On screens with dynamic content we should come back
    // to this to make it more robust
    JLabel instructionsLabel = new JLabel(UiUtils.toHtml(instructions, "left"));
    instructionsLabel.setFont(INTRO_FONT);
    instructionsLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    instructionsLabel.setSize(300, instructionsLabel.getPreferredSize().height);
    // The label's bottom edge stays at y = 146 and it grows upward. For example, a preferred
    // height of 40 places it at y = 106, which keeps it clear of the list placed at y = 160.
    instructionsLabel.setLocation(INSTRUCTION_LABEL_LEFT, INSTRUCTION_LABEL_BOTTOM
        - instructionsLabel.getPreferredSize().height);
    return instructionsLabel;
  }

  private AccordionListView createDirectionsView(List<CodeChange> manualChanges) {
    List<CollapsiblePanel> accordionItems = new LinkedList<>();
    for (CodeChange change : manualChanges) {
      CollapsiblePanel changeView;
      try {
        changeView = CodePanelFactory.create(change, true);
      } catch (IOException e) {
        // If one change's file cannot be read, it becomes a text-only item that shows its title.
        // The list still has exactly one item per change.
        DeveloperTools.logW("Crashlytics could not create a representation of changes.", e);
        changeView = CodePanelFactory.createWithJustText(change.getPrettyTitle(),
            "Crashlytics can't display this file.", false);
      }

      accordionItems.add(changeView);
    }
    DeveloperTools.logD("Crashlytics added a list of changes with " + accordionItems.size()
        + " items.");

    AccordionListView listView = new AccordionListView(accordionItems, false);

    // TODO: clean up magic number
    listView.setLocation(PluginProperties.isFabricEnabled() ? 1 : 0, 160);
    listView.setMinimumSize(new Dimension(
        PluginProperties.isFabricEnabled() ? UiConstants.APP_WIDTH_WITHOUT_BORDER : 320, 300));
    listView.setMaximumSize(listView.getMinimumSize());
    // The minimum, maximum and actual sizes are all set to the same value. That is a fixed height
    // of 300, with a width of APP_WIDTH_WITHOUT_BORDER when Fabric is enabled and 320 otherwise.
    listView.setSize(listView.getMinimumSize());
    return listView;
  }

  /**
   * Page types (ie. code directions, layout directions)
   */
  static class Type {
    /**
     * These three ids become the page id passed to the superclass constructor, one for each
     * variant below.
     */
    final static String PROGUARD_ID = "Proguard Directions";
    final static String LAYOUT_ID = "Layout Directions";
    final static String CODE_ID = "Code Directions";

    final String id;
    final String title; // text that appears in the header
    final String instructions; // text that appears above directions list

    private Type(String id, String title, String instructions) {
      this.id = id;
      this.title = title;
      this.instructions = instructions;
    }

    static Type createProguardType() {
      return new Type(PROGUARD_ID, TextResource.DirectionsPage_proguardTitle,
          TextResource.DirectionsPage_proguardInstructions);
    }

    static Type createLayoutType() {
      return new Type(LAYOUT_ID, TextResource.DirectionsPage_layoutTitle,
          TextResource.DirectionsPage_layoutInstructions);
    }

    static Type createCodeType() {
      return new Type(CODE_ID, TextResource.DirectionsPage_codeTitle,
          TextResource.DirectionsPage_codeInstructions);
    }
  }
}
