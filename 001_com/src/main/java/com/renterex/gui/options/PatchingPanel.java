/*
 * Builds the options page for binary patching and delta blocking, loading each control from
 * userSettings, checking the delta-blocking conditions, and writing every control back to
 * userSettings. initPanel stacks two bordered groups, built by initBinaryPatchingPanel and
 * initDeltaBlockingPanel, above a filler panel. Listeners keep the dependent controls enabled or
 * disabled to match their checkboxes. enableBlockingComponents and enableOrAndBtnGroup together
 * decide whether the OR/AND choice can be used. validateSettings enforces the same rules as the
 * UI, and saveSettings stores each value under its key.
 */
package com.renterex.gui.options;

import com.jalvelio.guiutil.NumberTextField;
import com.jalvelio.guiutil.Spinner;
import com.renterex.fileutils.filters.Filter;
import com.renterex.gui.GUIFactory;
import com.renterex.shared.BackupUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PatchingPanel extends BaseOptionsPanel {

	private JPanel patchingPanel;
	private JLabel patchingDescLbl;
	private JCheckBox enablePatchingChk;
	private JLabel abortPrefixLbl;
	private Spinner abortPatchingSpn;
	private JLabel abortSuffixLbl;

	/**
	 * Bound the bad-block threshold twice: once when the stored value is loaded, and again as the
	 * limits handed to the spinner.
	 */
	public static final int PATCH_BAD_BLOCK_THRESHOLD_DEFAULT = 30;
	public static final int PATCH_BAD_BLOCK_THRESHOLD_MIN = 2;
	public static final int PATCH_BAD_BLOCK_THRESHOLD_MAX = 1000;

	private JPanel deltaPanel;
	private JLabel deltaDescLbl;
	private JCheckBox enableDeltaChk;
	private JCheckBox filesSizeChk;
	private NumberTextField filesSizeTxt;
	private JLabel filesSizeSuffixLbl;
	private JRadioButton orBtn, andBtn;
	private ButtonGroup orAndGrp;
	private JCheckBox filesExtChk;
	private JTextField filesExtTxt;

	/**
	 * The local gbc shadows the inherited gbc that the two builders use, so the builders cannot
	 * disturb the constraints used to place the bordered groups.
	 */
	protected void initPanel() {
		GridBagConstraints gbc;
		gbc = new GridBagConstraints();
		this.setLayout(new GridBagLayout());
		initBinaryPatchingPanel();
		// REMAINDER puts each added panel on a row of its own, with a horizontal fill across the
		// width.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.add( patchingPanel, gbc );
		initDeltaBlockingPanel();
		this.add( deltaPanel, gbc );
		// The filler is the only component with weighty 1, so it takes all spare height and keeps
		// both groups pinned to the top.
		JPanel fillInPanel = new JPanel();
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		this.add( fillInPanel, gbc );
	}

	/**
	 * Nothing is checked while delta blocking is unticked. Each failure moves focus to the
	 * offending control and throws with a localized message, and the first failing check wins. For
	 * example, with delta on, size ticked and the text "12a", parseInt throws, so focus goes to
	 * the size field with the numeric-size message.
	 */
	protected void validateSettings() throws Exception {
		if( enableDeltaChk.isSelected() ) {
			if( !filesSizeChk.isSelected() && !filesExtChk.isSelected() ) {
				filesSizeChk.requestFocus();
				throw new Exception( messages.getString( "P_P_Select_size_or_ext_cond" ) );
			}
			if( filesSizeChk.isSelected() ) {
				try {
					// The parsed number is discarded; only whether the trimmed text parses
					// matters, so " 500 " passes.
					Integer.parseInt( filesSizeTxt.getText().trim() );
				}
				catch( NumberFormatException nfe ) {
					filesSizeTxt.requestFocus();
					throw new Exception( messages.getString( "P_P_Numeric_file_size" ) );
				}
			}
			if( filesExtChk.isSelected() ) {
				// The blank check runs before the filter-spec check, so an empty field gets its
				// own message. The spec check is given the untrimmed text.
				if( filesExtTxt.getText().trim().equals( "" ) ) {
					filesExtTxt.requestFocus();
					throw new Exception( messages.getString( "P_P_Specify_extension_specification" ) );
				}
				if( !Filter.isValidFilterSpec( filesExtTxt.getText() ) ) {
					filesExtTxt.requestFocus();
					throw new Exception( messages.getString( "P_P_Invalid_file_filter_specification" ) );
				}
			}
			// AND needs both conditions. enableOrAndBtnGroup forces OR whenever they are not both
			// ticked, so this mainly covers the loaded state.
			if( andBtn.isSelected() ) {
				if( !filesSizeChk.isSelected() || !filesExtChk.isSelected() ) {
					filesSizeChk.requestFocus();
					throw new Exception( messages.getString( "P_P_Both_conditions_must_be_selected" ) );
				}
			}
		}
	}

	/**
	 * Every control is written whether or not it is enabled. The size text is stored as raw,
	 * untrimmed text, while the extension text is trimmed first.
	 */
	protected void saveSettings() {
		if( enablePatchingChk.isSelected() )
			userSettings.setBoolean( "patch.abort_bad", true );
		else
			userSettings.setBoolean( "patch.abort_bad", false );
		userSettings.setInt( "patch.bad_block_threshold", abortPatchingSpn.getValue() );
		if( enableDeltaChk.isSelected() )
			userSettings.setBoolean( "patch.enable.delta.blocking", true );
		else
			userSettings.setBoolean( "patch.enable.delta.blocking", false );
		if( filesSizeChk.isSelected() )
			userSettings.setBoolean( "patch.delta.file.size.on", true );
		else
			userSettings.setBoolean( "patch.delta.file.size.on", false );
		// Stored with setString here but read back with getInt when the panel is next built.
		userSettings.setString( "patch.nocache_algo_start", filesSizeTxt.getText() );
		if( orBtn.isSelected() )
			userSettings.setBoolean( "patch.delta.cond.or", true );
		else
			userSettings.setBoolean( "patch.delta.cond.or", false );
		if( filesExtChk.isSelected() )
			userSettings.setBoolean( "patch.delta.file.ext.on", true );
		else
			userSettings.setBoolean( "patch.delta.file.ext.on", false );
		userSettings.setString( "patch.delta.file.ext.str", filesExtTxt.getText().trim() );
	}

	private void initBinaryPatchingPanel() {
		// The shared gbc may hold values from earlier use, so it is reset before this group is
		// laid out.
		AdvancedOptionsDialog.resetConstraints( gbc );
		patchingPanel = new JPanel( gbl );
		// description
		patchingDescLbl = new JLabel( messages.getString( "P_P_Desc" ) );
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		patchingPanel.add( patchingDescLbl, gbc );
		// enable binary patching
		enablePatchingChk = new JCheckBox( messages.getString( "P_P_Enable_patching_limits" ) );
		enablePatchingChk.setSelected( userSettings.getBoolean( "patch.abort_bad", false ) );
		patchingPanel.add( enablePatchingChk, gbc );
		registerOptionControl( "patch.abort_bad", enablePatchingChk );
		// #bad blocks
		abortPrefixLbl = new JLabel( messages.getString( "P_P_Abort_prefix" ) );
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 1;
		// The 24-pixel left inset indents the threshold row under the checkbox; the plain insets
		// are restored for the spinner.
		gbc.insets = new Insets( insets.top, 24, insets.bottom, insets.right );
		gbc.anchor = GridBagConstraints.NORTHWEST;
		patchingPanel.add( abortPrefixLbl, gbc );
		// enforce limits to bad block threshold
		int badBlockThreshold = BackupUtils.enforceValidRange( userSettings.getInt( "patch.bad_block_threshold", PATCH_BAD_BLOCK_THRESHOLD_DEFAULT ),
				PATCH_BAD_BLOCK_THRESHOLD_MIN, PATCH_BAD_BLOCK_THRESHOLD_MAX );
		abortPatchingSpn = new Spinner( badBlockThreshold, PATCH_BAD_BLOCK_THRESHOLD_MIN, PATCH_BAD_BLOCK_THRESHOLD_MAX );
		gbc.weightx = 0.2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.insets = insets;
		patchingPanel.add( abortPatchingSpn, gbc );
		registerOptionControl( "patch.bad_block_threshold", abortPatchingSpn );
		// #bad blocks
		abortSuffixLbl = new JLabel( messages.getString( "P_P_Abort_suffix" ) );
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0.8;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		patchingPanel.add( abortSuffixLbl, gbc );
		// A ChangeListener on a checkbox fires on any button-model change, such as rollover or
		// press, not only on selection. Reading isSelected each time makes the repeated calls
		// harmless.
		enablePatchingChk.addChangeListener( new ChangeListener() {

			public void stateChanged( ChangeEvent evt ) {
				enablePatchingComponents( enablePatchingChk.isSelected() );
			}
		} );
		// The listener only reacts to later changes, so the spinner is synced once here to the
		// loaded state.
		enablePatchingComponents( enablePatchingChk.isSelected() );
		patchingPanel.setBorder( GUIFactory.createCommonBorder( messages.getString( "P_P_Binary_patching" ) ) );
	}

	private void initDeltaBlockingPanel() {
		AdvancedOptionsDialog.resetConstraints( gbc );
		deltaPanel = new JPanel( gbl );
		// description
		deltaDescLbl = new JLabel( messages.getString( "P_P_Delta_blocking_desc" ) );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1;
		deltaPanel.add( deltaDescLbl, gbc );
		// enable delta blocking
		enableDeltaChk = new JCheckBox( messages.getString( "P_P_Enable_delta_blocking" ) );
		// While the backup API setting is on, delta blocking is forced off and disabled, and the
		// checkbox is not registered with registerOptionControl. enableBlockingComponents(false)
		// at the end of this method then disables the other controls in the group.
		if( userSettings.getBoolean( "backup.enable.backupapi", false ) ) {
			enableDeltaChk.setSelected( false );
			enableDeltaChk.setEnabled( false );
			enableDeltaChk.setToolTipText( messages.getString( "P_P_Cant_use_delta_blocking_with_backup_operator" ) );
		} else {
			enableDeltaChk.setSelected( userSettings.getBoolean( "patch.enable.delta.blocking", false ) );
			registerOptionControl( "patch.enable.delta.blocking", enableDeltaChk );
		}
		deltaPanel.add( enableDeltaChk, gbc );
		// match on file size?
		GridBagConstraints myGbc = new GridBagConstraints();
		AdvancedOptionsDialog.resetConstraints( myGbc );
		JPanel sizePanel = new JPanel( new GridBagLayout() );
		filesSizeChk = new JCheckBox( messages.getString( "P_P_Files_larger_than" ) );
		filesSizeChk.setSelected( userSettings.getBoolean( "patch.delta.file.size.on", false ) );
		myGbc.gridwidth = 1;
		myGbc.anchor = GridBagConstraints.WEST;
		myGbc.weightx = 0;
		sizePanel.add( filesSizeChk, myGbc );
		registerOptionControl( "patch.delta.file.size.on", filesSizeChk );
		// The size field falls back to 1000 when the key is absent.
		filesSizeTxt = new NumberTextField( userSettings.getInt( "patch.nocache_algo_start", 1000 ), 5 );
		filesSizeTxt.setHorizontalAlignment( SwingConstants.RIGHT );
		myGbc.gridwidth = GridBagConstraints.RELATIVE;
		sizePanel.add( filesSizeTxt, myGbc );
		registerOptionControl( "patch.nocache_algo_start", filesSizeTxt );
		filesSizeSuffixLbl = new JLabel( messages.getString( "P_P_Files_size_suffix" ) );
		myGbc.weightx = 1;
		sizePanel.add( filesSizeSuffixLbl, myGbc );
		gbc.insets = new Insets( insets.top, 20, insets.bottom, insets.right );
		deltaPanel.add( sizePanel, gbc );
		orBtn = new JRadioButton( messages.getString( "P_P_Or" ) );
		orBtn.setSelected( userSettings.getBoolean( "patch.delta.cond.or", true ) );
		// Radio buttons are indented 40 pixels, deeper than the 20 pixels used for the condition
		// rows.
		gbc.insets = new Insets( insets.top, 40, insets.bottom, insets.right );
		deltaPanel.add( orBtn, gbc );
		registerOptionControl( "patch.delta.cond.or", orBtn );
		andBtn = new JRadioButton( messages.getString( "P_P_And" ) );
		// AND is loaded as the inverse of OR, so exactly one of the two starts selected.
		andBtn.setSelected( !orBtn.isSelected() );
		deltaPanel.add( andBtn, gbc );
		registerOptionControl( "patch.delta.cond.or", andBtn );
		// The ButtonGroup keeps OR and AND mutually exclusive once the user starts clicking.
		orAndGrp = new ButtonGroup();
		orAndGrp.add( orBtn );
		orAndGrp.add( andBtn );
		// validate conditional selection
		if( !orBtn.isSelected() && !andBtn.isSelected() ) {
			orBtn.setSelected( true );
		}
		// match on file extension?
		JPanel extPanel = new JPanel( new GridBagLayout() );
		AdvancedOptionsDialog.resetConstraints( myGbc );
		filesExtChk = new JCheckBox( messages.getString( "P_P_Files_with_extension" ) );
		filesExtChk.setSelected( userSettings.getBoolean( "patch.delta.file.ext.on", false ) );
		myGbc.gridwidth = 1;
		myGbc.anchor = GridBagConstraints.WEST;
		myGbc.weightx = 0;
		extPanel.add( filesExtChk, myGbc );
		registerOptionControl( "patch.delta.file.ext.on", filesExtChk );
		filesExtTxt = new JTextField( userSettings.getString( "patch.delta.file.ext.str", "" ), 20 );
		myGbc.gridwidth = GridBagConstraints.REMAINDER;
		myGbc.fill = GridBagConstraints.HORIZONTAL;
		myGbc.weightx = 1;
		extPanel.add( filesExtTxt, myGbc );
		registerOptionControl( "patch.delta.file.ext.str", filesExtTxt );
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets( insets.top, 20, insets.bottom, insets.right );
		deltaPanel.add( extPanel, gbc );
		enableDeltaChk.addChangeListener( new ChangeListener() {

			public void stateChanged( ChangeEvent evt ) {
				enableBlockingComponents( enableDeltaChk.isSelected() );
			}
		} );
		// The text field is enabled only if the checkbox is both ticked and enabled, so a click
		// cannot revive it while the group is off. The OR/AND state is then re-evaluated.
		filesSizeChk.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent evt ) {
				filesSizeTxt.setEnabled( filesSizeChk.isSelected() && filesSizeChk.isEnabled() );
				enableOrAndBtnGroup();
			}
		} );
		filesExtChk.addActionListener( new ActionListener() {

			public void actionPerformed( ActionEvent evt ) {
				filesExtTxt.setEnabled( filesExtChk.isSelected() && filesExtChk.isEnabled() );
				enableOrAndBtnGroup();
			}
		} );
		// Initial sync of the whole delta group; the listeners above only cover later changes.
		enableBlockingComponents( enableDeltaChk.isSelected() );
		deltaPanel.setBorder( GUIFactory.createCommonBorder( messages.getString( "P_P_Delta_blocking" ) ) );
	}

	/**
	 * Only the spinner is toggled; the prefix and suffix labels stay enabled.
	 */
	private void enablePatchingComponents( boolean enable ) {
		abortPatchingSpn.setEnabled( enable );
	}

	/**
	 * Disables the OR/AND buttons directly. Enabling them is left to enableOrAndBtnGroup, which
	 * requires both conditions to be ticked.
	 */
	private void enableBlockingComponents( boolean enable ) {
		filesSizeChk.setEnabled( enable );
		// Each text field needs both the group switch and its own checkbox. For example, with
		// enable true and size unticked, the size text stays disabled.
		filesSizeTxt.setEnabled( enable && filesSizeChk.isSelected() );
		filesSizeSuffixLbl.setEnabled( enable );
		if( !enable ) {
			orBtn.setEnabled( enable );
			andBtn.setEnabled( enable );
		} else {
			enableOrAndBtnGroup();
		}
		filesExtChk.setEnabled( enable );
		filesExtTxt.setEnabled( enable && filesExtChk.isSelected() );
	}

	/**
	 * Returns early while delta blocking is off, so it never enables the buttons in that state.
	 * For example, with size ticked and extension unticked, enabled is false: both buttons are
	 * disabled and OR is forced on. AND can therefore stay selected only when both conditions are
	 * ticked.
	 */
	private void enableOrAndBtnGroup() {
		if( !enableDeltaChk.isSelected() )
			return;
		boolean enabled = filesSizeChk.isSelected() && filesExtChk.isSelected();
		orBtn.setEnabled( enabled );
		andBtn.setEnabled( enabled );
		if( !enabled ) {
			orBtn.setSelected( true );
		}
	}
}
