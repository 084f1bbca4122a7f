/*
 * Provides a wizard step that lists the plugins offering setup configuration and opens a chosen
 * plugin's setup dialog over the owner dialog. The list model and the cell renderer both index
 * into the same list given to the constructor, so a row index always matches a list element. The
 * Configure button is enabled only while a row is selected. configurePlugin uses the selected
 * index to pick the SetupConfigurable and show its dialog. The components are created in
 * initPanel, not in the constructor.
 */
package com.renterex.gui;

import com.jalvelio.backup5.plugin.SetupConfigurable;
import com.jalvelio.guiutil.WizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PluginSetupStep extends WizardStep
{
	/** The owner dialog */
	private Dialog owner;
	/** The plugins that are configurable */
	private java.util.List setupConfigs;
	/** The wizard iterator */
	private WizardIterator iterator;
	/** the resource bundle containing translated messages */
	private ResourceBundle messages;
	/** A list of configurable plugins */
	private JList pluginList;
	/** The model for the plugin list */
	private PluginListModel pluginListModel;
	/** Configure this plugin button */
	private JButton configBtn;
	/** The panel containing the plugin list and the configure button */
	private JPanel listPanel;

	/**
	 * Fills the step name, title and description fields of WizardStep; the panel itself is built
	 * later by initPanel.
	 */
	public PluginSetupStep( Dialog owner_, java.util.List s, WizardIterator si )
	{
		this.owner = owner_;
		this.setupConfigs = s;
		this.iterator = si;
		this.messages = BackupUtils.getLbMessages();
		this.stepName = "PluginConfiguration";
		this.stepTitle = this.messages.getString( "W_S_Plugin_Configuration_Step" );
		this.stepDescription = this.messages.getString( "W_S_Plugin_Configuration_Step_Desc" );
	}

	/**
	 * Returns true unconditionally, so this step never reports itself incomplete, whether or not
	 * any plugin was configured.
	 */
	public boolean isComplete()
	{
		return true;
	}

	public String getHelp()
	{
		return "help/wizard/plugins.html";
	}

	protected void initPanel()
	{
		this.panel = new JPanel( new BorderLayout() );
		this.panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ));

		this.listPanel = new JPanel( new BorderLayout() );
		// The spaces around the translated title pad it away from the border line.
		this.listPanel.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createTitledBorder( " " + this.messages.getString( "W_S_Configurable_plugins" ) + " " ), BorderFactory.createEmptyBorder( 3, 3, 3, 3 )));

		this.pluginListModel = new PluginListModel( this.setupConfigs );
		this.pluginList = new JList( this.pluginListModel );
		// The renderer is an inner class, created with this.new, and is given the same list the
		// model reads.
		this.pluginList.setCellRenderer( this.new PluginListCellRenderer( this.setupConfigs ));

		JScrollPane scrollPane = new JScrollPane( pluginList );
		this.listPanel.add( scrollPane, BorderLayout.CENTER );

		JPanel btnPanel = new JPanel( new GridBagLayout() );
		this.configBtn = new JButton( this.messages.getString( "W_S_Configure_btn_label" ));
		this.configBtn.setEnabled( false );

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets = new Insets( 5, 5, 5, 5 );
		constraints.fill = GridBagConstraints.NONE;
		constraints.weighty = 1.0d;
		btnPanel.add( this.configBtn, constraints );
		this.listPanel.add( btnPanel, BorderLayout.EAST );

		this.panel.add( this.listPanel, BorderLayout.CENTER );

		this.configBtn.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent evt )
			{
				PluginSetupStep.this.configurePlugin();
			}
		});

		// Clearing the selection keeps the list consistent with the Configure button, which starts
		// disabled.
		this.pluginList.setSelectedIndex( -1 );
		this.pluginList.addListSelectionListener( new ListSelectionListener() {
			public void valueChanged( ListSelectionEvent evt )
			{
				// The button is enabled exactly when some row is selected (index not -1).
				PluginSetupStep.this.configBtn.setEnabled( PluginSetupStep.this.pluginList.getSelectedIndex() != -1 );
			}
		});
	}

	/**
	 * Configure the selected plugin
	 */
	private void configurePlugin()
	{
		// Guards against a click that arrives with no row selected.
		if( this.pluginList.isSelectionEmpty())
			return;
		// The selected row index is used directly on setupConfigs, which works because the model
		// serves that same list in the same order.
		SetupConfigurable pluginConf = (SetupConfigurable)this.setupConfigs.get( this.pluginList.getSelectedIndex());
		pluginConf.getSetupDialog( this.owner ).setVisible( true );
	}

	/**
	 * The model for the plugin list
	 */
	private class PluginListModel implements javax.swing.ListModel
	{
		/** The plugin configuration list */
		private java.util.List pluginConfigs;

		/**
		 * Keeps a reference to the list and reads its size on each call; listeners are not stored,
		 * so this model never fires change events.
		 */
		public PluginListModel( java.util.List pConfigs )
		{
			this.pluginConfigs = pConfigs;
		}

		public int getSize() { return this.pluginConfigs.size(); }
		/**
		 * Each element the JList receives is the plugin's name string.
		 */
		public Object getElementAt( int index ) { return ((SetupConfigurable)this.pluginConfigs.get( index )).getPluginName(); }
		public void addListDataListener( ListDataListener l ) {}
		public void removeListDataListener( ListDataListener l ) {}
	}

	/** A list item renderer for the plugin list */
	private class PluginListCellRenderer extends DefaultListCellRenderer implements ListCellRenderer<Object>
	{
		private java.util.List setupConfigs;

		public PluginListCellRenderer( java.util.List setupConfigs_ )
		{
			this.setupConfigs = setupConfigs_;
		}

		/**
		 * The passed value is ignored and the entry is looked up by index, so the name is read
		 * fresh. A modified plugin "Foo" is shown as "Foo (modified)". The renderer returns
		 * itself, as DefaultListCellRenderer does.
		 */
		public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean hasFocus )
		{
			super.getListCellRendererComponent( list, value, index, isSelected, hasFocus );
			SetupConfigurable pluginConfig = (SetupConfigurable)this.setupConfigs.get( index );
			this.setText( pluginConfig.getPluginName());
			if( pluginConfig.isModified())
				this.setText( this.getText() + " (modified)" );
			return this;
		}
	}
}
