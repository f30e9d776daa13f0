/*
 * Builds a fixed-position panel that stacks kit rows vertically and, through redisplayKitViews,
 * refreshes each row's status and action view. The constructor picks a condensed layout when there
 * are more rows than OnboardingConstants.DEFAULT_KITS. In that layout rows touch, a faint line
 * runs along the top, and there is no scroll pane. Otherwise rows sit 10 pixels apart inside a
 * scroll pane with lines above and below. The background image is painted only when Fabric is not
 * enabled.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.jidesoft.swing.JideBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitStatus;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * A view listing the available kits.
 */
public class KitSelectionView extends JPanel
{
  // ///////////////////////////////////////////////////////////////////////////
  // Static constants/methods

  // Images
  private static final BufferedImage BACKGROUND = Resources
          .createImage("resources/Backgrounds/background.window.center.dark.png");

  // Layout parameters
  private static final int BORDER_SIZE = 1;
  private static final int SMALL_PADDING = 10;
  /**
   * Condensed mode sits 30 pixels above UiConstants.APP_TABLE_Y and expanded mode 50 above; the
   * constructor passes one of them to setBounds.
   */
  private static final int APP_OFFSET_Y_CONDENSED = UiConstants.APP_TABLE_Y - 30;
  private static final int APP_OFFSET_Y_EXPANDED = UiConstants.APP_TABLE_Y - 50;
  private static final int APP_OFFSET_X = 10;
  private static final int FULL_HEIGHT = 415;

  private static final int BORDER_COLOR = 0x334E63;
  private static final int CONDENSED_BORDER_COLOR = 0x08FFFFFF;

  // ///////////////////////////////////////////////////////////////////////////
  // Fields

  private final JPanel _innerPanel;

  /**
   * The constructor replaces this list with its argument, so redisplayKitViews works on the same
   * row objects that were added to the inner panel.
   */
  private List<KitSelectionRow> _rows = new ArrayList<KitSelectionRow>();

  public KitSelectionView(List<KitSelectionRow> rows)
  {
    // For example, with one more row than DEFAULT_KITS has entries, padding becomes 0 and the
    // offset APP_TABLE_Y - 30; with equal or fewer rows, they are 10 and APP_TABLE_Y - 50.
    boolean useCondensedView = rows.size() > OnboardingConstants.DEFAULT_KITS.size();
    int padding = useCondensedView ? 0 : SMALL_PADDING;
    int offset_y = useCondensedView ? APP_OFFSET_Y_CONDENSED : APP_OFFSET_Y_EXPANDED;

    _innerPanel = createKitPanel(padding);

    _rows = rows;

    for (KitSelectionRow row : rows)
    {
      // Every row must be a JPanel for this cast; the "fix" constraint keeps each row at its
      // preferred size in JideBoxLayout.
      _innerPanel.add((JPanel)row, "fix");
    }
    JPanel outerPanel;
    if (useCondensedView)
    {
      outerPanel = createCondensedOuterPanel(_innerPanel, UiConstants.APP_CONTENTS_WIDTH_WIDE,
              FULL_HEIGHT, padding);
      add(outerPanel, BorderLayout.CENTER);
    } else
    {
      outerPanel = createOuterPanel(_innerPanel, UiConstants.APP_CONTENTS_WIDTH_WIDE, FULL_HEIGHT,
              padding);
      add(outerPanel, BorderLayout.CENTER);
    }

    setBounds(APP_OFFSET_X, offset_y, UiConstants.APP_CONTENTS_WIDTH_WIDE, FULL_HEIGHT);
    setOpaque(false);
  }

  /**
   * Reassesses the state of the available kits and updates the views for each accordingly. If a
   * certain kit is currently being installed, all others will be disabled.
   */
  public void redisplayKitViews(Optional<Kit> upgradingKit, Map<Kit, KitStatus> kitStatus)
  {
    // First, update the transitional state of all our views
    for (KitSelectionRow row : _rows)
    {
      // Kits absent from the map keep their current status, but their action view is still updated
      // below.
      KitStatus rowStatus = kitStatus.get(row.getKit());
      if (rowStatus != null)
      {
        row.refreshStatus(rowStatus);
      }
      // Then, display the status of the upgrading kit, if any
      if (upgradingKit.isPresent() && !row.getKit().equals(upgradingKit.get()))
      {
        // While a kit is upgrading, every other row hides its action view; with no upgrade in
        // progress, or for the upgrading row itself, the action view is shown.
        row.displayKitActionView(false);
      } else
      {
        row.displayKitActionView(true);
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // JComponent

  @Override
  public void paintComponent(Graphics g)
  {
    // Drawn before super.paintComponent; because the panel is non-opaque, super does not fill the
    // background, so the image stays behind the children.
    if (!PluginProperties.isFabricEnabled())
    {
      g.drawImage(BACKGROUND, 0, 0, getWidth(), getHeight(), null);
    }

    super.paintComponent(g);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // View creation

  private JPanel createCondensedOuterPanel(JPanel innerPanel, int width, int height, int padding)
  {
    JPanel outerPanel = new JPanel();
    outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
    // Only called with padding 0, so the preferred height stays 415; the expanded version below
    // gets 415 - 10 = 405.
    outerPanel.setPreferredSize(new Dimension(width, height - padding));
    outerPanel.add(Box.createVerticalGlue());
    outerPanel.add(innerPanel);
    outerPanel.add(Box.createVerticalGlue());

    // A two-pixel faint line on top only, then an empty inset of padding above and 10 pixels below
    // the rows.
    outerPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(BORDER_SIZE * 2, 0, 0, 0, new Color(
                    CONDENSED_BORDER_COLOR, true)),
            BorderFactory.createEmptyBorder(padding, 0, 10, 0)));

    outerPanel.setOpaque(false);
    return outerPanel;
  }

  private JPanel createOuterPanel(JPanel innerPanel, int width, int height, int padding)
  {
    JPanel outerPanel = new JPanel();
    outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
    outerPanel.setPreferredSize(new Dimension(width, height - padding));
    outerPanel.add(Box.createVerticalGlue());
    outerPanel.add(createScrollPane(innerPanel, padding));
    outerPanel.add(Box.createVerticalGlue());

    outerPanel.setOpaque(false);
    return outerPanel;
  }

  private JScrollPane createScrollPane(JPanel innerPanel, final int padding)
  {
    final JScrollPane scrollPane = new CustomScrollPane(innerPanel);
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    // A one-pixel minimum height lets BoxLayout shrink the pane below its rows' height, leaving
    // any overflow to the vertical scroll bar.
    scrollPane.setMinimumSize(new Dimension(UiConstants.APP_CONTENTS_WIDTH_WIDE, BORDER_SIZE));
    scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(
            BORDER_SIZE, 0, BORDER_SIZE, 0, new Color(BORDER_COLOR)), BorderFactory
            .createEmptyBorder(padding, 0, 10, 0)));

    scrollPane.setOpaque(false);

    // Reset the scroll position to the top later on the event thread
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        scrollPane.getVerticalScrollBar().setValue(0);
      }
    });

    return scrollPane;
  }

  /**
   * Rows stack along the vertical axis with padding pixels between them: 10 in expanded mode, none
   * in condensed.
   */
  private JPanel createKitPanel(int padding)
  {
    JPanel kitContainer = new JPanel();
    kitContainer.setOpaque(false);
    // 1 = vertical axis
    kitContainer.setLayout(new JideBoxLayout(kitContainer, 1, padding));

    return kitContainer;
  }
}
