/*
 * Builds the performance options page, with a "Usage" group of two sliders and a "Limits" group of
 * checkboxes with spinners. Each control is loaded from userSettings, and each stored numeric
 * value passes through enforceValidRange with the same bounds the control is built with. Listeners
 * enable each spinner only while its checkbox is ticked, and the lockdown check runs after that
 * initial syncing so it has the final say. saveSettings writes the slider values directly. For
 * each limit it writes the on/off flag, then stores the dependent values only while that flag is
 * on and removes their keys otherwise.
 */
package com.renterex.gui.options;

import com.jalvelio.guiutil.Spinner;
import com.renterex.gui.GUIFactory;
import com.renterex.gui.LockDown;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

public class PerformancePanel extends BaseOptionsPanel {

	JPanel usagePanel;
	JLabel usageLabel;
	JLabel processorLbl;
	JSlider processorSlr;
	JLabel diskLbl;
	JSlider diskSlr;

	JPanel limitsPanel;
	JLabel limitsLbl;
	JCheckBox limitOutgoingChk;
	Spinner limitOutgoingSpn;
	JCheckBox restrictSizeChk;
	Spinner restrictSizeSpn;
	JCheckBox cycleBackupChk;

	/**
	 * Bounds for the outgoing-transfer limit; these are the values both passed to
	 * enforceValidRange and given to the spinner.
	 */
	final static int CONNECTION_TX_LIMIT_DEFAULT = 5;
	final static int CONNECTION_TX_LIMIT_MIN = 0;
	final static int CONNECTION_TX_LIMIT_MAX = 10000;

	private final static int BACKUP_SEGMENT_LIMIT_DEFAULT = 10;
	private final static int BACKUP_SEGMENT_LIMIT_MIN = 1;
	private final static int BACKUP_SEGMENT_LIMIT_MAX = 500000;
	
	/**
	 * The disk delay runs from 0 to 100 and defaults to 0; the slider uses the same range.
	 */
	private final static int BACKUP_IO_DELAY_MIN = 0;
	private final static int BACKUP_IO_DELAY_MAX = 100;
	private final static int BACKUP_IO_DELAY_DEFAULT = 0;

	/**
	 * Usage goes in CENTER, which takes the spare height; Limits goes in SOUTH.
	 */
	protected void initPanel() {
		this.setLayout( new BorderLayout() );
		initProcessorUsageFrame();
		initLimitsFrame();
	}

	/**
	 * Performs no checks, so any combination of control states is accepted.
	 */
	protected void validateSettings() throws Exception {
	}

	/**
	 * For example, with the size restriction unticked, both segment_limit and segmented.loop are
	 * removed, even if the cycle checkbox was ticked.
	 */
	protected void saveSettings() {
		userSettings.setInt( "backup.priority", processorSlr.getValue() );
		userSettings.setInt( "backup.io.delay", diskSlr.getValue() );

		
		userSettings.setBoolean( "connection.tx.limit.on", limitOutgoingChk.isSelected() );
		if( limitOutgoingChk.isSelected() ) {
			userSettings.setInt( "connection.tx.limit", limitOutgoingSpn.getValue() );
		} else {
			userSettings.remove( "connection.tx.limit" );
		}
		userSettings.setBoolean( "backup.segmented_backup", restrictSizeChk.isSelected() );
		if( restrictSizeChk.isSelected() ) {
			userSettings.setInt( "backup.segment_limit", restrictSizeSpn.getValue() );
			userSettings.setBoolean( "backup.segmented.loop", cycleBackupChk.isSelected() );
		} else {
			userSettings.remove( "backup.segment_limit" );
			userSettings.remove( "backup.segmented.loop" );
		}
	}

	// init "Usage" panel
	private void initProcessorUsageFrame() {
		AdvancedOptionsDialog.resetConstraints( gbc ); // reset gridbagconstraints
		usagePanel = new JPanel( gbl );
		usageLabel = new JLabel( messages.getString( "P_P_Usage_label" ) );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		usagePanel.add( usageLabel, gbc );
		processorLbl = new JLabel( messages.getString( "P_P_Processor_usage" ) );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.weightx = 0.4;
		gbc.fill = GridBagConstraints.NONE;
		usagePanel.add( processorLbl, gbc );
		// The priority falls back to 5 when the key is missing, with bounds of 1 to 6 that match
		// the slider below.
		int processorPriority = BackupUtils.enforceValidRange( userSettings.getInt( "backup.priority", 5 ),
				1, 6 );
		// construct processor usage(backup priority) slider
		processorSlr = new JSlider( 1, 6, processorPriority );
		// A custom label table means only the two ends get text; the intermediate ticks stay
		// unlabeled.
		Hashtable labels = new Hashtable();
		labels.put( new Integer( 1 ), new JLabel( messages.getString( "P_P_Min" ) ) );
		labels.put( new Integer( 6 ), new JLabel( messages.getString( "P_P_Max" ) ) );
		processorSlr.setLabelTable( labels );
		// Major ticks fall at 1, 3 and 5, and minor ticks at every integer, so snapping leaves
		// every value from 1 to 6 reachable.
		processorSlr.setMajorTickSpacing( 2 );
		processorSlr.setMinorTickSpacing( 1 );
		processorSlr.setPaintTicks( true );
		processorSlr.setPaintLabels( true );
		processorSlr.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
		processorSlr.setSnapToTicks( true );

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.6;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		usagePanel.add( processorSlr, gbc );
		registerOptionControl( "backup.priority", processorSlr );
		diskLbl = new JLabel( messages.getString( "P_P_Disk_access" ) );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		gbc.weightx = 0.4;
		gbc.fill = GridBagConstraints.NONE;
		usagePanel.add( diskLbl, gbc );
		int diskDelay = BackupUtils.enforceValidRange( userSettings.getInt( "backup.io.delay", BACKUP_IO_DELAY_DEFAULT ), BACKUP_IO_DELAY_MIN, BACKUP_IO_DELAY_MAX ); 
		diskSlr = new JSlider( BACKUP_IO_DELAY_MIN, BACKUP_IO_DELAY_MAX, diskDelay );
		Hashtable labels1 = new Hashtable();
		// The Max text labels 0 and the Min text labels 100, so a larger delay reads as lower
		// usage. Because the slider is inverted, 100 is drawn at the left end.
		labels1.put( new Integer( BACKUP_IO_DELAY_MIN ), new JLabel( messages.getString( "P_P_Max" ) ) );
		labels1.put( new Integer( BACKUP_IO_DELAY_MAX ), new JLabel( messages.getString( "P_P_Min" ) ) );
		diskSlr.setInverted( true );
		diskSlr.setLabelTable( labels1 );
		diskSlr.setMajorTickSpacing( 20 );
		diskSlr.setMinorTickSpacing( 10 );
		diskSlr.setPaintTicks( true );
		diskSlr.setPaintLabels( true );
		diskSlr.setBorder( BorderFactory.createEmptyBorder( 0, 0, 10, 0 ) );
		// With minor ticks every 10, snapping limits the stored delay to multiples of 10; a drag
		// to 37 settles at 40.
		diskSlr.setSnapToTicks( true );
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 0.6;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		usagePanel.add( diskSlr, gbc );
		registerOptionControl( "backup.io.delay", diskSlr );
		usagePanel.setBorder( GUIFactory.createCommonBorder( messages.getString( "P_P_Usage" ) ) );
		this.add( usagePanel, BorderLayout.CENTER );
		// When LockDown reports the "option" lock, both sliders are disabled after being loaded,
		// so they still show the stored values.
		if( LockDown.isLocked( "option" ) ) {
			processorSlr.setEnabled( false );
			diskSlr.setEnabled( false );
		}
	}

	// init "Limits" panel
	private void initLimitsFrame() {
		AdvancedOptionsDialog.resetConstraints( gbc ); // reset gridbagconstraints
		limitsPanel = new JPanel( gbl );
		limitsLbl = new JLabel( messages.getString( "P_P_Limits_label" ) );
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		limitsPanel.add( limitsLbl, gbc );
		// Limit outgoing Tx
		limitOutgoingChk = new JCheckBox( messages.getString( "P_P_Limit_outgoing" ) );
		// The checkbox defaults to off, while the spinner defaults to 5 within the bounds 0 to
		// 10000.
		limitOutgoingChk.setSelected( userSettings.getBoolean( "connection.tx.limit.on", false ) );
		gbc.gridwidth = 1;
		gbc.weightx = 0.8;
		gbc.fill = GridBagConstraints.NONE;
		limitsPanel.add( limitOutgoingChk, gbc );
		registerOptionControl( "connection.tx.limit.on", limitOutgoingChk );
		// enforce limits to outgoing tx spinner
		int outgoingTxLimit = BackupUtils.enforceValidRange( userSettings.getInt( "connection.tx.limit", CONNECTION_TX_LIMIT_DEFAULT ),
				CONNECTION_TX_LIMIT_MIN, CONNECTION_TX_LIMIT_MAX );
		limitOutgoingSpn = new Spinner( outgoingTxLimit, CONNECTION_TX_LIMIT_MIN, CONNECTION_TX_LIMIT_MAX );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		limitsPanel.add( limitOutgoingSpn, gbc );
		registerOptionControl( "connection.tx.limit", limitOutgoingSpn );
		// restrict backup size
		restrictSizeChk = new JCheckBox( messages.getString( "P_P_Restrict_size" ) );
		restrictSizeChk.setSelected( userSettings.getBoolean( "backup.segmented_backup", false ) );
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.8;
		gbc.fill = GridBagConstraints.NONE;
		limitsPanel.add( restrictSizeChk, gbc );
		registerOptionControl( "backup.segmented_backup", restrictSizeChk );
		// The segment limit falls back to 10 when absent and is held to the range 1 to 500000.
		int segmentLimit = BackupUtils.enforceValidRange( userSettings
				.getInt( "backup.segment_limit", BACKUP_SEGMENT_LIMIT_DEFAULT ), BACKUP_SEGMENT_LIMIT_MIN, BACKUP_SEGMENT_LIMIT_MAX );
		restrictSizeSpn = new Spinner( segmentLimit, BACKUP_SEGMENT_LIMIT_MIN, BACKUP_SEGMENT_LIMIT_MAX ); 
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 0.2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		limitsPanel.add( restrictSizeSpn, gbc );
		registerOptionControl( "backup.segment_limit", restrictSizeSpn );
		// cycle
		cycleBackupChk = new JCheckBox( messages.getString( "P_P_Cycle_backup_process" ) );
		cycleBackupChk.setSelected( userSettings.getBoolean( "backup.segmented.loop", false ) );
		cycleBackupChk.setVerticalTextPosition( SwingConstants.TOP );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// The 23-pixel left inset places the cycle option under the size checkbox, since it
		// depends on that checkbox.
		gbc.insets = new Insets( insets.top, 23, insets.bottom, insets.right );
		gbc.weightx = 1;
		gbc.weighty = 1;
		limitsPanel.add( cycleBackupChk, gbc );
		registerOptionControl( "backup.segmented.loop", cycleBackupChk );
		// The cycle option is meaningful only while segmented backup is on.
		cycleBackupChk.setEnabled( restrictSizeChk.isSelected() );
		limitsPanel.setBorder( GUIFactory.createCommonBorder( messages.getString( "P_P_Limits" ) ) );
		// The spinners are synced to their checkboxes once, before the listeners take over for
		// later clicks.
		limitOutgoingSpn.setEnabled( limitOutgoingChk.isSelected() );
		limitOutgoingChk.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent evt ) {
				limitOutgoingSpn.setEnabled( limitOutgoingChk.isSelected() );
			}
		} );
		restrictSizeSpn.setEnabled( restrictSizeChk.isSelected() );
		// The spinner and the cycle checkbox follow the size checkbox together; the cycle checkbox
		// keeps its tick while disabled.
		restrictSizeChk.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent evt ) {
				restrictSizeSpn.setEnabled( restrictSizeChk.isSelected() );
				cycleBackupChk.setEnabled( restrictSizeChk.isSelected() );
			}
		} );
		this.add( limitsPanel, BorderLayout.SOUTH );
		// Runs last so the lock overrides the syncing above. Because the checkboxes are disabled
		// too, their listeners cannot re-enable the spinners.
		if( LockDown.isLocked( "option" ) ) {
			limitOutgoingChk.setEnabled( false );
			limitOutgoingSpn.setEnabled( false );
			restrictSizeChk.setEnabled( false );
			restrictSizeSpn.setEnabled( false );
			cycleBackupChk.setEnabled( false );
		}
	}
}
