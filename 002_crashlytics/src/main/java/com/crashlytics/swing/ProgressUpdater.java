package com.crashlytics.swing;

import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;

import java.awt.Rectangle;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress callback that pushes each update onto the Swing event thread, showing the status text
 * and a bar that hides itself at 100%.
 */
public class ProgressUpdater implements Callback<Progress> {
    private final StatusPanel _statusPanel;
    private final JProgressBar _progressBar;

    /**
     * Creates a progress updater whose progress bar overlays the given button.
     *
     * @param nextButton Button to attach the progress bar to.
     * @param statusPanelWidth Maximum panel width.
     * @return the created progress updater.
     */
    public static ProgressUpdater createButtonOverlaidProgressUpdater(
        final JButton nextButton, final int statusPanelWidth) {
        // Puts the status panel 15 px below UiConstants.APP_HEIGHT with a height of 20.
        final Rectangle statusPanel = new Rectangle(0, UiConstants.APP_HEIGHT + 15,
            statusPanelWidth, UiConstants.DEFAULT_STATUS_PANEL_HEIGHT);

        // A 5 px high bar along the top edge of the button, as wide as the button; it takes the
        // button's bounds at call time and does not follow later moves.
        final Rectangle progressBar = new Rectangle(
            nextButton.getX(),
            nextButton.getY(),
            nextButton.getWidth(),
            UiConstants.PROGRESS_BAR_HEIGHT);

        return createProgressUpdater(statusPanel, progressBar);
    }

    /**
     * Creates a progress updater whose progress bar sits in the app footer.
     *
     * @param statusPanelWidth Maximum panel width.
     * @return the created progress updater.
     */
    public static ProgressUpdater createAppFooterProgressUpdater(final int statusPanelWidth) {
        final int progressBarHeight = UiConstants.PROGRESS_BAR_HEIGHT;

        final Rectangle statusPanel = new Rectangle(0, UiConstants.APP_HEIGHT + 15,
                statusPanelWidth, UiConstants.DEFAULT_STATUS_PANEL_HEIGHT);

        // Sits progressBarHeight above the panel's top minus its height; e.g. with APP_HEIGHT 400:
        // 415 - 20 - 5 = 390.
        final Rectangle progressBar = new Rectangle(
                0,
                statusPanel.y - statusPanel.height - progressBarHeight,
                statusPanelWidth,
                progressBarHeight);

        return createProgressUpdater(statusPanel, progressBar);
    }

    /**
     * Creates a progress updater
     *
     * @param statusPanelRectangle Bounds of the status panel.
     * @param progressBarRectangle Bounds of the progress bar.
     * @return the created progress updater.
     */
    public static ProgressUpdater createProgressUpdater(
        final Rectangle statusPanelRectangle, final Rectangle progressBarRectangle) {
        final StatusPanel statusPanel = new StatusPanel(statusPanelRectangle);

        final JProgressBar progressBar = new JProgressBar() {
            {
                setBounds(progressBarRectangle);
                // Hidden until the first progress update arrives.
                setVisible(false);
                setUI(new SimpleProgressBarUi());
            }
        };

        return new ProgressUpdater(statusPanel, progressBar);
    }

    /** Creates a callback whose function is empty. Useful if no progress updates are needed. */
    public static Callback<Progress> createEmptyProgressCallback() {
        return new Callback<Progress>() {
            @Override
            public void call(final Progress element) {
            }
        };
    }

    public ProgressUpdater(final StatusPanel statusPanel, final JProgressBar progressBar) {
        _statusPanel = statusPanel;
        _progressBar = progressBar;
    }

    @Override
    public void call(final Progress progress) {
        // Progress may be reported from any thread, while Swing components must only be touched on
        // the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                _statusPanel.setStatus(progress.message);
                _progressBar.setVisible(true);
                _progressBar.setValue(progress.percent);

                // Only exactly 100 finishes; a value above 100 leaves the bar showing.
                if (progress.percent == 100) {
                    _statusPanel.setStatus(progress.message);
                    // Clears the text just set and slides the panel out after 300 ms.
                    _statusPanel.hideAfter(300, TimeUnit.MILLISECONDS);
                    _progressBar.setVisible(false);
                }
            }
        });
    }

    public JComponent getProgressBar() {
        return _progressBar;
    }

    public JComponent getStatusBar() {
        return _statusPanel.getView();
    }

    public void hide() {
        _progressBar.setVisible(false);
        _statusPanel.hideAfter(0, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the status panel owns resources; the progress bar needs no teardown.
     */
    public void dispose() {
        _statusPanel.dispose();
    }
}
