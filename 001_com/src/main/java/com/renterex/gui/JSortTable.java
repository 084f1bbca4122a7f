/*
 * A JTable driven by a TableSorter. The constructor takes the sorter's column model, fixes the
 * widths and renderers of the check, name, size and date columns, and listens on the header. A
 * single click on a header column becomes a SortEvent sent to each registered SortListener.
 * Setting a model registers that sorter as a listener, so the sorter itself receives the sort
 * instructions. A SwapActiveTableModelEvent makes the table switch to the sorter that raised it.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.SortButtonRenderer;
import com.renterex.event.SortEvent;
import com.renterex.event.SortListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JSortTable extends JTable {

	private Vector sortListeners;

	JSortTable(TableSorter sorter) {
		super(sorter, sorter.getColumnModel());
		tableChanged(new TableModelEvent(dataModel,
				TableModelEvent.HEADER_ROW));

		addMouseListenerToHeader();

		setShowGrid(false);
		setBackground(Color.white);

		SortButtonRenderer buttonRenderer = new SortButtonRenderer();

		FileTableColumnModel fileTableColModel = sorter.getColumnModel();

		TableColumn column = fileTableColModel.getCheckColumn();

		// The check column holds only an icon, so it is capped at 30 pixels.
		column.setMaxWidth(30);
		column.setHeaderRenderer(buttonRenderer);

		column.setCellRenderer(new IconRenderer());

		column = fileTableColModel.getNamesColumn();
		column.setHeaderRenderer(buttonRenderer);

		column = fileTableColModel.getSizeColumn();

		column.setMaxWidth(90);
		column.setPreferredWidth(70);

		column.setCellRenderer(new FileTableSizeCellRenderer());
		column.setHeaderRenderer(buttonRenderer);

		column = fileTableColModel.getDateColumn();

		column.setMaxWidth(150);
		column.setPreferredWidth(120);

		column.setCellRenderer(new FileTableDateCellRenderer());
		column.setHeaderRenderer(buttonRenderer);

		setIntercellSpacing(new Dimension(0, 0));
	}

	private void addMouseListenerToHeader() {
		MouseAdapter myListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableColumnModel colModel = getColumnModel();

				int columnModelIndex = colModel.getColumnIndexAtX(e.getX());

				if (e.getClickCount() == 1 && columnModelIndex != -1) {
					TableCellRenderer cr = colModel
							.getColumn(columnModelIndex).getHeaderRenderer();
					// With no SortButtonRenderer, holding Shift asks for descending order;
					// otherwise the renderer's state for the clicked column decides.
					boolean ascending = (e.getModifiers() & InputEvent.SHIFT_MASK) == 0;

					if (cr instanceof SortButtonRenderer) {
						SortButtonRenderer buttonRenderer = (SortButtonRenderer) cr;

						buttonRenderer
								.setSelectedColumn(columnModelIndex);

						// Only the ASCENDING state gives ascending; every other state sorts
						// descending.
						int status = buttonRenderer
								.getState(columnModelIndex);

						if (SortButtonRenderer.ASCENDING == status) // ascending
							ascending = true;
						else
							ascending = false;
					}

					fireSortEvent(columnModelIndex, ascending);
				}
			}
		};

		setColumnSelectionAllowed(false);

		JTableHeader th = getTableHeader();
		th.addMouseListener(myListener);
	}

	/**
	 * Any model assigned here, including the one JTable's constructor installs, must be a
	 * TableSorter or the cast fails.
	 */
	public void setModel(TableModel model) {
		setSimilarModel((TableSorter) model);
	}

	public synchronized void setSimilarModel(TableSorter model) {
		if (model == null) {
			throw new IllegalArgumentException(
					"Cannot set a null TableModel");
		}

		// Only the listener registrations and the model reference change here. No table-changed
		// event is issued, so the current column model stays in place. Setting the same model
		// again does nothing.
		if (dataModel != model) {
			TableSorter oldModel = (TableSorter) dataModel;

			if (oldModel != null) {
				oldModel.removeTableModelListener(this);
				removeSortListener(oldModel);
			}

			dataModel = model;
			dataModel.addTableModelListener(this);
			addSortListener(model);

			firePropertyChange("model", oldModel, dataModel);
		}
	}

	public void addSortListener(SortListener listener) {
		// The list is created lazily because JTable's constructor calls setModel, and so this
		// method, before this class's constructor body runs.
		if (sortListeners == null) {
			sortListeners = new Vector(1);
		}

		sortListeners.addElement(listener);
	}

	public void removeSortListener(SortListener listener) {
		if (sortListeners == null) {
			sortListeners = new Vector(1);
		}

		sortListeners.removeElement(listener);
	}

	private void fireSortEvent(int columnIndex, boolean ascending) {
		if (sortListeners == null)
			sortListeners = new Vector(1);

		SortListener tl;
		// A fresh SortEvent is built for each listener.
		for (int i = 0; i < sortListeners.size(); i++) {
			tl = (SortListener) sortListeners.elementAt(i);
			tl.tableSortInstruction(new SortEvent(columnIndex, ascending));
		}
	}

	public void tableChanged(TableModelEvent e) {
		if (e instanceof SwapActiveTableModelEvent) {
			setSimilarModel((TableSorter) e.getSource());
		}
		else
			super.tableChanged(e);
	}

	/**
	 * The index goes straight to the model, without the view-to-model conversion that JTable's own
	 * version applies.
	 */
	public Class getColumnClass(int columnIndex) {
		return getModel().getColumnClass(columnIndex);
	}

	static class IconRenderer extends DefaultTableCellRenderer {
		public IconRenderer() {
			super();
			this.setHorizontalAlignment(JLabel.CENTER);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);
			// Any value that is not an ImageIcon, including null, clears the icon.
			if (value instanceof ImageIcon) {
				setIcon((ImageIcon) value);
			}
			else {
				setIcon(null);
			}

			// show only the icon, no text
			setValue("");

			return this;
		}
	}

}
