/*
 * Single-column JTable that shows a list of T objects, one per row, through a private model backed
 * by that list. Each cell is rendered as a fresh RowPanel that subclasses fill in configureRow and
 * decorate in paintRow. setObjects and setAwaitingData both replace the list with a sorted copy,
 * fire a data change and reapply per-row heights. The awaiting flag separates the loading state
 * from the empty state so that paintComponent can call the matching hook.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.PluginProperties;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public abstract class AppTable<T> extends JTable {

	private List<T> _objects;
	private Comparator<T> _comparator;
	/**
	 * Starts true, so a new table counts as loading and never as empty until setObjects is called.
	 */
	private boolean _awaitingData = true;

	public static final int DEFAULT_ROW_HEIGHT =  PluginProperties.isFabricEnabled() ?
			43
			: 47;
	public static final int DEFAULT_ROW_WIDTH = 284;

	public static final BufferedImage IMG_TABLE_BG
		= Resources.createImage("resources/Backgrounds/background.window.center.dark.png");

	public AppTable() {
		this(null);
	}

	public AppTable(Comparator<T> comparator) {
		_objects = new ArrayList<T>();
		_comparator = comparator;
		setModel(_tableModel);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setRowHeight(DEFAULT_ROW_HEIGHT);
		setDefaultRenderer(getTableClass(), new CellRenderer());
		setGridColor(UiConstants.APP_TABLE_GRID_COLOR);
		setShowVerticalLines(false);
		setSelectionBackground(UiConstants.APP_TABLE_SELECTION_COLOR);
		setFillsViewportHeight(true);
		setOpaque(false);
		if (PluginProperties.isFabricEnabled()) {
			setBackground(UiConstants.COLOR_TRANSPARENT);
		} else {
			setBackground(UiConstants.COLOR_BACKGROUND);
		}
	}

	/**
	 * The selected row index is used directly as an index into the list; -1 gives null.
	 */
	public T getSelected() {
		int row = getSelectedRow();
		return row < 0 ? null : _objects.get(row);
	}

	public void setSelected(T toSelect) {
		// indexOf compares with equals and returns the first match; a null or absent object clears
		// the selection.
		int idx = toSelect == null ? -1 : _objects.indexOf(toSelect);
		if (idx < 0) {
			clearSelection();
		} else {
			setRowSelectionInterval(idx, idx);
		}
	}

	private final AbstractTableModel _tableModel = new AbstractTableModel() {

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public int getRowCount() {
			return _objects.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			return _objects.get(row);
		}

		@Override
		public Class<T> getColumnClass(int columnIndex) {
			return getTableClass();
		}
	};

	/**
	 * Re-sorts the current rows by passing them back through setObjects, which also sets the
	 * awaiting flag to false.
	 */
	protected void setComparator(Comparator<T> comparator) {
		_comparator = comparator;
		setObjects(_objects);
	}

	public void setObjects(Collection<? extends T> objects) {
		internalSetObjects(objects, false);
	}

	public void setAwaitingData() {
		internalSetObjects(Collections.<T>emptyList(), true);
	}

	/**
	 * A null collection is rejected. The data is copied, so sorting never reorders the caller's
	 * collection. Per-row heights are applied after the change event, once the table has the new
	 * row count.
	 */
	private void internalSetObjects(Collection<? extends T> objects, boolean awaitingData) {
		if (objects == null)
			throw new IllegalArgumentException("objects must not be null");

		_awaitingData = awaitingData;
		_objects = new ArrayList<T>(objects);

		// Sorting is skipped when there is no comparator or no rows.
		if (_comparator != null && !_objects.isEmpty())
			Collections.sort(_objects, _comparator);
		_tableModel.fireTableDataChanged();


		int objCount = _objects.size();
		for (int i = 0; i < objCount; i++)
			setRowHeight(i, getRowHeight(_objects.get(i)));
	}

	public boolean isAwaitingData() {
		return _awaitingData;
	}

	/**
	 * Counts as empty only after data has arrived with zero rows; an empty list set by
	 * setAwaitingData is not empty.
	 */
	public boolean isDataEmpty() {
		if (!isAwaitingData() && getRowCount() == 0)
			return true;
		else
			return false;
	}

	protected abstract Class<T> getTableClass();

	protected abstract void configureRow(JPanel component, T obj);

	protected int getRowHeight(T obj) {
		return AppTable.DEFAULT_ROW_HEIGHT;
	}

	protected void paintRow(Graphics g, T obj) {
	}

	/**
	 * With the layout flag off, the dark background image is stretched to the table's size before
	 * the rows are painted. The awaiting hook or the empty hook then paints on top, and awaiting
	 * takes precedence.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if(!PluginProperties.isFabricEnabled())
			g.drawImage(IMG_TABLE_BG, 0, 0, getWidth(), getHeight(), null);
		super.paintComponent(g);
		if (isAwaitingData()) {
			paintAwaitingDataBackground(g);
		} else if (isDataEmpty()) {
			paintEmptyDataBackground(g);
		}
	}

	protected void paintAwaitingDataBackground(Graphics g) {

	}

	protected void paintEmptyDataBackground(Graphics g) {

	}

	/**
	 * Removing the header leaves only the rows visible inside the custom scroll pane.
	 */
	public JScrollPane addToScrollPane() {
		JScrollPane scrollPane = new CustomScrollPane(this);
		this.setTableHeader(null);
		this.setFillsViewportHeight(true);
		return scrollPane;
	}

	/**
	 * A new RowPanel is built for every cell paint. Selected rows are opaque and use the selection
	 * colour; other rows are left non-opaque.
	 */
	public class CellRenderer implements TableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			@SuppressWarnings("unchecked")
			T obj = (T)value;
			RowPanel panel = new RowPanel(obj);
			if (isSelected) {
				panel.setBackground(table.getSelectionBackground());
				panel.setOpaque(true);
			} else {
				panel.setBackground(PluginProperties.isFabricEnabled() ? UiConstants.COLOR_TRANSPARENT :
					UiConstants.COLOR_BACKGROUND);
				panel.setOpaque(false);
			}

			return panel;
		}

	}

	/**
	 * Uses a null layout, so configureRow must give child components absolute bounds. A null item
	 * skips both configureRow and paintRow.
	 */
	private class RowPanel extends JPanel {

		final T _item;

		public RowPanel(T item) {
			_item = item;
			setLayout(null);
			if (_item != null)
				configureRow(this, _item);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (_item != null)
				paintRow(g, _item);
		}
	}

}
