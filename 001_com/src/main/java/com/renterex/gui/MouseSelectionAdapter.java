package com.renterex.gui;

import com.renterex.fileutils.DirInfoLocal;
import com.renterex.fileutils.RestoreNodeInfo;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ImageCache;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Listens for clicks in the table.
 * It displays popups and responds to keyboard movements
 * in the table.
 * <p/>
 * !!! Watch out for integers - user selected rows are
 * normally from model but have to be converted to sorted
 * for handling and vice versa !!!
 */
public class MouseSelectionAdapter extends MouseAdapter implements TableModelListener {

    /**
     * Panel kinds compared against choice. LOCKED_DOWN is 4, not 3, so the values are not a dense
     * range.
     */
    public static final int DEFAULT_PANEL = 0;
    public static final int FILE_SELECT_PANEL = 1;
    public static final int RESTORE_PANEL = 2;
    public static final int LOCKED_DOWN = 4;

    /**
     * Check states passed to setValues and setValueAt.
     */
    public static final int DESELECT = 0;
    public static final int SELECT = 1;
    public static final int EXCLUDE = 3;


    /**
     * Set only by a right-button press on a row outside the recorded selection. It is cleared when
     * a press lands on the check column or off every row.
     */
    boolean mouseDrag = false;

    /**
     * View coordinates of the last press. mouseReleased and the drag handler read it, so a release
     * is judged by where the press happened.
     */
    Point pPoint = new Point();

    // the table to track
    JTable table;

    // for restore panel filter checks
    private JTree tree;


    // 0 for default panel
    // 1 for file select panel
    // 2 for restore panel
    // 4 for locked down panel
    int choice;

    // Used to track rows that have been selected
    // and to make sure a full row is selected so when it is
    // deleted the whole row is taken out.
    // The values are all model values
    int[] selectedRows;


    // determines whether to show popup - used to determine select and exclude
    // option on popups
    boolean[] popup;

    // important, can't do sort on data model - have to do it on sorted
    // this is manly used to later host the table sorter
    // NOTE: Because the sorted model only does a shallow copy,
    // the direct changes to all the file checks do not show in the sorted file checks
    // so be very careful using and setting the values of sorted objects
    TableSorter tableModel;


    // Key mappings:

    protected KeyStroke spaceKey = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
            0, true);

    protected KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
            0, true);


    protected KeyStroke rightArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
            0, true);
    protected KeyStroke leftArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
            0, true);
    protected KeyStroke upArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP,
            0, true);
    protected KeyStroke downArrowKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
            0, true);

    protected KeyStroke shiftKey = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT,
            0, true);

    /**
     * One instance serves every registered keystroke and dispatches on the action command string.
     */
    TableKeyboardActions tka = new TableKeyboardActions();

    private ResourceBundle messages;


    /**
     * The arrow, space and shift strokes are registered for key release, so they run after the
     * table's own key-press handling. Ctrl+A is registered for key press.
     */
    public MouseSelectionAdapter(JTable table, boolean[] popup, TableSorter data, JTree tree, int choice) {

        this.table = table;
        this.popup = popup;
        // watch this addition
        this.tableModel = data;
        // Registering on the sorter is what lets tableChanged see the swap event and move this
        // listener to the new sorter.
        data.addTableModelListener(this);
        this.choice = choice;

        this.tree = tree;


        messages = BackupUtils.getLbMessages();


        // To determine drag events we have to listen for mouse movements also
        table.addMouseMotionListener(new MyMouseMotionAdapter());

        // act on key mapping events
        table.registerKeyboardAction(tka,
                "space",
                spaceKey,
                JComponent.WHEN_FOCUSED);


        table.registerKeyboardAction(tka,
                "right",
                rightArrowKey,
                JComponent.WHEN_FOCUSED);

        table.registerKeyboardAction(tka,
                "left",
                leftArrowKey,
                JComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(tka,
                "up",
                upArrowKey,
                JComponent.WHEN_FOCUSED);

        table.registerKeyboardAction(tka,
                "down",
                downArrowKey,
                JComponent.WHEN_FOCUSED);

        table.registerKeyboardAction(tka,
                "shift",
                shiftKey,
                JComponent.WHEN_FOCUSED);

        table.registerKeyboardAction(tka,
                "ctrlA",
                KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK),
                JComponent.WHEN_FOCUSED);

    }


    class MyMouseMotionAdapter extends MouseMotionAdapter {

        public void mouseMoved(MouseEvent e) {

        }

        /**
         * Mouse dragged - select objects
         */
        public void mouseDragged(MouseEvent e) {
            if (mouseDrag) {
                // Extends the selection from the pressed row to the row under the cursor. This
                // happens only while the right button drags, the cursor is over a row, and that
                // row differs from the pressed one.
                if ((table.rowAtPoint(new Point(e.getX(),
                        e.getY())) !=
                        table.rowAtPoint(pPoint)) &&
                        (table.rowAtPoint(new Point(e.getX(),
                                e.getY())) !=
                                -1) && SwingUtilities.isRightMouseButton(e)) {
                    table.setRowSelectionInterval(table.rowAtPoint(pPoint),
                            table.rowAtPoint(new Point(e.getX(),
                                    e.getY())));
                }
            }
        }
    }


    /**
     * Leaves table, tableModel and messages null. Every handler dereferences them, so an instance
     * built this way must not be attached to a table.
     */
    public MouseSelectionAdapter() {
    }

    /**
     * >> TableModelListener Implementation
     */
    public void tableChanged(TableModelEvent e) {
        // Only a model swap re-targets this adapter. All other model events are left to the table.
        if (!(e instanceof SwapActiveTableModelEvent)) {
            return;
        }
        TableSorter newModel = (TableSorter) e.getSource();
        TableSorter oldModel = tableModel;
        if (newModel == null) {
            throw new IllegalArgumentException("Cannot set a null TableModel");
        }
        // Moving the registration keeps the old sorter from notifying this adapter after the swap.
        if (oldModel != newModel) {
            if (oldModel != null) {
                oldModel.removeTableModelListener(this);
            }
            tableModel = newModel;
            newModel.addTableModelListener(this);
        }
    }


    public void mousePressed(MouseEvent e) {

        // remember which row is selectd for possible drag events to select multiple files.
        // make sure info is converted to model
        pPoint = new Point(e.getX(), e.getY());

        // A right press outside the current selection collapses the selection to the pressed row
        // and arms drag selection. A right press inside it keeps the multi-row selection for the
        // popup.
        if (SwingUtilities.isRightMouseButton(e) && table.rowAtPoint(pPoint) > -1) {
            if ((selectedRows == null) ||
                    (selectedRows.length <= 0) ||
                    !(isInSelectedRows(table.rowAtPoint(pPoint), selectedRows))) {

                table.setRowSelectionInterval(table.rowAtPoint(pPoint),
                        table.rowAtPoint(pPoint));
                mouseDrag = true;
            }
        }
        // make selection of a row en block only if a row was selected
        if (table.rowAtPoint(pPoint) > -1) {
            // Allow multiple selections as long as the column is note the 0 column
            // for multiple selections.

            int columnIndex = table.getColumnModel().getColumnIndexAtX(e.getX());
            int col = table.convertColumnIndexToModel(columnIndex);

            // Model column 0 is the check column, so reordering view columns does not change which
            // column toggles. Row selection is turned off so the click changes the check without
            // highlighting the row.
            if (col == 0 && choice != LOCKED_DOWN) {
                setVal(pPoint, SwingUtilities.isRightMouseButton(e));
                // Tack table lets you select a row only if another column but the
                // zero column was selected, but we'll simulate this and only allow the row
                // to be selected if the mouse was not pressed over any fearue table column
                table.setRowSelectionAllowed(false);
                // no longer in the middle of dragging
                mouseDrag = false;
            } else {
                table.setRowSelectionAllowed(true);
            }

        } else {
            // no longer in the middle of dragging
            mouseDrag = false;
        }
    }


    /**
     * Called when a mouse button is released.
     * Handles selecting all of row if mouse pressed just once.
     */
    public void mouseReleased(MouseEvent e) {

        // Uses the press point, not the release point, so a drag that ends over another column is
        // still treated as the pressed column.
        int columnIndex = table.getColumnModel().getColumnIndexAtX(pPoint.x);
        int col = table.convertColumnIndexToModel(columnIndex);

        // The popup appears only on a right release outside the check column.
        if (col > 0 && SwingUtilities.isRightMouseButton(e)) {
            showPopup(e.getPoint(), this.popup);
        }

        // Upper left corner, select the row
        if (col == 0 && choice != LOCKED_DOWN && table.rowAtPoint(pPoint) > -1) {
            // Only a multi-row selection that contains the clicked row is rebuilt. Any other click
            // in the check column falls through to a one-row selection.
            if (selectedRows != null &&
                    isInSelectedRows(table.rowAtPoint(pPoint), selectedRows) &&
                    selectedRows.length > 1) {
                table.setRowSelectionAllowed(true);
                // handle sorting if it has occurred
                if ((selectedRows.length - 1) ==
                        (selectedRows[selectedRows.length - 1] -
                                selectedRows[0])) {
                    // if indices are sequential
                    table.setRowSelectionInterval(selectedRows[0],
                            selectedRows[selectedRows.length -
                                    1]);
                    // else data is sorted so we have to handle non contuguouss selected
                    // rows
                } else {
                    // data not sorted

                    if (!tableModel.sorted) {
                        for (int i = 0; i < selectedRows.length; i++) {
                            table.addRowSelectionInterval(selectedRows[i],
                                    selectedRows[i]);
                        }


                        // data is selected and sorted
                    } else {
                        for (int i = 0; i < selectedRows.length; i++) {
                            try {
                                // rowOfIndex maps a model index back to a view row. A failure is
                                // only logged, so the remaining rows are still added.
                                table.addRowSelectionInterval(tableModel.rowOfIndex(selectedRows[i]),
                                        tableModel.rowOfIndex(selectedRows[i]));
                            } catch (Exception fe) {
                                if (fe.getMessage() != null) {
                                    System.out.println(fe.getMessage());
                                }
                                fe.printStackTrace();
                            }
                        }


                    }

                }
                // Re-read from the table so the record matches what is actually selected now.
                selectedRows = table.getSelectedRows();

                // don't draw selection box, just check/uncheck the row
            } else {

                // Selects just the check cell of the clicked row.
                table.setRowSelectionInterval(table.rowAtPoint(pPoint),
                        table.rowAtPoint(pPoint));
                selectedRows = table.getSelectedRows();
                table.setColumnSelectionInterval(col, col);
            }

        } else {
            // Any release outside the check column, or on the locked panel, just records the
            // table's selection.
            selectedRows = table.getSelectedRows();

        }


        table.repaint();


    }

    /**
     * should be called whenever data object is reset so that stale rows are not reused
     */
    public void resetSelectedRows() {
        // Without this, a stale selection from the previous data would be applied to the new rows
        // by setVal and mouseReleased.
        selectedRows = null;

    }


    /**
     * Show the appropriate popup that at this point may contain
     * select
     * deselect
     * exclude
     */
    public void showPopup(Point point, boolean[] popup) {

        // popup[0] adds Select, popup[1] adds Exclude and popup[2] adds Deselect, so the array
        // needs at least three entries. Each action applies to the table's selection at the moment
        // it is chosen.
        JPopupMenu menu = new JPopupMenu();

        if (popup[0]) {
            JMenuItem select =
                    new JMenuItem(messages.getString("Select"),
                            ImageCache.getIcon(ImageCache.INCLUDED_FILE));
            select.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int selected[];
                    selected = table.getSelectedRows();
                    for (int i = 0; i < selected.length; i++) {
                        tableModel.setValues(SELECT, selected[i]);
                    }
                    table.repaint();

                }
            });
            menu.add(select);

            // If it's for the file select panel, enable only if the dir is
            // not excluded

            if (choice == FILE_SELECT_PANEL) {
                // On the file select panel the tree must have a selection whose last component is
                // a DirInfoLocal, otherwise this line throws.
                DirInfoLocal val = (DirInfoLocal)
                        tree.getSelectionPath().getLastPathComponent();
                if (val.isExcluded()) {
                    select.setEnabled(false);
                }

            } else if (choice == LOCKED_DOWN) {
                // nothing can be changed on the locked down panel
                select.setEnabled(false);

            }
        }
        if (popup[1]) {


            JMenuItem exclude =
                    new JMenuItem(messages.getString("Exclude"),
                            ImageCache.getIcon(ImageCache.EXCLUDED_FILE));
            exclude.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    int selected[];
                    selected = table.getSelectedRows();

                    for (int i = 0; i < selected.length; i++) {
                        tableModel.setValues(EXCLUDE, selected[i]);

                    }

                    table.repaint();


                }
            });

            menu.add(exclude);
            if (choice == LOCKED_DOWN) {
                // nothing can be changed on the locked down panel
                exclude.setEnabled(false);

            }


        }
        if (popup[2]) {

            JMenuItem deselect =
                    new JMenuItem(messages.getString("Deselect"),
                            ImageCache.getIcon(ImageCache.FILE));
            deselect.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int selected[];
                    selected = table.getSelectedRows();
                    for (int i = 0; i < selected.length; i++) {
                        tableModel.setValues(DESELECT, selected[i]);


                    }
                    table.repaint();
                }
            });

            menu.add(deselect);

            if (choice == FILE_SELECT_PANEL) {
                // If it's for the file select panel, enable only if the dir is
                // neither excluded nor checked
                DirInfoLocal val = (DirInfoLocal)
                        tree.getSelectionPath().getLastPathComponent();
                if (val.isExcluded() || val.isChecked()) {
                    deselect.setEnabled(false);
                }

                // determine whether popup filter on selection is applied
                // when this is true we cannot select files individually.
                // Notice it has to be recalculated every time
                int[] selected = table.getSelectedRows();
                FileCheckData data = null;
                boolean filterOnSelection = false;
                for (int i = 0; i < selected.length; i++) {

                    // selected[i] is the model index converted to a sorted index
                    data = (FileCheckData) tableModel.get(selected[i]);
                    if (data.isFilterChecked()) {
                        filterOnSelection = true;
                    }
                }
                if (filterOnSelection) {
                    deselect.setEnabled(false);
                }

            } else if (choice == RESTORE_PANEL) {
                // If it's for the restore panel enable if not checked

                TreePath tp = tree.getSelectionPath();
                // Unlike the file select branch, this tolerates an empty tree selection and a null
                // user object.
                if (tp != null) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                            tp.getLastPathComponent();
                    RestoreNodeInfo val = (RestoreNodeInfo) node.getUserObject();
                    if (val != null) {
                        if (val.isChecked()) {
                            deselect.setEnabled(false);
                        }
                    }
                }

            } else if (choice == LOCKED_DOWN) {
                // nothing can be changed on the locked down panel
                deselect.setEnabled(false);

            }
        }

        // Shown at the release point, in table coordinates.
        menu.show(table, point.x, point.y);
    }


    // ------------------------------------------------ PRIVATE HANDLERS -- !!!

    /**
     * Returns true if the given row is one of the selected rows.
     */

    private boolean isInSelectedRows(int item, int selected[]) {

        // Linear scan. An empty array gives false.
        for (int i = 0; i < selected.length; i++) {
            if (item == selected[i]) {
                return true;
            }
        }
        return false;
    }


    /**
     * If the clicked row is among the selected rows set the new value to all selected rows,
     * otherwise set the value of the clicked row only
     */

    private void setVal(Point pPoint, boolean RightMouseButton) {

        // Clicking a recorded row applies one new state, derived from that row, to every recorded
        // row. Clicking any other row changes only that row through setValueAt.
        int row = table.rowAtPoint(pPoint);

        if (selectedRows != null &&
                isInSelectedRows(row, selectedRows)) {

            Object obj;
            // Placeholder only. Every branch that does not throw overwrites it.
            int newval = 6;

            // get old val
            obj = tableModel.get(row);
            if (obj instanceof FileCheckData) {
                FileCheckData data = (FileCheckData) obj;
                // Left click: excluded or unchecked becomes SELECT, checked becomes DESELECT.
                // Right click: excluded becomes DESELECT, anything else becomes EXCLUDE.
                if (data.isExcluded()) {
                    if (RightMouseButton) {
                        newval = DESELECT;
                    } else {
                        newval = SELECT;
                    }

                } else if (data.isChecked()) {
                    if (RightMouseButton) {
                        newval = EXCLUDE;
                    } else {
                        newval = DESELECT;
                    }

                } else {
                    if (RightMouseButton) {
                        newval = EXCLUDE;
                    } else {
                        newval = SELECT;
                    }
                }

            } else if (obj instanceof CheckData) {
                // restore nodes and files choose nodes
                // we don't have to deal with Exclude
                CheckData data = (CheckData) obj;
                // Two-state rows toggle the same way for both buttons.
                if (data.isChecked()) {
                    newval = DESELECT;
                } else {
                    newval = SELECT;
                }
            } else {
                throw new RuntimeException("Unexpected value returned by getValueAt " +
                        obj.toString());
            }

            int selected[];
            selected = selectedRows;

            for (int i = 0; i < selected.length; i++) {
                // selected[i] is a model row
                tableModel.setValues(newval, selected[i]);
            }


        } else if (row > -1) { // Don't deal with -1 lest we get exceptions

            // Right button sets SELECT and left sets DESELECT on column 0 of the clicked row.
            if (RightMouseButton) {
                tableModel.setValueAt(SELECT, row, 0);

            } else {
                tableModel.setValueAt(DESELECT, row, 0);
            }
        }

        table.repaint();

    }


    public class TableKeyboardActions implements ActionListener {

        /**
         * Also skipped when the model is empty, so the handlers below never work on a table with
         * no rows.
         */
        public void actionPerformed(ActionEvent evt) {

            // no view for locked down panel
            if (choice == LOCKED_DOWN ||
                    (table.getModel().getRowCount() == 0)) {
                return;
            }


            // click checkbox
            String act = evt.getActionCommand();

            // Space cycles the first selected row: excluded becomes DESELECT, checked becomes
            // EXCLUDE, otherwise SELECT. That one value is applied to every selected row.
            if (act.equals("space")) {

                int selected[];
                selected = table.getSelectedRows();
                if (selected.length > 0) {
                    Object obj;
                    int newval = 6;

                    // get old val
                    obj = tableModel.get(selected[0]);


                    if (obj instanceof FileCheckData) {
                        FileCheckData data = (FileCheckData) obj;
                        if (data.isExcluded()) {
                            newval = DESELECT;
                        } else if (data.isChecked()) {
                            newval = EXCLUDE;

                        } else {
                            newval = SELECT;
                        }


                    } else if (obj instanceof CheckData) {
                        // restore nodes and files choose nodes
                        // we don't have to deal with Exclude
                        CheckData data = (CheckData) obj;
                        if (data.isChecked()) {
                            newval = DESELECT;
                        } else {
                            newval = SELECT;
                        }
                    } else {
                        throw new RuntimeException("Unexpected value returned by getValueAt " +
                                obj.toString());
                    }

                    for (int i = 0; i < selected.length; i++) {
                        tableModel.setValues(newval, selected[i]);
                    }

                    table.repaint();


                }

                // Handle keyboard events
                //

            } else if (act.equals("right")) {

                // getSelectedRow is the lowest selected row, so this collapses any selection to
                // one row. It also re-enables the row selection that a check-column click turned
                // off.
                table.setRowSelectionAllowed(true);
                table.setRowSelectionInterval(table.getSelectedRow(),
                        table.getSelectedRow());
                table.repaint();

                /** !!!!!!!!!!!!!!!!!!!!
                 ** ALL SELECTED ROWS SELECTED IN TABLE
                 ** MUST BE STRAIGHT FROM TABLE.
                 ** THIS MEANS IF THE TABLE IS SORTED THE INDIICES HAVE TO BE
                 ** ORGANIZED SO ON NOW.
                 ***/
                selectedRows = table.getSelectedRows();

            } else if (act.equals("left")) {

                table.setRowSelectionAllowed(true);
                table.setRowSelectionInterval(table.getSelectedRow(),
                        table.getSelectedRow());
                table.repaint();


                selectedRows = table.getSelectedRows();


            } else if (act.equals("up")) {

                table.setRowSelectionAllowed(true);
                table.setRowSelectionInterval(table.getSelectedRow(),
                        table.getSelectedRow());
                table.repaint();


                selectedRows = table.getSelectedRows();


            } else if (act.equals("down")) {

                table.setRowSelectionAllowed(true);
                table.setRowSelectionInterval(table.getSelectedRow(),
                        table.getSelectedRow());
                table.repaint();


                selectedRows = table.getSelectedRows();

            } else if (act.equals("shift")) {
                // Records the selection extended with Shift once Shift is released.
                selectedRows = table.getSelectedRows();

            } else if (act.equals("ctrlA")) {

                table.setRowSelectionAllowed(true);
                // Ctrl+A also records the whole table as the selection, so a later check-column
                // click on any row applies to all of them.
                table.selectAll();
                // select all elegantly
                selectedRows = table.getSelectedRows();


            }

        }
    }


}
