package com.jalvelio.guiutil;

import com.renterex.fileutils.AbstractFileLogger;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.UserLog;
import com.renterex.gui.BannerPanel;
import com.renterex.gui.HideListener;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Runs a CompoundTask in a worker thread and shows its progress and
 * log output.
 * <br><br>Note, that once this dialog is dismissed after the task has 
 * completed, this instance should not be used again.  Create a new one
 * using the same parent frame.<br>
 * 
 * 
 * 
 */
public class GenericProgressDialog extends JDialog
								implements ActionListener{
	// dimension constants
	public static final Dimension SMALL=new Dimension(300,280);
	public static final Dimension NORMAL=new Dimension(400,440);
	/**
	 * size is compared to these constants by reference, so it must only ever hold one of them.
	 */
	public static final Dimension BANNER=new Dimension(520,510);
	//
	// instance vars
	private GenericProgressPane progressPane;
	private boolean hideable = true;
	private HideListener hideListener;
	
	protected JProgressBar progressBar;
	protected JProgressBar currentProgress;
	protected JButton stopbutton;
	protected JButton hideButton;
	protected JLabel statusLabel;
	private ResourceBundle messages;
	private ResourceBundle logmessages;
	/**
	 * stopFlag only controls the Stopping and Stopped log lines. Stopping the work itself relies
	 * on the thread interrupt.
	 */
	private volatile boolean stopFlag;
	private volatile boolean canceled=false;
	private Thread workThread;
	private BannerPanel bannerpanel;
	private JPanel bottomPanel;
	private CompoundTask task;
	private Timer timer;
	private Component owner;
	private Logger logger;
	private boolean showBanner=false;
	private Dimension size=NORMAL;
	private boolean notRun = true; // used to prevent task running more than once
	private boolean bannerClosed=false;
	private boolean autoClose = false; // auto closes when task is successful
	
	public GenericProgressDialog(Frame owner){
		this(owner, true, false);
	}
	
	public GenericProgressDialog(Dialog owner){
		this(owner, true, false);
	}
	
	/**
	 * Uses the default values for the boolean properties.
	 * title -- the dialog title
	 */
	public GenericProgressDialog(Dialog owner, String title){
		super(owner, title, true);
		this.hideable = true;
		init();
	}

	/**
	 * @param owner
	 * @param title -- the dialog title
	 * @param hideable -- if true a Hide (hide/show the dialog) is added
	 */
	public GenericProgressDialog(Dialog owner, String title, boolean hideable){
		//modal dialog
		super(owner, title, true);
		this.hideable = hideable;
		
		init();
	}
	/**
	 * @param owner
	 * @param title -- the dialog title
	 * @param hideable -- if true a Hide (hide/show the dialog) is added
	 * @param showBanner if true advert banner pane is shown
	 */
	public GenericProgressDialog(Dialog owner, String title, 
			boolean hideable, boolean showBanner){
		//modal dialog
		super(owner, title, true);
		this.hideable = hideable;
		this.showBanner = showBanner;
		
		init();
	}
	/**
	 * @param owner
	 * @param hideable -- if true a Hide (hide/show the dialog) is added
	 * @param showBanner if true advert banner pane is shown
	 */
	public GenericProgressDialog(Dialog owner, boolean hideable, boolean showBanner){
		//modal dialog
		super(owner, true);
		this.owner = owner;
		this.hideable = hideable;
		this.showBanner = showBanner;
		
		init();
	}
	/**
	 * @param owner
	 * @param hideable -- if true a Hide (hide/show the dialog) is added
	 * @param showBanner if true advert banner pane is shown
	 */
	public GenericProgressDialog(Frame owner, boolean hideable, boolean showBanner){
		//modal dialog
		super(owner, true);
		this.owner = owner;
		this.hideable = hideable;
		this.showBanner = showBanner;
		
		init();
	}

	protected void init(){
		this.messages = BackupUtils.getLbMessages();
		this.logmessages = BackupUtils.getLogMessages();
		// Starts with no UserLog, so output goes only to the progress pane until setUserLog
		// attaches one.
		logger = new LoggerImpl(null);
		//make the contents
		
		initComponent();
		// initComponent already called this. A second call reuses an existing banner panel instead
		// of adding another.
		configureBannerPanel();
		this.setSize(size);
		
		// The close box is ignored, since windowClosing below is empty. The dialog leaves only
		// through Ok, Hide or autoClose.
		this.setDefaultCloseOperation(
				WindowConstants.DO_NOTHING_ON_CLOSE);
		
		this.addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent e){
				// The task starts on the first open only. setTask must have been called before the
				// dialog is shown, or TaskRunner gets a null task.
				if(notRun){
					notRun = false;
					startTask();
				}
			}
			public void windowClosing(WindowEvent ev){
			}
		});
	}
	
	public void setVisible(boolean b){
		if(b){
			// owner is null for the constructors that take a title, and then the dialog is centred
			// on the screen.
			setLocationRelativeTo(owner);
		}
		super.setVisible(b);		
	}
	
	public void actionPerformed(ActionEvent evt){
		boolean dismissDialog=false;
		// The timer fires every 200 ms on the event thread. It copies the task counters into the
		// bars, so no invokeLater is needed.
		if(evt.getSource() == timer){
			progressBar.setMaximum(task.getMaximum());
			progressBar.setValue(task.getValue());
			progressBar.setString(
				StringUtils.stripHtml(task.getMessage()));
			
			// current task progress bar
			if(task.displayCurrentProgress()){
				currentProgress.setMaximum(task.currentMax());
				currentProgress.setValue(task.currentValue());
				currentProgress.setString(StringUtils.stripHtml(
						task.currentTaskDescription()));
			}else{
				// set progress values so that it shows a blank state
				currentProgress.setMaximum(0);
				currentProgress.setValue(0);
				currentProgress.setString("");
			}
			// the task can't be stopped in this transaction state
			if(task.getTransactionState() == CompoundTask.TRANSACTION_IN_PROGRESS){
				stopbutton.setEnabled(false);
			}else{
				stopbutton.setEnabled(true);
			}
			
			// Checked after the bars are updated, so the last tick still shows the task's final
			// values before the timer stops.
			if(!workThread.isAlive()){
				//force value to be max in case thread was interrupted
				progressBar.setValue(progressBar.getMaximum());
				//progress complete
				timer.stop();
				//change dialog so that user can't stop (just close it)
				progressThreadCompleted();
				
				// dismissDialog puts off hiding until after the repaint at the end of this tick.
				if(autoClose && task.wasSuccessful()){
					dismissDialog = true;
				}
			}
			this.repaint();
		}
		else{//not from the timer, so probably a button action
			String com = evt.getActionCommand();
			// The interrupt is sent on every click. The task must check its interrupt status for a
			// click to have any effect.
			if(com.startsWith("Stop")){
				if(!stopFlag){ // button can be clicked many times
					logger.prlog(logmessages.getString("G_P_D_Stopping"));
				}
				workThread.interrupt();
				stopFlag = true;
				canceled = true;
			}
			else if(evt.getActionCommand().equals("closeadd")){
				removeBanner();
			}
			else if(evt.getActionCommand().equals("Hide")){
				// Needs addHideListener to have been called first. The Hide button is only placed
				// on the panel when hideable is true.
				this.hideListener.hidePerformed();
			}
			else if(com.equals("Ok")){
				// The Ok command exists only after progressThreadCompleted has relabelled the Stop
				// button.
				this.setVisible(false);
				this.bannerpanel = null;
				this.dispose();
			}
		}
		
		if(dismissDialog){
			setVisible(false);
		}
	}
	
	private void removeBanner(){
		if(!BackupUtils.isRegisteredUser()){
			JOptionPane.showMessageDialog(
					this,
					messages.getString("B_5_Please_upgrade_to_close_banner"),
					messages.getString("B_5_Free_account"),
					JOptionPane.INFORMATION_MESSAGE);
		}
		else{
			removeBannerPanel();
			bannerClosed = true;
		}
	}
	public void progressThreadCompleted(){
		//change dialog so that user can't stop (just close it)
		stopbutton.setEnabled(true);
		stopbutton.setText(messages.getString("Ok"));
		// From here on, clicks go to the Ok branch and close the dialog instead of interrupting
		// the worker.
		stopbutton.setActionCommand("Ok");
		//hide the hide button
		hideButton.setVisible(false);
		if(stopFlag){//user canceled out
			logger.prlog(logmessages.getString("G_P_D_Stopped"));
		}
		// Checked again so the banner follows any change in registration or advert settings during
		// the run.
		configureBannerPanel();
	}
	/**
	 * Decides on whether to show the advert banner panel depending
	 * on the state if BackupUtils.isDisplayAdvert().
	 *
	 */
	private void configureBannerPanel(){
		if(!showBanner){
			return;
		}
		// Unregistered users always get the banner. bannerClosed only matters for registered
		// users.
		if(!BackupUtils.isRegisteredUser()){
			addBannerPanel();
		}
		else if(BackupUtils.isDisplayAdvert() && !bannerClosed){
			addBannerPanel();
		}
		else{
			removeBannerPanel();
		}
		validate();
	}
	private void initComponent(){
		JPanel mainPanel = new JPanel(new BorderLayout());
		
		//add a text area to log messages
		progressPane = new GenericProgressPane();
		JScrollPane jsp = new JScrollPane(progressPane);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		mainPanel.add(jsp, BorderLayout.CENTER);
		
		//add progress bar to top of display
        progressBar = new JProgressBar(0, 10);
        progressBar.setStringPainted(true);
        progressBar.setValue(0);
        mainPanel.add(progressBar, BorderLayout.NORTH);
        currentProgress= new EnhancedJProgressBar(0,10);
        currentProgress.setStringPainted(true);
        currentProgress.setValue(0);
        //add space for a status message
        statusLabel = new JLabel("");
        JPanel statusHolder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        statusHolder.add(statusLabel);
        mainPanel.add(statusHolder, BorderLayout.SOUTH);
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(mainPanel, BorderLayout.CENTER);
        northPanel.add(currentProgress, BorderLayout.SOUTH);
        
        
        //buttons
        bottomPanel = new JPanel(new BorderLayout());
        JPanel buttonpane = new JPanel(new FlowLayout());
		stopbutton = new JButton(messages.getString("Cancel"));
		stopbutton.addActionListener(this);
		buttonpane.add(stopbutton);
		
		//hide button
		hideButton = new JButton(messages.getString("B_D_Hide"));
		hideButton.addActionListener(this);
		
		//add a hide button only if the dialog is hideable
		if(hideable){
			buttonpane.add(hideButton);
		}
		
		//container for button row
		bottomPanel.add(buttonpane, BorderLayout.CENTER);
        
        //add default button
        this.getRootPane().setDefaultButton(stopbutton);
		stopbutton.setActionCommand("Stop");
		hideButton.setActionCommand("Hide");
		
        
        JPanel contentPane = new JPanel(new BorderLayout(2,2));
        contentPane.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        contentPane.add(northPanel, BorderLayout.CENTER);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);
        
        // Runs before setContentPane and pack, so the banner is already inside bottomPanel. init
        // then sets the final size, overriding pack.
        configureBannerPanel();
        
        this.setContentPane(contentPane);
        this.pack();
	}
	
	public Logger getLogger(){
		return logger;
	}
	
	/**
	 * @param task The task to set.
	 */
	public void setTask(CompoundTask task) {
		this.task = task;
	}
	/**
	 * @param showBanner The showBanner to set.
	 */
	public void setShowBanner(boolean showBanner) {
		this.showBanner = showBanner;
	}
	/**
	 * Allows this dialog to close after the task is complete if it completed
	 * successfully.
	 * @param autoClose -- defaults to false if not used
	 */
	public void setAutoClose(boolean autoClose){
		this.autoClose = autoClose;
	}
	public boolean isCanceled(){
		return canceled;
		}

	protected void startTask(){
		// Created from the event thread, so the new thread is not a daemon and keeps the JVM alive
		// until doTask returns.
		workThread = new Thread(
				new TaskRunner(task),
				"ServiceMonitorThread");
		timer = new Timer(200, this);
		workThread.start();
		timer.start();
	}

	/**
	 * @param hideListener The hideListener to set.
	 */
	public void addHideListener(HideListener hideListener) {
		this.hideListener = hideListener;
	}
	
	private void addBannerPanel(){
		if(bannerpanel == null){
			bannerpanel = new BannerPanel(this);
			bottomPanel.add(bannerpanel, BorderLayout.SOUTH);
		}
		String url = BackupUtils.getDisplayAdvertUrl();
		if(url == null){
			url = "file:backpage.html"; //safety
		}
		bannerpanel.setLink(url);
		// A reference comparison. size only ever holds NORMAL or BANNER, so this skips redundant
		// resizing and recentring.
		if(size != BANNER){
			changeSize(BANNER);
		}
		// Adding the banner clears bannerClosed, so a later configureBannerPanel can show it
		// again.
		bannerClosed = false;
	}
	private void removeBannerPanel(){
		if(bannerpanel != null){
			bannerpanel.removeActionListener(this);
			bottomPanel.remove(bannerpanel);
			bannerpanel = null;
		}
		if(size != NORMAL){
			changeSize(NORMAL);
		}
	}
	private void changeSize(Dimension dim){
		size = dim;
		this.setSize(size);
		this.setLocationRelativeTo(owner);
		validate();
	}
	
	/**
	 * 
	 * Redirects logging to the dialog
	 *
	 */
	private class LoggerImpl extends AbstractFileLogger{

		LoggerImpl(UserLog ul){
			super(ul);
		}

		public void setUserLog(UserLog ul){
			this.userLog = ul;
		}

		/**
		 * The prefixes select the pane's markup: M prints plain text, E prints red and W prints
		 * blue.
		 */
		public void prlog(String s) {
			progressPane.printlog("M:" + s);
		}

		public void prlogErr(String s) {
			progressPane.printlog("E:" + s);
		}

		public void prlogWarn(String s) {
			progressPane.printlog("W:" + s);
		}
		
	}
	private static class TaskRunner implements Runnable{

		private Task task;
		
		public TaskRunner(Task task){
			this.task = task;
		}
		
		public void run(){
			task.doTask();
		}
		
	}
}
