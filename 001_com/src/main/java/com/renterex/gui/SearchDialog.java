/*
 * Shows a modal dialog where the user enters a file-name pattern and searches either the current
 * local backup or, through a search command sent to a server, earlier backups. Matches are listed
 * in a sortable table with checkboxes, and the checked files go to the restore panel. A Find
 * action runs from actionPerformed into findAction, which normalizes the pattern and clears the
 * table, then into findLocal or findOnServer; these add RestoreTableInfo rows to the shared
 * TableSorter. findAction then sets Restore from the row count. closeDialog stores the dialog size
 * in GUISettings, and the next constructor clamps and applies it.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.DateTextField;
import com.jalvelio.guiutil.HelpFrame;
import com.jalvelio.guiutil.NumberTextField;
import com.jalvelio.guiutil.SortButtonRenderer;
import com.jalvelio.sqlite.Database;
import com.jalvelio.sqlite.DatabaseIterator;
import com.renterex.fileutils.DateIndexMap;
import com.renterex.fileutils.ExtractOptions;
import com.renterex.fileutils.Fdata;
import com.renterex.fileutils.RestoreNodeInfo;
import com.renterex.fileutils.SearchData;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.index.DatabaseConverter;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.renterex.lbp.ClientFactory;
import org.renterex.lbp.ClientThread;
import org.renterex.lbp.SearchRequest;

/**
 * Acts as its own ActionListener, so the buttons, the text field and the dates checkbox all reach
 * actionPerformed, told apart by their action command strings.
 */
public class SearchDialog extends JDialog implements ActionListener {
    // GUI Elements
    protected JTextField findTextField;
    /**
     * Start and end of the date filter; findLocal, findOnServer and the Find check in
     * actionPerformed read them whether or not the fields are currently shown.
     */
    protected DateTextField startDateTf;
    protected DateTextField endDateTf;
    protected NumberTextField resultLimitNf;
    protected JCheckBox serverSearchCb;
    protected JCheckBox datesCb;
    protected JCheckBox limitCb;
    protected JSortTable resultsTable;
    /**
     * Tree whose nodes carry RestoreNodeInfo user objects; findLocal walks it breadth first when
     * the SQL index is not in use.
     */
    protected DefaultMutableTreeNode root;
    private ResourceBundle messages = BackupUtils.getLbMessages();
    private GUISettings lbsettings;
    private TableSorter tableModel;
    private SearchTableModel searchTableModel;
    private RestorePanel restorePanel;
    /**
     * Modification time of the local index file, shown in the backup-date column for rows whose
     * backup date is the epoch, which marks the current local backup.
     */
    private Date lastBackupDate;
    private JButton restoreButton;
    private JButton findButton;
    private JButton helpButton;
    private JButton closeButton;
    private JPanel top;
    private JPanel optionBox;
    /**
     * dateBox holds the dates checkbox; dateFields is the grid of date inputs that dateAction adds
     * to or removes from dateBox.
     */
    private Container dateBox;
    private Container dateFields;
    /**
     * Kept as a field so actionPerformed can reset its row selection before each new search.
     */
    private MouseSelectionAdapter msadapter;
    private HelpFrame help;

    //================== Commands ======================    
    public static final String HELP_ACTION = "help";
    /**
     * actionPerformed compares against these strings, so changing a value changes which control
     * triggers which action.
     */
    public static final String CLOSE_ACTION = "close";
    public static final String FIND_ACTION = "find";
    public static final String RESTORE_ACTION = "restore";

    static final boolean DEBUG = false;
    //columns
    static final int CHECK_COLUMN = 0;
    /**
     * Model column indices used by SearchTableModel.getValueAt; CHECK, NAME, SIZE and DATE carry
     * the same numbers passed to the SearchTableColumnModel superclass constructor, and PATH and
     * BACKUP_DATE are the two columns it adds itself.
     */
    static final int PATH_COLUMN = 1;
    static final int NAME_COLUMN = 2;
    static final int SIZE_COLUMN = 3;
    static final int DATE_COLUMN = 4;
    static final int BACKUP_DATE_COLUMN = 5;

    /**
     * The owner must be a RenteRex frame, because its settings are read through a cast. The stored
     * size is clamped to the screen, then applied, or replaced by 400 by 300 when it is below 300
     * by 200.
     */
    public SearchDialog(JFrame parent, DefaultMutableTreeNode root, RestorePanel rp) {
        super(parent, BackupUtils.getLbMessages().getString("SEARCH_Find_files_in_backups"), true);
        this.lbsettings = ((RenteRex) parent).lbsettings;
        restorePanel = rp;

        // Worked example: a saved size of 2000 by 1200 on a 1920 by 1080 screen becomes 1910 by
        // 1070, which passes the minimum check and is applied.
        Rectangle rect = getGraphicsConfiguration().getBounds();
        if (lbsettings.searchDialogSize.width > rect.width) {
            lbsettings.searchDialogSize.width = rect.width - 10;
        }
        if (lbsettings.searchDialogSize.height > rect.height) {
            lbsettings.searchDialogSize.height = rect.height - 10;
        }

        if (lbsettings.searchDialogSize.width < 300 || lbsettings.searchDialogSize.height < 200) {
            setSize(400, 300);
        } else {
            setSize(lbsettings.searchDialogSize);
        }
        // initDialog must run after setSize, because it derives column widths from getSize().
        initDialog();
        setLocationRelativeTo(parent);

        this.root = root;
        File lastBackupFile;
        // The date comes from whichever index file the active storage mode uses; if that file does
        // not exist, lastModified returns 0 and the epoch is shown.
        if (RenteRexGlobals.useSQLDB) {
            lastBackupFile = Files.getFile(Files.OLD_INDEX_DATABASE);
        } else {
            lastBackupFile = Files.getFile(Files.LAST_BACKUP_IDX);
        }
        lastBackupDate = new Date(lastBackupFile.lastModified());
    }

    /**
     * Builds the table with its sorter, the buttons, the find row and the option panel, then sets
     * the first Find button state.
     */
    private void initDialog() {
        Container contentPane;
        JPanel tablePanel;
        JPanel btnPanel;
        TableColumn col;
        JScrollPane sp;

        contentPane = new JPanel(new BorderLayout());
        tablePanel = new JPanel(new BorderLayout());
        // Init table data model

        searchTableModel = new SearchTableModel();
        // Rows are added through the sorter, which also gets update after a search, while checkbox
        // state is read back from searchTableModel directly.
        tableModel = new TableSorter(searchTableModel);
        resultsTable = new JSortTable(tableModel);

        SortButtonRenderer sortRenderer = new SortButtonRenderer();
        SearchTableColumnModel stcm = searchTableModel.getSearchColumnModel();
        // Name and path share the width left after reserving 300 pixels; at the 400-pixel fallback
        // width each gets (400 - 300) / 2 = 50.
        int colWidth = (getSize().width - 300) / 2;
        stcm.getNamesColumn().setPreferredWidth(colWidth);
        col = stcm.getPathColumn();
        col.setPreferredWidth(colWidth);
        col.setHeaderRenderer(sortRenderer);
        col = stcm.getBackupDateColumn();
        col.setMaxWidth(150);
        col.setPreferredWidth(120);
        col.setHeaderRenderer(sortRenderer);
        col.setCellRenderer(new FileTableDateCellRenderer());
        resultsTable.setIntercellSpacing(new Dimension(0, 0));

        boolean[] popupItems = new boolean[3];
        popupItems[0] = true;
        popupItems[1] = false;
        popupItems[2] = true;
        // The adapter gets the sorter as its table model, and the flags array is passed through as
        // built.
        resultsTable.addMouseListener(msadapter = new MouseSelectionAdapter(resultsTable, popupItems, tableModel, null, MouseSelectionAdapter.DEFAULT_PANEL));
        resultsTable.addSortListener(tableModel);

        sp = new JScrollPane(resultsTable);
        sp.getViewport().setBackground(Color.white);
        tablePanel.add(sp, BorderLayout.CENTER);
        resultsTable.setShowGrid(false);

        //'Restore' button
        restoreButton = new JButton(messages.getString("Restore"));
        restoreButton.addActionListener(this);
        restoreButton.setActionCommand(RESTORE_ACTION);
        // Restore stays disabled until findAction finds at least one row.
        restoreButton.setEnabled(false);

        //'Help' button
        helpButton = new JButton(messages.getString("Help"));
        helpButton.setActionCommand(HELP_ACTION);
        helpButton.setMnemonic(KeyEvent.VK_H);
        helpButton.addActionListener(this);

        //'Find' button
        findButton = new JButton(messages.getString("Find"));
        findButton.addActionListener(this);
        findButton.setMnemonic(KeyEvent.VK_G);
        findButton.setActionCommand(FIND_ACTION);

        //'Close' button
        closeButton = new JButton(messages.getString("Close"));
        closeButton.addActionListener(this);
        closeButton.setMnemonic(KeyEvent.VK_C);
        closeButton.setActionCommand(CLOSE_ACTION);

        btnPanel = new JPanel(new FlowLayout());

        btnPanel.add(restoreButton);
        btnPanel.add(closeButton);
        btnPanel.add(helpButton);

        //prepare top panel
        top = new JPanel();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new java.awt.Insets(2, 5, 2, 2);
        top.setLayout(gb);

        /*
	     * First row
	     */
        JLabel findlabel = new JLabel(messages.getString("SEARCH_Find:"));
        gb.setConstraints(findlabel, gbc);
        top.add(findlabel);

        findTextField = new JTextField();
        findTextField.setActionCommand(FIND_ACTION);
        findTextField.addActionListener(this);
        // keyPressed fires before the typed character reaches the field's document, so the check
        // is deferred with invokeLater to see the updated text.
        findTextField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateFindButton();
                    }
                });
            }
        });
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gb.setConstraints(findTextField, gbc);
        top.add(findTextField);

        gbc.fill = GridBagConstraints.NONE;
        // Closing the first grid row here makes the option box start on a row of its own.
        gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
        gbc.weightx = 0;
        gb.setConstraints(findButton, gbc);
        top.add(findButton);

        //row 2
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 1.0;
        gbc.weightx = 1;
        //option panel
        limitCb = new JCheckBox(messages.getString("SEARCH_Limit_number_of_results"));
        datesCb = new JCheckBox(messages.getString("SEARCH_Search_Dates"));
        optionBox = createOptionBox();
        gb.setConstraints(optionBox, gbc);
        top.add(optionBox);

        contentPane.add(top, BorderLayout.NORTH);
        contentPane.add(tablePanel, BorderLayout.CENTER);
        contentPane.add(btnPanel, BorderLayout.SOUTH);
        setContentPane(contentPane);
        updateFindButton();
    }

    /**
     * Enables Find only for text that is non-blank after trimming; actionPerformed tests this
     * state, so pressing Enter in an empty field starts no search.
     */
    private void updateFindButton() {
        String find = getFindText();
        if (find != null) {
            find = find.trim();
        }
        findButton.setEnabled(find != null && find.length() > 0);
    }

    /**
     * Returns the raw, untrimmed field text.
     */
    String getFindText() {
        return findTextField.getText();
    }

    /**
     * Create panel for dates, get backups
     *
     * @return panel
     */
    private JPanel createOptionBox() {
        JPanel mainBox;
        JPanel box;
        Box lbox;

        box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));

        // previous backups checkbox
        lbox = Box.createHorizontalBox();
        serverSearchCb = new JCheckBox(messages.getString("SEARCH_through_previous_backups"));
        lbox.add(serverSearchCb);
        lbox.add(Box.createGlue());

        //result limit box
        Box rightBox = Box.createHorizontalBox();
        // result limit panel        
        resultLimitNf = new NumberTextField(10, 2);
        rightBox.add(limitCb);
        rightBox.add(resultLimitNf);
        rightBox.add(Box.createGlue());

        // container for dates checkbox and date fields
        dateBox = createDateBox();

        //add everything with a taller glue to ensure that text fields won't expand vertically
        box.add(lbox);
        box.add(dateBox);
        box.add(rightBox);
        box.add(Box.createVerticalGlue());
        // A FlowLayout wrapper placed north in a BorderLayout keeps the stack at its preferred
        // size instead of stretching it.
        JPanel fbox = new JPanel(new FlowLayout());
        fbox.add(box);

        mainBox = new JPanel(new BorderLayout());
        mainBox.add(fbox, BorderLayout.NORTH);

        // The dates checkbox is usable only while previous-backups search is ticked; unticking
        // disables it but keeps its selected state.
        serverSearchCb.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                datesCb.setEnabled(serverSearchCb.isSelected());
            }
        });
        // Applies the same rule once at creation, since the listener fires only on later changes.
        datesCb.setEnabled(serverSearchCb.isSelected());
        return mainBox;
    }

    /**
     * Create date selection box
     *
     * @return container
     */
    private Container createDateBox() {
        GridBagLayout gbl;
        GridBagConstraints gbc;
        JPanel datesBox;
        JLabel l;

        datesBox = new JPanel();
        dateFields = datesBox;
        gbl = new GridBagLayout();
        datesBox.setLayout(gbl);
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new java.awt.Insets(2, 2, 2, 2);

        // Start date
        startDateTf = new DateTextField();
        l = new JLabel(messages.getString("SEARCH_Start_date") + ":");
        gbl.setConstraints(l, gbc);
        datesBox.add(l);
        // Internal padding is raised just for the text fields and reset before the next label, so
        // labels keep their natural size.
        gbc.ipadx = 2;
        gbc.ipady = 1;
        gbl.setConstraints(startDateTf, gbc);
        datesBox.add(startDateTf);
        l = new JLabel("MM/dd/YYYY");
        // The format hint ends each row and takes weight 1, so it absorbs extra width and the
        // labels and fields stay packed to the left.
        gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
        gbc.weightx = 1;
        gbl.setConstraints(l, gbc);
        datesBox.add(l);

        // End date        
        endDateTf = new DateTextField();
        l = new JLabel(messages.getString("SEARCH_End_date") + ":");
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbl.setConstraints(l, gbc);
        datesBox.add(l);
        gbc.ipadx = 2;
        gbc.ipady = 1;
        gbl.setConstraints(endDateTf, gbc);
        datesBox.add(endDateTf);
        l = new JLabel("MM/dd/YYYY");
        gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
        gbc.weightx = 1;
        gbl.setConstraints(l, gbc);
        datesBox.add(l);

        // checkbox panel
        Box cbox = Box.createVerticalBox();
        // actionPerformed matches this exact string to call dateAction.
        datesCb.setActionCommand("Search Dates");
        datesCb.addActionListener(this);
        // checkbox goes left
        Box lbox3 = Box.createHorizontalBox();
        lbox3.add(datesCb);
        lbox3.add(Box.createHorizontalGlue());
        cbox.add(lbox3);
        return cbox;
    }

    /**
     * Shows or hides the date inputs to follow the checkbox, then invalidates and revalidates the
     * dialog so the layout makes room for the fields or reclaims it.
     */
    private void dateAction() {
        if (datesCb.isSelected()) {
            dateBox.add(dateFields);
        } else {
            dateBox.remove(dateFields);
        }
        invalidate();
        validate();
    }

    //this collects all files from the table which are marked as selected
    //returns a map of date to collection of SearchData objects
    protected Map getSelectedFiles() {
        Iterator it = searchTableModel.getRows();
        RestoreTableInfo rti;
        HashMap retMap = new HashMap();

        while (it.hasNext()) {
            rti = (RestoreTableInfo) it.next();
            if (rti.isChecked()) {
                SearchData sd = (SearchData) rti.fd;
                Collection list = (Collection) retMap.get(sd.getBackupDate());
                if (list == null) {
                    list = new ArrayList();
                    retMap.put(sd.getBackupDate(), list);
                }
                list.add(sd);
            }
        }
        return retMap;
    }

    //performs actual restore of selected files in results table using restore panel. 
    protected void restoreAction() {
        Map selFiles = getSelectedFiles();
        ExtractOptions eopt = null;
        RestoreDialog rd;

        rd = new RestoreDialog(this, true);
        rd.setVisible(true);
        eopt = rd.getOptions();
        if (eopt == null) {
            return;
        }
        restorePanel.restoreList(selFiles, this, eopt);
    }

    /**
     * Encodes the query as semicolon-separated key=value pairs. search is always present, limit
     * only when the limit box is ticked, and startdate and enddate as yyyyMMdd only when the dates
     * box is ticked. With pattern *foo* and a limit of 50, the text is search=*foo*;limit=50.
     */
    void findOnServer(String file) {
        StringBuffer buff = new StringBuffer("search=" + file);
        if (limitCb.isSelected()) {
            buff.append(";limit=");
            buff.append(resultLimitNf.getText());
        }

        if (datesCb.isSelected()) {
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyyMMdd");
            buff.append(";startdate=");
            buff.append(formatter.format(startDateTf.getDate()));
            buff.append(";enddate=");
            buff.append(formatter.format(endDateTf.getDate()));
        }
        file = buff.toString();
        // The progress dialog is modal, so setVisible blocks until it closes; only then are the
        // error code and the response read.
        ProgressDialog progressDialog = new ProgressDialog(this, lbsettings);
        progressDialog.setModal(true);
        progressDialog.setTitle(messages.getString("SEARCH_Searching"));
        SimpleLbpCommand slc = new SimpleLbpCommand(ClientThread.SEARCH_COMMAND, null);
        slc.setRequest((new SearchRequest(file, ClientFactory.getPasswordRequestor(this))));
        progressDialog.setLbpCommand(slc);
        progressDialog.startCommand();
        progressDialog.setVisible(true);
        // On a non-zero error the table stays as findAction cleared it, and no no-results message
        // is shown.
        if (slc.getError() != 0) {
            return;
        }
        // The response maps each backup date to its index entries; each entry becomes a SearchData
        // carrying that date, so a later restore can group files per backup.
        DateIndexMap resultsMap = (DateIndexMap) slc.getResponse();
        Iterator it = resultsMap.getDateIterator();
        int num = 0;
        while (it.hasNext()) {
            Date currentDate = (Date) it.next();

            Iterator fdit = resultsMap.getIndexFileForDate(currentDate).iterator();
            while (fdit.hasNext()) {
                num++;
                IndexRowEntry item = (IndexRowEntry) fdit.next();
                SearchData sd = new SearchData();
                sd.f = item.getName();
                sd.time = item.getDate();
                sd.size = item.getFileSize();
                sd.setBackupDate(currentDate);
                sd.setIndexRowEntry(item);
                RestoreTableInfo info = new RestoreTableInfo(sd, false);
                tableModel.addRow(info);
            }
        }
        // num counts entries across all dates, so the message appears only when every date had
        // none.
        if (num == 0) {
            JOptionPane.showMessageDialog(this, messages.getString("SEARCH_No_files_match_your_search_criteria"), messages.getString("SEARCH_No_files_found"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
    }

    /**
     * Empty text returns before the table is cleared, so earlier results stay. Otherwise the
     * pattern is widened to match anywhere in the full path, because both search sources match
     * whole names.
     */
    protected void findAction(String file) {
        if (file.length() == 0) {
            return;
        }
        tableModel.clear();
        // Worked examples: report becomes report* and then *report*; a?c already has a wildcard,
        // so it only gains the leading star as *a?c; *.txt is unchanged.
        if (file.indexOf('*') == -1 && file.indexOf('?') == -1) {
            file += '*';
        }
        if (file.charAt(0) != '*') {
            file = '*' + file;
        }
        // The previous-backups checkbox alone picks the source; each source applies the limit and
        // date options itself.
        if (serverSearchCb.isSelected()) {
            findOnServer(file);
        } else {
            findLocal(file);
        }
        // Lets the sorter take in the rows added during the search before its row count decides
        // the Restore button state.
        tableModel.update();
        if (tableModel.getRowCount() > 0) {
            restoreButton.setEnabled(true);
        } else {
            restoreButton.setEnabled(false);
        }
    }

    /**
     * Searches only the current local backup: the SQL index when RenteRexGlobals.useSQLDB is set,
     * otherwise the restore tree. Both paths match without regard to case.
     */
    void findLocal(String file) {
        Fdata fd = null;
        int num = 0;
        Date fdDate = null;
        // The limit and the dates are read up front but applied only when their checkboxes are
        // ticked.
        int limit = resultLimitNf.getValue();
        Date sDate = startDateTf.getDate();
        Date eDate = endDateTf.getDate();
        if (RenteRexGlobals.useSQLDB) {
            try {
                Database db = new Database();
                String dbfile = Files.getFileName(40);
                DatabaseConverter dbconv = new DatabaseConverter();
                Date bDate = new Date(0);//0 time represents current backup, not something from the server. 

                // Nested finally blocks close the iterator and then the database, even if a row
                // fails to convert. Any exception ends in one error dialog, and if no row was
                // added before it, the no-files message follows.
                db.open(dbfile);
                try {
                    // quotes are doubled so the pattern stays inside the SQL string literal
                    String selectSQL = "select dirname||name as fname,type,uncsize,compsize,resultsize,date,hash,crc,extra,namehash,oldhash,dir_id from backuplist,"
                            + "backuplistdirs where type !=4 and dir_id=backuplistdirs.ROWID and upper(fname) GLOB upper('" + file.replace("'", "''") + "')";

                    // GLOB uses * and ? like the dialog's pattern; upper on both the joined
                    // directory-plus-name and the pattern makes the match case-insensitive, and
                    // dir_id links each file to its directory row.
                    DatabaseIterator it;
                    // LIMIT caps the rows read from SQLite before the date filter runs, so with
                    // both options ticked fewer rows than the limit can appear.
                    if (limitCb.isSelected()) {
                        it = db.execStep(selectSQL + " LIMIT " + limit);
                    } else {
                        it = db.execStep(selectSQL);
                    }
                    try {
                        while (it.hasNext()) {
                            IndexRowEntry item = dbconv.fromRow(it.nextRow());
                            SearchData sd = new SearchData(item.getName(), item.getDate(), item.getFileSize());
                            sd.setBackupDate(bDate);
                            sd.setIndexRowEntry(item);
                            if (datesCb.isSelected()) {
                                Date fDate = new Date(sd.getDate());

                                // before and after are strict comparisons, so a file dated exactly
                                // at the start or end instant is kept.
                                if (fDate.before(sDate) || (fDate.after(eDate))) {
                                    continue;
                                }
                            }

                            RestoreTableInfo info = new RestoreTableInfo(sd, false);
                            tableModel.addRow(info);
                            num++;
                        }
                    } finally {
                        it.close();
                    }
                } finally {
                    db.close();
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "Failed to query local database:" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // Visits every tree node breadth first, skips virtual nodes, and tests each file's
            // absolute name against the glob converted to a regex.
            Enumeration en = root.breadthFirstEnumeration();
            // The pattern is upper-cased here and each name at the match, which makes matching
            // case-insensitive; matches() requires the whole name to fit, which is why findAction
            // adds a leading star.
            file = file.toUpperCase();
            Pattern pat = Pattern.compile(globToRegex(file));
            while (en.hasMoreElements()) {
                RestoreNodeInfo ni = (RestoreNodeInfo) ((DefaultMutableTreeNode) en.nextElement()).getUserObject();

                if (ni.isVirtual()) {
                    continue;
                }
                Iterator it = ni.getFileIterator();
                while (it.hasNext()) {
                    fd = (Fdata) it.next();
                    if (pat.matcher(fd.getAbsoluteFileName().toUpperCase()).matches()) {
                        if (datesCb.isSelected()) {
                            fdDate = new Date(fd.getDate());
                            if (fdDate.before(sDate) || (fdDate.after(eDate))) {
                                continue;
                            }
                        }
                        RestoreTableInfo info = new RestoreTableInfo(fd, false);
                        tableModel.addRow(info);
                        num++;
                        // The limit is checked after each added row; reaching it returns at once
                        // and skips the no-files check, which could not apply since num is
                        // positive.
                        if (limitCb.isSelected()
                                && (num == limit)) {
                            return;
                        }
                    }
                }
            }
        }
        if (num == 0) {
            JOptionPane.showMessageDialog(this, messages.getString("SEARCH_No_files_match_your_search_criteria"), messages.getString("SEARCH_No_files_found"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
    }

    /**
     * Turns * into .* and ? into ., and quotes every other character so dots, brackets and other
     * regex metacharacters match literally. For *A?B the result is .* then . then \QA\E then
     * \QB\E, joined with no spaces.
     */
    private static String globToRegex(String glob) {
        StringBuffer re = new StringBuffer();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*') {
                re.append(".*");
            } else if (c == '?') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return re.toString();
    }

    //ActionListener implementation
    public void actionPerformed(ActionEvent ae) {
        // FIND_ACTION arrives both from the Find button and from Enter in the text field.
        String ac = ae.getActionCommand();
        if (ac.equals(FIND_ACTION)) {
            if (findButton.isEnabled()) {
                // The dates are compared only when the date filter is on, so an inverted range
                // blocks only date-filtered searches.
                if (datesCb.isSelected() && startDateTf.getDate().after(endDateTf.getDate())) {
                    JOptionPane.showMessageDialog(this, messages.getString("S_D_Start_Date_After_End_Date"), messages.getString("S_D_Incorrect_Search_Criteria"), JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Clears the adapter's remembered row selection so indices from the previous
                // result set are not applied to the new one.
                msadapter.resetSelectedRows();
                findAction(findTextField.getText());
            }
        } else if (ac.equals(CLOSE_ACTION)) {
            closeDialog();
        } else if (ac.equals(HELP_ACTION)) {
            // The help frame is built on first use and then reused; later requests only show it
            // again if it is hidden.
            if (help == null) {
                help = new HelpFrame(this, messages);
                help.setLink("help/search.html");
                help.setVisible(true);
                repaint();
            } else if (!help.isVisible()) {
                help.setVisible(true);
            }
        } else if (ac.equals(RESTORE_ACTION)) {
            restoreAction();
        } else if (ac.equals("Search Dates")) {
            dateAction();
        }
    }

    /**
     * Stores the current size in the settings the constructor reads next time, then hides and
     * disposes the dialog.
     */
    protected void closeDialog() {
        lbsettings.searchDialogSize = getSize();
        setVisible(false);
        dispose();
    }

    /**
     * Adds the folder and backup-date columns to those the superclass creates, and exposes both so
     * initDialog can size them and set their renderers.
     */
    static class SearchTableColumnModel extends FileTableColumnModel {
        protected TableColumn pathColumn;
        protected TableColumn backupDateColumn;

        public SearchTableColumnModel() {
            super(0, 2, 3, 4);
        }

        protected void addColumns() {
            super.addColumns();
            pathColumn = addColumn(PATH_COLUMN, messages.getString("Folder"), String.class);
            backupDateColumn = addColumn(BACKUP_DATE_COLUMN, messages.getString("Backup_Date"), Date.class);
        }

        public TableColumn getPathColumn() {
            return pathColumn;
        }

        public TableColumn getBackupDateColumn() {
            return backupDateColumn;
        }
    }

    class SearchTableModel extends FileTableModel {
        long val;
        NumberFormat numf = NumberFormat.getInstance();

        protected FileTableColumnModel createColumnModel() {
            return new SearchTableColumnModel();
        }

        public SearchTableColumnModel getSearchColumnModel() {
            return (SearchTableColumnModel) columnModel;
        }

        /**
         * Maps each model column to a RestoreTableInfo value; the size is boxed as a Long, and
         * unknown column numbers give null.
         */
        public Object getValueAt(int r, int c) {
            RestoreTableInfo fdt = (RestoreTableInfo) data.get(r);

            switch (c) {
                case CHECK_COLUMN:
                    return fdt.getIcon();
                case PATH_COLUMN:
                    return fdt.getPath();
                case NAME_COLUMN:
                    return fdt.getName();
                case SIZE_COLUMN:
                    return new Long(fdt.getLength());
                case DATE_COLUMN:
                    return fdt.getDate();
                // Rows from the SQL index carry an epoch backup date, shown as lastBackupDate, the
                // index file's modification time; server rows show their own backup date.
                case BACKUP_DATE_COLUMN:
                    SearchData sd = (SearchData) fdt.fd;
                    if (sd.getBackupDate().getTime() == 0) {
                        return lastBackupDate;
                    } else {
                        return sd.getBackupDate();
                    }
            }
            return null;
        }

        /**
         * Toggles the row's checkbox whatever value is passed, then fires an update for that one
         * cell.
         */
        public void setValueAt(int aValue, int row, int column) {
            RestoreTableInfo fdt = (RestoreTableInfo) data.get(row);
            fdt.toggle();
            fireTableCellUpdated(row, CHECK_COLUMN);
        }

        /**
         * Returns the opposite of the row's state: DESELECT for a checked row, SELECT otherwise.
         */
        public int getValue(int row, int col) {
            RestoreTableInfo fdt = (RestoreTableInfo) data.get(row);
            if (fdt.isChecked()) {
                return MouseSelectionAdapter.DESELECT;
            } else {
                return MouseSelectionAdapter.SELECT;
            }
        }

        /**
         * Leaves row idx untouched and copies its current state to each other selected row: SELECT
         * if idx is checked, DESELECT if not. Example: with row 2 checked and selRows 1, 2, 5,
         * rows 1 and 5 become checked.
         */
        public void setMultiValues(int aValue, int idx, int[] selRows) {
            RestoreTableInfo rti = (RestoreTableInfo) data.get(idx);
            if (rti.isChecked()) {
                for (int i = 0; i < selRows.length; i++) {
                    if (selRows[i] == idx) {
                        continue;
                    }
                    setValues(MouseSelectionAdapter.SELECT, selRows[i]);
                }
            } else {
                for (int i = 0; i < selRows.length; i++) {
                    if (selRows[i] == idx) {
                        continue;
                    }
                    setValues(MouseSelectionAdapter.DESELECT, selRows[i]);
                }
            }
        }

        /**
         * Sets a definite state rather than toggling, so applying the same value twice leaves the
         * row unchanged; EXCLUDE clears the check like DESELECT, and any other value changes
         * nothing but still fires a cell update.
         */
        public void setValues(int aValue, int row) {
            RestoreTableInfo fdt = (RestoreTableInfo) data.get(row);
            switch (aValue) {
                case MouseSelectionAdapter.DESELECT:
                    if (fdt.isChecked()) {
                        fdt.toggle();
                    }
                    break;
                case MouseSelectionAdapter.SELECT:
                    if (!fdt.isChecked()) {
                        fdt.toggle();
                    }
                    break;
                case MouseSelectionAdapter.EXCLUDE:
                    if (fdt.isChecked()) {
                        fdt.toggle();
                    }
                    break;
            }
            fireTableCellUpdated(row, CHECK_COLUMN);
        }

        public String getAnnotation() {
            return "Search Table";
        }
    } //TableModel
} //SearchDialog
