package com.renterex.gui;

import com.renterex.event.SortEvent;
import com.renterex.event.SortListener;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * A wrapper to a simple table model which provides the sorting capabilities.
 */
public class TableSorter extends AbstractTableModel implements SortListener {

	private FileTableModel delegate;
	private int sortColumnIndex;
	private boolean ascending = true;

	private static final boolean DEBUG = false;

	// The index of the objects to be sorted.
	protected int indexes[];
	protected boolean sorted = false;

	/**
	 * Constructor for the sorter model. Wraps a file table model.
	 * 
	 * @param m
	 *          the table model to be wrapped
	 */
	public TableSorter(FileTableModel m) {
		indexes = new int[0];
		delegate = m;
	}

	/**
	 * The wrapped model's column model.
	 * 
	 * @return the column model.
	 */
	public FileTableColumnModel getColumnModel() {
		return delegate.getColumnModel();
	}

	/**
	 * Clears the sorter and the wrapped model.
	 */
	public void clear() {
		sorted = false;
		// Resets sorted, so the next sort rebuilds indexes for the new row count.
		delegate.clear();
	}

	/**
	 * Adds a row to the model.
	 * 
	 * @param s
	 *          the object to be added.
	 */
	public void addRow(Object s) {
		// Does not touch indexes. While sorted, new rows are only mapped after clear() and a new
		// sort.
		delegate.addRow(s);
	}

	/**
	 * Initializes the underlying data object.
	 * 
	 * @param size
	 *          - initial size of array
	 */
	public void initData(int size) {
		delegate.initData(size);
	}

	/**
	 * Returns the size of the filetable backing up this TableSorter.
	 * 
	 * @return the number of rows
	 */
	public int getRowCount() {
		return delegate.getRowCount();
	}

	/**
	 * Returns the number of columns in the filetable being wrapped.
	 * 
	 * @return the number of columns
	 */
	public int getColumnCount() {
		return delegate.getColumnCount();
	}

	/**
	 * Returns a column name by index from the filetable being wrapped.
	 * 
	 * @return the column name
	 */
	public String getColumnName(int column) {
		return delegate.getColumnName(column);
	}

	/**
	 * Returns the class of a given column of the delegate.
	 * 
	 * @param column
	 *          the index of the column
	 * @return the column class in the delegate
	 */
	public Class getColumnClass(int column) {
		return delegate.getColumnClass(column);
	}

	/**
	 * Cells are never editable.
	 * 
	 * @param row
	 *          the row
	 * @param column
	 *          the column
	 * @return an indicator if a cell is editable.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	/**
	 * Default sort method, based on the class of the column. Long columns are compared by the length of the row data,
	 * Date, String and Boolean columns by their values, any other column by the string form of its values.
	 * 
	 * @param row1
	 *          the first row
	 * @param row2
	 *          the second row
	 * @param column
	 *          the column to be sorted
	 * @return compare result
	 */
	public int compareRowsByColumn(int row1, int row2, int column) {

		Class type = delegate.getColumnClass(column);

		if (type == Long.class) {

			// Long columns compare CheckData lengths from delegate.data, not getValueAt. The rows
			// there must be CheckData.
			long o1 = ((CheckData) delegate.data.get(row1)).getLength();
			long o2 = ((CheckData) delegate.data.get(row2)).getLength();

			if (o1 < o2)
				return -1;

			if (o1 > o2)
				return 1;

			return 0;
		} else if (type == Date.class) {

			long o1 = ((Date) delegate.getValueAt(row1, column)).getTime();
			long o2 = ((Date) delegate.getValueAt(row2, column)).getTime();

			if (o1 < o2)
				return -1;

			if (o1 > o2)
				return 1;

			return 0;
		}

		else if (type == String.class) {

			// Case is ignored, so "abc" and "ABC" compare equal.
			int result = ((String) delegate.getValueAt(row1, column)).compareToIgnoreCase((String) delegate.getValueAt(row2,
					column));

			if (result < 0)
				return -1;
			else if (result > 0)
				return 1;
			else
				return 0;
		} else if (type == Boolean.class) {
			boolean bn = ((Boolean) delegate.getValueAt(row1, column)).booleanValue();
			boolean bm = ((Boolean) delegate.getValueAt(row2, column)).booleanValue();
			if (bn == bm) {
				return 0;
			}
			// false sorts before true in ascending order.
			if (bn) {
				return 1;
			}

			return -1;

		}

		// If all else fails

		int result = (delegate.getValueAt(row1, column)).toString().compareTo((delegate.getValueAt(row2, column)).toString());

		if (result < 0)
			return -1;
		else if (result > 0)
			return 1;

		return 0;
	}

	/**
	 * Default comparison method for indexes, sorts indexes based on the column being currently sorted.
	 * 
	 * @param index1
	 *          index of first object
	 * @param index2
	 *          index of second object
	 * @return comparison result, computed through the compareRowsByColumn method.
	 */
	public int compare(int index1, int index2) {

		int comparison = this.compareRowsByColumn(index1, index2, this.sortColumnIndex);

		if (comparison != 0) {
			// Descending order only flips the sign, so equal rows stay equal.
			return ascending ? comparison : -comparison;
		}
		return 0;
	}

	/**
	 * Updates the head indexes, creates a new integer array having the size of the actual delegate.
	 */
	public void reallocateIndexes() {

		// Allocate the indexes
		int rowCount = delegate.getRowCount();
		// The identity permutation, matching the unsorted view.
		indexes = new int[rowCount];

		// First, the rows are displayed as they are read.
		for (int row = 0; row < rowCount; row++) {
			indexes[row] = row;
		}
	}

	/**
	 * Causes the model to be updated to its listeners.
	 */
	public void update() {
		this.fireTableDataChanged();
	}

	/**
	 * Checks that the supplied model has the same number of rows as this sorter.
	 */
	public void checkModel() {
		// Only reports the mismatch; it neither throws nor reallocates.
		if (indexes.length != delegate.getRowCount()) {
			System.err.println("Sorter not informed of a change in model.");
		}
	}

	/**
	 * Used to sort all rows in the table model by the current sort column. The argument is not used.
	 */
	public void sort(Object sorter) {

		if (!sorted) {
			reallocateIndexes();
		}

		checkModel();

		// Sort from a copy of the current indexes into the indexes array.
		shuttlesort(indexes.clone(), indexes, 0, indexes.length);

		sorted = true;
	}

	/**
	 * Slow sorting method, does the job in n^2.
	 */
	public void n2sort() {
		for (int i = 0; i < getRowCount(); i++) {
			for (int j = i + 1; j < getRowCount(); j++) {
				if (compare(indexes[i], indexes[j]) == -1) {
					swap(i, j);
				}
			}
		}
	}

	// It requires twice the space of an in-place algorithm and shuttles the
	// values between the two arrays. Unlike qsort, it is stable.
	/**
	 * Recursive merge sort method.
	 * 
	 * @param copyFrom
	 *          the integer array which has copied data
	 * @param result
	 *          the result, which must be returned to the caller method
	 * @param low
	 *          the low position for the indexes
	 * @param high
	 *          the high position for the indexes
	 */
	public void shuttlesort(int[] copyFrom, int[] result, int low, int high) {
		// Work in the copyFromArray, put it back to the result array.
		if (high - low < 2) {
			return;
		}

		// For example, low 0 and high 5 split into [0, 2) and [2, 5).
		int middle = (low + high) / 2;
		// The roles are swapped so the sorted halves land in copyFrom, which the merge below reads
		// into result.
		shuttlesort(result, copyFrom, low, middle);
		shuttlesort(result, copyFrom, middle, high);

		int p = low;
		int q = middle;

		/*
		 * This is an optional short-cut; at each recursive call, check to see if the elements in this subset are already
		 * ordered. If so, no further comparisons are needed; the sub-array can just be copied.
		 */

		if (high - low >= 4 && compare(copyFrom[middle - 1], copyFrom[middle]) <= 0) {
			for (int i = low; i < high; i++) {
				result[i] = copyFrom[i];
			}
			return;
		}

		// To fill element i of the result...
		for (int i = low; i < high; i++) {

			// take from the lower half unless the upper half has the smaller head or the lower half is exhausted
			if (q >= high || (p < middle && compare(copyFrom[p], copyFrom[q]) <= 0)) {
				result[i] = copyFrom[p++];
			}

			else {
				result[i] = copyFrom[q++];
			}
		}
	}

	/**
	 * Computes the current row of a model based on the indexing vector.
	 * 
	 * @param index
	 *          the index of the row to search, from the indexes vector.
	 * @return the row
	 * @throws Exception
	 *           if the row could not be found
	 */
	public int rowOfIndex(int index) throws Exception {
		// Linear search for the inverse mapping, so each call costs O(n).
		for (int i = 0; i < indexes.length; i++) {
			if (indexes[i] == index) {
				return i;
			}
		}

		// Also thrown before the first sort, when indexes is empty.
		throw new Exception("Row could not be found: ");
	}

	/**
	 * Swap two cells from the indexes array.
	 * 
	 * @param i
	 *          origin index
	 * @param j
	 *          destination index
	 */
	public void swap(int i, int j) {
		int tmp = indexes[i];
		indexes[i] = indexes[j];
		indexes[j] = tmp;
	}

	/**
	 * Retrieves the value, considering the sorting order, if they have been sorted.
	 */
	public Object getValueAt(int aRow, int aColumn) {
		if (!sorted) {
			return delegate.getValueAt(aRow, aColumn);
		}

		checkModel();
		return delegate.getValueAt(indexes[aRow], aColumn);
	}

	/**
	 * Retrives an object from the sorted model. Return the object from the row given as an argument, and consider the
	 * pointer of indexes.
	 * 
	 * @param row
	 *          the row to return the object from
	 * @return the object
	 */
	public Object get(int row) {
		if (!sorted) {
			return delegate.data.get(row);
		}

		checkModel();
		return delegate.data.get(indexes[row]);
	}

	/**
	 * Retrieves the row desription for a given row, from the delegate file table.
	 * 
	 * @param row
	 *          the row
	 * @return the textual representation of the item.
	 */
	public String getRowDescription(int row) {
		if (!sorted) {
			return delegate.getRowDescription(row);
		}

		checkModel();
		return delegate.getRowDescription(indexes[row]);
	}

	/**
	 * Sets the value at given position, considering the sorting order.
	 * 
	 * @param aValue
	 *          the object be stored
	 * @param aRow
	 *          the row to store to
	 * @param aColumn
	 *          the column to store to.
	 */
	public void setValueAt(Object aValue, int aRow, int aColumn) {
		if (!sorted) {
			delegate.setValueAt(aValue, aRow, aColumn);
			return;
		}
		checkModel();
		delegate.setValueAt(aValue, indexes[aRow], aColumn);
	}

	/**
	 * Sets an integer value at given position, considering the sorting order.
	 * 
	 * @param valueToStore
	 *          the value to store.
	 * @param row
	 *          the row to store to
	 * @param column
	 *          the column to store to.
	 */
	public void setValueAt(int valueToStore, int row, int column) {
		if (!sorted) {
			delegate.setValueAt(valueToStore, row, column);
			return;
		}
		checkModel();
		delegate.setValueAt(valueToStore, indexes[row], column);

	}

	/**
	 * Passes a check state to the delegate for the given row. The check state is passed to the delegate as is, while the
	 * row is mapped through the sorting order.
	 * 
	 * @param value
	 *          the check state (MouseSelectionAdapter.DESELECT, SELECT or EXCLUDE)
	 * @param row
	 *          the view row to set it for
	 */
	public void setValues(int value, int row) {
		if (!sorted) {
			delegate.setValues(value, row);
			return;
		}

		checkModel();
		// Only row is mapped through indexes; value reaches the delegate unchanged.
		delegate.setValues(value, indexes[row]);

	}

	/**
	 * Sorts this model by the same column and direction as another sorter.
	 * 
	 * @param sorter
	 *          the sorter to copy the ordering from
	 */
	public void sortLike(TableSorter sorter) {

		if (sorter == null)
			return;

		this.sortByColumn(sorter.getOrderingColumnIndex(), sorter.isOrderingAscending());

	}

	/**
	 * Sets the column to be sorted.
	 * 
	 * @param column
	 *          the column index which will be used as a guide for sorting
	 * @param ascending
	 *          indicator if order is ascending or descending
	 */
	public void sortByColumn(int column, boolean ascending) {
		this.ascending = ascending;
		sortColumnIndex = column;

		// Always sorts again, even if the column and direction did not change.
		this.sort(this);
	}

	/**
	 * Directly invoke the sort method on event reception.
	 * 
	 * @param e
	 *          the sort instruction
	 */
	public void tableSortInstruction(SortEvent e) {
		sortByColumn(e.getColumn(), e.isAscending());
	}

	/**
	 * If this object is sorted.
	 * 
	 * @return an indication if the items are sorted.
	 */
	public boolean isSorted() {
		return sorted;
	}

	/**
	 * The current ordering column.
	 * 
	 * @return the currently sorted column.
	 */
	public int getOrderingColumnIndex() {
		return this.sortColumnIndex;
	}

	/**
	 * A method to indicate the ordering direction.
	 * 
	 * @return if the ordering is ascending or not.
	 */
	public boolean isOrderingAscending() {
		return this.ascending;
	}

	/**
	 * Returns the wrapped table model.
	 * 
	 * @return the table model backing this sorter.
	 */
	public FileTableModel getDelegate() {
		return delegate;
	}

}
