/*
 * Lets the user choose the testers for a beta release and passes that choice on to the release
 * notes page. The constructor lays out every component at fixed pixel positions and leaves Next
 * disabled. The first onShow starts LoadPeopleWorker, and its done() fills the shared _model with
 * groups and people, keeps any release notes it found, and enables Next. A typed address, sent
 * with Enter or the add button, goes through addEmail into the same model. onClickNext reads the
 * ticked items out of _model and builds OtaReleaseNotesPage with them and with _releaseNotes.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.Device;
import com.crashlytics.api.ota.DistributionSelectableItem;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonGroup;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.swing.ExpandableList;
import com.crashlytics.swing.ExpandableListComponentBuilder;
import com.crashlytics.swing.HintedTextField;
import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.ota.DistributionSelectableListModel;
import com.crashlytics.swing.ota.ExpandableSelectGroupComponent;
import com.crashlytics.swing.ota.ExpandableSelectPeopleComponent;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Page for choosing who gets a beta release: lists the organization's groups and testers from the
 * web service, lets the user tick them or type further email addresses, and hands the selection to
 * the release notes page. Without an APK file the release exists already and the selection only
 * gains access to it.
 */
public class OtaPeoplePage extends AppPage.BackButtonAppPage {

    /**
     * Fabric builds use the shared app padding; other builds use 10 pixels.
     */
    private static final int PADDING = PluginProperties.isFabricEnabled() ? UiConstants.APP_PADDING : 10;
    private static final int HEADER_Y = 70;
    private static final int INVITE_Y = 97;
    private static final int INVITE_HEIGHT = 30;
    /**
     * Positions are absolute because components are placed with setBounds, so the status label
     * lands at LIST_Y + LIST_HEIGHT + 5 = 475.
     */
    private static final int LIST_Y = 140;
    private static final int LIST_HEIGHT = 330;
    /**
     * The invite box is made ADD_BUTTON_WIDTH + 5 = 65 pixels narrower than the content width to
     * leave room for the add button.
     */
    private static final int ADD_BUTTON_WIDTH = 60;

    private final App _app;
    /**
     * Its displayVersion and buildVersion name the release in the header and in the release notes
     * lookup.
     */
    private final AppRelease _appRelease;
    private final File _apkFile; // null when testers are added to an existing release
    private final Optional<IdeProject> _project;
    private final User _user;

    /**
     * This is the one model that the list, addEmail, onClickNext and the worker's done() all read
     * and change, always on the event thread.
     */
    private final DistributionSelectableListModel _model = new DistributionSelectableListModel();
    private final HintedTextField _inviteBox;
    private final JLabel _statusLabel;
    /**
     * Empty notes are the default, so the next page receives notes even when the service has none
     * or the load fails.
     */
    private ReleaseNotes _releaseNotes = new ReleaseNotes("text", "");
    /**
     * Set on the first show, so coming back to this page with Back does not reload and does not
     * wipe the user's ticks.
     */
    private boolean _loadStarted;

    /**
     * Group items get a flag that is true only at index groupsSize - 1 (with 3 groups, index 2),
     * plus whether the page adds to an existing release.
     */
    private final ExpandableListComponentBuilder<DistributionSelectableItem> _componentBuilder =
            new ExpandableListComponentBuilder<DistributionSelectableItem>() {
                @Override
                public ExpandableComponent buildComponentFor(DistributionSelectableItem item, int index,
                        boolean expandable) {
                    if (item instanceof PersonGroup) {
                        return new ExpandableSelectGroupComponent((PersonGroup) item,
                                index == _model.groupsSize() - 1, _apkFile == null, null);
                    }
                    // Every item that is not a PersonGroup is cast to Person, so the model must
                    // hold only these two types.
                    return new ExpandableSelectPeopleComponent((Person) item, expandable, null);
                }
            };

    /**
     * One listener serves both Enter in the box and the add button, and the box is cleared even
     * when the address was empty or already listed.
     */
    private final ActionListener _inviteActionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            addEmail(_inviteBox.getText().trim());
            _inviteBox.setText("");
        }
    };

    public OtaPeoplePage(AppPage backPage, App app, AppRelease appRelease, File apkFile,
            Optional<IdeProject> project, User user) {
        super(backPage, OtaPeoplePage.class.getSimpleName(),
                EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON), true);
        _app = app;
        _appRelease = appRelease;
        _apkFile = apkFile;
        _project = project;
        _user = user;

        final AppIconNameLabel appIconNameLabel = new AppIconNameLabel();
        appIconNameLabel.setAppIcon(new ImageIcon());
        final Optional<URL> icon = app.getIconUrl();
        // The icon loads asynchronously and the callback fills the label later; without a URL the
        // empty placeholder icon stays.
        if (icon.isPresent()) {
            _dataService.getIcon(icon.get(), new LabelUpdateCallback(appIconNameLabel.getAppIconLabel(), UiConstants.APP_ICON_SIZE));
        }
        appIconNameLabel.setNameText(app.getName());
        appIconNameLabel.setBundleIDText(app.getBundleIdForDisplay());
        if (!PluginProperties.isFabricEnabled()) {
            appIconNameLabel.setLocation(-25, 0); // the icon has some whitespace
        }
        add(appIconNameLabel);

        // Subtracts PADDING from both sides; every row below starts at x = PADDING.
        final int contentWidth = getContentWidth() - 2 * PADDING;

        // For an existing release this reads, for example, "Add testers to 1.2 (34)".
        final JLabel header = new JLabel(_apkFile == null ? "Add testers to " + appRelease.displayVersion
                + " (" + appRelease.buildVersion + ")" : "Select testers");
        header.setFont(UiConstants.TESTER_HEADER_FONT);
        header.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        header.setBounds(PADDING, HEADER_Y, contentWidth, 25);
        add(header);

        _inviteBox = new HintedTextField("email address", UiConstants.COLOR_HINT_TEXT,
                UiConstants.TESTER_HINT_FONT, SwingConstants.LEFT);
        UiUtils.applyDarkStyle(_inviteBox);
        _inviteBox.setHorizontalAlignment(SwingConstants.LEFT);
        _inviteBox.setBounds(PADDING, INVITE_Y, contentWidth - ADD_BUTTON_WIDTH - 5, INVITE_HEIGHT);
        _inviteBox.addActionListener(_inviteActionListener);
        add(_inviteBox);

        final PageButton addButton = new PageButton(TextResource.OtaPeoplePage_addButton);
        // The button is right-aligned at the content edge by its own width.
        addButton.setLocation(PADDING + contentWidth - addButton.getWidth(), INVITE_Y);
        addButton.addActionListener(_inviteActionListener);
        add(addButton);

        final ExpandableList<DistributionSelectableItem> list =
                new ExpandableList<DistributionSelectableItem>(_model, _componentBuilder);
        final JScrollPane scrollPane = new CustomScrollPane(list);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // In Fabric builds the list spans the full app width from x = 1; otherwise it keeps the
        // same inset as the rows above it.
        scrollPane.setBounds(PluginProperties.isFabricEnabled() ? 1 : PADDING, LIST_Y,
                PluginProperties.isFabricEnabled() ? UiConstants.APP_WIDTH_WITHOUT_BORDER : contentWidth, LIST_HEIGHT);
        add(scrollPane);

        _statusLabel = new JLabel("Loading testers...", SwingConstants.CENTER);
        _statusLabel.setFont(UiConstants.TESTER_INFO_FONT);
        _statusLabel.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        _statusLabel.setBounds(PADDING, LIST_Y + LIST_HEIGHT + 5, contentWidth, 20);
        add(_statusLabel);

        // Only the worker's done() enables Next again, after a load or a non-authentication
        // failure.
        setNextEnabled(false);
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    protected void onShow() {
        if (!_loadStarted) {
            _loadStarted = true;
            // SwingWorker instances run only once, so a new worker is created for the load.
            new LoadPeopleWorker().execute();
        }
        super.onShow();
    }

    /**
     * A typed address ticks the tester who has it, or joins the list as a new, ticked person.
     */
    private void addEmail(String email) {
        // The listener has already trimmed the text, so blank input does nothing here.
        if (email.isEmpty()) {
            return;
        }
        // Matching ignores case, so a typed address never adds a duplicate of a listed tester; a
        // locked tester is found but left unchanged.
        for (Person person : _model.getPeople()) {
            if (email.equalsIgnoreCase(person.email)) {
                if (!person.isLocked()) {
                    person.setSelected(true);
                }
                return;
            }
        }
        // The new person has no devices and no groups; onClickNext sends any selected person whose
        // testerId is null by email.
        final Person invited = new Person(email, email, null, null, Collections.<Device>emptyList(),
                Collections.<PersonGroup>emptyList(), null, null, null, null);
        invited.setSelected(true);
        // The new person is inserted at position 0 of the model's people.
        _model.addItem(invited, 0);
    }

    @Override
    protected void onClickNext() {
        // Selected people with a testerId are sent as ids, and people without one, such as typed
        // addresses, are sent as emails.
        final List<String> testerIds = new ArrayList<String>();
        final List<String> emails = new ArrayList<String>();
        final List<String> groupIds = new ArrayList<String>();
        for (Person person : _model.getPeople()) {
            if (person.isSelected()) {
                if (person.testerId != null) {
                    testerIds.add(person.testerId);
                } else {
                    emails.add(person.email);
                }
            }
        }
        // Groups are sent by id, independently of whether their members are ticked.
        for (PersonGroup group : _model.getGroups()) {
            if (group.isSelected()) {
                groupIds.add(group.id);
            }
        }
        // This page is the back page, so Back returns here with the ticks still in place.
        showPage(new OtaReleaseNotesPage(this, _app, _appRelease, _apkFile, testerIds, groupIds, emails,
                _releaseNotes, _project, _user), PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
    }

    /**
     * The groups are the ones the testers belong to, each listed once, in the order first met.
     */
    static List<PersonGroup> collectGroups(List<Person> people) {
        // Keying by id keeps the first object seen for each group and keeps first-met order:
        // people A {g1, g2} and B {g2, g3} give [g1, g2, g3], with g2 taken from A.
        final Map<String, PersonGroup> groups = new LinkedHashMap<String, PersonGroup>();
        for (Person person : people) {
            // People with null groups are skipped, and an empty list gives no groups.
            if (person.groups == null) {
                continue;
            }
            for (PersonGroup group : person.groups) {
                if (!groups.containsKey(group.id)) {
                    groups.put(group.id, group);
                }
            }
        }
        return new ArrayList<PersonGroup>(groups.values());
    }

    /**
     * Carries both background results to done() on the event thread.
     */
    private static class Loaded {
        final List<Person> people;
        final ReleaseNotes notes;

        Loaded(List<Person> people, ReleaseNotes notes) {
            this.people = people;
            this.notes = notes;
        }
    }

    /**
     * Reads the organization's testers and any notes the release has already, off the event thread.
     */
    private class LoadPeopleWorker extends SwingWorker<Loaded, Void> {

        @Override
        protected Loaded doInBackground() throws Exception {
            final Organization org = _app.getOrganization();
            final WebApi webApi = DeveloperTools.getWebApi();
            // A failure here is not caught, so done() receives it as an ExecutionException.
            final List<Person> people = webApi.getPeopleInOrganization(org.getApiKey(), org.getBuildSecret());
            ReleaseNotes notes = null;
            // Only the notes lookup may fail without stopping the load.
            try {
                notes = webApi.getReleaseNotes(org.getApiKey(), org.getBuildSecret(), WebApi.PLATFORM_ANDROID,
                        _appRelease.displayVersion, _appRelease.buildVersion);
            } catch (IOException e) {
                // A release that is not there yet has no notes.
                DeveloperTools.logD("No release notes for " + _appRelease.displayVersion);
            }
            // A null reply becomes an empty list, so done() can call isEmpty and collectGroups
            // without a null check.
            return new Loaded(people == null ? Collections.<Person>emptyList() : people, notes);
        }

        @Override
        protected void done() {
            try {
                // get() rethrows a background failure wrapped in ExecutionException.
                final Loaded loaded = get();
                // Notes without a body leave the default empty notes in place.
                if (loaded.notes != null && loaded.notes.getBody() != null) {
                    _releaseNotes = loaded.notes;
                }
                // Groups come only from the loaded people's memberships, so a group with no loaded
                // members is not listed.
                _model.setGroups(collectGroups(loaded.people));
                _model.setPeople(loaded.people);
                _statusLabel.setText(loaded.people.isEmpty() ? "No testers yet: type an email address above." : "");
                setNextEnabled(true);
            } catch (InterruptedException e) {
                DeveloperTools.logW("Crashlytics was interrupted loading testers", e);
            } catch (ExecutionException e) {
                final Throwable cause = e.getCause();
                DeveloperTools.logE("Crashlytics could not load testers.", cause);
                // An authentication failure sends the user to the login page instead of enabling
                // Next.
                if (cause instanceof AuthenticationException) {
                    showLoginPage(getCrashlyticsWindow().getController().getCrashlyticsKitConfiguredProvider(_project));
                } else {
                    // Emails can still be typed in.
                    _statusLabel.setText("Testers could not be loaded.");
                    // Other failures still enable Next, so typed addresses can be sent.
                    setNextEnabled(true);
                }
            }
        }
    }
}
