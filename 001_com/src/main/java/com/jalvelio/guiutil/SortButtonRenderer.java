package com.jalvelio.guiutil;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Table header renderer drawn as a button; the sorted column shows its direction with an arrow.
 * State 0 = not sorted, 1 = ascending, 2 = descending.
 */
public class SortButtonRenderer extends JButton implements TableCellRenderer {

    public static final int NONE = 0;
    public static final int ASCENDING = 1;
    public static final int DESCENDING = 2;

    private Map state = new HashMap();
    private int selectedColumn = 0;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        setText(value == null ? "" : value.toString());
        switch (getState(column)) {
        case ASCENDING:
            setIcon(UIManager.getIcon("Table.ascendingSortIcon"));
            break;
        case DESCENDING:
            setIcon(UIManager.getIcon("Table.descendingSortIcon"));
            break;
        default:
            setIcon(null);
        }
        return this;
    }

    /**
     * Makes the column the sorted one: a newly chosen column sorts ascending, clicking the sorted
     * column again flips its direction.
     */
    public void setSelectedColumn(int col) {
        if (col < 0)
            return;
        setState(col, getState(col) == ASCENDING ? DESCENDING : ASCENDING);
    }

    public int getSelectedColumn() {
        return selectedColumn;
    }

    public void setState(int col, int newState) {
        state.clear();
        state.put(new Integer(col), new Integer(newState));
        selectedColumn = col;
    }

    public int getState(int col) {
        Integer s = (Integer) state.get(new Integer(col));
        return s == null ? NONE : s.intValue();
    }
}
