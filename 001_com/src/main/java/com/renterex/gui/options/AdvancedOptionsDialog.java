package com.renterex.gui.options;

import com.jalvelio.guiutil.ButtonPanel;
import com.jalvelio.guiutil.HelpFrame;
import com.jalvelio.guiutil.TopEtchedBorder;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.UserSettings;
import com.renterex.gui.RenteRex;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.ImageCache;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This is the new Options dialog. It features a tree at left and a multi page pane at right.
 * The tree shows all 11 nodes.
 * The panels are {@link BaseOptionsPanel}s.
 *
 */
@SuppressWarnings("serial")
public class AdvancedOptionsDialog extends JDialog implements ActionListener,
AccountPanel.SettingsUpdateListener {

	private boolean cancelled = false;
	protected UserSettings settings;
	protected ResourceBundle messages;
	protected RenteRex.Bridge bridge;	//Bridge to RenteRex class
	/**
	 * Static, so every options page shares these three objects across all dialog instances.
	 * resetConstraints() also rewrites this same Insets object.
	 */
	protected static final GridBagLayout gbl = new GridBagLayout();	//One instance to be shared by sub-pages.
	protected static final GridBagConstraints gbc = new GridBagConstraints();	//ditto
	protected static final Insets insets = new Insets(5,5,5,5);		//ditto
	protected ButtonPanel buttonPanel;		// The CANCEL, OK and HELP buttons.
		
	//Tree pane stuff. Visual components
	private JTree optionsTree;
	private DefaultMutableTreeNode root;
	
	//Visual Components for the display part
	@SuppressWarnings("FieldCanBeLocal")
	private JPanel cards;		// The card deck containing all tree node display panels.
	@SuppressWarnings("FieldCanBeLocal")
	private JLabel tabTitleLabel;
	
	//The 11 nodes. Each of them has a unique integer index:
	public static final int 
		ACCOUNT_TAB=0,
		CONNECTIONS_TAB=1,
		DISK_USAGE_TAB=2,
		PERFORMANCE_TAB=3,
		SYSTEM_TAB=4,
		MANDATORY_FILES_TAB=5,
		ADVANCED_OPTIONS_TAB=6,
		PATCHING_TAB=7,
		LOGGING_TAB=8,
		EXCLUSIONS_TAB=9,
		BACKUP_SCHEDULE_TAB=10,
		TAB_COUNT=11;

	/**
	 * Indexed by the *_TAB constants, not by tree order. For example, the schedule page is third
	 * in the tree but sits at index 10.
	 */
	private OptionPaneNode[] nodes =		//Keyed by the above index constants
			new OptionPaneNode[TAB_COUNT];
	
	//Keeps Tree selection
	private int prevSelectedIndx;		//Must be initialized so 0 is default.
	
	//This is a non-hard-help dialog. Here is the help frame that shows html.
	private HelpFrame help;
	
	//Each page can refer a help file in this local folder:
	private static String helpFolder = "help/advanced/"; 
	

	public AdvancedOptionsDialog(Frame owner, boolean modal, RenteRex.Bridge bridge) {
		super(owner, modal);
		this.bridge = bridge;

		messages = BackupUtils.getLbMessages();
		settings = BackupCoreFactory.getUserSettings();
		
		setTitle(messages.getString("A_O_D_Title"));
		// Always modal, whatever the modal argument says.
		setModal(true);
		initDialog();
		// Packed after initDialog so the size covers every card; centring needs that final size.
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);
	}

	

	/**
	 * All of the dialog's 3 buttons (Cancel, Ok and Help) triggers an event with their given 
	 * corresponding names.
	 */
	public void actionPerformed(ActionEvent ev) {
		String action = ev.getActionCommand();
		
		if(action.equals("OK_ACTION")) { //save settings and then close
			// Only the visible page is checked here. The tree listener checks each page when the
			// user leaves it.
			if (componentValidated(prevSelectedIndx)) {		//validate current OptionsPanel details first
				saveSettings();
				dispose();
			}
		} else if (action.equals("CANCEL_ACTION")) {
			// Only this button sets cancelled. Closing the window hides the dialog and leaves it
			// false.
			cancelled = true;
			dispose();
		} else if (action.equals("HELP_ACTION")) {
			if (help == null)
				showSelectedHelp();	//handles help window creation and display
			else
				help.setVisible(true);		//Existing help window, still MINIMIZED?
		}
	}
	

	/**
	 * Shows the page of the given tree node and selects that node in the tree.
	 * @param ndx - Index of the tree node to show
	 */
	public void setActiveTab(int ndx) {
		// ndx must be one of the *_TAB constants below TAB_COUNT, or the array lookup fails.
		OptionPaneNode otNode = nodes[ndx];
		this.tabTitleLabel.setText(otNode.title);
		
		//present (or reveal) the given tab
		CardLayout cl = (CardLayout) cards.getLayout();
		// The card was added under the node title, which toString() returns, so both names match.
		cl.show(cards, otNode.toString());
		
		// update help
		if (help != null)
			showSelectedHelp();

		//update panel variables per selection
		this.prevSelectedIndx = otNode.index;
		optionsTree.setSelectionPath(new TreePath(otNode.getPath()));
	}



	protected void initDialog() {
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		// Never shown, because the root is hidden below.
		root = new DefaultMutableTreeNode(messages.getString("A_O_D_RootNode"));

		//Account page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Account"),
				new AccountPanel(bridge, this), ACCOUNT_TAB, "accsec.html"));

		//Connections page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Connections"),
				new ConnectionsPanel(), CONNECTIONS_TAB, "connect.html"));

		//Backup Schedule page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Schedule"),
				new BackupSchedulePanel(), BACKUP_SCHEDULE_TAB, "schedule.html"));

		//Disk usage page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Disk_usage"),
				new DiskUsagePanel(), DISK_USAGE_TAB, "diskusage.html"));

		//Performance page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Performance"),
				new PerformancePanel(), PERFORMANCE_TAB, "perflim.html"));

		//System page
		root.add(new OptionPaneNode(messages.getString("A_O_D_System"),
				new SystemPanel(bridge), SYSTEM_TAB, "system.html"));

		//Exclusions page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Exclusions"),
				new ExclusionsPanel(), EXCLUSIONS_TAB, "exclusions.html"));

		//Advanced options page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Advanced_options"),
				new AdvancedOptionsPanel(), ADVANCED_OPTIONS_TAB, "advanced.html"));

		//Patching page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Patching"),
				new PatchingPanel(), PATCHING_TAB, "patching.html"));

		//Mandatory files page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Mandatory_files"),
				new MandatoryFilesPanel(), MANDATORY_FILES_TAB, "manfiles.html"));

		//Logging page
		root.add(new OptionPaneNode(messages.getString("A_O_D_Logging"), new LoggingPanel(),
				LOGGING_TAB, "logging.html"));

		// set up the cards next to the tree
		cards = new JPanel(new CardLayout());
		// Tree order is the order of these add calls, not the index constants.
		cards.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

		// Insert the 11 pages as cards and fill the nodes array:
		Enumeration<?> children = root.children();
		// Card names are the page titles, so two pages with the same title would share one card
		// name.
		while (children.hasMoreElements()) {
			OptionPaneNode tmpNode = (OptionPaneNode) children.nextElement();
			cards.add(tmpNode.optionPane, tmpNode.title);
			nodes[tmpNode.index] = tmpNode;
		}

		JPanel cardsPanel = new JPanel(new BorderLayout());
		cardsPanel.add(cards, BorderLayout.CENTER);
		JPanel tabTitle = new JPanel();
		tabTitleLabel = new JLabel("");
		Font font = (Font)UIManager.get("Label.font");
		font = font.deriveFont(Font.BOLD);
		// Bold and 2 points larger than the default label font, e.g. 12 becomes 14.
		tabTitleLabel.setFont(font.deriveFont((float) (font.getSize() + 2)));
		tabTitleLabel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
		tabTitle.add(tabTitleLabel);
		cardsPanel.add(tabTitle, BorderLayout.NORTH);
		contentPane.add(cardsPanel, BorderLayout.CENTER);

		// set up the tree
		optionsTree = new JTree(root);
		DefaultTreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer() {

			public Component getTreeCellRendererComponent(JTree tree, Object value,
					boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row,
						hasFocus);
				if(isSelected)
					setIcon(ImageCache.getIcon(ImageCache.OPTIONS_TREE_ICON_SELECTED));
				else
					setIcon(ImageCache.getIcon(ImageCache.OPTIONS_TREE_ICON_NORMAL));
				return this;
			}
		};

		optionsTree.setCellRenderer(treeCellRenderer);
		// Matching the selection background hides the focus outline on the selected node.
		treeCellRenderer.setBorderSelectionColor(treeCellRenderer.getBackgroundSelectionColor());
		optionsTree.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, cards
						.getBackground().brighter()), BorderFactory
						.createMatteBorder(0, 0, 0, 1, cards.getBackground().darker())),
				BorderFactory.createEmptyBorder(7, 10, 3, 7)));
		optionsTree.setEditable(false);
		optionsTree.setRootVisible(false);
		optionsTree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				TreePath newPath = e.getNewLeadSelectionPath();
				if (newPath == null) {
					// Keep the current page selected when the selection is cleared.
					optionsTree.setSelectionPath(new TreePath(nodes[prevSelectedIndx].getPath()));
					return;
				}
				TreeNode keynode = (TreeNode) newPath.getLastPathComponent();
				if(keynode instanceof OptionPaneNode) {
					int newtabpane = ((OptionPaneNode) keynode).index;
					// Reverting to the old page calls setSelectionPath, which fires this listener
					// again. That second call matches prevSelectedIndx and does nothing.
					if(newtabpane != prevSelectedIndx) {
						// Here we trigger checks on every sub-panel, based on the previous
						if(componentValidated(prevSelectedIndx))
							setActiveTab(newtabpane);
						else
							setActiveTab(prevSelectedIndx);		//this one reverts tree view back to the old selection
					}
				}
			}
		});
		contentPane.add(optionsTree, BorderLayout.WEST);
		
		//Activate tab#1 as DEFAULT panel to show on startup
		setActiveTab(ACCOUNT_TAB);
		// setActiveTab has already set this value.
		prevSelectedIndx = ACCOUNT_TAB;

		//Create the button panel with all three (Ok, cancel and Help) buttons:
		buttonPanel = new ButtonPanel(2);
		buttonPanel.setBorder(new TopEtchedBorder());
		buttonPanel.createOkCancelHelp(this);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		JButton ok = buttonPanel.getButtonByAction("OK_ACTION");
		// Enter presses OK, which validates the visible page first.
		getRootPane().setDefaultButton(ok);
	}

	
	/**
	 * Save current settings from each page. The pages are not necesserily all the same.
	 * Therefore it's up to the pages to define their own saveSettings methods. We just call them.
	 */
	protected void saveSettings() {
		//delegate to OptionPane components to save their states in local Settings
		for (int i = 0; i < cards.getComponentCount(); i++) {
			// Every card must be a BaseOptionsPanel, or this cast fails. All pages are saved,
			// including ones never opened.
			BaseOptionsPanel jop = (BaseOptionsPanel) cards.getComponent(i);
			jop.saveSettings();
		}
		
		// now save the UserSettings object
		try {
			// On failure the user only sees a message. actionPerformed still closes the dialog
			// afterwards.
			BackupCoreFactory.saveUserSettings();
		} catch (IOException e) {
			javax.swing.JOptionPane.showMessageDialog(this, messages
					.getString("Could_Not_Save_Settings")
					+ e.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * This dialog has a list of nodes; each of them shows a different OptionsPanel.
	 * These OptionPanels may throw a {@link VetoException} in their validateSettings
	 * method, in which case validation silently fails. Any other exception is shown
	 * to the user and the failing page is brought to front.
	 * @param ndx - the index of the tab node to validate
	 * @return false if sub-panel is invalid
	 */
	private boolean componentValidated(int ndx) {
		BaseOptionsPanel jop = nodes[ndx].optionPane;
		try {
			jop.validateSettings();
			return true;
		} catch (VetoException ve) {
			// No message here. The dialog simply stays on the page.
			return false;
		}catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), messages.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			// Shows the failing page. When called from the tree listener, that listener then
			// reselects the same page.
			setActiveTab(ndx);
			return false;
		}
	}
	
	private OptionPaneNode getSelectedOptionsPaneNode() {
		// Returns null when the selected node is not a page node, e.g. the root.
		TreeNode tn = (TreeNode) optionsTree.getSelectionPath().getLastPathComponent();
		if (tn instanceof OptionPaneNode)
			return ((OptionPaneNode) tn);
		else
			return null;
	}
	
	private void showSelectedHelp() {
		OptionPaneNode otNode = getSelectedOptionsPaneNode();
		if (otNode != null) {
			String link = helpFolder + otNode.helpFile;
			
			if (help == null) {
				help = new HelpFrame(this, messages);	//create HELP dialog
				// Keeps the help frame's own width but matches the dialog's height.
				help.setSize(help.getWidth(), getHeight());
				help.setLink(link);
				help.setVisible(true);
				this.repaint();
			} else
				help.setLink(link);
		}
	}

	public boolean isCancelled() { return cancelled; }

	//Below: shared layout helpers for the option pages.

	public static GridBagLayout getSharedGridBag() {
		return gbl;
	}

	public static GridBagConstraints getSharedConstraints() {	//only one instance
		return gbc;
	}

	public static Insets getSharedInsets() {	//only one instance
		return insets;
	}

	/**
	 * Sets the layout defaults used by the pages, with 2-pixel insets instead of 0. The insets
	 * assigned are always the one shared static object.
	 */
	public static void resetConstraints(GridBagConstraints constraints) {
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.gridx = GridBagConstraints.RELATIVE;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.weightx = 0;
		constraints.weighty = 0;
		insets.top = 2;
		insets.left = 2;
		insets.right = 2;
		insets.bottom = 2;
		constraints.insets = insets;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.NONE;
		constraints.ipadx = 0;
		constraints.ipady = 0;
	}

	
	/********************************************************************************
	 * 
	 * 		Inner classes
	 * 
	 *******************************************************************************/
	
	//Tree node tying one option page to its title, tab index and help file.
	private class OptionPaneNode extends DefaultMutableTreeNode {
		private BaseOptionsPanel optionPane;
		private String title;
		private int index;
		private String helpFile;
		
		OptionPaneNode(String title, BaseOptionsPanel optionPane, int index, String helpFile) {
			// The panel is the user object, but the tree shows the title through toString().
			super(optionPane);
			this.optionPane = optionPane;
			this.title = title;
			this.index = index;
			this.helpFile = helpFile;
		}
		
		public String toString() {
			return title;
		}
		
		public int getIndex() {
			return index;
		}
		
		public BaseOptionsPanel getOptionPane() {
			return optionPane;
		}
	}

	@Override
	public void settingsUpdated() {
		// Called through the AccountPanel listener; it refreshes every page, the account page
		// included.
		Enumeration<?> children = root.children();
		while(children.hasMoreElements()) {
			OptionPaneNode child = (OptionPaneNode) children.nextElement();
			BaseOptionsPanel optionPane = child.getOptionPane();
			optionPane.refreshSettings();
		}
	}
}
