/*
 * Shows the distribution status of one release: a summary panel on top and a scrolling expandable
 * list of testers below. setRelease stores the release and calls updateUi, which feeds the
 * summary, sorts the release's people, keeps at most PERSON_LIST_LIMIT of them, and shows a footer
 * linking to the web view when more exist. The constructor must run initComponents before
 * layoutComponents and updateUi, because both of those use the components it creates. With no
 * release the list is empty and the footer hidden.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonModifiedAtComparator;
import com.crashlytics.api.ota.Release;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.swing.ExpandableList;
import com.crashlytics.swing.ExpandableListComponentBuilder;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.ota.OtaDistributionStatusPage;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;

public class DistributionStatusPanel extends JPanel {

    private static final ImageIcon SEPARATOR_IMG
            = Resources.createIcon("resources/Backgrounds/background.distribution.status.separator.png");

    /**
     * Maximum number of tester rows shown; beyond it a footer row links to the web view of the release.
     */
    private static final int PERSON_LIST_LIMIT = 20;

    private ExpandableListComponentBuilder<Person> _componentBuilder
            = new ExpandableListComponentBuilder<Person>() {
        @Override
        public ExpandableComponent buildComponentFor(Person item, int itemIndex, boolean expandable) {
            return new ExpandableDistributionPersonComponent(
                    _app.getOrganization().getApiKey(),
                    _app.getOrganization().getBuildSecret(),
                    _release.summary,
                    item
            );
        }
    };

    private DistributionStatusSummaryPanel _summaryPanel;
    private ExpandableList<Person> _personList;

    private Release _release;
    private App _app;
    private SimpleExpandableListModel<Person> _personListModel;

    public DistributionStatusPanel(OtaDistributionStatusPage page) {
        _app = page.getApp();
        // The panel is opaque only when isFabricEnabled() returns false; the top panel below
        // follows the same rule.
        setOpaque(!PluginProperties.isFabricEnabled());
        initComponents(page);
        layoutComponents();
        updateUi();
    }

    public void setRelease(Release release) {
        _release = release;
        updateUi();
    }

    private void initComponents(OtaDistributionStatusPage page) {
        _summaryPanel = new DistributionStatusSummaryPanel(page);
        _personListModel = new SimpleExpandableListModel<Person>();
        _personList = new ExpandableList<Person>(_personListModel, _componentBuilder);
    }

    private void layoutComponents() {
        setLayout(new BorderLayout(0, 0));

        JPanel topPanel = new JPanel(new BorderLayout(0, 0));
        topPanel.setOpaque(!PluginProperties.isFabricEnabled());
        topPanel.add(_summaryPanel, BorderLayout.CENTER);

        // The separator image under the summary is added only when isFabricEnabled() is false.
        if (!PluginProperties.isFabricEnabled()) {
            JLabel separator = new JLabel(SEPARATOR_IMG, SwingConstants.CENTER);
            separator.setBorder(new RowBorder());
            topPanel.add(separator, BorderLayout.SOUTH);
        }

        JScrollPane scrollPane = new CustomScrollPane(_personList);
        // Horizontal scrolling is turned off, so rows have to fit the viewport width.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Puts a RowBorder outside the scroll pane's existing border instead of replacing it.
        scrollPane.setBorder(new CompoundBorder(new RowBorder(), scrollPane.getBorder()));

        add(topPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    private void updateUi() {
        // The summary receives the release even when it is null, which is the state right after
        // construction.
        _summaryPanel.setRelease(_release);

        boolean showFooterRow = false;
        List<Person> people = null;
        if (_release == null) {
            people = Collections.emptyList();
        } else {
            showFooterRow = _release.getPeopleCount() > PERSON_LIST_LIMIT;
            // Create and set the footer row on the component if needed
            if (showFooterRow) {
                // The long count is narrowed with an int cast. Example: 21 people gives 1 and "1
                // more tester on this release."; 25 gives 5 and "5 more testers on this release."
                int remainingCount = (int)_release.getPeopleCount() - PERSON_LIST_LIMIT;
                String pluralizedTester = remainingCount == 1 ? "tester" : "testers";
                String plainText = new StringBuilder().append(remainingCount).append(" more ")
                        .append(pluralizedTester).append(" on this release.").toString();
                String linkText = "View on web";
                String linkUrl = _release.getSummaryLink();
                DistributionStatusFooterRow footer = new DistributionStatusFooterRow(plainText, linkText, linkUrl);
                _personList.setFooterRowComponent(footer);
            }

            // Sort and limit who actually gets displayed
            List<Person> sortedPeople = Ordering.from(new PersonModifiedAtComparator()).sortedCopy(_release.people);
            people = Lists.newArrayList(Iterables.limit(sortedPeople, PERSON_LIST_LIMIT));
        }

        // Sets the footer's visibility on every update, which also covers the case where this
        // release does not exceed the limit.
        _personList.setShowingFooterRow(showFooterRow);
        _personListModel.setItems(people);
    }

}
