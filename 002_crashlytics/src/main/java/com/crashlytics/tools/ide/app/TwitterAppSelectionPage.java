/*
 * Shows a wizard page listing the user's Twitter apps and moves on with the details of the chosen
 * one. The constructor starts a background fetch of the app list and builds a single-column table
 * drawn by TwitterAppRenderer. Next stays disabled until a row is selected. render fills the table
 * with rows that have no icon yet, requests each icon asynchronously, and swaps a row in once its
 * icon arrives. Clicking Next fetches the selected app's details in the background and asks the
 * NextPageProvider for the page to slide to. An AuthenticationException from either fetch opens
 * the login page instead.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.TwitterApp;
import com.crashlytics.api.TwitterAppDetail;
import com.crashlytics.swing.CrashlyticsJTable;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.kit.TwitterAppRenderer;
import com.crashlytics.swing.kit.TwitterAppRenderer.RenderableTwitterApp;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.SwingCallback;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Image;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Page to choose a Twitter app to associate this kit with.
 */
public class TwitterAppSelectionPage extends AppPage.BackButtonAppPage {

    /**
     * The renderer reads this color back through table.getSelectionBackground() when painting
     * selected rows.
     */
    private static final Color TABLE_SELECTION_COLOR = UiUtils.TWITTER_COLOR_DARK;
    private static final int TABLE_WIDTH = 265;
    /**
     * Icons are scaled to this square size. With the renderer's 47 px rows, that centers each icon
     * 8 px from the top.
     */
    private static final int ICON_SIZE = 31;

    private final NextPageProvider _nextPageProvider;
    private final CrashlyticsJTable _table;
    private final TwitterAppRenderer _appRenderer;
    private final DataService _iconService;
    /**
     * Set when a row is selected, including the first-row selection made by render, and read when
     * Next is clicked.
     */
    private TwitterApp _currentSelectedApp;

    public static final String ID = "TwitterAppSelection";

    public TwitterAppSelectionPage(AppPage backPage,
                                   NextPageProvider nextPageProvider,
                                   AndroidIde ide) {
        super(backPage, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON,
                                       AppPage.PageConfig.NEXT_BUTTON,
                                       AppPage.PageConfig.SMALL_RIBBON));

        // Next is enabled only once a row is selected, which also sets _currentSelectedApp.
        setNextEnabled(false);
        setTitleText("Select your\n Twitter App.");

        _nextPageProvider = nextPageProvider;
        // Fetches the app list away from the UI thread; the worker's done() then runs on the event
        // dispatch thread and calls render.
        new PopulateAppsWorker().execute();

        _iconService = ide.getDataService();
        _appRenderer = new TwitterAppRenderer(TABLE_WIDTH, 47);
        // The table starts with an empty model, which render replaces once the apps arrive.
        _table =
                 CrashlyticsJTable
                                  .createSingleColumnTable(Collections
                                                                     .<TwitterAppRenderer.RenderableTwitterApp> emptyList(),
                                                          _appRenderer,
                                                          TABLE_WIDTH);
        _table.setSelectionBackground(TABLE_SELECTION_COLOR);

        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                // Skips the intermediate events fired while a selection is still changing, so
                // handling runs once per settled selection.
                if (!event.getValueIsAdjusting()) {
                    // Column 0 of the model holds RenderableTwitterApp values; only the wrapped
                    // TwitterApp is passed on.
                    RenderableTwitterApp item =
                                                (RenderableTwitterApp) _table
                                                                             .getModel()
                                                                             .getValueAt(_table.getSelectedRow(),
                                                                                         0);
                    handleTwitterAppItemSelected(item.twitterApp);
                }
            }
        });

        _table.setBounds(19, 115, 284, 324);
        add(_table.addToScrollPane());
    }

    private void handleTwitterAppItemSelected(TwitterApp item) {
        _currentSelectedApp = item;
        setNextEnabled(true);
    }

    /**
     * Replaces the table model, so it is run from PopulateAppsWorker.done() on the event dispatch
     * thread.
     */
    private void render(List<TwitterApp> twitterApps) {

        List<RenderableTwitterApp> items = new LinkedList<RenderableTwitterApp>();
        int pos = 0;
        for (final TwitterApp twitterApp : twitterApps) {
            // Copies the loop index into a final variable so the icon callback can write back to
            // this row's position.
            final int currentPosition = pos;
            RenderableTwitterApp tableRow =
                                            new RenderableTwitterApp(twitterApp,
                                                                     Optional
                                                                             .<Icon> absent());
            // icons load asynchronously and replace the row once available
            _iconService
                        .getIcon(twitterApp.clientApplicationImageUrl,
                                 SwingCallback.from(new Callback<Image>() {
                                     @Override
                                     public void call(Image icon) {
                                         // A null image leaves the icon-less row in place.
                                         if (icon != null) {
                                             Optional<Icon> scaledIcon =
                                                                         Optional
                                                                                 .<Icon> of(new ImageIcon(icon.getScaledInstance(ICON_SIZE,
                                                                                                                                 ICON_SIZE,
                                                                                                                                 Image.SCALE_DEFAULT)));
                                             // Writing a new value at (currentPosition, 0) makes
                                             // the table draw the row again, now with the icon;
                                             // the row keeps the same TwitterApp.
                                             _table.getModel()
                                                   .setValueAt(new RenderableTwitterApp(twitterApp,
                                                                                        scaledIcon),
                                                               currentPosition,
                                                               0);
                                         }
                                     }
                                 }));

            items.add(tableRow);
            pos++;
        }

        // The table is given rows without icons first, and each row is sized to the preferred
        // height the renderer reports.
        _table.setModel(CrashlyticsJTable.getSingleColumnTableModel(items));
        _table.setRowsToPreferredHeights();
        _table.revalidate();

        // Selecting row 0 fires the selection listener, which enables Next. An empty list leaves
        // Next disabled.
        if (!twitterApps.isEmpty()) {
            _currentSelectedApp = twitterApps.get(0);
            _table.setRowSelectionInterval(0, 0);
        }
    }

    private class PopulateAppsWorker
                                     extends
                                     SwingWorker<Optional<List<TwitterApp>>, Optional<List<TwitterApp>>> {

        @Override
        protected Optional<List<TwitterApp>> doInBackground() throws Exception {
            // Runs on a SwingWorker background thread. An absent result means the list could not
            // be read.
            return DeveloperTools.getWebApi().getTwitterApps();
        }

        @Override
        protected void done() {
            try {
                Optional<List<TwitterApp>> twitterApps = get();
                // An absent result is logged with a new RuntimeException attached, and the table
                // stays empty.
                if (!twitterApps.isPresent()) {
                    DeveloperTools.logW("Crashlytics failed to retrieve and parse twitter apps.",
                                        new RuntimeException());
                } else {
                    render(twitterApps.get());
                }
            } catch (InterruptedException e) {
                DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
            } catch (ExecutionException e) {
                // get() wraps any exception from doInBackground in ExecutionException. An
                // AuthenticationException cause opens the login page; any other cause is only
                // logged.
                if (e.getCause() instanceof AuthenticationException) {
                    showLoginPage(TwitterAppSelectionPage.this);
                } else {
                    DeveloperTools.logW("Crashlytics encountered an exception while retrieving twitter apps.",
                                        e);
                }
            }
        }
    }

    @Override
    public void onClickNext() {
        // Each click starts a new worker with the app selected at that moment. The worker keeps
        // its own reference, so selection changes after the click do not affect it.
        new OnClickNextWorker(_currentSelectedApp).execute();
    }

    private class OnClickNextWorker
                                    extends
                                    SwingWorker<Optional<TwitterAppDetail>, Optional<TwitterAppDetail>> {
        private final TwitterApp _selectedApp;

        public OnClickNextWorker(TwitterApp selectedApp) {
            _selectedApp = selectedApp;
        }

        @Override
        protected Optional<TwitterAppDetail> doInBackground() throws Exception {
            return DeveloperTools.getWebApi().getTwitterAppDetail(_selectedApp);
        }

        @Override
        protected void done() {
            try {
                Optional<TwitterAppDetail> twitterAppDetail = get();
                if (!twitterAppDetail.isPresent()) {
                    DeveloperTools.logW("Crashlytics failed to retrieve and parse twitter app.",
                                        new RuntimeException());
                } else {
                    // The provider builds the next page from the current window, this page as its
                    // parent, and the fetched details.
                    AppPage nextPage =
                                       _nextPageProvider.getPage(getCrashlyticsWindow(),
                                                                 TwitterAppSelectionPage.this,
                                                                 twitterAppDetail.get());
                    showPage(nextPage, PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
                }
            } catch (InterruptedException e) {
                DeveloperTools.logW("Crashlytics encountered an Interruption.", e);
            } catch (ExecutionException e) {
                // Authentication is handled the same way as in PopulateAppsWorker; any other
                // failure is logged and the page stays where it is.
                if (e.getCause() instanceof AuthenticationException) {
                    showLoginPage(TwitterAppSelectionPage.this);
                } else {
                    DeveloperTools.logW("Crashlytics encountered an exception while retrieving twitter app detail.",
                                        e);
                }
            }
        }
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    /**
     * Supplies the page shown after the details of the selected app have been fetched; it is
     * called once for each successful Next.
     */
    public interface NextPageProvider {
        AppPage getPage(AppWindow currentWindow, AppPage parent, TwitterAppDetail twitterAppDetail);
    }
}
