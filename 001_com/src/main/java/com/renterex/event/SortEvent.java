package com.renterex.event;

/**
 * A sort instruction for a table: the column (view index) to sort and its direction.
 */
public class SortEvent {

    private int column;
    private boolean ascending;

    public SortEvent(int column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public int getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
