/*
 * Expandable row for one tester in a release: clicking the summary panel flips its expanded flag
 * and asks for an expansion change, and the details panel below is the part that expands. When the
 * details panel reports a permission toggle, a new thread asks the web API to flip the tester's
 * access and refetches the release. If the same tester is found again by invitationId, _person is
 * replaced and both panels are updated on the Swing event thread. Whatever happens,
 * permissionToggleFinished is then queued on that thread.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ExpandableDistributionPersonComponent extends ExpandablePeopleComponent
    implements DevicesPanelListener {
  private final DistributionPersonPanel _personPanel;
  private final PersonDetailsPanel _personDetailsPanel;
  private final ReleaseSummary _releaseSummary;
  private final String _apiKey;
  private final String _buildSecret;
  /**
   * Not final, because the background update replaces it with the refetched entry.
   */
  private Person _person;

  public ExpandableDistributionPersonComponent(String apiKey, String buildSecret,
      ReleaseSummary releaseSummary, Person person) {
    _apiKey = apiKey;
    _buildSecret = buildSecret;
    _releaseSummary = releaseSummary;
    _person = person;

    _personPanel = new DistributionPersonPanel(person);
    _personPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        _personPanel.setExpanded(!_personPanel.isExpanded());
        // The panel's flag is flipped first, then the expansion request goes out.
        fireExpansionChangeRequested();
      }
    });

    _personDetailsPanel = new PersonDetailsPanel(person.devices, person.groups,
        true, person);
    _personDetailsPanel.addDevicesPanelListener(this);

    setLayout(new BorderLayout());
    setBorder(new RowBorder());
    add(_personPanel, BorderLayout.CENTER);
    add(_personDetailsPanel, BorderLayout.SOUTH);
    // Starts collapsed, with an expansion ratio of 0.
    setExpansionRatio(0);
  }

  @Override
  protected JComponent getExpansionComponent() {
    return _personDetailsPanel;
  }

  @Override
  protected int getExpansionPreferredHeight() {
    return _personDetailsPanel.getPreferredHeight();
  }

  @Override
  public void permissionToggled(Person entry) {
    // handle permission toggle on a background thread
    asyncUpdatePermission();
  }

  /**
   * Each toggle starts its own named thread, which runs updatePermission once and ends.
   */
  private void asyncUpdatePermission() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        updatePermission();
      }}, "Crashlytics Tester Permission Updater").start();
  }

  private void updatePermission() {
    WebApi webApi = DeveloperTools.getWebApi();
    try {
      // The requested access is the opposite of the current state in _person: enabled leads to
      // DISABLE, disabled to ENABLE.
      WebApi.AccessChange accessChange = _person.isAccessEnabled()
          ? WebApi.AccessChange.DISABLE
          : WebApi.AccessChange.ENABLE;
      // The request is scoped to this release's display and build version on Android, and names
      // only this tester's testerId.
      boolean success = webApi.updateAccess(_apiKey, _buildSecret,
          _releaseSummary.displayVersion, _releaseSummary.buildVersion,
          WebApi.PLATFORM_ANDROID, Collections.emptyList(),
          Collections.emptyList(), Collections.singletonList(_person.testerId),
          accessChange, false);

      if (success) {
        // After a success the whole release is fetched again, instead of flipping the flag
        // locally, so _person takes the server's state.
        Release release = webApi.getRelease(_apiKey, _buildSecret,
            _releaseSummary.displayVersion, _releaseSummary.buildVersion,
            WebApi.PLATFORM_ANDROID);

        Optional<Person> updatedEntry = findMatchingEntry(_person, release.people);
        // If the tester is not in the refetched release, both panels keep their old data.
        if (updatedEntry.isPresent()) {
          _person = updatedEntry.get();

          // Swing components are changed only on the event dispatch thread.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              _personPanel.setPerson(_person);
              _personDetailsPanel.setPerson(_person);
            }
          });
        }
      }
    } catch (Exception e) {
      // Failures are only logged; the panels keep their previous state.
      DeveloperTools.logE("Crashlytics ran into trouble while changing tester access.", e);
    } finally {
      // Because this is in finally, the details panel's toggle ends after a success, after no
      // change and after an exception alike.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _personDetailsPanel.permissionToggleFinished();
        }
      });
    }
  }

  /**
   * Matches on invitationId and returns the first match; returns absent when none match.
   */
  private Optional<Person> findMatchingEntry(Person prevEntry, List<Person> updatedEntries) {
    for (Person updatedEntry : updatedEntries) {
      if (prevEntry.invitationId.equals(updatedEntry.invitationId)) {
        return Optional.of(updatedEntry);
      }
    }
    return Optional.absent();
  }
}
