/*
 * Shows a Swing page where the user picks or invites testers for an app release, then hands the
 * collected tester IDs to the release notes page. Showing the page starts a background thread that
 * fetches the organization's people, records each one's tester ID in _testerIDs and fills the list
 * model. Entering an email and pressing Enter or Add starts another thread that sends an
 * invitation and appends the returned id. Next reads _testerIDs as it stands at that moment, so it
 * holds only what those threads have already added.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.Tester;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.swing.ExpandableList;
import com.crashlytics.swing.ExpandableListComponentBuilder;
import com.crashlytics.swing.HintedTextField;
import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.ota.ExpandableAddTestersComponent;
import com.crashlytics.swing.ota.TesterExpandableListModel;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.json.simple.JSONObject;

public class OtaTestersPage extends AppPage.BackButtonAppPage {
  private final ExpandableList<Tester> _testersList;
  private App _app;
  private AppRelease _appRelease;
  private HintedTextField _inviteBox;
  /**
   * Used by both the text field's Enter action and the Add button. The email is read before the
   * box is cleared, so clearing it does not lose the address, and the invite runs only after the
   * box is cleared.
   */
  private final ActionListener _inviteActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      String email = _inviteBox.getText();
      clearInviteBox();
      inviteTester(email);
    }
  };
  private PageButton _inviteButton;
  private AppIconNameLabel _appIconNameLabel;
  private final TesterExpandableListModel _testersModel;
  /**
   * IDs returned by successful invite calls. Entries are only ever appended.
   */
  private ArrayList<String> _invitationIDs = new ArrayList<String>();
  /**
   * IDs passed to the release notes page on Next. It gets every organization member's tester ID on
   * each load and each new invitation id.
   */
  private ArrayList<String> _testerIDs = new ArrayList<String>();
  /**
   * Every row is an ExpandableAddTestersComponent for its tester. The index and expandable flag
   * are ignored.
   */
  private ExpandableListComponentBuilder<Tester> _componentBuilder =
      new ExpandableListComponentBuilder<Tester>() {
        @Override
        public ExpandableComponent buildComponentFor(Tester item, int itemIndex, boolean expandable) {
          return new ExpandableAddTestersComponent(item);
        }
      };

  public OtaTestersPage(AppPage backPage, App app, AppRelease appRelease) {
    super(backPage, OtaTestersPage.class.getSimpleName(), 
        EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON), true);

    _app = app;
    _appRelease = appRelease;

    _appIconNameLabel = new AppIconNameLabel();
    add(_appIconNameLabel);

    //setup the icon
    ImageIcon icon = new ImageIcon();
    _appIconNameLabel.setAppIcon(icon);
    // get() on a Guava Optional throws when it is absent, so the app must have an icon URL. The
    // icon loads asynchronously, and the callback fills the label at APP_ICON_SIZE.
    _dataService.getIcon(app.getIconUrl().get(), new LabelUpdateCallback(_appIconNameLabel.getAppIconLabel(), UiConstants.APP_ICON_SIZE));

    _appIconNameLabel.setNameText(app.getName());
    _appIconNameLabel.setBundleIDText(app.getBundleIdForDisplay());

    JLabel header = new JLabel("Select Testers to invite");
    header.setBounds(20, 70, 284, 35);
    header.setFont(UiUtils.createFont("Lucida Grande", 13, Font.PLAIN));
    header.setForeground(Color.WHITE);

    add(header);

    Font font = UiUtils.createFont("Lucida Grande", 16, Font.PLAIN);

    _inviteBox = new HintedTextField("email address", UiConstants.COLOR_HINT_TEXT, font, 2);
    _inviteBox.setForeground(Color.WHITE);
    _inviteBox.setCaretColor(Color.WHITE);
    _inviteBox.setBackground(UiConstants.COLOR_BACKGROUND);
    _inviteBox.setBounds(14, 97, 210, 30);
    add(_inviteBox);
    _inviteBox.addActionListener(_inviteActionListener);

    _inviteButton = new PageButton("Add");
    _inviteButton.setLocation(229, 97);
    _inviteButton.setEnabled(true);
    add(_inviteButton);
    _inviteButton.addActionListener(_inviteActionListener);

    _testersModel = new TesterExpandableListModel();
    _testersList = new ExpandableList<Tester>(_testersModel, _componentBuilder);

    addListView(_testersList);
  }

  /**
   * The list gets a fixed 300x320 viewport at (10,150), below the invite row at y 97 to 127.
   * Horizontal scrolling is disabled, so rows must fit that width.
   */
  private void addListView(JComponent list) {
    JScrollPane scrollPane = new CustomScrollPane(list);
    scrollPane.setLocation(10, 150);
    scrollPane.setMinimumSize(new Dimension(300, 320));
    scrollPane.setMaximumSize(new Dimension(300, 320));
    scrollPane.setSize(new Dimension(300, 320));
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    add(scrollPane);
  }

  /**
   * The network call runs on its own thread so the Swing thread is not blocked. A null response
   * records nothing. Any exception is logged with the email and swallowed, and the page is left
   * unchanged.
   */
  protected void inviteTester(final String email) {
    Thread oThread = new Thread(new Runnable() {
      public void run() {
        try {
          JSONObject inviteJson = DeveloperTools.getWebApi()
              .inviteTester(_app.getOrganization().getApiKey(), _app.getBundleIdForDisplay(), email,
                  "");
          if (inviteJson != null) {
            // String.valueOf turns whatever object sits under "id" into its text form for storage.
            String invitationID = String.valueOf(inviteJson.get("id"));
            _invitationIDs.add(invitationID);
            // The invited tester's ID is a tester ID, so the release is sent to them too.
            _testerIDs.add(invitationID);
          }
        } catch (Exception e) {
          DeveloperTools.logE("Could not invite tester: " + email, e);
        }
      }
    }, "Crashlytics Tester Inviter");
    oThread.start();
  }

  private void clearInviteBox() {
    _inviteBox.setText("");
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  @Override
  public void onShow() {
    // Testers are reloaded every time the page is shown.
    asyncLoadTesters(true);
    super.onShow();
  }

  private void asyncLoadTesters(final boolean clearCache) {
    Thread loaderThread = new Thread(new Runnable() {

      public void run() {
        loadTesters(clearCache);
      }

    }, "Testers Loader");
    loaderThread.start();
  }

  /**
   * Each Person from the organization, fetched with its API key and build secret, becomes a Tester
   * built from its testerId, name, email and devices. The IDs are recorded as strings, and then
   * the model's items are replaced. IOException and AuthenticationException are logged as warnings
   * and leave the model unchanged. Other exceptions end the loader thread.
   */
  private void loadTesters(boolean clearCache) {
    List<Tester> testers;
    try {
      String apiKey = _app.getOrganization().getApiKey();

      testers = new ArrayList<Tester>();
      for (Person person : DeveloperTools.getWebApi().getPeopleInOrganization(apiKey,
          _app.getOrganization().getBuildSecret())) {
        testers.add(new Tester(person.testerId, person.name, person.email, person.devices));
      }
      if (testers != null) {
        for (Tester tester : testers) {
          _testerIDs.add(tester.id.toString());
        }

        _testersModel.setItems(testers);
      }
    } catch (IOException | AuthenticationException e) {
      DeveloperTools.logW("Unable to load testers", e);
    }
  }

  /**
   * Passing this as the back page lets Back return here. The two empty lists, the empty text-typed
   * release notes and the absent IDE project are fixed values. The current user comes from the web
   * API.
   */
  @Override
  protected void onClickNext() {
    AppPage nextPage =
        new OtaReleaseNotesPage(this, _app, _appRelease, null, _testerIDs, new ArrayList<String>(),
            new ArrayList<String>(), new ReleaseNotes("text", ""), Optional.<IdeProject>absent(),
            DeveloperTools.getWebApi().getCurrentUser());
    showPage(nextPage, PageAnimator.Type.SLIDE, PageAnimator.Direction.NORMAL);
  }
}
