/*
 * Slides an app list open and closed above a sibling panel inside a shared parent. When no list is
 * shown, onAppSwitchPressed builds an app table and a count label, then starts the open animator.
 * That animator's begin callback assembles the container, and each tick grows it while shrinking
 * the sibling and pushing it down. When a list is shown, the call starts the close animator, which
 * reverses the sizes and removes the container at the end.
 */
package com.crashlytics.swing;

import com.crashlytics.api.App;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.tools.ide.app.AppOrgTable;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

public class AppSelector {

    private final int _height;
    private final int _siblingPanelYPosition;
    private final int _appListYPosition;

    /**
     * These constants are fixed once, when the class loads, from the PluginProperties flag.
     */
    private static final ImageIcon CONTROL_PLUS = Resources.createIcon(PluginProperties.isFabricEnabled() ? "resources/controls/control.button.plus.normal.png"
            : "resources/controls/control.button.plus.hover.png");
    private static final Color BUTTON_FOREGROUND = PluginProperties.isFabricEnabled() ? UIConstantsLabs.BUTTON_NORMAL_COLOR
            : UiConstants.COLOR_TEXT_PRIMARY;
    private static final BufferedImage DARK_APP_SELECTOR_BG = Resources.createImage("resources/Backgrounds/background.window.center.dark.png");
    private static final int BORDER_PADDING = PluginProperties.isFabricEnabled() ? UiConstants.APP_PADDING : 10;

    private JComponent _appViewContainer;
    private JComponent _scrollableAppView;
    private JLabel _appsCountLabel;
    private JButton _newAppButton;

    private final AppSelectorListener _appSelectorListener;
    private final DataService _dataService;
    private final JPanel _parentPanel;
    private final JPanel _siblingPanel;

    /**
     * height is the full travel of the slide, siblingPanelYPosition is the top edge where both
     * panels start, and appListYPosition is the table's offset inside the container.
     */
    public AppSelector(AppSelectorListener appSelectorListener, DataService dataService, JPanel parentPanel, JPanel siblingPanel, int height, int siblingPanelYPosition, int appListYPosition) {
        _parentPanel = parentPanel;
        _siblingPanel = siblingPanel;
        _height = height;
        _siblingPanelYPosition = siblingPanelYPosition;
        _appSelectorListener = appSelectorListener;
        _appListYPosition = appListYPosition;
        _dataService = dataService;
        _newAppButton = TextButtonFactory.create(TextResource.IssuesPage_newApp, CONTROL_PLUS);
        _newAppButton.setFont(PluginProperties.isFabricEnabled() ? UiConstants.FONT_DEFAULT : UiConstants.FONT_ISSUE_SUBTITLE);
        _newAppButton.setForeground(BUTTON_FOREGROUND);
        _newAppButton.setSize(_newAppButton.getPreferredSize());
        // Recolors the button while it is armed, that is pressed with the pointer over it; when
        // the PluginProperties flag is set, both states use the same color.
        _newAppButton.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (_newAppButton.getModel().isArmed()) {
                    _newAppButton.setForeground(PluginProperties.isFabricEnabled() ? BUTTON_FOREGROUND : UiConstants.COLOR_TEXT_SECONDARY);
                } else {
                    _newAppButton.setForeground(BUTTON_FOREGROUND);
                }
            }
        });
        _newAppButton.getModel().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                _appSelectorListener.onNewAppRequested();
            }

        });
    }

    /**
     * Field initializers run before the constructor body, but these callbacks only read other
     * fields once the animator runs, after onAppSwitchPressed has set the table and count label.
     */
    Animator _appViewOpenAnimator = new Animator.Builder()
            .addTarget(new TimingTargetAdapter() {
                @Override
                public void begin(Animator source) {
                    // actually create the app view
                    _appViewContainer = new JPanel() {
                        {
                            if (PluginProperties.isFabricEnabled()) {
                                setOpaque(false);
                            }
                        }

                        @Override
                        public void paintComponent(Graphics g) {
                            if (!PluginProperties.isFabricEnabled()) {
                                g.drawImage(DARK_APP_SELECTOR_BG, 0, 0, DARK_APP_SELECTOR_BG.getWidth(), DARK_APP_SELECTOR_BG.getHeight(), null);
                            }
                            super.paintComponent(g);
                        }
                    };

                    _parentPanel.add(_appViewContainer);

                    _appViewContainer.setLayout(null);
                    _appViewContainer.add(_scrollableAppView);

                    _appsCountLabel.setSize(_appsCountLabel.getPreferredSize());
                    _appsCountLabel.setLocation(BORDER_PADDING, 6);
                    _appViewContainer.add(_appsCountLabel);

                    _newAppButton.setLocation(_parentPanel.getWidth() - _newAppButton.getPreferredSize().width - BORDER_PADDING, 8);
                    _appViewContainer.add(_newAppButton);

                    _scrollableAppView.setSize(_siblingPanel.getWidth(), _height - _appListYPosition);
                    _scrollableAppView.setLocation(0, _appListYPosition);
                    
                    // With the PluginProperties flag set, the container is 2 pixels narrower and
                    // shifted 1 pixel right, leaving a one-pixel margin on each side.
                    _appViewContainer.setSize(PluginProperties.isFabricEnabled() ? _siblingPanel.getWidth() - 2 : _siblingPanel.getWidth(), 0);
                    _appViewContainer.setLocation(PluginProperties.isFabricEnabled() ? 1 : 0, _siblingPanelYPosition);
                    _appViewContainer.setBackground(UiConstants.COLOR_TRANSPARENT);

                    _siblingPanel.setLocation(0, _siblingPanelYPosition);

                    _scrollableAppView.revalidate();
                    _siblingPanel.revalidate();
                }

                @Override
                public void timingEvent(Animator source, double fraction) {
                    // Example: with height 400 and fraction 0.25, the list is 100 tall, the
                    // sibling is 300 tall and placed 100 below siblingPanelYPosition. The two
                    // heights always sum to height.
                    Dimension appListDim = new Dimension(_siblingPanel.getWidth(), (int) (_height * fraction));
                    _appViewContainer.setSize(appListDim);

                    Dimension slideDim = new Dimension(_siblingPanel.getWidth(), _height - (int) (_height * fraction));
                    _siblingPanel.setSize(slideDim);
                    _siblingPanel.setLocation(0, _siblingPanelYPosition + appListDim.height);

                    _parentPanel.repaint();
                }
            }).setDuration(500, TimeUnit.MILLISECONDS)
            .setInterpolator(new AccelerationInterpolator(0.92f, 0.07f)).build();

    /**
     * Mirrors the open animator with linear timing. At the end it removes the container and nulls
     * the field, which onAppSwitchPressed checks to tell that the list is closed.
     */
    Animator _appViewCloseAnimator = new Animator.Builder().addTarget(new TimingTargetAdapter() {
        @Override
        public void end(Animator source) {
            _parentPanel.remove(_appViewContainer);
            _appViewContainer = null;
            _parentPanel.repaint();
        }

        @Override
        public void timingEvent(Animator source, double fraction) {
            Dimension appListDim = new Dimension(_siblingPanel.getWidth(), _height - (int) (_height * fraction));
            _appViewContainer.setSize(appListDim);

            Dimension slideDim = new Dimension(_siblingPanel.getWidth(), (int) (_height * fraction));
            _siblingPanel.setSize(slideDim);
            _siblingPanel.setLocation(0, _siblingPanelYPosition + appListDim.height);
        }
    }).setDuration(500, TimeUnit.MILLISECONDS).build();

    public void onAppSwitchPressed(final List<App> apps) {
        // Presses during either slide are ignored, so a toggle never starts on top of a running
        // animation.
        if (_appViewOpenAnimator.isRunning() || _appViewCloseAnimator.isRunning()) {
            return;
        }
        if (_appViewContainer != null) {
            _appViewCloseAnimator.start();
        } else {
            // A null list becomes an empty one; otherwise the apps are copied into a new list for
            // the table.
            final List<App> appsToShow = apps == null ? new LinkedList<App>() : new LinkedList<App>(apps);
            final int appsCount = appsToShow.size();
            _scrollableAppView = AppOrgTable.createTable(appsToShow, new AppSelectionListener() {
                @Override
                public void onAppSelected(final App app) {
                    // The check means a second pick during the closing slide does not start the
                    // close animator again.
                    if (!_appViewCloseAnimator.isRunning()) {
                        _appViewCloseAnimator.start();
                    }

                    // The listener is called in a later Event thread task, after this callback
                    // returns.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            _appSelectorListener.onAppSelected(app);
                        }
                    });
                }
            }, _parentPanel.getWidth() - 2, _dataService);

            // Example: one app gives "1 app"; zero or three give "0 apps" or "3 apps".
            _appsCountLabel = new JLabel(appsCount + (appsCount == 1 ? " app" : " apps"));
            _appsCountLabel.setForeground(PluginProperties.isFabricEnabled() ? UiConstants.COLOR_TEXT_PRIMARY : Color.LIGHT_GRAY);

            if (_appViewContainer != null) {
                _parentPanel.remove(_appViewContainer);
            }
            _appViewOpenAnimator.start();
        }
    }
    
    /**
     * Adds a new-app request, sent when the new-app button's model fires an action.
     */
    public interface AppSelectorListener extends AppSelectionListener {

        void onNewAppRequested();

    }
}
