package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.ErrorPanelContainer;
import com.crashlytics.swing.FadingCardPanel;
import com.crashlytics.swing.PreventInteractionsPane;
import com.crashlytics.swing.ota.DistributionsPanel;
import com.crashlytics.swing.ota.DistributionsPanelListener;
import com.crashlytics.swing.ota.DistributionsTableDistributionItem;
import com.crashlytics.swing.ota.DistributionsTableItem;
import com.crashlytics.swing.ota.DistributionsTableVersionHeaderItem;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.controller.beta.BetaController;
import com.crashlytics.util.FunctionalUtil;
import com.google.common.base.Optional;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BetaPane implements AppPane, BetaController.BetaListener {

  public static final String DISTRIBUTIONS = "DISTRIBUTIONS";

  private DistributionsPanel _distributionsPanel;

  private ErrorPanelContainer _distributionsErrorPanelContainer;

  private final Component _preventInteractionsPane = new PreventInteractionsPane();

  private final BetaController _betaController;
  private App _app;

  public BetaPane(BetaController betaController, App app) {
    _app = app;
    _betaController = betaController;

    _distributionsPanel = new DistributionsPanel();
    _distributionsPanel.addDistributionsPanelListener(new DistributionsPanelListener() {
      @Override
      public void distributionDropSuccess(File distributionFile) {
        _betaController.onApkSelected(_app, distributionFile);
      }

      @Override
      public void distributionDropFailure(String exception) {
        _betaController.onError(Optional.of(exception));
      }

      @Override
      public void releaseSummarySelected(ReleaseSummary releaseSummary) {
        _betaController.onReleaseSummarySelected(releaseSummary);
      }

      @Override
      public void uploadApkUploadClicked() {
        _betaController.onApkUploading();
      }
    });

    _distributionsErrorPanelContainer = new ErrorPanelContainer(_distributionsPanel);
  }

  public void addTo(IssuesPage page, FadingCardPanel issueCardContainer) {
    final IssuesPage finalPage = page;
    issueCardContainer.add(getContainer(), DISTRIBUTIONS);
    issueCardContainer.addFadingCardLayoutListener(new FadingCardPanel.FadingCardLayoutListener() {
      @Override
      public void animationStarting(String currentName, String pendingName) {
        // Animations are paused while the distributions card is fading in and resumed only once it
        // is fully shown.
        if (DISTRIBUTIONS.equals(pendingName)) {
          _distributionsPanel.pauseAnimations();
        }
      }

      @Override
      public void animationComplete(String prevName, String currentName) {
        if (DISTRIBUTIONS.equals(currentName)) {
          _distributionsPanel.resumeAnimations();
          // Hiding is blocked while distributions are on screen and allowed again on any other
          // card.
          finalPage.setAllowHiding(false);
        } else {
          finalPage.setAllowHiding(true);
        }
      }
    });
  }

  public Component getContainer() {
    return _distributionsErrorPanelContainer;
  }

  @Override
  public void dispose() {
    _distributionsErrorPanelContainer.dispose();
  }

  @Override
  public void paneShown(App app) {
    // Keeps the app current so later APK drops are attributed to the app shown, not the one given
    // at construction.
    _app = app;
    _betaController.onBetaPaneShown(this, app);
  }

  @Override
  public void paneHidden() {
    _betaController.onBetaPaneHidden();
  }

  @Override
  public void setHandlingDropUiState(boolean handlingDrop) {
    _distributionsPanel.displayDropHandlingState(handlingDrop);
    _preventInteractionsPane.setVisible(handlingDrop);
    // The overlay is shown or hidden before the controller is told, so it can place a component
    // already in the right state.
    _betaController.onHandlingDropUiStateChanged(_preventInteractionsPane, handlingDrop);
  }

  @Override
  public void showApkError(Throwable error) {
    DeveloperTools.logE("Failed to display a file chooser for APK upload", error);
    _distributionsErrorPanelContainer.showErrorText(TextResource.IssuesPage_noApkUpload);
  }

  @Override
  public void distributionsUpdated(Iterable<ReleaseSummary> releaseSummaries) {
    // A null list clears the table rather than leaving old rows.
    _distributionsPanel.setObjects(releaseSummaries == null
        ? new ArrayList<DistributionsTableItem>()
        : collectDistributionsTableItems(releaseSummaries));
  }

  @Override
  public void showError(Optional<String> message) {

    if (message.isPresent()) {
      // Absent messages are ignored; present ones appear after 500 ms.
      _distributionsErrorPanelContainer.showErrorTextDelayed(message.get(), 500L, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Comparator to sort ReleaseSummary items(Distributions) based on the build
   * version, descending (i.e. 10, 10, 9, 8, 7, 7, 7, 3)
   */
  private static Comparator<ReleaseSummary> buildVersionSort = new Comparator<ReleaseSummary>() {
    @Override
    public int compare(ReleaseSummary rs1, ReleaseSummary rs2) {
      // Subtraction gives descending order; e.g. 7 and 10 yields 3, putting 10 first. Very distant
      // values could overflow int.
      return rs2.buildVersionAsInt - rs1.buildVersionAsInt;
    }
  };

  /**
   * Comparator to sort Version groupings based on the contained ReleaseSummary
   * build versions, descending. Assumes the list of ReleaseSummaries is ordered
   * already with {@link #buildVersionSort}. Simply takes the first release
   * summary in each grouping and compares those.
   */
  private static Comparator<Map.Entry<String, List<ReleaseSummary>>> containedBuildVersionSort =
      new Comparator<Map.Entry<String, List<ReleaseSummary>>>() {
        @Override
        public int compare(Map.Entry<String, List<ReleaseSummary>> e1, Map.Entry<String, List<ReleaseSummary>> e2) {
          // Relies on every group being non-empty and already sorted descending, so element 0 is
          // its highest build.
          return e2.getValue().get(0).buildVersionAsInt - e1.getValue().get(0).buildVersionAsInt;
        }
      };

  private static FunctionalUtil.Grouper<ReleaseSummary, String> releaseSummaryDisplayNameGrouper =
      new FunctionalUtil.Grouper<ReleaseSummary, String>() {
        @Override
        public String group(ReleaseSummary element) {
          return element.displayVersion;
        }
      };

  /**
   * Given a list of release summaries, will group them, sort and flatten to a
   * list of TableItem rows for the table. Items are grouped by display version
   * with a header row, followed by each of the distributions(release summaries)
   * in descending buildVersion order. Groupings are sorted relative to the
   * contained buildVersion of each item too.
   * 
   * @return list of TableItem rows
   */
  private static List<DistributionsTableItem> collectDistributionsTableItems(
      Iterable<ReleaseSummary> releaseSummaries) {
    // Group the releaseSummaries by display version
    Map<String, List<ReleaseSummary>> releaseSummariesByDisplayName =
        FunctionalUtil.groupBy(releaseSummaryDisplayNameGrouper, releaseSummaries);
    // Sort the summaries
    releaseSummariesByDisplayName = FunctionalUtil.sortValues(buildVersionSort, releaseSummariesByDisplayName);
    // Get the grouped entries
    List<Map.Entry<String, List<ReleaseSummary>>> entries =
        new ArrayList<Map.Entry<String, List<ReleaseSummary>>>(releaseSummariesByDisplayName.entrySet());
    // Sort the entries
    Collections.sort(entries, containedBuildVersionSort);
    // Flatten to row items
    return flattenToDistributionsTableRows(entries);
  }

  /**
   * Assuming distributions are already grouped by version name and sorted by
   * buildVersionAsInt with keys of version name, assembles a list of
   * TableItems. A header item is added and followed by each of the contained
   * distributions
   * 
   * @return list of TableItem rows
   */
  private static List<DistributionsTableItem> flattenToDistributionsTableRows(
      List<Map.Entry<String, List<ReleaseSummary>>> sortedItems) {
    List<DistributionsTableItem> rows = new ArrayList<DistributionsTableItem>();

    for (Map.Entry<String, List<ReleaseSummary>> entry : sortedItems) {
      // Each group emits one header row followed by its distributions; e.g. two groups of 2 and 1
      // give 5 rows.
      rows.add(new DistributionsTableVersionHeaderItem(entry.getKey()));
      for (ReleaseSummary releaseSummary : entry.getValue()) {
        rows.add(new DistributionsTableDistributionItem(releaseSummary));
      }
    }

    return rows;
  }
}
