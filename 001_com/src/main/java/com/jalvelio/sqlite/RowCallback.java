package com.jalvelio.sqlite;

/**
 * Receives the rows of a query run with Database.exec; a non-zero return stops the query.
 */
public interface RowCallback {

    int newRow(String[] row);
}
