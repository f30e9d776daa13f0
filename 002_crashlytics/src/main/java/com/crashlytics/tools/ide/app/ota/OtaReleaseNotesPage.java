/*
 * Final step of a distribution: the user edits the release notes, which are pre-filled from
 * existing notes, and then presses the Distribute button. onClickNext hides navigation, shows a
 * progress bar and starts two threads. The creator thread runs DoDistributionCallable, which
 * builds a DistributionController from the file, testers, groups and emails and uploads. It
 * reports progress through ProgressIndicator callbacks that are posted to the Swing event thread,
 * and it releases a latch when done. The completer thread waits on that latch for up to 20
 * minutes, reads the result, pauses one second and then posts DistributionUiFinalizer. The
 * finalizer flips to a new status page on success, or shakes this page and restores its controls
 * on failure.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.User;
import com.crashlytics.api.ota.DadsApiException;
import com.crashlytics.api.ota.DistributionController;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.CustomProgressBarUi;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.ErrorPanelContainer;
import com.crashlytics.swing.TransparentTextArea;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;

import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class OtaReleaseNotesPage extends AppPage.BackButtonAppPage {

    /**
     * Shown as a separate label only when Fabric is disabled; the Fabric header text already
     * carries "(optional)".
     */
    private static final String OPTIONAL_TEXT = "(optional)";
    private static final String RELEASE_NOTES_TEXT = PluginProperties.isFabricEnabled() ?
            "Release notes (optional)" : "RELEASE NOTES";
    private static final float TEXT_AREA_FONT_SIZE = 12f;

    private static final int PROGRESS_VALUE_MAX = 100;
    /**
     * Progress runs from 0 to 100; 50 of that is reported to the controller as the upload share
     * through getUploadPortionProgressValue.
     */
    private static final int PROGRESS_VALUE_UPLOAD_PORTION = 50;
    private static final int PADDING = PluginProperties.isFabricEnabled() ? UiConstants.APP_PADDING : 10;
    private static final int DISTRIBUTE_BUTTON_WIDTH = 70;
    private static final int TEXT_AREA_WIDTH = PluginProperties.isFabricEnabled() ? UiConstants.APP_CONTENTS_WIDTH_WIDE : 305;
    /**
     * With Fabric the text area fills the space between the header and footer separators, minus 1
     * px for the border; otherwise it is a fixed 360 px.
     */
    private static final int TEXT_AREA_HEIGHT = PluginProperties.isFabricEnabled() ?
            UiConstants.FOOTER_SEPARATOR_Y - UiConstants.HEADER_SEPARATOR_Y - 1 /* border*/: 360;

    private final App _app;
    private final AppRelease _appRelease;
    private final User _user;
    private JTextArea _releaseNotesArea;
    private JScrollPane _scrollPane;
    private JProgressBar _progressBar;
    private JLabel _progressLabel;
    private ErrorPanelContainer _errorPanelContainer;
    private final Optional<IdeProject> _project; // optional
    private final List<String> _testerIds;
    private final List<String> _groupIds;
    private final List<String> _invitationEmails;
    private final ReleaseNotes _releaseNotes; // pre-populate with existing notes
    private AppIconNameLabel _appIconNameLabel;
    /**
     * Distribution file handed to the controller when distributing.
     */
    private File _distributionFile;


    public OtaReleaseNotesPage(final AppPage backPage, App app, AppRelease appRelease,
            final File distributionFile, final List<String> testerIds,
            final List<String> groupIds, final List<String> invitationEmails,
            final ReleaseNotes releaseNotes, final Optional<IdeProject> project, User user) {

        // Requests both back and next buttons; the next button is relabelled as the Distribute
        // button further down.
        super(backPage, OtaReleaseNotesPage.class.getSimpleName(),
                EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON), true);

        _app = app;
        _project = project;
        _user = user;
        _appRelease = appRelease;
        _distributionFile = distributionFile;
        _testerIds = testerIds;
        _groupIds = groupIds;
        _invitationEmails = invitationEmails;
        _releaseNotes = releaseNotes;

        // then the progress label
        _progressLabel = new JLabel(null, null, SwingConstants.CENTER);
        // Without Fabric the width is the content width minus padding on both sides, for example
        // content width - 20 with the default 10 px padding.
        _progressLabel.setSize(PluginProperties.isFabricEnabled() ? UiConstants.APP_CONTENTS_WIDTH : getContentWidth() - PADDING * 2, 22);
        _progressLabel.setLocation(PADDING, 482);
        _progressLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        _progressLabel.setFont(UiConstants.PROGRESS_LABEL_FONT);

        add(_progressLabel);

        // then the progress bar below the label
        _progressBar = new JProgressBar(0, PROGRESS_VALUE_MAX);
        _progressBar.setSize(PluginProperties.isFabricEnabled() ? UiConstants.APP_CONTENTS_WIDTH : getContentWidth() - (PADDING * 2), 20);
        _progressBar.setLocation(PADDING, 500);
        // Hidden until showProgressUi(true) runs at the start of a distribution.
        _progressBar.setVisible(false);
        _progressBar.setIndeterminate(false);

        // need an ugly gradient background for the bar
        _progressBar.setUI(new CustomProgressBarUi());
        add(_progressBar);

        _appIconNameLabel = new AppIconNameLabel();
        add(_appIconNameLabel);

        // Empty placeholder icon so the label has an icon before any fetched image arrives.
        _appIconNameLabel.setAppIcon(new ImageIcon());
        final Optional<URL> icon = app.getIconUrl();
        if (icon.isPresent()) {
            _dataService.getIcon(icon.get(), new LabelUpdateCallback(_appIconNameLabel.getAppIconLabel(), UiConstants.APP_ICON_SIZE));
        }

        _appIconNameLabel.setNameText(app.getName());
        _appIconNameLabel.setBundleIDText(app.getBundleIdForDisplay());

        if (!PluginProperties.isFabricEnabled()) {
            _appIconNameLabel.setLocation(-25, 0); // Overflow on this one because the icon has some whitespace
        }

        // The header panel with the optional label
        final JPanel headerPanel = createHeaderPanel();
        headerPanel.setSize(305, 30);
        headerPanel.setLocation(PADDING, 80);
        add(headerPanel);

        if (PluginProperties.isFabricEnabled()) {
            // Top border to mirror the footer
            addSeparator(UiConstants.HEADER_SEPARATOR_Y);
        }

        _releaseNotesArea = new TransparentTextArea();
        // Pre-fills the editor with the existing notes' body, so releaseNotes must not be null.
        _releaseNotesArea.setText(_releaseNotes.getBody());
        _releaseNotesArea.setFocusable(true);
        _releaseNotesArea.setLineWrap(true);
        _releaseNotesArea.setWrapStyleWord(true);
        _releaseNotesArea.setEditable(true);
        _releaseNotesArea.setSize(_releaseNotesArea.getSize());
        // Keeps the current font family and style and only changes the size to 12 pt.
        _releaseNotesArea.setFont(_releaseNotesArea.getFont().deriveFont(TEXT_AREA_FONT_SIZE));
        if (PluginProperties.isFabricEnabled()) {
            _releaseNotesArea.setBorder(new EmptyBorder(10, 0, 0, 0));
        } else {
            _releaseNotesArea.setBorder(new EmptyBorder(10, 10, 10, 10));
        }

        _releaseNotesArea.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Focus is requested when the area joins a displayed hierarchy, so the user can
                // type at once.
                _releaseNotesArea.requestFocusInWindow();
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // no-op
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
                // no-op
            }
        });
        // custom scroll pane to get the dark theme
        _scrollPane = new CustomScrollPane(_releaseNotesArea);

        _scrollPane.setSize(TEXT_AREA_WIDTH, TEXT_AREA_HEIGHT);
        _scrollPane.setEnabled(true);
        _scrollPane.setFocusable(true);

        _scrollPane.setBackground(PluginProperties.isFabricEnabled() ? UiConstants.COLOR_TRANSPARENT : Color.BLACK);
        _scrollPane.setOpaque(false);
        _scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Wraps the scroll pane so distribution errors can be shown over the notes;
        // DoDistributionCallable uses it for DadsApiException messages.
        _errorPanelContainer = new ErrorPanelContainer(_scrollPane);
        // The text area is placed at y 108 with Fabric and at y 120 without.
        _errorPanelContainer.setLocation(PADDING,  PluginProperties.isFabricEnabled() ? 108 : 120);
        _errorPanelContainer.setSize(TEXT_AREA_WIDTH, TEXT_AREA_HEIGHT);
        add(_errorPanelContainer);

        if (PluginProperties.isFabricEnabled()) {

            addSeparator(UiConstants.FOOTER_SEPARATOR_Y);
        }

        getNextButton().setText(TextResource.OtaReleaseNotesPage_distributeButton);
        getNextButton().setSize(DISTRIBUTE_BUTTON_WIDTH, getNextButton().getHeight());
        // Moves the button left by 70 - 52 = 18 px so the widened button still lines up on the
        // right.
        getNextButton().setLocation(getNextButton().getX() - DISTRIBUTE_BUTTON_WIDTH + 52, getNextButton().getY());

    }

    @Override
    public boolean isInterruptable() {
        // The page reports itself as not interruptable.
        return false;
    }

    @Override
    protected void onClickNext() {
        // Clears any label text and bar value left from an earlier attempt before the progress UI
        // is shown again.
        resetProgressUi();
        showProgressUi(true);
        // Notes are read on the event thread before the work moves to the background threads.
        final String releaseNotes = _releaseNotesArea.getText();

        final String format = "text";
        final ReleaseNotes rNotes = new ReleaseNotes(format, releaseNotes);
        // Count of 1; DoDistributionCallable counts it down in a finally block, so it is released
        // on success, on a DadsApiException and on any other Exception.
        final CountDownLatch completionLatch = new CountDownLatch(1);
        final FutureTask<Boolean> completionTask = new FutureTask<Boolean>(new DoDistributionCallable(rNotes,
                completionLatch));
        // The upload runs on its own thread, wrapped in a FutureTask so the completer can later
        // read the Boolean result.
        final Thread futureTaskThread = new Thread(completionTask, "Crashlytics Distribution Creator");
        futureTaskThread.start();
        final Thread completionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean completedSuccessfully = false;
                // the creator thread counts down upon success or failure, this one waits for it with a timeout
                try {
                    // Waits at most 20 minutes. The result is only fetched once the latch was
                    // released, so a timeout counts as a failure.
                    boolean completed = completionLatch.await(20, TimeUnit.MINUTES);
                    // Short-circuit: get() is called only when the latch was released, so a
                    // timeout counts as failure without blocking on the task.
                    boolean success = completed && completionTask.get();
                    DeveloperTools.logD("completed: " + completed + " success: " + success);
                    completedSuccessfully = success;
                    // This pause runs after both successful and failed results, but not when an
                    // exception skips it.
                    Thread.sleep(1000); // Let the user see the progress was finished before moving on
                } catch (Exception e) {
                    // We did not receive a result for some reason.
                    DeveloperTools.logE("Crashlytics was not able to create or update the distribution.", e);
                } finally {
                    // Runs in finally so the UI is always restored or advanced;
                    // completedSuccessfully stays false when an exception was thrown.
                    SwingUtilities.invokeLater(new DistributionUiFinalizer(completedSuccessfully));
                }
            }
        }, "Crashlytics Distribution Completer");
        completionThread.start();
    }

    /**
     * Builds a horizontal row with the title label and a 10 px gap, plus the grey optional label
     * when Fabric is disabled.
     */
    private JPanel createHeaderPanel() {
        JLabel releaseNotesLabel = new JLabel(RELEASE_NOTES_TEXT);
        releaseNotesLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        releaseNotesLabel.setFont(
                PluginProperties.isFabricEnabled() ? UiConstants.FONT_DEFAULT : UiConstants.RELEASE_NOTES_LABEL_FONT);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setOpaque(false);
        panel.add(releaseNotesLabel);
        panel.add(Box.createHorizontalStrut(10));

        if (!PluginProperties.isFabricEnabled()) {
            final JLabel optionalLabel = new JLabel(OPTIONAL_TEXT);
            optionalLabel.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
            optionalLabel.setFont(UiConstants.OPTIONAL_LABEL_FONT);
            panel.add(optionalLabel);
        }

        return panel;
    }

    private void resetProgressUi() {
        _progressLabel.setText("");
        _progressBar.setValue(0);
    }

    /**
     * true hides and disables back and next, disables the notes editor and shows the progress
     * label and bar; false reverses all of these.
     */
    private void showProgressUi(boolean showProgress) {
        setNextEnabled(!showProgress);
        getNextButton().setVisible(!showProgress);
        setBackEnabled(!showProgress);
        getBackButton().setVisible(!showProgress);
        _releaseNotesArea.setEnabled(!showProgress);
        _progressLabel.setVisible(showProgress);
        _progressBar.setVisible(showProgress);
    }

    /**
     * Runs on the creator thread; as the controller's ProgressIndicator it receives progress
     * callbacks and forwards them to Swing.
     */
    private class DoDistributionCallable
            implements Callable<Boolean>, DistributionController.ProgressIndicator {

        private final ReleaseNotes _releaseNotes;
        private final String _apiKey;
        private final String _apiSecret;
        private final CountDownLatch _completedLatch;
        /**
         * Running total of the increments, built up only through incrementProgressValue.
         */
        private int _localProgressValue = 0;

        public DoDistributionCallable(ReleaseNotes notes, final CountDownLatch completedLatch) {
            // Credentials are read when the callable is created in onClickNext, before the creator
            // thread starts.
            _apiKey = _app.getOrganization().getApiKey();
            _apiSecret = _app.getOrganization().getBuildSecret();
            _releaseNotes = notes;
            _completedLatch = completedLatch;
        }

        @Override
        public Boolean call() throws Exception {
            boolean success = false;
            try {
                // The controller receives PROGRESS_VALUE_MAX as its progress scale, plus the
                // notes, file, recipients and this indicator.
                success = new DistributionController.Builder(DeveloperTools.getWebApi(), _apiKey, _apiSecret,
                        _appRelease, PROGRESS_VALUE_MAX)
                        .setReleaseNotes(_releaseNotes)
                        .setDistributionFile(_distributionFile)
                        .setTesterIds(_testerIds)
                        .setEmails(_invitationEmails)
                        .setGroupIds(_groupIds)
                        .setProgressIndicator(this)
                        .build()
                        .uploadDistribution();
            } catch (DadsApiException e) {
                // Shows the API error text in the error panel after a 500 ms delay; success stays
                // false, so the page later shakes.
                _errorPanelContainer.showErrorTextDelayed(e.getMessage(), 500, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                DeveloperTools.logE("Crashlytics failed to create a distribution.", e);
            } finally {
                DeveloperTools.logD("Signalling distribution completion.");
                // Counted down before call returns, so the completer thread wakes on every
                // outcome.
                _completedLatch.countDown();
            }
            return success;
        }

        @Override
        public void incrementProgressValue(int amount) {
            // For example, increments of 30 and then 20 move the bar to 50.
            _localProgressValue += amount;
            setProgressValue(_localProgressValue);
        }

        @Override
        public int getMaxProgressValue() {
            return PROGRESS_VALUE_MAX;
        }

        @Override
        public int getUploadPortionProgressValue() {
            return PROGRESS_VALUE_UPLOAD_PORTION;
        }

        @Override
        public void setProgressMessage(final String message) {
            // Callbacks arrive on the creator thread, so label updates are posted to the event
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _progressLabel.setText(message);
                }
            });
        }

        @Override
        public void setProgressValue(final int value) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _progressBar.setValue(value);
                    _progressBar.repaint();
                }
            });
        }
    }

    /**
     * Posted to the event thread by the completer thread to end the distribution flow.
     */
    class DistributionUiFinalizer implements Runnable {
        private boolean _success;

        public DistributionUiFinalizer(boolean success) {
            _success = success;
        }

        @Override
        public void run() {
            DeveloperTools.logD("Success: " + _success);
            if (_success) {
                // Passes no issues page, so the status page's goBack builds a fresh one on the
                // distributions tab.
                showPage(new OtaDistributionStatusPage(null, getCrashlyticsWindow(), _app, _appRelease, _project, _user),
                        PageAnimator.Type.FLIP, PageAnimator.Direction.NORMAL);
            } else {
                // On failure the page shakes and its controls come back with the typed notes kept,
                // so the user can retry.
                showPage(OtaReleaseNotesPage.this, PageAnimator.Type.SHAKE, PageAnimator.Direction.NORMAL);
                showProgressUi(false);
            }
        }
    }
}
