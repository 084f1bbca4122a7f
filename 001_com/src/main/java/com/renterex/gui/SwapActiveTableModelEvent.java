package com.renterex.gui;

import javax.swing.event.TableModelEvent;
import javax.swing.table.TableModel;

/**
 * A table model event telling that the active table model has been swapped.
 */
public class SwapActiveTableModelEvent extends TableModelEvent {

	public SwapActiveTableModelEvent(TableModel s) {
		// With only a source, TableModelEvent reports that all rows changed.
		super(s);
	}
}
