/*
 * Builds the restore browser: a tree of backup sets on the left and a sortable file table on the
 * right, where the user ticks folders or files and then restores them. Under the root sit a
 * last-backup node, filled from the local index model, and a previous-backups node whose date
 * children are fetched lazily when expanded, from a local archive or a server request. Selecting a
 * node refills the table from an index database, from files cached on the node, or from an XML-RPC
 * listing. A restore runs in two phases: a progress box walks the ticked nodes into a map of file
 * lists keyed by date, then a modal progress dialog runs the restore command on that map and
 * clears every tick. Long steps poll the thread's interrupt flag so that cancelling a progress
 * window stops them.
 */
package com.renterex.gui;

import com.jalvelio.backup5.api.Command;
import com.jalvelio.backup5.plugin.FrameworkContext;
import com.jalvelio.backup5.plugin.Plugin2;
import com.jalvelio.backup5.plugin.PluginRestoreNode;
import com.jalvelio.backup5.plugin.PluginUtil;
import com.jalvelio.guiutil.AbstractCompoundTask;
import com.jalvelio.guiutil.GenericProgressDialog;
import com.jalvelio.guiutil.PopupListener;
import com.jalvelio.guiutil.SortButtonRenderer;
import com.jalvelio.guiutil.Task;
import com.jalvelio.guiutil.WizardDialog;
import com.jalvelio.util.XmlRpcUtils;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.ExtractOptions;
import com.renterex.fileutils.Fdata;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.RestoreCommand;
import com.renterex.fileutils.RestoreNodeInfo;
import com.renterex.fileutils.SearchData;
import com.renterex.fileutils.SimpleLbpCommand;
import com.renterex.fileutils.UserLog;
import com.renterex.fileutils.index.IndexFile;
import com.renterex.fileutils.index.IndexFileModel;
import com.renterex.fileutils.index.IndexModel;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.fileutils.index.IndexRowEntryIterator;
import com.renterex.fileutils.index.IndexingException;
import com.renterex.fileutils.index.NameIterator;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.Files;
import com.renterex.shared.RenteRexGlobals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.xmlrpc.DefaultTypeFactory;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.secure.SecureXmlRpcClient;
import org.renterex.lbp.AbstractBackupClient;
import org.renterex.lbp.ArchiveDatesRequest;
import org.renterex.lbp.ArchiveDirRequest;
import org.renterex.lbp.ClientFactory;
import org.renterex.lbp.ClientThread;

/**
 * Handles the popup menu's select and deselect commands as its ActionListener, and loads backup
 * dates and directory lists lazily as the tree's expansion listener.
 */
class RestorePanel extends JPanel implements ActionListener, javax.swing.event.TreeExpansionListener {
  private JTree tree;
  private JSortTable filetable;
  /**
   * Casts throughout the class assume that every node's user object is a RestoreNodeInfo.
   */
  private DefaultMutableTreeNode root;
  /**
   * Holds one child per backup date, built by treeExpanded; until then its only child is a loading
   * placeholder.
   */
  private DefaultMutableTreeNode archiveNode;
  /**
   * Rebuilt by each buildTree call; null until the first build, and searchAction, hasSelected and
   * the list-building task all return early while it is null.
   */
  private DefaultMutableTreeNode backupNode;
  private DefaultTreeModel treeModel;
  private TableSorter tableModel;
  private SortButtonRenderer hrenderer;
  private JPopupMenu popup;
  private JScrollPane dirpane;
  private RenteRex lb;
  private JFrame owner;
  private javax.swing.event.TreeSelectionListener tsl;
  private javax.swing.JSplitPane split;
  JScrollPane filepane;
  private javax.swing.JMenuItem selmenuItem, deselmenuItem;
  private MouseSelectionAdapter msadapter;
  private PopupListener popupListener;
  private ResourceBundle messages;
  /**
   * Date nodes are labelled with this pattern and treeExpanded parses the label back to a Date, so
   * the pattern must stay parseable; labels carry whole seconds, so milliseconds are lost on the
   * way back.
   */
  private SimpleDateFormat nodeDateFormatter = new SimpleDateFormat("dd MMM yyyy, HH:mm:ss");
  /**
   * Set only after the archive dates request succeeds; RPCIdxBuilder and getRpc read the server
   * address, port and user name from it.
   */
  private java.util.Properties userInfoProperties;
  /**
   * Stays -1 until loadLastBackup reads the last backup date from the index model.
   */
  private long archiveDate = -1;
  boolean latest;
  /**
   * Written on the worker thread by getSubNodeFiles and returned by
   * RestorePanelBuildListTask.getMessage as the progress text.
   */
  private String currentName = "";

  /**
   * Assigned in RestoreNode's static initializer, so it is set once RestoreNode is first
   * initialized, before any sortChildren call.
   */
  private static Comparator restoreNodeComparator;

  /**
   * Wires the tree to a TableSorter-wrapped table model, installs the popup and mouse selection
   * handling, and places the tree and table in a split pane; the tree holds only the root until
   * loadLastBackup runs.
   */
  public RestorePanel(RenteRex lb) {
    this.lb = lb;
    owner = lb;
    messages = BackupUtils.getLbMessages();
    setLayout(new BorderLayout());
    RestoreNodeInfo rootinfo = new RestoreNodeInfo(messages.getString("RESTORE_Backups"));
    root = new DefaultMutableTreeNode(rootinfo);
    treeModel = new DefaultTreeModel(root);
    tree = GUIFactory.createDirTree(treeModel);
    RestoreTableModel rtableModel = new RestoreTableModel(tree);
    tableModel = new TableSorter(rtableModel);
    tree.setCellRenderer(new FileTreeRenderer());
    filetable = new JSortTable(tableModel);
    setBackground(Color.white);
    enableSelection();
    tree.addTreeExpansionListener(this);
    boolean[] popupItems = {true, false, true};
    filetable.addMouseListener(msadapter = new MouseSelectionAdapter(filetable, popupItems, tableModel, tree, MouseSelectionAdapter.RESTORE_PANEL));
    TableColumn firstColumn = filetable.getColumnModel().getColumn(0);
    // The cast relies on JSortTable installing a SortButtonRenderer as the header renderer;
    // updateFileTable reads the current sort column and direction from it.
    hrenderer = (SortButtonRenderer)firstColumn.getHeaderRenderer();
    dirpane = new JScrollPane(tree);
    filepane = new JScrollPane(filetable);
    // Keeps either pane from being squeezed below 100 by 50 pixels when the divider moves.
    Dimension mdimension = new Dimension(100, 50);
    dirpane.setMinimumSize(mdimension);
    filepane.setMinimumSize(mdimension);
    filepane.getViewport().setBackground(Color.white);
    filepane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
    dirpane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
    popup = new JPopupMenu();
    selmenuItem = new javax.swing.JMenuItem(messages.getString("Select_folder"));
    // Fixed command strings that actionPerformed matches, so they stay the same whatever text the
    // localized labels show.
    selmenuItem.setActionCommand("Select folder");
    selmenuItem.addActionListener(this);
    popup.add(selmenuItem);
    deselmenuItem = new javax.swing.JMenuItem(messages.getString("RESTORE_Deselect_folder"));
    deselmenuItem.setActionCommand("Deselect folder");
    deselmenuItem.addActionListener(this);
    popup.add(deselmenuItem);
    // Records where the popup was triggered; actionPerformed uses that point, not the current
    // mouse position, to find the target node.
    popupListener = new RestorePopupListener();
    tree.addMouseListener(popupListener);
    split = new javax.swing.JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dirpane, filepane);
    // Starts the directory tree at 200 pixels wide; updateFileTable keeps whatever position the
    // user sets later.
    split.setDividerLocation(200);
    add(split, BorderLayout.CENTER);
  }

  /**
   * Adds a fresh selection listener on each call and keeps it in tsl; buildTree removes that
   * listener before rebuilding and calls this again, so tsl must always hold the registered one or
   * duplicate listeners would refill the table twice per click.
   */
  void enableSelection() {
    //enable selection
    tsl =
        new javax.swing.event.TreeSelectionListener() {
          public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
            TreePath tp = e.getPath();
            DefaultMutableTreeNode nsd = (DefaultMutableTreeNode)tp.getLastPathComponent();
            // Drops the table's row selection before its contents are replaced for the new node.
            msadapter.resetSelectedRows();
            updateFileTable(nsd);
          }
        };
    tree.addTreeSelectionListener(tsl);
  }

  /**
   * Does nothing until buildTree has created the last-backup node; the search dialog searches from
   * that node.
   */
  void searchAction() {
    if (backupNode == null) {
      return;
    }
    SearchDialog s = new SearchDialog(owner, backupNode, this);
    s.setVisible(true);
  }

  /**
   * Checks in order the connection setup, that something is ticked, then asks for restore options;
   * a null options object from the dialog ends the action without restoring.
   */
  void restoreAction() {
    if (!isAccountSetupOk()) {
      doSetupFirst();
      return;
    }
    if (!hasSelected()) {
      JOptionPane.showMessageDialog(owner, messages.getString("RESTORE_Please_select_files_to_restore"), messages.getString("RESTORE_No_files_selected"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    // Passes whether a ticked plugin node carries the fixed plugin id tested in hasVssSelected,
    // searched from the root.
    RestoreDialog rd = new RestoreDialog(owner, true, hasVssSelected(root));
    rd.setVisible(true);
    ExtractOptions eo = rd.getOptions();
    if (eo == null) {
      return;
    }
    getFilesToRestore(eo);
  }

  /**
   * Both commands act on the node under the point where the popup was opened and set the tick on
   * that node and all of its descendants.
   */
  public void actionPerformed(ActionEvent e) {
    RestoreNodeInfo nodeinfo;
    DefaultMutableTreeNode nsd;
    DefaultMutableTreeNode node;
    String s = e.getActionCommand();
    Point popupPoint = popupListener.getLastTriggerPos();
    if (s.equals("Select folder")) {
      TreePath tp = tree.getPathForLocation(popupPoint.x, popupPoint.y);
      if (tp == null) {
        return;
      }
      nsd = (DefaultMutableTreeNode)tp.getLastPathComponent();
      DefaultMutableTreeNode np = (DefaultMutableTreeNode)nsd.getParent();
      // A date node under the previous-backups node may still hold only the loading placeholder,
      // so its directory list is fetched first; treeExpanded returns at once if it was already
      // retrieved.
      if (np == archiveNode) {
        treeExpanded(new TreeExpansionEvent(tree, tp));
      }
      // A breadth-first enumeration starts with the node itself, so the clicked folder is ticked
      // along with everything below it.
      Enumeration children = nsd.breadthFirstEnumeration();
      while (children.hasMoreElements()) {
        node = (DefaultMutableTreeNode)children.nextElement();
        nodeinfo = (RestoreNodeInfo)node.getUserObject();
        nodeinfo.setSelected(true);
      }
      // Selecting the path fires the selection listener, and the explicit table refresh below then
      // shows the new ticks.
      tree.setSelectionPath(tp);
      updateFileTable(nsd);
      repaint();
    }
    else if (s.equals("Deselect folder")) {
      TreePath tp = tree.getPathForLocation(popupPoint.x, popupPoint.y);
      nsd = (DefaultMutableTreeNode)tp.getLastPathComponent();
      // Clears ticks on the node and its descendants without changing the tree selection.
      Enumeration children = nsd.breadthFirstEnumeration();
      while (children.hasMoreElements()) {
        node = (DefaultMutableTreeNode)children.nextElement();
        nodeinfo = (RestoreNodeInfo)node.getUserObject();
        nodeinfo.setSelected(false);
      }
      updateFileTable(nsd);
      repaint();
    }
  } //end actionPerformed

  /**
   * Runs the restore in a modal progress dialog owned by wnd, which must be a JFrame or a JDialog
   * for one of the two casts to succeed.
   */
  void restoreList(Map restore_list, Window wnd, ExtractOptions eo) {
    ProgressDialog rpd;
    if (wnd instanceof JFrame) {
      rpd = new ProgressDialog( (JFrame)wnd, lb.lbsettings);
    }
    else {
      rpd = new ProgressDialog( (JDialog)wnd, lb.lbsettings);
    }
    rpd.setModal(true);
    rpd.setTitle(messages.getString("RESTORE_Restoring_files"));
    UserLog ul = null;
    // If the user log cannot be created the restore still runs, just without a log file.
    try {
      ul = new UserLog(new Date(), ".rlog");
      rpd.setUserLog(ul);
    }
    catch (IOException ioe) {}
    DefaultRestoreFileCallbackImpl callback = new DefaultRestoreFileCallbackImpl(rpd, rpd.getLogger());
    RestoreCommand rc = new RestoreCommand(eo, restore_list, callback, ClientFactory.getPasswordRequestor(this));

    rpd.setLbpCommand(rc);
    rpd.startCommand();
    // The dialog is modal, so this call returns only after it closes; the log is closed and the
    // ticks cleared only after the command has ended.
    rpd.setVisible(true);
    if (ul != null) {
      ul.close();
    }
    // A cancelled restore keeps all ticks so the user can try again.
    if (rpd.isCanceled()) {
      return;
    }

    // After a completed restore every tick in the whole tree is cleared, the root is selected and
    // the table is refilled for it.
    DefaultMutableTreeNode nsd = root;
    Enumeration children = nsd.breadthFirstEnumeration();
    DefaultMutableTreeNode node;
    RestoreNodeInfo nodeinfo;
    while (children.hasMoreElements()) {
      node = (DefaultMutableTreeNode)children.nextElement();
      nodeinfo = (RestoreNodeInfo)node.getUserObject();
      nodeinfo.setSelected(false); //deselect all
    }
    tree.setSelectionPath(new TreePath(tree.getModel().getRoot()));
    updateFileTable(nsd);
    repaint();
  }

  /**
   * Shows the error and then the setup wizard; the action that led here is not retried.
   */
  void doSetupFirst() {
    JOptionPane.showMessageDialog(owner, messages.getString("RESTORE_Please_setup_your_connection_first"), messages.getString("RESTORE_Connection_not_setup"), JOptionPane.ERROR_MESSAGE);
    WizardDialog sw = SetupWizardFactory.getWizardDialog(owner, lb.lbsettings, lb.getPluginList());
    sw.setLocationRelativeTo(owner);
    sw.setVisible(true);
  }

  /**
   * Only the existence of the connection file counts as a finished setup; its contents are not
   * checked.
   */
  static boolean isAccountSetupOk() {
    if (Files.getFile(Files.CONNECTION_FILE).exists()) {
      return true;
    }
    return false;
  }

  /**
   * Checks the last-backup subtree first, then each date under the previous-backups node, and
   * returns on the first hit; an interrupt makes it answer false, so a cancelled caller sees
   * nothing selected.
   */
  public boolean hasSelected() {
    if (backupNode == null) {
      return false;
    }
    boolean selected = hasSelected(backupNode);
    if (selected) {
      return selected;
    }
    if (Thread.currentThread().isInterrupted()) {
      return false;
    }
    // Assumes buildTree has also created the previous-backups node, which it always does together
    // with the last-backup node.
    Enumeration children = archiveNode.children();
    DefaultMutableTreeNode subNode;
    while (children.hasMoreElements()) {
      subNode = (DefaultMutableTreeNode)children.nextElement();
      selected = hasSelected(subNode);
      if (selected) {
        return selected;
      }
      if (Thread.currentThread().isInterrupted()) {
        return false;
      }
    }
    if (Thread.currentThread().isInterrupted()) {
      return false;
    }
    return selected;
  }

  /**
   * Returns true when the node or any descendant is a ticked plugin node whose path's first
   * segment equals the fixed id "29"; the search is depth-first and an interrupt makes it return
   * false.
   */
  private boolean hasVssSelected(DefaultMutableTreeNode node) {
    if (node.getUserObject() instanceof PluginRestoreNode) {
      PluginRestoreNode prn = (PluginRestoreNode)node.getUserObject();
      if (prn.isChecked()) {
        String rPath = prn.getPath();
        if (rPath != null) {
          String[] ss = PluginUtil.splitPluginPath(rPath);
          if (ss[0].equals("29")) {
            return true;
          }
        }
      }
    }
    // Children are tested here and again as the node of the recursive call; the repeat gives the
    // same answer and only costs time.
    Enumeration children = node.children();
    DefaultMutableTreeNode element;
    while (children.hasMoreElements()) {
      element = (DefaultMutableTreeNode)children.nextElement();
      if (element.getUserObject() instanceof PluginRestoreNode) {
        PluginRestoreNode prn = (PluginRestoreNode)element.getUserObject();
        if (prn.isChecked()) {
          String rPath = prn.getPath();
          if (rPath != null) {
            String[] ss = PluginUtil.splitPluginPath(rPath);
            if (ss[0].equals("29")) {
              return true;
            }

          }
        }
      }
      if (Thread.currentThread().isInterrupted()) {
        return false;
      }
      if (hasVssSelected(element)) {
        return true;
      }

    }

    return false;

  }

  /**
   * Walks the subtree breadth-first and is true when a node is ticked as a whole or holds
   * individually selected files.
   */
  public boolean hasSelected(DefaultMutableTreeNode node) {
    Enumeration children = node.breadthFirstEnumeration();
    DefaultMutableTreeNode myDocsNode = null;
    while (children.hasMoreElements()) {
      if (Thread.currentThread().isInterrupted()) {
        return false;
      }
      DefaultMutableTreeNode element = (DefaultMutableTreeNode)children.nextElement();
      RestoreNodeInfo rni = (RestoreNodeInfo)element.getUserObject();
      // The virtual documents node and its descendants are skipped: copyBranch shares their user
      // objects with the real branch, so their ticks are already counted there.
      if (rni.isMyDocs()) {
        myDocsNode = element;
        continue;
      }
      // Only the most recently seen documents node is remembered, so the skip covers the
      // descendants of that one copy.
      if ( (myDocsNode != null) && (element.isNodeAncestor(myDocsNode))) {
        continue;
      }

      if (rni.isChecked()) {
        return true;
      }

      if (rni.hasSelected()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects everything to restore under respectiveNode: for each ticked node its index rows are
   * streamed recursively, directory rows into dirList and the rest into tempList as SearchData;
   * unticked nodes add only their individually selected files.
   */
  public void getSubNodeFiles(DefaultMutableTreeNode respectiveNode, ArrayList tempList, ArrayList dirList) {
    Enumeration children = respectiveNode.breadthFirstEnumeration();
    DefaultMutableTreeNode myDocsNode = null;
    IndexModel idxModel = null;
    String currentArchiveName = null;

    FrameworkContext context = BackupCoreFactory.getContext();
    try {
      idxModel = BackupCoreFactory.getIndexModel();
      while (children.hasMoreElements()) {
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)children.nextElement();
        RestoreNodeInfo rni = (RestoreNodeInfo)dmtn.getUserObject();
        if (rni.isMyDocs()) {
          myDocsNode = dmtn;
          continue;
        }
        if ( (myDocsNode != null) && (dmtn.isNodeAncestor(myDocsNode))) {
          continue;
        }
        if (rni.isChecked()) {
          // Nodes without a directory id or database name, such as those built from an in-memory
          // index file or a server listing, have no rows to stream and are skipped.
          if (rni.getDirId() == -1 || rni.getDbName() == null) {
            continue;
          }
          IndexRowEntryIterator iterator = null;
          try {
            // Consecutive nodes from the same archive reuse the open database; a new name closes
            // the current one before opening the next.
            if (!rni.getDbName().equals(currentArchiveName)) {
              currentArchiveName = rni.getDbName();
              if (idxModel != null) {
                idxModel.close();
              }
              idxModel.open(currentArchiveName);
            }
            // The true flag asks for the whole subtree under this directory, unlike
            // updateFileTable, which passes false for one level.
            iterator = idxModel.getIndexRowEntryIterator(rni.getDirId(), rni.getPath(), true);
            while (iterator.hasNext()) {
              if (Thread.currentThread().isInterrupted()) {
                return;
              }
              IndexRowEntry ire = (IndexRowEntry)iterator.next();
              // For plugin entries the progress text shows the file path the plugin will restore
              // to; the SearchData below still keeps the stored name.
              if (PluginUtil.isPluginPath(ire.getName())) {
                String[] ss = PluginUtil.splitPluginPath(ire.getName());
                Plugin2 p = (Plugin2)context.getPluginById(ss[0]);
                if (p != null) {
                  currentName = p.getRestoreFile(ss[1], ire.getName()).getPath();
                }
              }
              else {
                currentName = ire.getName();
              }
              SearchData sd = new SearchData(ire.getName(), ire.getDate(), ire.getFileSize());
              sd.setIndexRowEntry(ire);
              // type 4 entries are directories
              if (ire.getType() == IndexRowEntry.TYPE_DIR) {
                // dirList is shared by every call of one build, so directories from all dates end
                // up in one list.
                dirList.add(ire);
              }
              else {
                tempList.add(sd);
              }

            }
          }
          finally {
            if (iterator != null) {
              iterator.close();
            }
          }
        }
        else {
          if (rni.hasSelected()) {
            tempList.addAll(rni.getSelectedFiles());
          }
        }
      }
    }
    catch (IndexingException e) {
      // An indexing failure is only printed, so the lists keep whatever was gathered before it.
      e.printStackTrace();
    }
    finally {
      if (idxModel != null) {
        idxModel.close();
      }
    }
  }

  /**
   * Builds the restore map in a progress box, then starts the restore with it.
   */
  void getFilesToRestore(ExtractOptions eo) {
    HashMap map = new HashMap();
    RestorePanelBuildListTask my_task = new RestorePanelBuildListTask(map);
    ProgressBox p = new ProgressBox(owner, my_task);
    p.setSize(400, 100);
    p.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    p.setTitle("Building restore list - please wait");
    p.setIndeterminate(true);
    // The map is read right after this call, so the check below relies on the task having run to
    // its end or been cancelled by then.
    p.showBox();
    // An empty map, from nothing ticked or from an interrupted build, gets the same message as
    // having nothing selected.
    if (map.size() == 0) {
      JOptionPane.showMessageDialog(owner, messages.getString("RESTORE_Please_select_files_to_restore"), messages.getString("RESTORE_No_files_selected"), JOptionPane.ERROR_MESSAGE);
      return;
    }
    restoreList(map, owner, eo);
  }

  /**
   * Walks up from the given node to the nearest date node and returns its date; the node must lie
   * under a date node, as the walk has no stop at the root.
   */
  static Date getDateForNode(DefaultMutableTreeNode dmtn) {
    while (!( (RestoreNodeInfo)dmtn.getUserObject()).isDateNode()) {
      dmtn = (DefaultMutableTreeNode)dmtn.getParent();
    }
    return ( (RestoreNodeInfo)dmtn.getUserObject()).getDate();
  }

  /**
   * A node with its own detail renderer replaces the right pane; otherwise the file table is shown
   * and filled from the node's index database, from files cached on the node, or from a server
   * listing, and then re-sorted by the header's current sort state.
   */
  protected void updateFileTable(DefaultMutableTreeNode dmtn) {
    RestoreNodeInfo rni = (RestoreNodeInfo)dmtn.getUserObject();
    NodeDetailPaneRenderer ndr = rni.getNodeDetailPaneRenderer();
    // Swapping the right component can move the divider, so its position is saved here and
    // restored after the file pane goes back in.
    int currentSplitLocation = split.getDividerLocation();
    if (ndr != null) {
      split.setRightComponent(ndr.getNodeDetailPaneComponent(dmtn));
      return;
    }
    split.setRightComponent(filepane);
    split.setDividerLocation(currentSplitLocation);
    tableModel.clear(); //clear rows in model
    if (rni.getDbName() != null) {
      try {
        IndexModel idxModel = BackupCoreFactory.getIndexModel();
        idxModel.open(rni.getDbName());
        try {
          // The false flag lists only the entries directly in this directory.
          IndexRowEntryIterator iterator = idxModel.getIndexRowEntryIterator(rni.getDirId(), rni.getPath(), false);
          try {
            while (iterator.hasNext()) {
              IndexRowEntry ire = (IndexRowEntry)iterator.next();
              SearchData sd = new SearchData(ire.getName(), ire.getDate(), ire.getFileSize());
              sd.setIndexRowEntry(ire);
              tableModel.addRow(new RestoreTableInfo(sd, false));
            }
          }
          finally {
            iterator.close();
          }
        }
        finally {
          idxModel.close();
        }
      }
      catch (IndexingException e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, messages.getString("R_P_Unable_To_Load_Last_Backup_File_List"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
    }
    else if (rni.getPath() != null) {
      // Files fetched earlier are cached on the node, so only the first view of a server-listed
      // directory makes a network call.
      if (rni.isRetrieved()) {
        Iterator iterator = rni.getFileIterator();
        while (iterator.hasNext()) {
          tableModel.addRow(new RestoreTableInfo( (Fdata)iterator.next(), false));
        }
      }
      else {
        // Runs the server listing in a modal progress dialog; RPCIdxBuilder adds the rows to the
        // table and caches them on the node as it reads them.
        final RPCIdxBuilder idxBuilder = new RPCIdxBuilder(dmtn, tableModel);
        GenericProgressDialog progress = new GenericProgressDialog(owner) {
          // Only a successful listing marks the node retrieved and hides the dialog; after a
          // failure the dialog stays open with its log, and the next selection tries again.
          public void progressThreadCompleted() {
            super.progressThreadCompleted();
            if (idxBuilder.wasSuccessful()) {
              rni.setRetrieved(true);
              setVisible(false);
            }
          }
        };
        progress.setModal(true);
        idxBuilder.setLogger(progress.getLogger());
        progress.setTask(idxBuilder);
        progress.setVisible(true);
      }
    }
    // Reapplies the sort chosen in the header, so freshly loaded rows follow the same order as
    // before.
    int i = hrenderer.getSelectedColumn();
    if (hrenderer.getState(i) == SortButtonRenderer.ASCENDING) {
      tableModel.sortByColumn(i, true);
    }
    else {
      tableModel.sortByColumn(i, false);
    }
    tableModel.update();
  }

  void clearFileTable() {
    tableModel.clear();
    tableModel.update();
  }

  /**
   * Opens the default index model, builds the last-backup branch from its directory list and
   * records the last backup date.
   */
  void loadLastBackup() throws IndexingException {
    IndexModel idxModel = null;
    try {
      idxModel = BackupCoreFactory.getIndexModel();
      idxModel.open();
      idxModel.setState0();
      NameIterator iterator = idxModel.getBackupListDirIterator();
      try {
        buildTree(iterator);
      }
      finally {
        iterator.close();
      }

      // Read only after the tree is built, so archiveDate keeps its old value if building fails.
      archiveDate = idxModel.getLastBackupDate();
    }
    catch (Exception ex) {
      // No dialog appears when the message mentions BACKUPLIST_DIRS or when there is no message;
      // the tree is still rebuilt empty below.
      if(ex.getMessage()!=null && ex.getMessage().indexOf("BACKUPLIST_DIRS")<0) {  
        JOptionPane.showMessageDialog(this, messages.getString("R_P_Unable_To_Load_Last_Backup_File_List"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
      try {
        // Builds the tree with no directories so that the last-backup and previous-backups nodes
        // always exist for later calls.
        buildTree(null);
      }
      catch (InterruptedException iex) {}
      ex.printStackTrace();
    }
    finally {
      if (idxModel != null) {
        idxModel.close();
      }
    }
  }

  /**
   * Replaces everything under the root with a last-backup node filled from dirnames, which may be
   * null for an empty branch, and a previous-backups node holding a loading placeholder.
   */
  private void buildTree(NameIterator dirnames) throws InterruptedException, IndexingException {
    // The selection listener is off during the rebuild so that structure changes do not refill the
    // table for removed nodes; enableSelection adds it back at the end.
    tree.removeTreeSelectionListener(tsl);
    //clear file table
    tableModel.clear();
    if (root.isLeaf()) {
    }
    else {
      ( (RestoreNodeInfo)root.getUserObject()).removeFiles();
      root.removeAllChildren();
    }

    // The last-backup node gets date 0, the same key RestorePanelBuildListTask uses for its files
    // in the restore map.
    RestoreNodeInfo rootInfo = new RestoreNodeInfo(messages.getString("RESTORE_Last_Backup"), new Date(0), -1);

    backupNode = new RestoreNode(rootInfo);
    root.add(backupNode);
    if (dirnames != null) {
      addItemsToNode(backupNode, dirnames, dirnames.getIteratorName());
    }

    RestoreNodeInfo disp = new RestoreNodeInfo(messages.getString("RESTORE_Loading..."));
    // The placeholder child makes this node show as expandable, so expanding it reaches
    // treeExpanded, which fetches the real dates.
    archiveNode = new DefaultMutableTreeNode(new RestoreNodeInfo(messages.getString("RESTORE_Previous_Backups")));
    archiveNode.add(new DefaultMutableTreeNode(disp));
    root.add(archiveNode);

    treeModel.nodeStructureChanged(root);
    tree.expandRow(0);
    tree.expandRow(1);
    // With only three rows, row 2 is the previous-backups node, and expanding it would start the
    // dates request; with four or more it is the first child of the last backup, such as the "/"
    // node.
    if (tree.getRowCount() > 3) {
      tree.expandRow(2);
    }
    enableSelection();
    tableModel.update();
  }

  /**
   * Turns a sorted stream of directory names into nodes under rootnode; each name gets its
   * directory id from the NameIterator, and archiveName becomes the node's database name.
   */
  private void addItemsToNode(DefaultMutableTreeNode rootnode, Iterator i, String archiveName) throws InterruptedException, IndexingException {
    FrameworkContext context = BackupCoreFactory.getContext();
    int last_dir_id = -1;
    String lastMissingPluginId = "";
    // Stops quietly on interrupt and throws InterruptedException below, so callers can mark the
    // build as cancelled.
    while (i.hasNext() && !Thread.currentThread().isInterrupted()) {
      String filename = (String)i.next();
      DefaultMutableTreeNode elemNode = rootnode;
      // Plain iterators, such as the server's directory list, carry no ids, so last_dir_id stays
      // -1 for those names.
      if (i instanceof NameIterator) {
        last_dir_id = ((NameIterator)i).getCurrentId();
      }
      // Plugin paths go to the plugin named by the path's first segment, which attaches its own
      // node; the returned info, if any, gets the database, path, id and archived flag.
      if (filename.startsWith("PLUGIN:")) {
        final String[] splits = PluginUtil.splitPluginPath(filename);
        Plugin2 p = (Plugin2)context.getPluginById(splits[0]);
        if (p == null) {
          // The error shows once per run of the same missing id; only the last missing id is
          // remembered, so alternating ids would each show again.
          if(!lastMissingPluginId.equals(splits[0])) {
            lastMissingPluginId = splits[0];
            //we need to display an error message
            try {
              final Command errMsgCmd = new Command() {
                public void execute() {
                  JOptionPane.showMessageDialog(RestorePanel.this, "A required plugin (ID "+splits[0]+") is not available. This plugin needs to be installed in order to restore its files", "Error", JOptionPane.ERROR_MESSAGE);
                }
              };
              // Off the event thread the dialog is shown with invokeAndWait, which blocks this
              // worker until the user closes it.
              if(!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeAndWait(new Runnable() {
                  public void run() {
                    errMsgCmd.execute();
                  }
                });
              }
              else {
                errMsgCmd.execute();
              }
            }
            catch (InvocationTargetException e) {
              e.printStackTrace();
            }
          }
          continue;
        }
        RestoreNodeInfo rni = p.handleRestoreNode(splits[1], rootnode, filename);
        //archiveName => dbPath
        if (rni != null) {
          rni.setDbName(archiveName);
          rni.setPath(filename);
          rni.setDirId(last_dir_id);
          rni.setArchivedDate(((RestoreNodeInfo)rootnode.getUserObject()).isArchivedDate());
        }
      }
      else {

        // A "/" entry becomes a node, and rootnode then points at it, so all later names in this
        // call are placed below it.
        if (filename.equals("/")) {
          RestoreNodeInfo rni = new RestoreNodeInfo(filename, archiveName);
          rni.setDirId(last_dir_id);
          rni.setPath(filename);
          elemNode = new RestoreNode(rni);
          rni.setArchivedDate(((RestoreNodeInfo)rootnode.getUserObject()).isArchivedDate());
          rootnode.add(elemNode);
          // following entries are placed below the "/" node
          rootnode = elemNode;
          continue;
        }
        // Backslashes become slashes before splitting, so both separators work; the node paths
        // built below use the platform separator.
        String slashedName = filename.replace('\\', '/');
        java.util.StringTokenizer tk = new java.util.StringTokenizer(slashedName, "/");
        boolean hasmoretokens = false;
        while (tk.hasMoreTokens()) {
          String s = tk.nextToken();
          hasmoretokens = tk.hasMoreTokens();
          if (elemNode == null) {
            //leaf
            RestoreNodeInfo rni = new RestoreNodeInfo(s, archiveName);
            rni.setDirId(last_dir_id);
            if (!hasmoretokens) {
              rni.setPath(filename);
            }
            RestoreNode leafNode = new RestoreNode(rni);
            rni.setArchivedDate(((RestoreNodeInfo)rootnode.getUserObject()).isArchivedDate());
            rootnode.add(leafNode);
          }
          else {
            // Labels are matched exactly against existing children, so a name shared by several
            // paths reuses one node.
            DefaultMutableTreeNode check = findPath(s, elemNode.children());
            if (check == null) {
              //add node
              RestoreNodeInfo rni = new RestoreNodeInfo(s, archiveName);
              RestoreNodeInfo prni = (RestoreNodeInfo)elemNode.getUserObject();
              // The last token gets the full name and directory id, while intermediate folders get
              // a path built from their parent's path. Example on a slash platform under the "/"
              // node: "home/u/docs" creates "home" with "home/", "u" with "home/u/", and "docs"
              // with "home/u/docs" and the id.
              if (!hasmoretokens) {
                rni.setPath(filename);
                rni.setDirId(last_dir_id);
              }
              else {
                if(elemNode==rootnode) {
                  rni.setPath(s+File.separatorChar);
                }
                else {
                  rni.setPath(prni.getPath() + s + File.separatorChar);
                }
              }
              rni.setArchivedDate(prni.isArchivedDate());
              DefaultMutableTreeNode tmpNode = new RestoreNode(rni);
              elemNode.add(tmpNode);
              elemNode = tmpNode;
              continue;
            }
            else {
              // An existing node reached by the last token takes this entry's id and full name, so
              // a folder first created as an intermediate gains its own directory id.
              elemNode = check;
              if (!hasmoretokens) {
                RestoreNodeInfo rni = (RestoreNodeInfo)elemNode.getUserObject();
                rni.setDirId(last_dir_id);
                rni.setPath(filename);
              }
              continue;
            }
          }
        }
      }
    } //end while
    if (Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }

    //we need to check if mydocsneeded
    if(RenteRexGlobals.showMyDocs) {
      String docsPath = RenteRexGlobals.getProperty("user.docs.path").replace('\\','/');
      String curNodePath = getFilePath(rootnode);
      DefaultMutableTreeNode node = findPath(curNodePath+docsPath, rootnode);
      if(node!=null) {
        DefaultMutableTreeNode clonedNode = copyBranch(node);
        RestoreNodeInfo peerinfo = (RestoreNodeInfo)node.getUserObject();
        RestoreNodeInfo docInfo = new RestoreNodeInfo (RenteRexGlobals.getProperty("user.docs.folder"));

        docInfo.setPeer(peerinfo);
        docInfo.setMyDocs(true);
        docInfo.setVirtual(true);
        clonedNode.setUserObject(docInfo);
        rootnode.insert(clonedNode, 0);


      }
    }
    // The sort orders all of rootnode's children by label, so the documents copy inserted at index
    // 0 can move from the front.
    sortTree( (RestoreNode)rootnode);
  }

  /**
   * DefaultMutableTreeNode.clone is shallow: the copy has no parent or children but shares the
   * user object, so children are re-added recursively and the copied nodes share their info
   * objects with the original branch.
   */
  private static DefaultMutableTreeNode copyBranch(DefaultMutableTreeNode toCopy) {
    DefaultMutableTreeNode newNode = (DefaultMutableTreeNode)toCopy.clone();
    Enumeration children = toCopy.children();
    DefaultMutableTreeNode childToCopy;
    while(children.hasMoreElements()) {
      childToCopy = (DefaultMutableTreeNode)children.nextElement();
      newNode.add(copyBranch(childToCopy));
    }
    return newNode;

  }

  /**
   * Returns the first node whose label equals s, compared case-sensitively, or null when none
   * matches.
   */
  final static DefaultMutableTreeNode findPath(String s, Enumeration children) {
    while (children.hasMoreElements()) {
      DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)children.nextElement();
      if (dmtn.toString().equals(s)) {
        return dmtn;
      }
    }
    return null;
  }

  /**
   * Sorts children with the platform comparator and recurses only into RestoreNode children;
   * children of other node types keep their own order.
   */
  private final static void sortTree(RestoreNode parent) {
    parent.sortChildren();
    Enumeration children = parent.children();
    Object nextElem;
    while (children.hasMoreElements()) {
      nextElem = children.nextElement();
      if (nextElem instanceof RestoreNode) {
        sortTree( (RestoreNode)nextElem);
      }
    }
  }

  /**
   * Joins the labels from the tree root down to this node with '/', for example "Backups/Last
   * Backup" for the last-backup node.
   */
  private final static String getFilePath(DefaultMutableTreeNode dmtn) {
    TreeNode[] path = dmtn.getPath();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < path.length; i++) {
      sb.append(path[i].toString());
      if (i < path.length - 1) {
        sb.append('/');
      }
    }
    return sb.toString();
  }

  private final static DefaultMutableTreeNode findPath(String path, DefaultMutableTreeNode startNode) {
    String curPath = getFilePath(startNode);
    // Only descends into nodes whose label path is a prefix of the target; a prefix such as "a/b"
    // for "a/bc" is still searched, and the exact check below rejects it.
    if (path.startsWith(curPath)) {
      if (curPath.equals(path)) {
        return startNode;
      }
      Enumeration children = startNode.children();
      while (children.hasMoreElements()) {
        DefaultMutableTreeNode dmtn = findPath(path, (DefaultMutableTreeNode)children.nextElement());
        if (dmtn != null) {
          return dmtn;
        }
      }
      return null;
    }
    return null;

  }

  /**
   * Loads data the first time a node is expanded: the previous-backups node fetches the list of
   * backup dates, and a date node fetches that date's directory tree.
   */
  public void treeExpanded(TreeExpansionEvent tee) {
    TreePath tp = tee.getPath();
    final DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)tp.getLastPathComponent();
    RestoreNodeInfo nodeinfo = (RestoreNodeInfo)dmtn.getUserObject();

    // Without a connection setup the node is collapsed again so that nothing loads, and the setup
    // wizard is offered.
    if (!isAccountSetupOk()) {
      tree.collapsePath(tp);
      doSetupFirst();
      return;
    }

    if (dmtn == archiveNode) {
      if (nodeinfo.isRetrieved()) {
        return;
      }
      ProgressDialog pd = new ProgressDialog(owner, lb.lbsettings);
      SimpleLbpCommand slc = new SimpleLbpCommand(ClientThread.RESTORE_DATE_COMMAND, null);
      ArchiveDatesRequest adr = new ArchiveDatesRequest(ClientFactory.getPasswordRequestor(this));
      slc.setRequest(adr);
      pd.setLbpCommand(slc);
      pd.setModal(true);
      pd.setTitle(messages.getString("RESTORE_Retrieving_backup_dates"));
      pd.startCommand();
      pd.setVisible(true);

      // A zero error means success; any other value collapses the node, and since it is not marked
      // retrieved, the next expansion tries again.
      if (slc.getError() == 0) {
        userInfoProperties = adr.getUserInfoProperties();
        long response[][] = (long[][]) slc.getResponse();
        if (response == null) {
          return;
        }
        archiveNode.removeAllChildren();

        // The first array's first date is dropped when the last-backup node already has content.
        // Example: dates [t3, t2, t1] with a loaded last backup give nodes for t2 and t1 only.
        long dates[] = response[0];
        int start = 0;
        int end = dates.length;
        if (!backupNode.isLeaf()) {
          start = 1;
        }
        for (int i = start; i < end; i++) {
          Date curDate = new Date(dates[i]);
          // Every date node gets a loading placeholder so it shows as expandable and its expansion
          // runs the directory fetch below.
          DefaultMutableTreeNode rdn = new RestoreNode(new RestoreNodeInfo(nodeDateFormatter.format(curDate), curDate));
          rdn.add(new DefaultMutableTreeNode(new RestoreNodeInfo(messages.getString("RESTORE_Loading..."))));
          archiveNode.add(rdn);
        }
        // Nodes from the second array are built with the extra true flag; both kinds are added
        // after the first array's nodes, in the order received.
        dates = response[1];
        for (int i = 0; i < dates.length; i++) {
          Date curDate = new Date(dates[i]);
          DefaultMutableTreeNode rdn = new RestoreNode(new RestoreNodeInfo(nodeDateFormatter.format(curDate), curDate, true));
          rdn.add(new DefaultMutableTreeNode(new RestoreNodeInfo(messages.getString("RESTORE_Loading..."))));
          archiveNode.add(rdn);
        }

        nodeinfo.setRetrieved(true);

        treeModel.nodeStructureChanged(archiveNode);
      }
      else {
        tree.collapsePath(tp);
      }
    }
    else if ( (DefaultMutableTreeNode)dmtn.getParent() == archiveNode) {
      if (nodeinfo.isRetrieved()) {
        return;
      }

      Date dateToRetrieve = null;
      try {
        // The date is recovered by parsing the node label with the same formatter that made it, so
        // this fails if the label is changed.
        dateToRetrieve = nodeDateFormatter.parse(nodeinfo.toString());
      }
      catch (ParseException ex) {
        ex.printStackTrace();
        return;
      }
      ProgressDialog rpd = new ProgressDialog(owner, lb.lbsettings);
      rpd.setModal(true);

      rpd.setTitle(messages.getString("RESTORE_Retrieving_backup_set"));
      BackupIdxBuilder bib = new BackupIdxBuilder(new ArchiveDirRequest(dateToRetrieve, ClientFactory.getPasswordRequestor(this)), dmtn);
      rpd.setLbpCommand(bib);
      rpd.startCommand();
      rpd.setVisible(true);

      // Only a successful fetch marks the date retrieved; a failure collapses it so the user can
      // expand it again to retry.
      if (bib.getError() == 0) {
        nodeinfo.setRetrieved(true);
        treeModel.nodeStructureChanged(dmtn);
      }
      else {
        tree.collapsePath(tp);
      }
    }
  }

  /**
   * Collapsing keeps loaded nodes and retrieved flags, so expanding again does not refetch.
   */
  public void treeCollapsed(TreeExpansionEvent tee) {
  }

  public long getArchiveDate() {
    return archiveDate;
  }

  /**
   * Sets JVM-wide system properties and the default hostname verifier, so they apply to every
   * XML-RPC client and HTTPS connection made afterwards, not only this one.
   */
  private XmlRpcClient getRpc() throws java.io.IOException {
    // Makes the XML-RPC library build dates through UTCDateTypeFactory, which reads them as UTC.
    System.setProperty(org.apache.xmlrpc.TypeFactory.class.getName(), UTCDateTypeFactory.class.getName());
    SecureXmlRpcClient client = new SecureXmlRpcClient(
        "https://" + userInfoProperties.getProperty("fileserverip") + ":" + userInfoProperties.getProperty("fileserverport") + "/RPC2");
    client.setBasicAuthentication(userInfoProperties.getProperty("username"), BackupCoreFactory.getAccountSettings().getProperty("skey"));
    HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
    System.setProperty("javax.net.ssl.trustStore", Files.getFileName(20));
    System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
    return client;
  }

  /**
   * Loads one date's directory tree into a date node, from the local index database when it
   * already holds that archive, otherwise through the server request of its superclass.
   */
  private class BackupIdxBuilder extends SimpleLbpCommand {
    private DefaultMutableTreeNode node;
    public BackupIdxBuilder(ArchiveDirRequest adr, DefaultMutableTreeNode node) {
      super(ClientThread.GET_ARC_DIR_COMMAND, null);
      setRequest(adr);
      this.node = node;
    }

    /**
     * Any failure sets a nonzero error, which treeExpanded checks to decide whether to collapse
     * the node.
     */
    protected void doCommand() throws InterruptedException {
      IndexModel idxModel = null;
      try {
        ArchiveDirRequest adr = (ArchiveDirRequest)request;
        Date date = adr.getDirDate();
        boolean doMessageRequest = true;
        // With the database option on and the archive already present locally, the server request
        // is skipped and response is left to the code below.
        if (RenteRexGlobals.useSQLDB) {
          idxModel = BackupCoreFactory.getIndexModel();
          if (idxModel.archiveExists(date.getTime())) {
            doMessageRequest = false;
          }
        }
        if (doMessageRequest) {
          super.doCommand();
          if (error != 0) { return; }

        }
        logger.prlog("Building restore tree");
        // Old children, including the loading placeholder, are removed before the new tree is
        // built.
        node.removeAllChildren();
        System.gc();
        // An index file in the response is read through an in-memory model, and its nodes get no
        // database name.
        if (response instanceof IndexFile) {
          IndexFile indexFile = (IndexFile)response;
          IndexFileModel ifm = new IndexFileModel(date.getTime(), indexFile);
          NameIterator backupListDirIterator = null;
          try {
            backupListDirIterator = ifm.getBackupListDirIterator();
            addItemsToNode(node, backupListDirIterator, null);
          }
          finally {
            if (backupListDirIterator != null) {
              backupListDirIterator.close();
            }
          }
          return;
        }
        String dbName;
        // A null response, as when the server request was skipped, means the archive's database
        // name is looked up locally for this date.
        if (response == null) {
          dbName = idxModel.getArchiveName(date.getTime());
        }
        else {
          dbName = (String)response;
        }
        try {
          idxModel.open(dbName);
          NameIterator iterator = idxModel.getBackupListDirIterator();
          try {
            addItemsToNode(node, iterator, dbName);
          }
          finally {
            iterator.close();
          }
        }
        catch (InterruptedException e) {
          this.error = AbstractBackupClient.INTERRUPTED;
        }
        catch (Exception e) {
          e.printStackTrace();
          logger.prlog("Failed to build restore tree: " + e.getMessage());
          this.error = 10;
        }
      }
      catch (IndexingException e) {
        e.printStackTrace();
        logger.prlog("Failed to build restore tree: " + e.getMessage());
        this.error = 10;
      }
      finally {
        if (idxModel != null) {
          idxModel.close();
        }
      }
    }
  }

  /**
   * Fetches one date's listing from the file server over XML-RPC: with a table model it lists a
   * directory's files, otherwise it rebuilds the node's child directories.
   */
  private class RPCIdxBuilder extends AbstractCompoundTask {
    private Logger logger;
    private boolean success = false;
    private DefaultMutableTreeNode node;
    /**
     * Chosen by the constructor: true only for the form that takes a table model.
     */
    private boolean updateFiles = false;
    private TableSorter tableModel;
    public RPCIdxBuilder(DefaultMutableTreeNode node) {
      this.node = node;
    }
    public RPCIdxBuilder(DefaultMutableTreeNode node, TableSorter tableModel) {
      this.tableModel = tableModel;
      this.node = node;
      updateFiles = true;
    }
    public void setLogger(Logger logger) {
      this.logger = logger;
    }
    public boolean wasSuccessful() {
      return success;
    }

    /**
     * The success flag is set only when the whole request and processing finish without an
     * exception.
     */
    public void doTask() {
      try {
        if (updateFiles) {
          logger.prlog("Retrieving file list");
        }
        else {
          logger.prlog("Retrieving directory");
        }
        XmlRpcClient rpc = XmlRpcUtils.getRpc(userInfoProperties.getProperty("fileserverip") + ":" + userInfoProperties.getProperty("fileserverport"),
                                              userInfoProperties.getProperty("username"), BackupCoreFactory.getAccountSettings().getProperty("skey"));

        Vector params = new Vector();
        Date dirDate = getDateForNode(node);
        TimeZone tz = TimeZone.getDefault();
        // Subtracts the zone offset in effect at that instant. Example: with an offset of
        // 3,600,000 ms, the Date sent is one hour earlier than the node's date.
        params.add(new Date(dirDate.getTime() - tz.getOffset(dirDate.getTime())));
        if (updateFiles) {
          java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
          RestoreNodeInfo rni = (RestoreNodeInfo)node.getUserObject();

          String filepath = rni.getPath();
          // The server is asked for a directory path ending in the separator, and file names are
          // appended to it below.
          if (filepath.charAt(filepath.length() - 1) != File.separatorChar) {
            filepath += File.separatorChar;
          }
          params.add(filepath);
          List l = (List)rpc.execute("backupclient.getFiles", params);
          Iterator i = l.iterator();
          while (i.hasNext()) {
            Hashtable hs = (Hashtable)i.next();
            IndexRowEntry sre = new IndexRowEntry(IndexRowEntry.TYPE_FULL);
            sre.setName(filepath + (String)hs.get("name"));
            // The returned size is multiplied by 1024, so a size of 3 is stored as 3072.
            sre.setUncompressedSize(1024L * ( (Integer)hs.get("size")).intValue());
            sre.setDate(((Date)hs.get("date")).getTime());
            md.reset();
            // The name hash is the MD5 digest of the full name's UTF-8 bytes; reset clears the
            // previous file's input first.
            md.update(sre.getName().getBytes("UTF-8"));
            sre.setNameHash(md.digest());
            SearchData sd = new SearchData(sre.getName(), sre.getDate(), sre.getUncompressedSize());
            sd.setIndexRowEntry(sre);
            tableModel.addRow(new RestoreTableInfo(sd, false));
            // Each file is both shown and cached on the node, which updateFileTable later reads
            // back once the node is marked retrieved.
            rni.addFile(sd);
          }
        }
        else {
          // Directory names are sorted before building, because addItemsToNode reuses parent nodes
          // found by label along the way.
          Vector dirs = (Vector)rpc.execute("backupclient.getDirs", params);
          Collections.sort(dirs);
          node.removeAllChildren();
          addItemsToNode(node, dirs.iterator(), null);
        }
        success = true;
      }
      catch (Exception e) {
        // The error message goes to the progress dialog's log, and wasSuccessful stays false.
        logger.prlogErr(e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * Opens the select and deselect menu on tree nodes, except on nodes flagged as archived, which
   * get an information message instead.
   */
  class RestorePopupListener extends PopupListener {
    protected void popupTrigger(MouseEvent e) {
      TreePath tp = tree.getPathForLocation(lastTriggerPos.x, lastTriggerPos.y);
      if (tp == null) {
        return;
      }
      DefaultMutableTreeNode nsd = (DefaultMutableTreeNode)tp.getLastPathComponent();

      RestoreNodeInfo rni = (RestoreNodeInfo)nsd.getUserObject();
      if (rni.isArchivedDate()) {
        String message = messages.getString("R_T_M_Archived_data_warning");
        JOptionPane.showMessageDialog(RestorePanel.this, message, "", JOptionPane.INFORMATION_MESSAGE);
        return;
      }
      // Selecting the clicked node first makes the table show the folder the menu will act on.
      tree.setSelectionPath(tp);
      updatePopup(popup, tp);
      popup.show(e.getComponent(), lastTriggerPos.x, lastTriggerPos.y);
    }

    /**
     * Both items are disabled when the parent node is ticked as a whole, since the child's state
     * then follows the parent; plugins may then change the menu for the clicked node.
     */
    protected void updatePopup(JPopupMenu popup, TreePath tp) {
      if (tp == null) {
        return;
      }
      if (tp.getParentPath() != null) {
        RestoreNodeInfo rni = (RestoreNodeInfo)( (DefaultMutableTreeNode)tp.getParentPath().getLastPathComponent()).getUserObject();
        if (rni.isChecked()) {
          selmenuItem.setEnabled(false);
          deselmenuItem.setEnabled(false);
        }
        else {
          selmenuItem.setEnabled(true);
          deselmenuItem.setEnabled(true);
        }
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)tp.getLastPathComponent();
        BackupCoreFactory.getContext().firePluginUpdateRestorePopupEvent(node, popup);
      }
      else {
        selmenuItem.setEnabled(true);
        deselmenuItem.setEnabled(true);
      }
    }
  }

  private static class RestoreNode extends DefaultMutableTreeNode {
    // case-sensitive ordering on Linux, case-insensitive elsewhere
    static {
      // The comparator is picked once, when the class is first initialized, from the platform
      // flag.
      if (BackupUtils.linux) {
        restoreNodeComparator = new RestoreNodeComparator();
      }
      else {
        restoreNodeComparator = new NoCaseRestoreNodeComparator();
      }
    }
    public RestoreNode(Object obj) {
      super(obj);
    }
    /**
     * Nodes with no children have no child vector, so there is nothing to sort.
     */
    public void sortChildren() {
      if (children == null) {
        return;
      }
      Collections.sort(children, restoreNodeComparator);
    }
  }

  /**
   * Orders nodes by their labels, the user object's text, ignoring case.
   */
  private static class NoCaseRestoreNodeComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
      return obj1.toString().compareToIgnoreCase(obj2.toString());
    }
  }

  /**
   * Orders nodes by their labels, with upper and lower case compared as different characters.
   */
  private static class RestoreNodeComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
      return obj1.toString().compareTo(obj2.toString());
    }
  }

  /**
   * Runs in the progress box and fills the shared map: the last backup's files under the Date(0)
   * key, each date node's files under that node's date, and every directory row from all dates
   * under the "directories" key.
   */
  class RestorePanelBuildListTask implements Task {
    private int value = 0;
    private String message = "Initializing...";
    private java.util.HashMap hashMap;
    private boolean done = false;
    public RestorePanelBuildListTask(java.util.HashMap hashMap) {
      this.hashMap = hashMap;
    }
    public int getValue() {
      return value;
    }
    /**
     * The value never moves from 0, so the progress box runs as an indeterminate bar and shows
     * only the message.
     */
    public int getMaximum() {
      return 100;
    }
    /**
     * Reports the file most recently read by getSubNodeFiles.
     */
    public String getMessage() {
      return currentName;
    }
    /**
     * Returns early without setting done if interrupted; keys with empty lists are never added, so
     * an empty map means nothing to restore.
     */
    public void doTask() {
      if (backupNode == null) {
        return;
      }
      ArrayList list = new ArrayList();
      ArrayList dirlist = new ArrayList();
      getSubNodeFiles(backupNode, list, dirlist);
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      if (list.size() > 0) {
        hashMap.put(new Date(0), list);
      }
      Enumeration children = archiveNode.children();
      while (children.hasMoreElements()) {
        DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)children.nextElement();
        ArrayList arraylist = new ArrayList();
        // The directory list is shared across all dates, while files are kept per date.
        getSubNodeFiles(dmtn, arraylist, dirlist);
        if (Thread.currentThread().isInterrupted()) {
          return;
        }
        if (arraylist.size() > 0) {
          hashMap.put( ( (RestoreNodeInfo)dmtn.getUserObject()).getDate(), arraylist);
        }
      }
      if (dirlist.size() > 0) {
        hashMap.put("directories", dirlist);
      }
      if (Thread.currentThread().isInterrupted()) {
        return;
      }
      done = true;
    }
    public boolean isDone() {
      return done;
    }
  }

  /**
   * Parses XML-RPC date strings in the yyyyMMdd'T'HH:mm:ss form as UTC rather than local time.
   */
  public static class UTCDateTypeFactory extends DefaultTypeFactory {
    private static final String FORMAT = "yyyyMMdd'T'HH:mm:ss";
    private DateFormat df;
    public UTCDateTypeFactory() {
      df = new SimpleDateFormat(FORMAT);
      df.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("UTC")));
    }
    public Object createDate(String arg) {
      // SimpleDateFormat is not thread-safe, so parsing is serialized on the shared format; a
      // parse failure becomes an unchecked exception with the same message.
      synchronized (df) {
        try {
          return df.parse(arg.trim());
        }
        catch (ParseException e) {
          throw new RuntimeException(e.getMessage());
        }
      }
    }
  }

  static class HostVerifier implements HostnameVerifier {
    public boolean verify(String sx, SSLSession session) {
      return true;
    }
  }

}
