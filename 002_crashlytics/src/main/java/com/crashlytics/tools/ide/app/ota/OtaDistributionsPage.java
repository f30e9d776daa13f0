/*
 * Provides a Swing page for over-the-air distribution of one app. APK files dropped on the page
 * are each uploaded on their own background thread, and a successful upload records its release,
 * which the Next button then opens in a status page. Each time the page is shown with an app,
 * release summaries are fetched on another thread and printed to standard error. While the page
 * exists the launcher window is kept from hiding when it loses focus, and dispose turns hiding
 * back on. The header labels are created with placeholder text.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.TextButtonFactory;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.Launcher;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.utils.ApkUtils;
import com.google.common.base.Optional;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.json.simple.JSONObject;

public class OtaDistributionsPage extends AppPage.BackButtonAppPage
{
    /**
     * Accepts only drags that carry a list of files. Each dropped file is handed to
     * uploadDistribution, which returns at once because the upload runs on its own thread, so
     * dropComplete reports only that the file list was read, not whether any upload worked.
     */
    private final DropTargetAdapter _dropTargetListener = new DropTargetAdapter()
    {

        @Override
        public void dragEnter(final DropTargetDragEvent dtde)
        {
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                // Accepting as a copy means the drag source keeps its files.
                dtde.acceptDrag(DnDConstants.ACTION_COPY);
            }
            else
            {
                dtde.rejectDrag();
            }
        }

        @Override
        public void dragExit(DropTargetEvent dte)
        {
        }

        @SuppressWarnings("unchecked")
        @Override
        public void drop(final DropTargetDropEvent dtde)
        {
            if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                // The drop has to be accepted before the transfer data is read, following the AWT
                // drag-and-drop protocol.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                try
                {
                    boolean success = false;
                    final List<File> files = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    // A null list leaves success false, so dropComplete(false) is reported. An
                    // empty list reports true without uploading anything.
                    if (files != null)
                    {
                        for (final File file : files)
                        {
                            uploadDistribution(file);
                        }
                        success = true;
                    }
                    dtde.dropComplete(success);
                }
                catch (final UnsupportedFlavorException e)
                {
                    e.printStackTrace();
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    private static final BufferedImage IMG_OTA_DISTRIBUTIONS = Resources
            .createImage("resources/controls/control.button.ota.distributions.png");

    /**
     * Three images for the switch-app arrow: normal, pressed and hover. They are loaded once per
     * class and shared by every instance.
     */
    private static final BufferedImage CONTROL_APP_ARROW_ACTIVE = Resources
            .createImage("resources/controls/control.app.arrow.active.png");
    private static final BufferedImage CONTROL_APP_ARROW_HOVER = Resources
            .createImage("resources/controls/control.app.arrow.hover.png");
    private static final BufferedImage CONTROL_APP_ARROW_INACTIVE = Resources
            .createImage("resources/controls/control.app.arrow.inactive.png");

    private static final int PADDING_X = 10;
    private static final Font FONT_APP_NAME = UiUtils.createFont("Lucida Grande", 13, Font.PLAIN);

    private final App _app;
    /**
     * The release of the last APK uploaded from here, which the status page opened by next shows.
     */
    private volatile AppRelease _appRelease;

    private JLabel _appIconLabel;
    private JLabel _appName;
    private JLabel _appBundleID;

    public OtaDistributionsPage(final AppPage backPage, final AppWindow shell, final App app)
    {
        // The page name is the class's simple name, and both back and next buttons are requested.
        // The trailing flag is passed to the base class unchanged.
        super(backPage, OtaDistributionsPage.class.getSimpleName(),
                EnumSet.of(AppPage.PageConfig.BACK_BUTTON, AppPage.PageConfig.NEXT_BUTTON),
                true);

        _app = app;

        setBackEnabled(true);

        // Add an overlay button to switch between OTA sub-panels
        final JLabel otaDistributions = new JLabel(new ImageIcon(IMG_OTA_DISTRIBUTIONS));
        // Places the overlay label near the right edge. For example, a content width of 400 gives
        // x = 400 - 10 - 20 = 370 at y 28.
        otaDistributions.setBounds(getContentWidth() - PADDING_X - 20, 28,
                IMG_OTA_DISTRIBUTIONS.getWidth(), IMG_OTA_DISTRIBUTIONS.getHeight());
        otaDistributions.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Calls the base class's back handling directly, which skips this class's
                // onClickBack override (that override opens the testers page instead).
                OtaDistributionsPage.super.onClickBack();
            }
        });
        add(otaDistributions);

        // Enables drag and drop
        new DropTarget(this, _dropTargetListener);

        // Hiding is turned off here and turned back on in dispose, so the two calls must stay
        // paired.
        setAllowHiding(false);

        initComponents();
    }

    /**
     * Lays out and initializes the components contained on this panel.
     */
    private void initComponents()
    {
        initHeaderComponents();
    }

    /**
     * Initializes all of the components contained in this panel's header: the application icon, name, bundle ID and the
     * app switching button.
     */
    private void initHeaderComponents()
    {
        _appIconLabel = new JLabel();
        _appIconLabel.setBounds(35, 28, 42, 42);
        _appIconLabel.setVerticalTextPosition(JLabel.CENTER);
        _appIconLabel.setHorizontalTextPosition(JLabel.CENTER);
        add(_appIconLabel);

        _appName = new JLabel();
        _appName.setFont(FONT_APP_NAME);
        _appName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        _appName.setLocation(87, 28);
        _appName.setText("No app selected");
        // The width runs from x 87 to x 300, giving 213 pixels. The height is the label's
        // preferred height for one line in this font.
        _appName.setSize(300 - _appName.getLocation().x, _appName.getPreferredSize().height);
        add(_appName);

        _appBundleID = new JLabel();
        _appBundleID.setFont(FONT_APP_NAME);
        _appBundleID.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        _appBundleID.setLocation(87, 48);
        _appBundleID.setText("Select an app");
        _appBundleID.setSize(300 - _appBundleID.getLocation().x, _appBundleID.getPreferredSize().height);
        add(_appBundleID);

        final ImageIcon appArrowInactive = new ImageIcon(CONTROL_APP_ARROW_INACTIVE);
        final ImageIcon appArrowActive = new ImageIcon(CONTROL_APP_ARROW_ACTIVE);
        final ImageIcon appArrowHover = new ImageIcon(CONTROL_APP_ARROW_HOVER);
        final JButton switchAppButton = TextButtonFactory.create(appArrowInactive);
        switchAppButton.setPressedIcon(appArrowActive);
        switchAppButton.setDisabledIcon(appArrowInactive);
        switchAppButton.setRolloverIcon(appArrowHover);
        switchAppButton.setSize(new Dimension(appArrowHover.getIconWidth(), appArrowHover.getIconHeight()));
        final int switchAppY = 28;
        // Places the button to the left of the app icon, which starts at x 35. For example, an
        // icon 12 pixels wide gives 35 - 12 - 10 = 13. Any icon wider than 25 pixels gives a
        // negative x.
        final int switchAppX = 35 - appArrowActive.getIconWidth() - PADDING_X;
        switchAppButton.setLocation(switchAppX, switchAppY);
        switchAppButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent event)
            {
                onAppSwitchPressed();
            }
        });
        add(switchAppButton);
    }

    /**
     * Called when the app switch button is pressed.
     */
    protected void onAppSwitchPressed()
    {
    }

    @Override
    protected void onShow()
    {
        super.onShow();

        // With no app there is no API key or package name, so nothing is fetched.
        if (_app != null)
        {
            // Network calls run on a new thread so the Swing event thread is not blocked. Every
            // call to onShow starts another fetch, and both the results and any errors go only to
            // standard error.
            final Thread downloadThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    System.err.println("Running app versions query...");
                    final String apiKey = _app.getOrganization().getApiKey();
                    final String appPackageName = _app.getBundleIdForDisplay();
                    try
                    {
                        final List<ReleaseSummary> appVersions = DeveloperTools.getWebApi().getReleaseSummaries(apiKey, appPackageName);
                        System.err.println("App Versions: " + Arrays.toString(appVersions.toArray()));                        
                    }
                    catch (final AuthenticationException e)
                    {
                        e.printStackTrace();
                    }
                    catch (final IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }, "App Distribution Fetcher");
            downloadThread.start();
        }
    }

    @Override
    protected void dispose()
    {
        // Hiding is turned back on before the base class cleans up.
        setAllowHiding(true);

        super.dispose();
    }

    @Override
    protected PageAnimator.Type getOnClickBackAnimation()
    {
        return PageAnimator.Type.CROSS_FADE;
    }

    @Override
    public boolean isInterruptable()
    {
        return true;
    }

    /**
     * Changes the visibility of the containing AppShell panel such that it does not go away when it loses eyes and/or focus.
     *
     * @param allowHiding <code>true</code> to allow hiding of the containing AppShell panel, <code>false</code> otherwise.
     */
    private void setAllowHiding(boolean allowHiding)
    {
        final Launcher launcher = Launcher.getLauncher();
        // When there is no launcher, the setting is silently skipped.
        if (launcher != null)
        {
            launcher.setHideOnDeactivate(allowHiding, 0L);
        }
    }

    /**
     * Uploads an app distribution.
     *
     * @param distributionFile APK file to upload.
     */
    private void uploadDistribution(final File distributionFile)
    {
        // Each file gets its own thread, so several dropped files upload at the same time.
        // _appRelease ends up holding whichever successful upload finishes last.
        final Thread uploadThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null result means the file's build properties could not be read. The
                    // exception thrown below is caught by the catch at the end and logged, so
                    // nothing is uploaded.
                    final AppRelease appData = ApkUtils.readBuildPropertiesFromApk(distributionFile);
                    final String apiKey = _app.getOrganization().getApiKey();
                    if (appData == null)
                    {
                        throw new IllegalArgumentException("File is not a valid APK file with the Crashlytics SDK properly onboarded.");
                    }

                    DeveloperTools.logD("Uploading " + distributionFile.getAbsolutePath() + " with metadata: " + appData);
                    DeveloperTools.logD("Instance identifier is: " + appData.instanceIdentifier);
                    // The timestamp is in whole seconds. For example, 5,432 milliseconds becomes
                    // 5.
                    final DistributionData distributionData = new DistributionData(distributionFile, System.currentTimeMillis() / 1000);
                    final boolean success = DeveloperTools.getWebApi().createDistribution(apiKey,
                            _app.getOrganization().getBuildSecret(), appData, distributionData, false, null);
                    DeveloperTools.logD("Distribution upload success: " + success);
                    if (success)
                    {
                        // Only a successful upload is recorded. The field is volatile, so the
                        // write made on this thread is visible to onClickNext on the event thread.
                        _appRelease = appData;
                    }

                    // Wait for the server to process the upload
                    Thread.sleep(1000);

                    // Invites a fixed tester for the APK's package. The JSON that comes back
                    // supplies the invitation id used in the access change below.
                    final JSONObject inviteJson = DeveloperTools.getWebApi().inviteTester(
                            apiKey,
                            appData.packageName,
                            "tester+2@mail.example",
                            "Jane Tester");
                    DeveloperTools.logD("Invitation success: " + (inviteJson != null));
                    // Concatenating with an empty string turns the id into text. A missing id
                    // becomes the text "null", and a null response throws here and is caught
                    // below.
                    final String invitationId = inviteJson.get("id") + "";
                    DeveloperTools.logD("Invitation ID: " + invitationId);

                    // Wait for the invitation to process
                    Thread.sleep(1000);

                    // Enables access to this exact release, identified by its instance id, display
                    // version and build version, for the single invitation id. Empty lists are
                    // passed for the other two recipient lists.
                    DeveloperTools.getWebApi().updateAccess(
                            apiKey,
                            appData.packageName,
                            appData.instanceIdentifier,
                            appData.displayVersion,
                            appData.buildVersion,
                            Collections.<String>emptyList(), Collections.<String>emptyList(),
                            Collections.singletonList(invitationId), WebApi.AccessChange.ENABLE, true);
                }
                catch (final Throwable t)
                {
                    // Catching Throwable covers a bad APK, network or authentication failures and
                    // an interrupted sleep. Whichever step fails, all later steps are skipped.
                    DeveloperTools.logE("Crashlytics failed to upload an app distribution.", t);
                }
            }

        });
        uploadThread.start();
    }

    @Override
    protected void onClickNext()
    {
        // Until an upload has succeeded, Next re-shows this same page with a shake animation
        // instead of moving on.
        if (_appRelease == null)
        {
            // No APK has been uploaded yet, so there is no release to show.
            showPage(this, PageAnimator.Type.SHAKE, PageAnimator.Direction.NORMAL);
            return;
        }
        // The status page is given no back page, the current window, the app, the uploaded
        // release, no IDE project and the current user.
        showPage(new OtaDistributionStatusPage(null, getCrashlyticsWindow(), _app, _appRelease,
                Optional.<IdeProject>absent(), DeveloperTools.getWebApi().getCurrentUser()), PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
    }
    
    @Override
    protected void onClickBack()
    {
        // Back slides forward to the testers page, with this page passed as that page's back page.
        showPage(new OtaTestersPage(this, _app, null), PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
    }
}
