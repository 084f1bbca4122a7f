/*
 * Builds the four columns of a file table (check icon, file name, size and date), each bound to a
 * model index given to the constructor. It also records for each column the value class that
 * getColumnClass reports. After adding the columns, the constructor reorders them by model index,
 * so the view order follows the indices rather than the order of addition. Subclasses may override
 * addColumns, which runs from inside the constructor.
 */
package com.renterex.gui;

import com.renterex.shared.BackupUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class FileTableColumnModel extends DefaultTableColumnModel
{
public int checkColModelIndex;
public int nameColModelIndex;
public int sizeColModelIndex;
public int dateColModelIndex;
protected TableColumn checkColumn = null;
protected TableColumn nameColumn = null;
protected TableColumn sizeColumn = null;
protected TableColumn dateColumn = null;
private HashMap colClassMap = new HashMap(6);
protected ResourceBundle messages;

	public FileTableColumnModel()
	{
	this(0, 1, 2, 3);
	}

	public FileTableColumnModel(int checkColModelIndex, int nameColModelIndex, int sizeColModelIndex,
		int dateColModelIndex)
		{
		this.checkColModelIndex = checkColModelIndex;
		this.nameColModelIndex = nameColModelIndex;
		this.sizeColModelIndex = sizeColModelIndex;
		this.dateColModelIndex = dateColModelIndex;

		addColumns();

		// sort columns from lowest modelIndex to highest
		for (int i = 0; i < getColumnCount(); i++)
			{
			for (int j = i + 1; j < getColumnCount(); j++)
				{
				// This is an exchange sort: for each position, any later column with a lower model
				// index is swapped in. Example: indices (3,0,1,2) add check, name, size, date and
				// end as name, size, date, check. The list is changed directly, so no column model
				// events fire.
				TableColumn col1 = getColumn(i);
				TableColumn col2 = getColumn(j);

				if (col1.getModelIndex() > col2.getModelIndex())
					{
					tableColumns.set(i, col2);
					tableColumns.set(j, col1);
					}
				}
			}

		}

	protected void addColumns()
		{
		messages = BackupUtils.getLbMessages();

		checkColumn = addColumn(checkColModelIndex, "  ", Icon.class);
		nameColumn = addColumn(nameColModelIndex, messages.getString("Filename"), String.class);
		sizeColumn = addColumn(sizeColModelIndex, messages.getString("Size"), Long.class);
		dateColumn = addColumn(dateColModelIndex, messages.getString("Date"), Date.class);
		}

	/**
	 * Wraps the inherited addColumn(TableColumn) and keys the value class by the TableColumn
	 * object itself.
	 */
	protected TableColumn addColumn(int modelIndex, String name, Class rendererClass)
		{
		TableColumn tc = new TableColumn(modelIndex);

		tc.setHeaderValue(name);
		addColumn(tc);
		colClassMap.put(tc, rendererClass);

		return tc;
		}

	public TableColumn getCheckColumn()
		{
		return checkColumn;
		}

	public TableColumn getNamesColumn()
		{
		return nameColumn;
		}

	public TableColumn getSizeColumn()
		{
		return sizeColumn;
		}

	public TableColumn getDateColumn()
		{
		return dateColumn;
		}

	/**
	 * col is a view position, but the class is looked up by the column object, so it stays correct
	 * after the sort or after columns are dragged. Columns added without a class fall back to
	 * Boolean.
	 */
	public Class getColumnClass(int col)
		{
		TableColumn c = getColumn(col);

		Class cc = (Class) colClassMap.get(c);

		if (cc == null)
			{
			cc = Boolean.class;
			}

		return cc;
		}
	}
