/*
 * Rows live in an array list, while the column count, names and classes are delegated to a
 * FileTableColumnModel. That column model comes from createColumnModel, which the constructor
 * calls and subclasses may override. Swing never edits cells here; changes go through the
 * int-valued setValueAt and setValues hooks, which do nothing in this class.
 */
package com.renterex.gui;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class FileTableModel extends AbstractTableModel
{
protected ArrayList data;
protected long fetchDuration = -1;
protected FileTableColumnModel columnModel;

	public FileTableModel()
		{
		data = new ArrayList();
		columnModel = createColumnModel();
		}

	protected FileTableColumnModel createColumnModel()
		{
		return new FileTableColumnModel();
		}

	public FileTableColumnModel getColumnModel()
		{
		return columnModel;
		}

	public Iterator getRows()
		{
		return data.iterator();
		}

	public void initData(int count)
		{
		data.ensureCapacity(count);
		}

	public void addRow(Object row)
		{
		data.add(row);
		}

	public void update()
		{
		fireTableDataChanged();
		}

	public int getColumnCount()
		{
		return columnModel.getColumnCount();
		}

	public int getRowCount()
		{
		return data.size();
		}

	public String getColumnName(int column)
		{
		return columnModel.getColumn(column).getHeaderValue().toString();
		}

	public abstract Object getValueAt(int row, int column);

	/**
	 * Gives the absolute path when the row is a FileCheckData, and otherwise the row's toString.
	 */
	public String getRowDescription(int row)
		{
		if (data.get(row) instanceof FileCheckData)
			{
			return ((FileCheckData)data.get(row)).getAbsolutePath();
			}
		else
			{
			return data.get(row).toString();
			}
		}

	public Class getColumnClass(int column)
		{
		return columnModel.getColumnClass(column);
		}

	public boolean isCellEditable(int row, int column)
		{
		return false;
		}

	/**
	 * This overload takes an int value and is not Swing's setValueAt(Object,int,int), so JTable
	 * editing never calls it.
	 */
	public void setValueAt(int value, int row, int column)
		{
		}

	public void setValues(int value, int row)
		{

		}

	public void clear()
		{
		data.clear();
		}
	
	public List getData()
		{
		return data;
		}
}
