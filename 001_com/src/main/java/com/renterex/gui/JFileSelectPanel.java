/*
 * Shows a backup selection editor: a folder tree on the left and a sortable file table on the
 * right inside a split pane, plus popup and menu items to include, exclude, deselect, refresh,
 * attach filters and add or remove network volumes. Tree, menu and keyboard events start worker
 * threads derived from BusyThread. Each worker locks the file table, raises the shared busy flag,
 * works against the model and then posts tree or table refreshes to the Swing event thread. While
 * busy is set, selection changes are dropped, expand and collapse are vetoed, and the popup is not
 * shown. setPopupMenu and createFilterMenu must run before any popup is built, because updatePopup
 * uses the fields they set.
 */
package com.renterex.gui;

import com.jalvelio.backup5.api.ApplicationEvent;
import com.jalvelio.backup5.api.ApplicationListener;
import com.jalvelio.backup5.api.BackupRuntime;
import com.jalvelio.backup5.api.ExitVetoException;
import com.jalvelio.backup5.plugin.PluginEvent;
import com.jalvelio.backup5.plugin.PluginListener;
import com.jalvelio.backup5.plugin.PluginNode;
import com.jalvelio.guiutil.PopupListener;
import com.jalvelio.guiutil.SortButtonRenderer;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.DirInfoAbs;
import com.renterex.fileutils.DirInfoLocal;
import com.renterex.fileutils.SelectionFileSet;
import com.renterex.fileutils.filters.Filter;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.fileutils.filters.FilterSet;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ExcludedList;
import com.renterex.shared.ImageCache;
import com.renterex.shared.RenteRexGlobals;
import com.renterex.shared.ProfiledSelections;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Main shell for backup file selection panel.
 * 
 */
class JFileSelectPanel extends JPanel implements JFileSelectView,
    ActionListener,
    PluginListener {

    /**
     * Source of the tree model, table model, selection set and message bundle; it is built with
     * this panel as its view.
     */
    private JFileSelectModelImp model;

    private JTree tree;

    private DefaultTreeModel treeModel;

    /**
     * Besides showing the files of the selected folder, this object is the monitor that
     * BusyThread.run holds, so workers execute their bodies one at a time.
     */
    private JSortTable filetable;

    private JScrollPane dirpane;

    private JScrollPane filepane;

    private JSplitPane split;

    private SortButtonRenderer hrenderer;

    /**
     * Folder popup supplied by setPopupMenu. showPopup and the selection menu's listener fill it
     * through updatePopup.
     */
    private JPopupMenu popup;

    /**
     * Holds the single Run item. It is shown when a popup trigger comes from a table rather than
     * from the tree.
     */
    private JPopupMenu tablePopup;

    /**
     * Holds New filter, Edit filters, a separator and then one checkbox per filter. updatePopup
     * relies on this layout when it starts scanning checkboxes at index 3.
     */
    private JMenu filterMenu;

    /**
     * The checked states of these two items are recomputed from the selected node each time the
     * popup is prepared. Clicks on them reach actionPerformed as "Include folder" and "Exclude
     * folder".
     */
    private JCheckBoxMenuItem includeCbMi;

    private JCheckBoxMenuItem excludeCbMi;

    private JMenuItem refreshMi;

    private JMenuItem deselectMi;

    /**
     * helpMi is added for a profiled documents folder whose parent is excluded; helpSel is added
     * when that parent is checked.
     */
    private JMenuItem helpMi;

    private JMenuItem helpSel;

    /**
     * Neither item is part of the menu built in createFilterMenu. updatePopup adds them only on
     * Windows or NetWare.
     */
    private JMenuItem networkVolumeMi;

    private JMenuItem removeVolumeMi;

    private FilterManagerLocal filterManager;

    /**
     * Last popup position in tree coordinates. It comes from the mouse event, or from the row
     * bounds when showPopup is called without an event.
     */
    private int lastX, lastY;

    /**
     * Most recent check, exclude or clear worker started from the menu.
     */
    private DoNodeOperation doNode;

    /**
     * Volatile because worker threads and the event thread both read it. It is written only in
     * setBusy.
     */
    private volatile boolean busy = false;

    /**
     * Panel-level change flag. Node operations, filter toggles and volume removal set it;
     * isModified combines it with the model's flag.
     */
    private boolean modified = false;

    /**
     * Kept so that TableUpdateThread can reset the table's selected rows before loading new
     * contents.
     */
    private MouseSelectionAdapter msadapter;

    private JFrame frame;

    private SafeLabel status;

    boolean checkMyDocs = false;

    /**
     * The renderer compares folder names against this list. The tree selection listener refreshes
     * it.
     */
    private ExcludedList excluded = ExcludedList.getInstance();

    /**
     * The renderer looks up profiled documents folders here by absolute path. Like the exclusion
     * list, it is fetched again on each selection change.
     */
    private ProfiledSelections profiledSelections = ProfiledSelections.getInstance(true);

    /**
     * Most visible labels come from this bundle. "My Computer", the network volume items and the
     * duplicate-volume message are literal strings.
     */
    ResourceBundle messages;

    private static final boolean DEBUG = false;

    /**
     * Create the JPanel for file selection management.
     * 
     * @param frame backup application frame
     * 
     * @param status status label of the application
     * 
     * @param filterManager filter manager for this selection
     */
    public JFileSelectPanel(JFrame frame, SafeLabel status, FilterManagerLocal filterManager) {
 

      // The model is created first because the tree model, the table model and the messages below
      // are all taken from it.
      model = new JFileSelectModelImp(this, filterManager);
      this.filterManager = filterManager;
      this.status = status;
      this.frame = frame;
      this.setLayout(new BorderLayout());
      messages = model.getMessages();

      //Create the tree model, tree, and panes
      treeModel = model.getTreeModel();
      tree = GUIFactory.createDirTree(treeModel);
      
      // While a worker is busy, every call to setSelectionPaths is ignored; setSelectionPath also
      // arrives here. A selection made during a worker is therefore lost rather than deferred,
      // which is why DoExpandThread waits for itself to end before selecting.
      DefaultTreeSelectionModel selModel = new DefaultTreeSelectionModel() {
          public void setSelectionPaths(TreePath[] paths) {
            if (busy) return;
            super.setSelectionPaths(paths);
          }
      };
      tree.setSelectionModel(selModel);            
      // Icons reflect each node's include, exclude, filter and profiling state; see
      // InnerTreeCellRenderer.
      tree.setCellRenderer(new InnerTreeCellRenderer());
      tree.getSelectionModel().setSelectionMode
        (TreeSelectionModel.SINGLE_TREE_SELECTION);
      // Vetoing both directions while busy keeps the visible structure fixed while a worker is
      // changing nodes.
      tree.addTreeWillExpandListener(new TreeWillExpandListener() {
        public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
      	  if (busy) throw new ExpandVetoException(e);
        }
        public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
          if (busy) throw new ExpandVetoException(e);
        }
      });
      tree.addTreeExpansionListener(new TreeExpansionListener() {
        public void treeCollapsed(TreeExpansionEvent e) {
          // not doing much.
        }
        // Each expansion loads the folder through a DoExpandThread without forcing a refresh. The
        // new Exception records the stack of the code that started the thread.
        public void treeExpanded(TreeExpansionEvent e) {
          TreePath tp = e.getPath();
          Thread t = new DoExpandThread(new Exception(), tp, false);
          t.start();
        }
      });
      // Registration is needed for the tooltips the renderer sets on each cell to appear.
      ToolTipManager.sharedInstance().registerComponent(tree);
      KeyAdapter keyAdapter = new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // if the enter key is pressed we update the selected folder 
            // selection.
            updateSelectedTreeNode();
          }
        } 
      };
      tree.addKeyListener(keyAdapter);

      filetable = new JSortTable(model.getTableModel());

      filetable.setToolTipText(messages.getString("J_F_S_Left_click"));
      // Taken from column 0; the cast requires JSortTable to install a SortButtonRenderer there.
      hrenderer = (SortButtonRenderer) filetable.getColumnModel().getColumn(0).getHeaderRenderer();
      boolean flags[] = {true, true, true};

      // Lock down restricts the selection mode of the file table
      int select_mode = (LockDown.isLocked("file")) 
                      ? MouseSelectionAdapter.LOCKED_DOWN 
                      : MouseSelectionAdapter.FILE_SELECT_PANEL;
      
      // Under file lockdown the adapter runs in its locked mode instead of the normal
      // file-selection mode.
      filetable.addMouseListener(msadapter =
        new MouseSelectionAdapter(filetable, flags, model.getTableModel(),tree,select_mode));

      //Create the scroll panes and add one JTree and the table as its components.

      dirpane = new JScrollPane(tree);
      filepane = new JScrollPane(filetable);

      this.setBackground(Color.white);
      filepane.getViewport().setBackground(Color.white);

      dirpane.setMinimumSize(new Dimension(200, 50));
      filepane.setMinimumSize(new Dimension(250, 50));

      // Client property asking the viewports to scroll by blitting window contents.
      filepane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);
      dirpane.getViewport().putClientProperty("EnableWindowBlit", Boolean.TRUE);

      tablePopup = new JPopupMenu();
      JMenuItem mi = new JMenuItem(messages.getString("Run"));
      mi.addActionListener(this);
      tablePopup.add(mi);
      // Right-click popups on the tree go through TreePopupListener.popupTrigger.
      tree.addMouseListener(new TreePopupListener());

      //Create the split pane and add the scroll panes as its components
      //Split pane's constructor can take the panes as its initial contents.

      split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dirpane, filepane);
      // 200 pixels matches the directory pane's minimum width set above.
      split.setDividerLocation(200);
      this.add(split, BorderLayout.CENTER);
      
      // expands the selection tree
      TreePath userRoot = tree.getPathForRow(1);
      tree.expandPath(userRoot);
      
      // listen for tree selection changes
      tree.addTreeSelectionListener(new TreeSelectionListener() {
        public void valueChanged(TreeSelectionEvent e) {
          profiledSelections = ProfiledSelections.getInstance(true);
          excluded = ExcludedList.getInstance();
          TreePath path = e.getNewLeadSelectionPath();
          if (path != null) {
            DirInfoAbs dir = (DirInfoAbs) path.getLastPathComponent();
            int location = split.getDividerLocation();
            if (dir instanceof PluginNode) {
              PluginNode pn = (PluginNode) dir;
              JComponent c = pn.getDetailPanel();
              if (c != null) {
                split.setRightComponent(c);
              }
              PluginNodeUpdateThread pt = new PluginNodeUpdateThread(new Exception(), pn);
              pt.start();
            }
            else {
              if (split.getRightComponent() != filepane)
                split.setRightComponent(filepane);
              updateFileTable(path, false);
            }
            split.setDividerLocation(location);
          }
          
        }
      });
      
      // listen for application notifications.
      BackupRuntime.getRuntime().addApplicationListener(new ApplicationListener() {

        // Only EXCLUDED_LIST_CHANGED is handled. It re-reads the exclusions and repaints both
        // views.
        public void notificationEvent(ApplicationEvent e) {
          // notification 2: the exclusions have changed
          if (e.getId() == ApplicationEvent.EXCLUDED_LIST_CHANGED) {
            exclusionsFilterChanged();
          }
        }
        public void exitEvent(ApplicationEvent e) throws ExitVetoException {}       
      });
      
 
      // Plugin tree changes arrive through pluginEventOccurred.
      BackupCoreFactory.getContext().addPluginListener(this);
      
    }

    /**
     * Process menu move and select events.
     * 
     * @param e the menu selection event
     */
    public void actionPerformed(ActionEvent e) {
     // Dispatches on the command string. Filter checkboxes carry no explicit command, so their
     // command is their label, which is the filter name.
     String action = e.getActionCommand();

     // With no folder selected, only the two filter dialogs can proceed; every other command
     // returns here.
     TreePath path = tree.getSelectionPath();
     DirInfoAbs dir = null;
     if (path == null) {
       if (!(action.equals("edit_filters")
         ||action.equals("New filter ..."))) {
         // nothing selected
         return;
       }
     }
     else dir = (DirInfoAbs) path.getLastPathComponent();
     
     // Stays true only for the dialog and help branches. After those, the path is reselected and
     // both views repaint; thread-based branches repaint through BusyThread instead.
     boolean reselectAndRepaint = true;
     
     if (action.equals("Refresh")) {
       // The refresh flag makes the model read the folder again rather than use cached contents.
       new DoExpandThread(new Exception(), path, true).start();
       reselectAndRepaint = false;
     }
     else if (action.equals("Include folder")) {
       // CHECK toggles the node: a checked folder becomes unchecked and the reverse. EXCLUDE
       // toggles in the same way.
       doNode = new DoNodeOperation(new Exception(), dir, DoNodeOperation.CHECK);
       doNode.start();
       reselectAndRepaint = false;
     }
     else if (action.equals("Deselect folder")) {
       doNode = 
         new DoNodeOperation(new Exception(), dir, DoNodeOperation.CLEAR);
       doNode.start();
       reselectAndRepaint = false;
     }
     else if (action.equals("Exclude folder")) {
       doNode = 
         new DoNodeOperation(new Exception(), dir, DoNodeOperation.EXCLUDE);  
       doNode.start();
       reselectAndRepaint = false;
     }
     else if (action.equals("New filter ...")) {
       NewFilterDialog dlg = new NewFilterDialog(frame, filterManager);
       dlg.show(filterMenu, this);
     }
     else if (action.equals("edit_filters")) {
       EditFilterDialog dlg = new EditFilterDialog(frame, filterManager);
       dlg.show(filterMenu, model);
     }
     else if (action.equals("Help")) {
       JOptionPane.showMessageDialog(this, messages.getString("J_F_S_P_The_Reason"),
         messages.getString("Help"), JOptionPane.INFORMATION_MESSAGE);     
     }
     else if (action.equals("HelpSel")) {
       JOptionPane.showMessageDialog(this, messages.getString("J_F_S_P_Parent_Selected"),
         messages.getString("Help"), JOptionPane.INFORMATION_MESSAGE);     
     }
     else if (action.equals("remove_volume")) {
       // Selection moves to the parent before the node is detached, so no removed node stays
       // selected. The parent must be a DirInfoLocal for the cast to succeed.
       modified = true;
       reselectAndRepaint = false;

       tree.setSelectionPath(path.getParentPath());
       DirInfoLocal parentDir = (DirInfoLocal) dir.getParent();
       parentDir.removeChild(dir);
       treeModel.nodeStructureChanged(parentDir);
       tree.repaint();
     }
     else if (action.equals("network_volume")) {
       // The new volume is selected by addNetworkVolumeAction itself, so no reselection follows.
       addNetworkVolumeAction();
       reselectAndRepaint = false;
     }
     else {
       // a filter menu item was toggled, update it in a thread...
       reselectAndRepaint = false;
       // Reaching this branch means the command is taken as a filter name. DoFilterUpdate adds or
       // removes the matching filter according to the checkbox's new state.
       DoFilterUpdate t = new DoFilterUpdate(new Exception(), dir, e);
       t.start();
     }
     
     if (reselectAndRepaint) {
       tree.setSelectionPath(path);
       tree.repaint();
       filetable.repaint();
     }
    }
    
    /**
     * Reads a UNC path from a dialog, normalises it, rejects it if a root child already has that
     * path, and otherwise adds it under the root as a volume marked UNC. isCancelled is read right
     * after setVisible, so the dialog must block until it is closed.
     */
    protected void addNetworkVolumeAction() {

      final DirInfoLocal rootDir = (DirInfoLocal) treeModel.getRoot();
      
      UNCDialog dlg = new UNCDialog(frame);
      
      /* Show the dialog here */
      dlg.setLocationRelativeTo(frame);
      
      dlg.setVisible(true);
      
      /* Returns program path for UNC path */
      if(dlg.isCancelled() == true){
        return;
      }
      // The path is lowercased and, if it lacks one, gets a trailing backslash; for example
      // \\Server\Share becomes \\server\share\. The duplicate check also lowercases existing
      // paths, so the comparison ignores case.
      String path = dlg.getPath().toLowerCase();

      /* Add '\' if missing */
      if(path.charAt(path.length() - 1) != '\\'){
        path+='\\';
      }
      
      
      /* Search for duplicate paths */
      boolean isSame = false;
      // Only DirInfoLocal children are compared. The loop stops at the first match.
      Vector children = rootDir.getOldChildren();
      int i;
      for(i = 0; i < children.size(); i++) {
        Object o = children.get(i);
        if (o instanceof DirInfoLocal) {
          DirInfoLocal dil = (DirInfoLocal) o;
          if(dil.getDirAbsolutePath().toLowerCase().equals(path)) {
            isSame = true;
            break;
          }
        }
      }
      /* Same Path Found*/
      if(isSame){
        // This message is built from a literal string with the path inserted, not from the bundle.
        String msg = "The volume (" + path + ") is already added to the selection";
        JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }
      
      /* Add Path as a child to Computer */
    
      final DirInfoLocal uncInfo = new DirInfoLocal(path, rootDir, filterManager);
      
      /* Mark it as a UNC drive */
      uncInfo.setUNCDrive(true);
      
      /* Initialize children */
      uncInfo.hasAnyChildren();
      
      // The child is attached before the event-thread update below, so the structure change
      // already includes it.
      rootDir.addChild(uncInfo);

      /* Update the Model */
      SwingUtilities.invokeLater(new Runnable(){
        public void run(){
          treeModel.nodeStructureChanged(rootDir);
          tree.setSelectionRow(rootDir.getIndex(uncInfo) + 1);
          tree.requestFocus();
        }
      });

    } // addNetworkVolumeAction
    
    /**
     * Shows the popup menu for the given tree path unless busy
     */
    void showPopup(TreePath path, MouseEvent e) {
      // A click outside any row gives a null path, and no menu is shown.
      if (path == null) return;
      if (busy) return;
      
      updatePopup(popup, path);  

      // With a mouse event, lastX was already set by the caller. Without one, the menu is placed
      // 10 pixels right of and 12 pixels below the top-left corner of the row's bounds.
      int y;
      if (e != null) y = e.getY();
      else {
        Rectangle b = tree.getPathBounds(path);
        lastX = b.x+10;
        y = b.y+12;
        lastY = b.y;
      }

      // Flips the menu above the point if its bottom, measured within the visible part of the
      // tree, would pass the split pane. Example: y 400, menu height 150, scroll offset 100, split
      // height 420 gives 450 > 420, so y becomes 250.
      if (y+popup.getHeight()-dirpane.getViewport().getViewPosition().y > split.getHeight())
        y -= popup.getHeight();
        
      // Selecting the path first makes the menu's commands act on the clicked folder, since
      // actionPerformed reads the tree selection.
      tree.setSelectionPath(path);
      popup.show(tree, lastX, y);
    }
    
    void clearFileTable() {
      // Delegates to the model.
      model.clearFileTable();
    }
    
   private void updateSelectedTreeNode() {
     // Used by the Enter key to reload the table for the current lead selection.
     TreePath path = tree.getSelectionModel().getLeadSelectionPath();
     if (path != null) updateFileTable(path, false);
   }
     
    /**
     * Update the file table for the selected path
     * 
     * @param path the selected path
     * @param freshNotCached if true obtains a fresh version of the list
     */
    private void updateFileTable(TreePath path, boolean freshNotCached) {
      // Work is done off the event thread; BusyThread ignores the request if another worker is
      // running.
      Thread t = new TableUpdateThread(new Exception(), path,freshNotCached);
      t.start();
    }
    
    /**
     * Sets the enabled and checked state of every selection item from the node and its parent,
     * then adjusts the filter checkboxes and lets plugin nodes alter the menu.
     */
    void updatePopup(JPopupMenu pop, TreePath path) {
       if (path == null) return;
       DirInfoAbs dir = (DirInfoAbs) path.getLastPathComponent();      
       refreshMi.setEnabled(true);
         
       boolean anySelection = false;  

       // Folder lockdown disables every selection item. Setting anySelection also disables all
       // filter checkboxes.
       if (LockDown.isLocked("folder")) {
         filterMenu.setEnabled(false);
         includeCbMi.setEnabled(false);
         deselectMi.setEnabled(false);
         excludeCbMi.setEnabled(false);
         anySelection = true;
       }
       else {
         filterMenu.setVisible(true);
         DirInfoAbs parent = (DirInfoAbs) dir.getParent(); 

         // special case for folders of profiled roots
         if (dir.isMyDocs()) {
           parent = (DirInfoAbs) dir.getPeer().getParent();
         }
         
         // A missing parent counts as neither checked nor excluded.
         boolean parentChecked = parent != null && parent.isChecked();
         boolean parentExcluded = parent != null && parent.isExcluded();

         // Include needs an unchecked parent and a node that is not excluded; exclude needs a
         // parent that is not excluded; deselect needs both conditions on the parent.
         includeCbMi.setEnabled(!parentChecked && !dir.isExcluded());
         excludeCbMi.setEnabled(!parentExcluded);
         deselectMi.setEnabled(!parentChecked && !parentExcluded);
         includeCbMi.setState(dir.isChecked());
         excludeCbMi.setState(dir.isExcluded());
         // Passed on as the disable flag: a folder that is itself checked or excluded cannot have
         // filters toggled, though its applied filters still show as checked.
         anySelection = dir.isChecked() || dir.isExcluded(); 

         // The conditional items are removed before being re-added, so repeated popups do not
         // collect duplicates.
         pop.remove(helpMi);
         pop.remove(helpSel);
         pop.remove(networkVolumeMi);
         pop.remove(removeVolumeMi);

         if (dir.isMyDocs() && parentExcluded) pop.add(helpMi);
         else if (dir.isMyDocs() && parentChecked) pop.add(helpSel);
         
         if (BackupUtils.win32 || RenteRexGlobals.NETWARE) {
           /* Add Network Volume option */
           if (parent == null) pop.add(networkVolumeMi);
          
           /* Only load Remove Drive for non-mapped drives */
           if (dir.isUNCDrive()) pop.add(removeVolumeMi);
         }
       }
       
       // the filter checkboxes start after the two items and the separator
       updateMenuCheckboxes(3, filterMenu, dir, anySelection);
       
       // Plugin nodes adjust the menu last, so their changes override the state set above.
       if (dir instanceof PluginNode) {
         ((PluginNode) dir).updatePopup(pop);
       }
    }
    
    /**
     * set the enabled state of all menu elements
     * 
     * @param startIndex starting menu element index to check
     * @param menu containing either filter checkbox items or sub menus
     */
    void updateMenuCheckboxes(int startIndex, JMenu menu, DirInfoAbs dir, boolean disable) {
      // Walks the menu from startIndex. A component that is not a checkbox is cast to JMenu and
      // scanned from index 0, so only checkboxes and submenus may follow startIndex. Example: with
      // inherited Docs and applied Images, the Docs item ends up checked and disabled, Images
      // checked and enabled unless disable is set, and the rest unchecked.
      int count = menu.getMenuComponentCount();
      
      // Inherited filters are used without a null check; applied filters may be null and then
      // count as none.
      Filter[] inherited = dir.getInheritedFilters().toArray();
      FilterSet fs = dir.getAppliedFilters();
      Filter[] applied = fs == null ? null : fs.toArray();
      for (int i = startIndex; i < count; i++){
        if (menu.getMenuComponent(i) instanceof JCheckBoxMenuItem) {
          JCheckBoxMenuItem mi = (JCheckBoxMenuItem) menu.getMenuComponent(i);  
          String text = mi.getText();
          boolean selected = false;

          // first we setup the inherited checks
          for (int j = 0; j < inherited.length; j++) {
            if (text.equals(inherited[j].getName())) selected = true;
          }
          mi.setState(selected);
          // An inherited filter stays checked and cannot be switched off on this folder.
          mi.setEnabled(!selected && !disable); 
          
          // then we apply the current filters
          // as long as they are not inherited
          if (!selected) {
            if (applied != null) {
              for (int j = 0; j < applied.length; j++) {
                if (text.equals(applied[j].getName())) selected = true;
              }
            }
            mi.setState(selected);
          }
        }
        else updateMenuCheckboxes(0, (JMenu) menu.getMenuComponent(i), dir, disable);
      }
    }
    
    /**
     * Builds the Selection menu. Its listener re-runs updatePopup for the current selection each
     * time it opens, so its items show the same state as the popup.
     */
    JMenu createFilterMenu(){
      final JMenu menu = new JMenu(messages.getString("J_F_S_Selection"));
      menu.addMenuListener(new MenuListener() {
        public void menuCanceled(MenuEvent e) { }
        public void menuDeselected(MenuEvent e) { }
        public void menuSelected(MenuEvent e) { 
          updatePopup(popup, tree.getSelectionPath());
          // Sets the menu as the popup's invoker.
          popup.setInvoker(menu); 
        }
      });

      filterMenu = new JFixMenu(messages.getString("J_F_S_Filters"));
      menu.add(filterMenu);
      includeCbMi = new JCheckBoxMenuItem(messages.getString("J_F_S_Include_Folder"));
      includeCbMi.setActionCommand("Include folder");
      includeCbMi.setMnemonic(KeyEvent.VK_I);
      includeCbMi.addActionListener(this);
      menu.add(includeCbMi);
      excludeCbMi = new JCheckBoxMenuItem(messages.getString("J_F_S_Exclude_Folder"));
      excludeCbMi.setActionCommand("Exclude folder");
      excludeCbMi.setMnemonic(KeyEvent.VK_E);
      excludeCbMi.addActionListener(this);
      menu.add(excludeCbMi);
      deselectMi = new JMenuItem(messages.getString("J_F_S_Deselect_Folder"));
      deselectMi.setActionCommand("Deselect folder");
      deselectMi.setMnemonic(KeyEvent.VK_D);
      deselectMi.addActionListener(this);
      menu.add(deselectMi);

      menu.addSeparator();
      refreshMi = new JMenuItem(messages.getString("Refresh"));
      refreshMi.setMnemonic(KeyEvent.VK_R);
      refreshMi.setActionCommand("Refresh");
      refreshMi.addActionListener(this);
      menu.add(refreshMi);
      
      // The help and network volume items below are created but not added here; updatePopup adds
      // them when its conditions hold.
      helpMi = new JMenuItem(messages.getString("Help"), ImageCache.getIcon(ImageCache.HELP_MENU));
      helpMi.setActionCommand("Help");
      helpMi.setMnemonic(KeyEvent.VK_H);
      helpMi.addActionListener(this);

      helpSel = new JMenuItem(messages.getString("Help"), ImageCache.getIcon(ImageCache.HELP_MENU));
      helpSel.setActionCommand("HelpSel");
      helpSel.setMnemonic(KeyEvent.VK_H);
      helpSel.addActionListener(this);
                  
      // These labels are literal text, not bundle entries.
      networkVolumeMi = new JMenuItem("Add Network Volume");
      networkVolumeMi.setActionCommand("network_volume");
      networkVolumeMi.setMnemonic(KeyEvent.VK_N);
      networkVolumeMi.addActionListener(this);
      
      removeVolumeMi = new JMenuItem("Remove Network Volume");
      removeVolumeMi.setActionCommand("remove_volume");
      removeVolumeMi.addActionListener(this);
      
      filterMenu.setMnemonic(KeyEvent.VK_F);
      
      JMenuItem mi;
      mi = new JMenuItem(messages.getString("J_F_S_New_Filter"));
      mi.setActionCommand("New filter ...");
      mi.setMnemonic(KeyEvent.VK_N);
      mi.addActionListener(this);
      filterMenu.add(mi);

      mi = new JMenuItem(messages.getString("J_F_S_Edit_Filters"));
      mi.setActionCommand("edit_filters");
      mi.setMnemonic(KeyEvent.VK_T);
      mi.addActionListener(this);
      filterMenu.add(mi);
      filterMenu.addSeparator();
      
      // Each checkbox is labelled with its filter's name, and that label is the action command
      // actionPerformed matches.
      Filter[] filters = filterManager.getAll();
      for(int i = 0; i < filters.length; i++){
        mi = new JCheckBoxMenuItem(filters[i].getName());
        mi.addActionListener(this);
        filterMenu.add(mi);
      }
      return menu;
    }
    
    void setPopupMenu(JPopupMenu popup) {
      this.popup = popup;
    }
    
    /**
     * Returns at once if the state is unchanged. Otherwise it records the state and starts a
     * helper thread. When busy was raised, the helper waits 200 ms; it then re-reads busy on the
     * event thread and updates the node's scanning flag, the status text and the cursor to match.
     * Example: a job that ends after 50 ms sets busy back to false before that read, so the wait
     * cursor and the Scanning label are never shown.
     */
    public synchronized void setBusy(boolean busy, DirInfoAbs node) {
      if (this.busy == busy) return;
      this.busy = busy;

      Thread setBusyThread = new Thread() {
        public void run() {
          if (JFileSelectPanel.this.busy) {
              try {sleep(200); } catch (InterruptedException e) { }
          }
          
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // Locking the panel lines the read of busy up with setBusy, which is synchronized on
              // the same object.
              synchronized (JFileSelectPanel.this) {
                boolean nowBusy = JFileSelectPanel.this.busy;
                // The node is repainted only when its scanning flag disagrees with the current
                // state.
                boolean repaint = (node != null 
                                  && node.isScanning() != nowBusy);
                if (repaint) {
                  node.setScanning(nowBusy);
                  model.getTreeModel().nodeChanged(node);
                }
                setStatusText(messages.getString((nowBusy ? "J_F_S_Busy" : "Ready")));
                setCursor(new Cursor((nowBusy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR)));
                if (repaint) repaint();
              }
            }
          });

        }
      };
      setBusyThread.start();
    }
    
    public boolean isModified() {
      // Counts either the panel's own changes or the model's.
      return modified || model.isModified();
    }
    
    public void setModified(boolean b) {
      // Sets the panel flag and the model flag together.
      modified = b;
      model.setModified(b);
    }
    
    private void setStatusText(String status) {
      if (this.status != null) this.status.setText(status);
    }
    
    public void setStatus(SafeLabel status) {
      this.status = status;
    }
    
    SelectionFileSet getSelectionSet() {
      return model.getSelectionSet();
    }
    
    JTree getTree() {
      return tree;
    }
    
    public DirInfoAbs getSelectedDirInfo() {
      DirInfoAbs dir = null;
      TreePath path = tree.getSelectionModel().getLeadSelectionPath();
      if (path != null) {
        dir = (DirInfoAbs) path.getLastPathComponent();
      }
      return dir;     
    }
    
    public Component getViewComponent() {
      return this;
    }
    
    public boolean isBusy() {
      return busy;
    }

  public void notifyDFile(String message)
  {
        JOptionPane.showMessageDialog(this, message);
  }
  

    
    /**
     * Save the current backup set selection
     */
    public void saveBackupSet() {
      try {
        // A failure is reported in a dialog that includes the exception message and tells the user
        // that changes may be lost.
        model.saveBackupSet();
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this,
          messages.getString("L_B_Selection_Saving_Failed")+" "+ex.getMessage()
            +"\n"+messages.getString("L_B_Changes_To_Your_Selection_May_Be_Lost")
            +"\n"+messages.getString("L_B_Please_Make_Sure_You_Have_Enough_Space"),
          messages.getString("Error"), 
          JOptionPane.ERROR_MESSAGE); 
      }
    }
    
    /**
     * Let the filter manager check for filter updates
     */
    public void checkForUpdates() {
      model.getSelectionSet();
      // Delegates to the filter manager.
      filterManager.checkForUpdates();
    }

    /**
     * @param node the tree node that changed
     */
    private void nodeChanged(final TreeNode node) {
      try {
        // Posts the tree model notification to the event thread, because workers call this from
        // their finally blocks. Only the run method of the passed Thread is used; the thread is
        // never started.
        SwingUtilities.invokeLater(new Thread() {
          public void run() {
            treeModel.nodeChanged(node);
          }
        });
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
    private class TreePopupListener extends PopupListener {
      
      /**
       * Popup triggers from a table show the Run menu. Triggers on the tree record the point and
       * show the folder popup for the row under it.
       */
      protected void popupTrigger(MouseEvent e) {

        if (e.getComponent() instanceof JTable) {
          tablePopup.show(tree, e.getX(), e.getY());
        }
        else {        
          lastX = e.getX();
          lastY = e.getY();
          TreePath path = tree.getPathForLocation(lastX, lastY);
          showPopup(path, e);       
        }
      }

    }

    /**
     * Template for background work. run is final: it skips the job when busy is already set, holds
     * the file table's monitor, raises busy, runs busyRun, and always clears busy, repainting
     * afterwards if asked.
     */
    private abstract class BusyThread extends Thread {

      protected boolean repaintAfter = false;
      
      protected DirInfoAbs node = null;
      
      /**
       * Holds the stack of the code that created the thread.
       */
      protected Exception stackTraceHistory = null;
      
      BusyThread(Exception ex, boolean repaintAfter) {
        this(ex,null,repaintAfter);
      }
      
      BusyThread(Exception ex, DirInfoAbs node, boolean repaintAfter) {
        this.repaintAfter = repaintAfter;
        stackTraceHistory = ex;
        this.node = node;
      }
      
      public final void run() {
        // The job is dropped, not queued; for example, an expansion while a table update is
        // running loads nothing.
        if (busy) {
          System.out.println("BusyThread "+getName()
            +"("+getClass().getName()+") attempting to run when system is busy");
          return;
        }
        // Two threads could both see busy false before either sets it. The monitor makes the
        // second wait until the first has finished.
        synchronized (filetable) {
          setBusy(true, node);
          try {
            busyRun();
          } finally {
            setBusy(false, node);
            if (repaintAfter) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run () { repaint(); }
              });
            }
          }
        }
      }
      
      public abstract void busyRun();
    }
    
    
    /**
     * Loads or reloads an expanded folder's contents, refreshes the node and its peer in the tree,
     * and then reselects the path.
     */
    private class DoExpandThread extends BusyThread {
  
      private TreePath path;
      
      private boolean refresh;
      
      public DoExpandThread(Exception ex, TreePath path,boolean refresh) {
        super(ex, (DirInfoAbs) path.getLastPathComponent(), true);
        this.path = path;
        // Runs in the constructor, on the caller's thread, so the exclusions are current before
        // the worker starts.
        model.refreshExclusionsFilter();
        this.refresh = refresh;
      }
    
      public void busyRun() {
        yield();
        try {
          // Virtual nodes are always reloaded, even for plain expansion.
          if (node.isVirtual()) refresh = true;
          model.updateFileTable(node, refresh);
          SwingUtilities.invokeLater(new Runnable() {
            public void run () {
              model.treeModelNodeChanged(node);
              
              // propagate changes
              if (node.getPeer() != null) {
                // A peer shows the same folder elsewhere in the tree, so it is refreshed as well.
                model.treeModelNodeChanged(node.getPeer()); 
              }
              
              repaint();
            }
          });
          // The selection is made once this thread has finished and cleared the busy flag,
          // since the selection model drops changes while busy.
          final Thread worker = this;
          new Thread() {
            public void run() {
              // join returns after run's finally block has cleared busy, so the selection model no
              // longer drops the change.
              try { worker.join(); } catch (InterruptedException ie) { }
              SwingUtilities.invokeLater(new Runnable() {
                public void run () {
                  tree.setSelectionPath(path);
                }
              });
            }
          }.start();
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    }
    
    /**
     * Reloads the table for a folder and reselects its tree path. The busy flag stays raised
     * throughout, so the selection is applied through the event queue afterwards.
     */
    class TableUpdateThread extends BusyThread {
      
      private TreePath path;
      
      boolean freshNotCached;
      
      public TableUpdateThread(Exception ex, TreePath path, boolean freshNotCached) {
        super(ex, (DirInfoAbs) path.getLastPathComponent(), true);
        this.path = path;
        this.freshNotCached = freshNotCached;
      }
    
      public void busyRun() {
        // The adapter's row selection refers to the old contents, so it is reset before they are
        // replaced.
        if (msadapter != null) msadapter.resetSelectedRows();
        model.updateFileTable(node,freshNotCached);
        // Gives the model the current exclusion list after loading.
        model.excluded = ExcludedList.getInstance();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() { 
            filetable.getTableHeader().repaint();
            // Model events and the selection are posted to the event thread because this method
            // runs on the worker.
            model.getTableModel().fireTableDataChanged();
            tree.setSelectionPath(path);
          }
        });         
      }
    }
    
    
    /**
     * Does check, exclude, or clear operation in a separate thread
     */
    private class DoNodeOperation extends BusyThread {
      /**
       * Node to change. The CHECK, EXCLUDE and CLEAR constants choose the operation.
       */
      DirInfoAbs target;
      byte operation;
      public static final byte CHECK=0;
      public static final byte EXCLUDE=1; 
      public static final byte CLEAR=2;
      
      public DoNodeOperation(Exception ex, DirInfoAbs target, byte operation){
        super(ex,true);
        this.target = target;
        // The change flag is raised when the operation is created, before the worker runs.
        modified = true;
        this.operation = operation;
        setName("nodeoperation:" +operation);
      }
      
      public void busyRun() {
        try {
          // The short pause runs while busy is already set.
          sleep(50);
          switch (operation) {
            case CHECK: {
              if (target.isChecked()) target.setChecked(false);
              else target.setChecked(true);
              break;
            } 
            case EXCLUDE: {
              if (target.isExcluded()) target.setExcluded(false);
              else target.setExcluded(true);
              break;
            } 
            // Clears the node's selection; as the last case it needs no break.
            case CLEAR: target.clearSelection();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          // The tree is notified even if the operation threw.
          nodeChanged(target);
        }
      }
    }
     
    
    private class DoFilterUpdate extends BusyThread {
      String action;
      DirInfoAbs info;
      ActionEvent e;
      /**
       * Saves the command, which is a filter name, and the event so that busyRun can read the
       * checkbox state.
       */
      public DoFilterUpdate(Exception ex, DirInfoAbs info, ActionEvent e) {
        super(ex, true);
        this.info = info;
        this.e = e;
        modified = true;
        action = e.getActionCommand();
      }
      
      public void busyRun() {
        final Filter[] filters = filterManager.getAll();
        try {
          sleep(10);
            for (int i = 0; i < filters.length; i++){
              if (action.equals(filters[i].getName())) {
                // The checkbox's state after the click decides whether the filter is added or
                // removed. The event source must be a JCheckBoxMenuItem whenever the name matches.
                boolean add = 
                  ((JCheckBoxMenuItem) e.getSource()).getState();
                if (add) {
                  info.addFilter(filters[i]);
                }
                else {
                  info.removeFilter(filters[i]);
                }
              }   
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        } finally {
          // As in DoNodeOperation, the node is refreshed even on failure.
          nodeChanged(info);
        }
      }
    }


    private class InnerTreeCellRenderer extends DefaultTreeCellRenderer {
    
    /**
     * Picks each row's label and icon by a fixed order of precedence: profiling state first, then
     * the global exclusion list matched by folder name, then the node's own excluded, checked,
     * filter and partial states.
     */
    public Component getTreeCellRendererComponent(
                        JTree tree,
                        Object value,
                        boolean sel,
                        boolean expanded,
                        boolean leaf,
                        int row,
                        boolean hasFocus) {
                        
        DirInfoAbs info = (DirInfoAbs) value;
        // Only the root, which has no parent, is labelled My Computer; every other node shows its
        // own name.
        String name = "My Computer";
      
        if(info.getParent() != null) name = info.getName();

        super.getTreeCellRendererComponent(
            tree, name, sel,
            expanded, leaf, row,
            hasFocus);

        setToolTipText(messages.getString("J_F_S_Right_Click_For_Selection_Options"));

        ImageIcon icon = null;
        if (info instanceof PluginNode) {
          icon = ((PluginNode) info).getIcon();
        }
        else if (info instanceof DirInfoLocal) {
          DirInfoLocal dirInfoLocal = (DirInfoLocal) info;
          // Local folders recompute their selection state on every paint, before the flags below
          // are read.
          dirInfoLocal.setSelectionState();
        }

        // Branches are tried in order: root, plugin icon, UNC share, drive, documents folder,
        // ordinary folder.
        if(info.getParent() == null)
          setIcon(ImageCache.getIcon(ImageCache.COMPUTER));
        else if (icon != null) {
          setIcon(icon);
        }
        else if (info.isUNCDrive()) {
          /* UNC Roots */
          if(info.isProfilingExcluded())setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE_PROFILED_EXCLUDED));
          else if(info.isProfilingIncluded())setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE_PROFILED_INCLUDED));
          else if(info.isHasProfilingIncluded()
              ||info.isHasProfilingFilterIncluded()) setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE_SOME_SELECTED));
          else if(excluded.isExcludedDir(info.getName())) setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE_EXCLUDED));
          else if(info.isExcluded()) setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE_EXCLUDED));
          else if(info.isChecked()) setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE_INCLUDED));
          else if(info.hasSome()) setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE_SOME_SELECTED));
          else setIcon(ImageCache.getIcon(ImageCache.UNC_SHARE));
        } 
        else if(info.isDrive()){
        /* Windows drive roots */
          if(info.isProfilingExcluded()) setIcon(ImageCache.getIcon(ImageCache.DISK_PROFILED_EXCLUDED));
          else if(info.isProfilingIncluded()) setIcon(ImageCache.getIcon(ImageCache.DISK_PROFILED_INCLUDED));
          else if(info.isHasProfilingIncluded()
              ||info.isHasProfilingFilterIncluded()) setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED_DISK));
          else if(excluded.isExcludedDir(info.getName())) setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_DISK));
          else if(info.isExcluded()) setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_DISK));
          else if(info.isChecked()) setIcon(ImageCache.getIcon(ImageCache.INCLUDED_DISK));
          else if(info.hasSome()) setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED_DISK));
          else setIcon(ImageCache.getIcon(ImageCache.DISK));
      } else if ( info.isMyDocs() ) {
         // Documents folders are looked up in the profiled selections by absolute path rather than
         // by profiling flags.
         if (profiledSelections.isExcludedDir(info.getDirAbsolutePath())) {
          setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_PROFILED_EXCLUDED));
        }
        else if (profiledSelections.isIncludedDir(info.getDirAbsolutePath())) {
          setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_PROFILED_INCLUDED));
        }
        else if (excluded.isExcludedDir(info.getName())) {
          setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_EXCLUDED));
        }
        else if (info.isExcluded()) {
          setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_EXCLUDED));
        }
        else if (info.isChecked()) {
          if(info.hasExcluded()) setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_SELECTED_EXCLUDED));
          else setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_SELECTED));
        } 
        else if (info.hasFilter()) {
          if(info.hasExcluded()) setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_FILTER_EXCLUDED));
          else setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_FILTER));
          // For filtered folders, the tooltip lists the applied filters instead of the right-click
          // hint.
          setToolTipText(messages.getString("J_F_S_Filters")+": "+info.getFilterString());
        } 
        else if (info.hasSome()) {
          setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS_SOME_SELECTED));
        }
        else setIcon(ImageCache.getIcon(ImageCache.DOCUMENTS));
      }
      else {
        /* Normal Folder */
        if(info.isProfilingExcluded()) setIcon(ImageCache.getIcon(ImageCache.FOLDER_PROFILED_EXCLUDED));
        else if(info.isProfilingIncluded()) setIcon(ImageCache.getIcon(ImageCache.FOLDER_PROFILED_INCLUDED));
        else if(info.isProfilingFilterIncluded()) setIcon(ImageCache.getIcon(ImageCache.FOLDER_PROFILED_FILTER_INCLUDED));
        else if(info.isHasProfilingIncluded()||
                info.isHasProfilingFilterIncluded()) setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED)); 
        else if (info.hasProfilingFilter()) setIcon(ImageCache.getIcon(ImageCache.FILTERED_FOLDER));
        else if(excluded.isExcludedDir(info.getName())) setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_FOLDER));
        else if (info.isChecked()) {
          // For an ordinary folder that is both checked and excluded, the excluded icon wins.
          if (info.isExcluded()) { 
            setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_FOLDER));
          }
          else if (info.hasExcluded()) {
            setIcon(ImageCache.getIcon(ImageCache.INCLUDED_EXCLUDED));
          }
          else setIcon(ImageCache.getIcon(ImageCache.INCLUDED_FOLDER));
        }
        else if (info.isExcluded()) {
          setIcon(ImageCache.getIcon(ImageCache.EXCLUDED_FOLDER));
        }
        else if (info.hasFilter()) {
          if(info.hasExcluded()) setIcon(ImageCache.getIcon(ImageCache.FILTERED_EXCLUDED));
          else setIcon(ImageCache.getIcon(ImageCache.FILTERED_FOLDER));
          setToolTipText(messages.getString("J_F_S_Filters")+": "+info.getFilterString());
        } 
        else if (info.hasSome()) {
          setIcon(ImageCache.getIcon(ImageCache.SOME_SELECTED));
        }
        else setIcon(ImageCache.getIcon(ImageCache.FOLDER));
        
      }   
        
      // setBusy sets the scanning flag, which replaces the name with the Scanning text.
      if (info.isScanning()) {
         setText(messages.getString("J_F_S_Scanning"));
         revalidate();
      }
      return this;
    }
  }
    
    private class PluginNodeUpdateThread extends BusyThread {
      
      /**
       * Runs the node's own update while the busy flag is raised.
       */
      public PluginNodeUpdateThread(Exception stackTraceHistory,PluginNode pn) {
        super(stackTraceHistory, (DirInfoAbs) pn,true);
      }
      
      public void busyRun() {
        PluginNode pn = (PluginNode) node;
        pn.updateNode();
      }
    }

    /**
     * Reacts to plugin tree events. A node change refreshes that node. A structure change also
     * swaps in the node's detail panel, when it has one, before reloading its subtree.
     */
    public void pluginEventOccurred(PluginEvent e) {
      switch(e.getId()) {
        case PluginEvent.BACKUPTREE_NODE_CHANGED: {
          // nodes changed
          treeModel.nodeChanged((PluginNode) e.getSource());
          break;
        }
        case PluginEvent.BACKUPTREE_NODE_STRUCTURE_CHANGED: {
          // nodes initialized
          PluginNode pn = (PluginNode) e.getSource();
          JComponent c = pn.getDetailPanel();
          if (c != null) {
            split.setRightComponent(c);
          }
          treeModel.nodeStructureChanged(pn);
        }
      }
      
    }

    /**
     * Reloads the exclusions in the model and repaints both views, because the icons and the table
     * depend on them.
     */
    public void exclusionsFilterChanged() {
      model.refreshExclusionsFilter();
      tree.repaint();
      filetable.repaint();
    }

    /**
     * Removes every top-level checkbox from the filter menu and adds one per filter returned by
     * the manager, in that order. The New, Edit and separator entries are kept, so the checkboxes
     * still start at index 3.
     */
    public void refreshFilterMenu() {
      // first we remove all the current user defined filters
      Filter[] filters = filterManager.getAll();
      Component[] c = filterMenu.getMenuComponents();
      
      for (int i = 0; i < c.length; i++) {
        if (c[i] instanceof JCheckBoxMenuItem) filterMenu.remove(c[i]);
      }
      
      JMenuItem mi = null;
      for(int i = 0; i < filters.length; i++){
        mi = new JCheckBoxMenuItem(filters[i].getName());
        mi.addActionListener(this);
        filterMenu.add(mi);
      }   
    }

}
