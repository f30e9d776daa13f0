/*
 * Lists the user's organizations in a table and passes the chosen one to a handler when Next is
 * clicked. Organizations load on a background thread once at construction using the cache and
 * again on every show with the cache cleared. A successful load also starts an SDK refresh thread
 * and, when the row count changed, replaces the table on the event thread and selects the first
 * organization. An authentication failure during loading sends the user to the login page.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;

import java.awt.Font;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrgSelectionPage extends AppPage.BackButtonAppPage {

  /**
   * Receives the confirmed organization along with this page and its transition handler.
   */
  private final OrganizationSelectionHandler _handler;
  public static final String ID = "OrgSelection";

  public interface OrganizationSelectionHandler {

    /**
     * Called when the selected org is confirmed.
     *
     *
     * @param page The current page
     * @param pageHandler The transition handler (see {@link AppPage#getTransitionHandler()}
     * @param org The org that was selected
     */
    void orgSelected(AppPage page, PageTransitionHandler pageHandler, Organization org);
  }

  /**
   * Table for displaying orgs.
   *
   *
   */
  private class OrgSelectionTable extends AppTable<Organization> {

    private final Font _orgNameFont = UiConstants.ORG_NAME_FONT;
    private final Font _appCountFont = UiConstants.APP_COUNT_FONT;

    @Override
    protected Class<Organization> getTableClass() {
      return Organization.class;
    }

    /**
     * Each row shows the name at x 10 and, 3 pixels below it, an app count such as "1 app" or "0
     * apps", since only a count of exactly 1 uses the singular.
     */
    @Override
    protected void configureRow(final JPanel rowPanel, final Organization org) {

      final JLabel orgName = new JLabel(org.getName());
      orgName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      orgName.setFont(_orgNameFont);
      // The name's top offset depends on the branding flag: 6 pixels when it is set, 10 otherwise.
      final int y = PluginProperties.isFabricEnabled() ? 6 : 10;
      orgName.setLocation(10, y);
      orgName.setSize(orgName.getPreferredSize());
      rowPanel.add(orgName);

      final int count = org.getAppCount();
      final JLabel appCount =
        new JLabel(Integer.toString(count) + " " + (count == 1 ? "app" : "apps"));
      appCount.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
      appCount.setFont(_appCountFont);
      appCount.setLocation(orgName.getX(), orgName.getY() + orgName.getHeight() + 3);
      appCount.setSize(appCount.getPreferredSize());
      rowPanel.add(appCount);
    }
  }

  /**
   * Table showing all orgs.
   *
   *
   */
  private final OrgSelectionTable _table;

  /**
   * Page with a back button.
   *
   *
   */
  public OrgSelectionPage(AppPage backPage, OrganizationSelectionHandler handler) {
    super(backPage, ID,
          EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
    setTitleText(PluginProperties.isFabricEnabled() ?
                 TextResource.OrgSelectionPage_title :
                 TextResource.OrgSelectionPage_titleLegacy);
    // add table
    _table = new OrgSelectionTable();
    _table.setBounds(19, 115, 284, 324);
    add(_table.addToScrollPane());
    // Next stays enabled only while a row is selected.
    _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent evt) {
         setNextEnabled(_table.getSelected() != null);
      }
    });
    _handler = handler;
    // The first load allows cached data; onShow later reloads with the cache cleared.
    asyncLoadOrgs(false);
  }

  @Override
  public void onShow() {
    asyncLoadOrgs(true);
    super.onShow();
  }

  /**
   * Runs on a named thread so the network call stays off the event thread; a null result changes
   * nothing.
   */
  private void asyncLoadOrgs(final boolean clearCache) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final List<Organization> orgs = DeveloperTools.getWebApi().getOrgs(clearCache);
          if (orgs != null) {
            asyncRefreshSdks();
            // The table is refreshed only when the row count differs, so a reload that returns the
            // same number of organizations keeps the current rows and selection.
            if (_table.getRowCount() != orgs.size()) {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  // Next is disabled while rows are replaced, because replacing them fires
                  // selection events, and it is turned back on once the first organization is
                  // selected.
                  setNextEnabled(false);
                  _table.setObjects(orgs);
                  if (!orgs.isEmpty()) {
                    _table.setSelected(orgs.get(0));
                  }
                  setNextEnabled(true);
                }
              });
            }
          }
        } catch (IOException e) {
          DeveloperTools.logW("Unable to refresh orgs", e);
        } catch (AuthenticationException e) {
          DeveloperTools.logW("Crashlytics authentication failed", e);
          // An authentication failure sends the user to the login page, passing this page.
          showLoginPage(OrgSelectionPage.this);
        }
      }
    }, "Crashlytics Org Loader").start();
  }

  private void asyncRefreshSdks() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs on its own thread so updating and refreshing SDKs never delays the organization
        // list.
        getCrashlyticsWindow().getIde().updateThenRefreshSDKs(false);
      }
    }, "Crashlytics SDK Refresher").start();
  }

  public Organization getSelectedOrg() {
    return _table.getSelected();
  }

  @Override
  public void onClickNext() {
    // Hands the current selection and the transition handler to the handler, which decides the
    // next page.
    _handler.orgSelected(this, getTransitionHandler(), getSelectedOrg());
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }
}
