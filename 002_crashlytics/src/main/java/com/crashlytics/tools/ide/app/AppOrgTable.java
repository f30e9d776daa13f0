/*
 * Builds a scrollable, single-column table that lists apps under a header row for each
 * organization, and notifies a listener when an app row is clicked. createTable groups the apps by
 * organization name, flattens them into header and app row elements, and wraps the table in a
 * sticky-header viewport and a custom scroll pane. It then requests each app's icon and swaps in a
 * new row element when the icon arrives. AppOrgRenderer draws every cell, using OrgRenderer for
 * header rows and AppRenderer for app rows. Many sizes, colors and borders depend on
 * PluginProperties.isFabricEnabled().
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.swing.AppSelectionListener;
import com.crashlytics.swing.AppTableSelectionListener;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.StickyScrollViewport;
import com.crashlytics.swing.UIConstantsLabs;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.borders.ElevatedBorder;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.SwingCallback;
import com.crashlytics.util.FunctionalUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A table of apps grouped by organization, with a header row for each organization.
 */
public class AppOrgTable extends JTable
{
	/**
	 * Fabric rows are 50 pixels tall, others 47.
	 */
	protected static final int DEFAULT_ROW_HEIGHT = PluginProperties.isFabricEnabled() ? 50 : 47;
	private static final Font PROJECT_NAME_FONT = UiConstants.PROJECT_NAME_FONT;
	private static final Font PROJECT_PATH_FONT	= UiConstants.PROJECT_PATH_FONT;

	private static final int ICON_PADDING = 8;

	/**
	 * The icon fills the row height minus padding above and below: 50 - 16 = 34 or 47 - 16 = 31.
	 */
	private static final int ICON_SIZE = DEFAULT_ROW_HEIGHT - 2 * ICON_PADDING;
	
	static final BufferedImage BACKGROUND_CENTER_DARK = Resources.createImage("resources/Backgrounds/background.window.center.dark.png");
	
	public static final ImageIcon CONTROL_ORG_HEADER = Resources.createIcon("resources/controls/control.org.header.png");

	public static final String ID = "AppSelection";

	private BufferedImage _background;
	
	
	/**
	 * Create rendered table from table descriptions.
	 * @param apps lists of all apps
	 * @param listener interface to handle selected app
	 * @param tableWidth desired table width to fill area
	 * @return scroll pane wrapping app table
	 */
	public static JComponent createTable(List<App> apps, final AppSelectionListener listener, final int tableWidth, DataService iconService)
	{
		// Each organization name maps to its apps; the row order built below follows this map's
		// iteration order.
		final Map<String, List<App>> appsByOrgName = FunctionalUtil.groupBy(
				new FunctionalUtil.Grouper<App,String>()
				{
					public String group(App element)
					{
						return element.getOrganization().getName();
					}
				}, apps);
		List<StickyScrollViewport.StickyTable.RowElement> appsByOrgList = new LinkedList<StickyScrollViewport.StickyTable.RowElement>();
		// Each organization contributes a header row followed by one row per app, so the flat list
		// mixes OrgElement and AppElement in display order.
		for(Map.Entry<String, List<App>> itemsByEntry : appsByOrgName.entrySet())
		{
			appsByOrgList.add(new OrgElement(itemsByEntry.getKey()));
			for(App app : itemsByEntry.getValue())
			{
				appsByOrgList.add(new AppElement(app));	
			}
		}
		String[] columnNames = {"Application"};
		Object[][] dataTable = new Object[appsByOrgList.size()][1];
		for(int i = 0; i < appsByOrgList.size(); ++i)
		{
			dataTable[i] = new Object[1];
			dataTable[i][0] = appsByOrgList.get(i);
		}

		// One renderer instance draws every cell and sizes app rows to tableWidth.
		final AppOrgTable appTable = new AppOrgTable(dataTable, columnNames, BACKGROUND_CENTER_DARK, new AppOrgRenderer(tableWidth, iconService), tableWidth);
		
		// The sticky viewport follows the scroll pane's scrolling through listenToScrollPane, and
		// its header is handed to the selection listener together with the viewport.
		StickyScrollViewport navigator = new StickyScrollViewport(new StickyScrollViewport.StickyTable(appTable));
		final CustomScrollPane appSelector = new CustomScrollPane(navigator.getView());
		appSelector.setOpaque(false);
		appSelector.getViewport().setOpaque(false);
		appSelector.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		navigator.listenToScrollPane(appSelector);
		
		appTable.addMouseListener(new AppTableSelectionListener(appTable, navigator.getHeader(), appSelector.getViewport())
			{
				@Override
				public void onAppSelected(App app)
				{
					listener.onAppSelected(app);
				}
			});

		// Load icons asynchronously; row indices skip one header row per organization.
		int i = 0;
		// The counter must track the row layout built earlier: it steps once for each header and
		// once for each app, so for org A with apps a1, a2 and org B with b1, a1 gets row 1, a2
		// row 2 and b1 row 4. Both loops walk the same unchanged map.
		for(Map.Entry<String, List<App>> itemsByEntry : appsByOrgName.entrySet())
		{
			++i;
			for(final App app : itemsByEntry.getValue())
			{
				// Copied into a final local so the callback sees this app's row rather than the
				// counter's later value.
				final int currentRow = i;
				// Apps without an icon URL keep the empty icon their AppElement was created with,
				// but still advance the counter.
				if(app.getIconUrl().isPresent())
				{
					iconService.getIcon(app.getIconUrl().get(), SwingCallback.from(new Callback<Image>()
					{
						public void call(Image value)
						{
							Image icon = value;
							if(value != null)
							{
								icon =  value.getScaledInstance(ICON_SIZE, ICON_SIZE, Image.SCALE_DEFAULT);
							}
							
							// AppElement's icon has no setter, so a new element replaces the old
							// one in the model; DefaultTableModel.setValueAt fires a cell update
							// for that row. A null image leaves an empty ImageIcon.
							appTable.getModel().setValueAt(new AppElement(app, icon != null ? new ImageIcon(icon) : new ImageIcon()), currentRow, 0);
						}
					}));
					
				}
				++i;
			}
		}
		return appSelector;
	}


	/**
	 * @param data		the table data
	 * @param columnNames  the names of the columns
	 * @param background  the table background
	 * @param renderer   custom renderer for columns
	 */
	public  AppOrgTable(Object[][] data, Object[] columnNames, BufferedImage background, TableCellRenderer renderer, int tableWidth)
	{
		super();
		
		this._background = background;
		setDefaultRenderer(Object.class, renderer);

		// Cells are never editable, so clicks only select rows.
		setModel(new DefaultTableModel(data, columnNames)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		});

		setEnabled(true);
		setRowSelectionAllowed(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setColumnSelectionAllowed(false);
		setOpaque(false);
		setIntercellSpacing(new Dimension(0, 0));
		setShowGrid(false);
		// With Fabric enabled, horizontal grid lines are turned back on after setShowGrid(false)
		// to separate rows.
		if (PluginProperties.isFabricEnabled()) {
			setShowHorizontalLines(true);
			setGridColor(UIConstantsLabs.APP_TABLE_GRID_COLOR);
		}
		
		// Runs after the model and renderer are set because each row height comes from the
		// renderer's component for that row.
		setPreferredRowHeights();

		getColumnModel().getColumn(0).setPreferredWidth(tableWidth);
		// Sizes the table to its preferred size, which now reflects the per-row heights and the
		// column width.
		setSize(getPreferredSize());
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// Without Fabric the background image is stretched over the whole table before the rows
		// paint on top; the table is non-opaque so this image shows through.
		if (!PluginProperties.isFabricEnabled()) {
			g.drawImage(_background,0,0,getWidth(),getHeight(),null);
		}
		super.paintComponent(g);
	}

	public int getPreferredRowHeight(int row)
	{
		// Takes the tallest renderer component across the row's columns; if every one reports 0
		// height it falls back to the table's default row height.
		int pref = 0;
		for(int column = 0; column < getColumnCount(); ++column)
		{
			TableCellRenderer renderer = getCellRenderer(row,column);
			Component comp = prepareRenderer(renderer,row,column);
			pref = Math.max(pref, comp.getPreferredSize().height);
		}
		return (pref > 0) ? pref : getRowHeight();
	}

	public void setPreferredRowHeight(int row)
	{
		int prefHeight = getPreferredRowHeight(row);
		setRowHeight(row,prefHeight);
	}

	public void setPreferredRowHeights()
	{
		for(int row = 0; row < getRowCount(); ++row)
		{
			setPreferredRowHeight(row);
		}
	}

	/**
	 * Header row element carrying only the organization name, which toString also returns.
	 */
	public static class OrgElement implements StickyScrollViewport.StickyTable.RowElement
	{
		private final String _org;

		public OrgElement(String org)
		{
			this._org = org;
		}
		
		@Override
		public String toString()
		{
			return _org;
		}
		
		public String getOrg()
		{
			return _org;
		}

		@Override
		public boolean isHeaderRow()
		{
			return true;
		}
	}
	
	/**
	 * Row element for one app; its icon starts as an empty ImageIcon and changes only when the
	 * whole element is replaced.
	 */
	public static class AppElement implements StickyScrollViewport.StickyTable.RowElement
	{
		private final App _app;
		private Icon _icon;

		public AppElement(App app)
		{
			_app = app;
			_icon = new ImageIcon();
		}
		
		public AppElement(App app, Icon i)
		{
			_app = app;
			_icon = i;
		}

		@Override
		public String toString()
		{
			return _app.getName();
		}
		
		public App getApp()
		{
			return _app;
		}
		
		@Override
		public boolean isHeaderRow()
		{
			return false;
		}
		
		public Icon getAppIcon()
		{
			return _icon;
		}
	}

	
	/**
	 * Renders organization header rows and app rows.
	 */
	public static class AppOrgRenderer implements TableCellRenderer
	{
		private int _tableWidth;
		AppRenderer appRenderer;
		OrgRenderer orgRenderer;

		public AppOrgRenderer(int tableWidth, DataService iconService)
		{
			this._tableWidth = tableWidth;
			this.orgRenderer = new OrgRenderer();
			this.appRenderer = new AppRenderer(_tableWidth, iconService);
		}

		/**
		 * Header rows are cast to OrgElement, so any header row must be one; a null value yields
		 * no component.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,boolean hasFocus, int row, int column)
		{
			if (value != null)
			{
				StickyScrollViewport.StickyTable.RowElement item = (StickyScrollViewport.StickyTable.RowElement) value;
				JComponent rowView;
				if(item.isHeaderRow())
				{
					rowView = orgRenderer.getComponent(((AppOrgTable.OrgElement)value).getOrg(),isSelected,hasFocus);
					// In Fabric mode the first header row gets a top and bottom line in place of
					// the bottom-only border that createHeader sets.
					if (row == 0 && PluginProperties.isFabricEnabled()) {
						rowView.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, UiConstants.APP_TABLE_GRID_COLOR));
					}
				}
				else
				{
					rowView = appRenderer.getComponent((AppElement)item,isSelected, hasFocus, (AppOrgTable) table);
				}

				return rowView;
			}
			return null;
		}
	}
	
	public static class OrgRenderer
	{
	  
	  public OrgRenderer() {
	    
	  }
	  
	  /**
	   * Builds a fresh label on every call, unlike AppRenderer, which reuses one panel.
	   */
	  public JComponent getComponent(String orgName, boolean isSelected, boolean hasFocus)
    {
      JLabel rowView = createHeader(CONTROL_ORG_HEADER,orgName, PluginProperties.isFabricEnabled() ? UiConstants.COLOR_TEXT_PRIMARY : UiConstants.COLOR_TEXT_SECONDARY);
      if (!PluginProperties.isFabricEnabled()) {
        rowView.setBorder(new ElevatedBorder());
        rowView.setOpaque(false);
      }
      return rowView;
    }
	}
	
	/**
	 * A single panel and its labels are reused for every app row, so getComponent must reset every
	 * piece of per-row state, such as the bundle id label's visibility, before returning.
	 */
	public static class AppRenderer
	{
	  boolean hasCached = false;
		private int _tableWidth;
		private JLabel _projName;
		private JLabel _projId;
		private JPanel _appPanel;
		private JLabel _imageLabel;
		
		/**
		 * Icon box starting at the left padding, ICON_SIZE + 8 wide and ICON_SIZE + 16 tall, which
		 * equals DEFAULT_ROW_HEIGHT; text labels start at its right edge, for example x 8 + 39 =
		 * 47 without Fabric.
		 */
		private static Rectangle ICON_BOUNDS = new Rectangle(PluginProperties.isFabricEnabled() ? UiConstants.APP_PADDING : ICON_PADDING, 0, ICON_SIZE + ICON_PADDING, ICON_SIZE + 2 * ICON_PADDING);

		public AppRenderer(int tableWidth, DataService iconService)
		{
			this._tableWidth = tableWidth;
			_appPanel = new JPanel();
			// Null layout, so each child is placed only by explicit bounds or by location and
			// size.
			_appPanel.setLayout(null);
			if (!PluginProperties.isFabricEnabled()) {
				_appPanel.setBorder(new RowBorder());
			}
			_imageLabel = new JLabel();
			_imageLabel.setHorizontalAlignment(JLabel.LEFT);
			_imageLabel.setVerticalAlignment(JLabel.CENTER);
			_imageLabel.setBounds(ICON_BOUNDS);
			_appPanel.add(_imageLabel);
			
			_projName = new JLabel();
			_projName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
			_projName.setFont(PROJECT_NAME_FONT);
			_projName.setLocation(ICON_BOUNDS.x+ICON_BOUNDS.width, PluginProperties.isFabricEnabled() ? 11 : 8);
			_appPanel.add(_projName);

			_projId = new JLabel();
			_projId.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
			_projId.setFont(PROJECT_PATH_FONT);
			
			_appPanel.add(_projId);

			// Minimum, preferred and actual size all match, so preferred row heights for app rows
			// come out as DEFAULT_ROW_HEIGHT.
			Dimension appRowDimension = new Dimension(_tableWidth, DEFAULT_ROW_HEIGHT);

			_appPanel.setMinimumSize(appRowDimension);
			_appPanel.setPreferredSize(appRowDimension);
			_appPanel.setSize(appRowDimension);
		}

		public JComponent getComponent(AppElement appE, boolean isSelected, boolean hasFocus, AppOrgTable table)
		{
			App app = appE.getApp();
			
			_projName.setText(app.getName());
			// Resized to its text on each call because the null layout does not size children.
			_projName.setSize(_projName.getPreferredSize());
			
			if (app.getBundleIdForDisplay() != null) {
				_projId.setVisible(true);
				_projId.setText(app.getBundleIdForDisplay());
				_projId.setSize(_projId.getPreferredSize());
			} else {
				_projId.setVisible(false);
			}
			
			_imageLabel.setIcon(appE.getAppIcon());
			// Placed 3 pixels below the name label, whose y is fixed at construction.
			_projId.setLocation(ICON_BOUNDS.x+ICON_BOUNDS.width, _projName.getY() + _projName.getHeight() + 3);
			// Selected rows get an opaque blue background; unselected rows are non-opaque so the
			// table background shows through.
			_appPanel.setBackground(isSelected ? Color.BLUE : UiConstants.COLOR_BACKGROUND);
			_appPanel.setOpaque(isSelected);
			return _appPanel;
		}
	}
	
	/**
	 * Header label: in Fabric mode an opaque colored strip 36 pixels high with a bottom grid line,
	 * otherwise the header image as its icon. A horizontal BoxLayout then holds a fixed-width left
	 * gap and a child label carrying the text.
	 */
	private static JLabel createHeader(ImageIcon backgroundIcon, String headerText, Color textColor)
	{
		JLabel imageLayer = new JLabel();
		if (PluginProperties.isFabricEnabled()) {
			imageLayer.setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);
			imageLayer.setOpaque(true);
			imageLayer.setPreferredSize(new Dimension(UiConstants.APP_WIDTH_WITHOUT_BORDER,36));
			imageLayer.setSize(imageLayer.getPreferredSize());
			imageLayer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIConstantsLabs.APP_TABLE_GRID_COLOR));
		} else {
			imageLayer.setIcon(backgroundIcon);
			imageLayer.setHorizontalAlignment(JLabel.LEFT);
		}
		imageLayer.setLayout(new BoxLayout(imageLayer, BoxLayout.X_AXIS));

		JLabel text = new JLabel();
		text.setLayout(new BorderLayout());
		text.setForeground(textColor);
		text.setAlignmentX(Component.LEFT_ALIGNMENT);
		text.setText(headerText);

		imageLayer.add(Box.createRigidArea(new Dimension(PluginProperties.isFabricEnabled() ? UiConstants.APP_PADDING : 10, 0)));
		imageLayer.add(text);
		
		return imageLayer;
	}
}
