/*
 * Displays the over-the-air distribution status of one app release and keeps it current while the
 * page is visible. The constructor places the app header, a DistributionStatusPanel and the
 * signed-in user's avatar, name and organization at fixed pixel positions. onShow starts a
 * single-thread scheduled poll that fetches the release from the web API right away and then every
 * two minutes. Each non-null result is passed to the status panel on the Swing event thread.
 * onHide cancels the poll, and dispose shuts the executor down. goBack returns to an issues page,
 * and showAddTesters flips to the tester selection page.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.Release;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.ota.DistributionStatusPanel;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.IssuesPage;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows distribution status for the specified instance.
 */
public class OtaDistributionStatusPage extends AppPage {

    private static final int PADDING_X = 10;
    private static final int STATUS_PANEL_HEIGHT = 405;
    private static final int STATUS_PANEL_VERTICAL_OFFSET = 80;
    /**
     * Two minutes in milliseconds, which is 120000, used as the fixed polling period.
     */
    private static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    private final App _app;
    private final AppRelease _appRelease;
    private final DistributionStatusPanel _statusPanel;
    private final AppIconNameLabel _appIconNameLabel;
    private final IssuesPage _issuesPage;
    private final Optional<IdeProject> _project;
    private final User _user;

    // Release details are reloaded periodically while the page is shown
    private final ScheduledExecutorService _pollingExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null only while a poll is scheduled; both startPolling and stopPolling are synchronized
     * on the page and check it, so repeated onShow calls never schedule a second poll.
     */
    private ScheduledFuture<?> _maybePollingFuture;

    /**
     * Catches every Exception so that a failed load does not end the schedule, because
     * scheduleAtFixedRate suppresses all later runs once a run throws.
     */
    private final Runnable _loadReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                loadRelease();
                DeveloperTools.logD("Crashlytics finished loading release details.");
            } catch (Exception e) {
                DeveloperTools.logE("Crashlytics failed to load release details.", e);
            }
        }
    };

    /**
     * Latest release fetched by the polling thread; it stays null until the first successful load.
     */
    private Release _release;

    public OtaDistributionStatusPage(IssuesPage issuesPage, AppWindow appWindow, App app, AppRelease appRelease,
            final Optional<IdeProject> project, User user) {
        // Passes an empty page configuration set.
        super(appWindow, OtaDistributionStatusPage.class.getSimpleName(), EnumSet.noneOf(PageConfig.class));

        _issuesPage = issuesPage;
        _app = app;
        _project = project;
        _user = user;
        _appRelease = appRelease;

        _appIconNameLabel = new AppIconNameLabel();
        _appIconNameLabel.setNameText(app.getName());
        _appIconNameLabel.setBundleIDText(app.getBundleIdForDisplay());

        if (!PluginProperties.isFabricEnabled()) {
            _appIconNameLabel.setLocation(-25, 0); // Overflow on this one because the icon has some whitespace
        }

        add(_appIconNameLabel);

        final Optional<URL> icon = app.getIconUrl();
        if (icon.isPresent()) {
            // The icon is requested only when the app has an icon URL; the callback writes the
            // image, sized to APP_ICON_SIZE, into the header label.
            getDataService().getIcon(icon.get(), new LabelUpdateCallback(_appIconNameLabel.getAppIconLabel(), UiConstants.APP_ICON_SIZE));
        }

        _statusPanel = new DistributionStatusPanel(this);
        // When Fabric is enabled the panel is offset 1 px and sized to APP_WIDTH_WITHOUT_BORDER;
        // otherwise it starts at x 0 and uses the page content width, both at y 80 and 405 px
        // tall.
        _statusPanel.setLocation(PluginProperties.isFabricEnabled() ? 1 : 0, STATUS_PANEL_VERTICAL_OFFSET);
        _statusPanel.setSize(PluginProperties.isFabricEnabled() ? UiConstants.APP_WIDTH_WITHOUT_BORDER : getContentWidth(), STATUS_PANEL_HEIGHT);
        add(_statusPanel);

        // Show the user and organization at the bottom
        final int imageSize = 30;
        final Dimension gravatarSize = new Dimension(imageSize, imageSize);
        final GravatarImageLabel gravatar = new GravatarImageLabel(user.getEmail(), imageSize);
        gravatar.setSize(gravatarSize);
        // The avatar sits 10 px from the left edge, at y 493.
        gravatar.setLocation(PADDING_X, 493);
        add(gravatar);

        final JLabel userNameLabel = new JLabel(user.getName());
        userNameLabel.setFont(UiConstants.FONT_ISSUE_SUBTITLE);
        userNameLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        // Name label x is 10 + 30 + 10 = 50, to the right of the 30 px avatar with padding on both
        // sides.
        userNameLabel.setLocation(PADDING_X + gravatar.getWidth() + PADDING_X, 495);
        userNameLabel.setSize(userNameLabel.getPreferredSize());
        add(userNameLabel);

        final JLabel orgNameLabel = new JLabel();
        orgNameLabel.setFont(UiConstants.FONT_ISSUE_SUBTITLE);
        orgNameLabel.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        // Organization line starts directly below the name label, at y 495 plus the name label's
        // height.
        orgNameLabel.setLocation(userNameLabel.getX(), 495 + userNameLabel.getBounds().height);
        orgNameLabel.setSize(orgNameLabel.getPreferredSize());
        orgNameLabel.setText(app.getOrganization().getName());
        // The first setSize ran while the label was still empty; this second one resizes it to fit
        // the organization name.
        orgNameLabel.setSize(orgNameLabel.getPreferredSize());
        add(orgNameLabel);
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    public void goBack() {
        // Null when this page was opened after a finished distribution (OtaReleaseNotesPage passes
        // null), so a fresh issues page is built with its distributions tab selected.
        IssuesPage issuesPage = _issuesPage;
        if (issuesPage == null) {
            issuesPage = new IssuesPage(getCrashlyticsWindow(), Optional.of(_app), _project, _user);
            issuesPage.selectDistributionsTab();
        }

        // Slides in reverse so the movement reads as going back.
        showPage(issuesPage, PageAnimator.Type.SLIDE, PageAnimator.Direction.REVERSED);
    }

    public void showAddTesters() {
        showPage(new OtaPeoplePage(this, _app, _appRelease, null, _project, _user), PageAnimator.Type.FLIP,
                PageAnimator.Direction.NORMAL);
    }

    public App getApp() {
        return _app;
    }

    @Override
    protected void onShow() {
        // Polling begins each time the page is shown and is matched by stopPolling in onHide.
        super.onShow();

        startPolling();
    }

    @Override
    public void onHide() {
        super.onHide();

        stopPolling();
    }

    @Override
    protected void dispose() {
        // Already queued or running loads may finish, but no new runs start after shutdown.
        _pollingExecutor.shutdown();
    }

    private synchronized void startPolling() {
        if (_maybePollingFuture == null) {
            // Initial delay 0 loads at once; later runs start every 120000 ms measured from the
            // previous start.
            _maybePollingFuture = _pollingExecutor.scheduleAtFixedRate(_loadReleaseRunnable, // starting now, repeating every poll interval
                    0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
            DeveloperTools.logD("Crashlytics has scheduled release details updates.");
        }
    }

    private synchronized void stopPolling() {
        if (_maybePollingFuture != null) {
            // cancel(false) lets a load that is already in progress complete; clearing the field
            // lets the next onShow schedule a poll again.
            _maybePollingFuture.cancel(false);
            _maybePollingFuture = null;
            DeveloperTools.logD("Crashlytics has unscheduled release details updates.");
        }
    }

    private void loadRelease() {
        try {
            final String apiKey = _app.getOrganization().getApiKey();
            // The release is looked up by the organization's API key and build secret plus the
            // display and build versions, for the Android platform.
            _release = DeveloperTools.getWebApi().getRelease(apiKey, _app.getOrganization().getBuildSecret(),
                    _appRelease.displayVersion, _appRelease.buildVersion, WebApi.PLATFORM_ANDROID);

            if (_release != null) {
                // Copied to a final local so that the event-thread update uses this poll's value
                // even if the next poll replaces _release first.
                final Release release = _release;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        _statusPanel.setRelease(release);
                    }
                });
            }
        } catch (IOException e) {
            // The failure is only logged, so the next scheduled run tries again.
            DeveloperTools.logW("Unable to load testers", e);
        } catch (AuthenticationException e) {
            DeveloperTools.logW("Crashlytics authentication failed.", e);
            // An authentication failure sends the user to the login page, built for this project's
            // kit configuration.
            showLoginPage(getCrashlyticsWindow().getController().getCrashlyticsKitConfiguredProvider(_project));
        }
    }
}
