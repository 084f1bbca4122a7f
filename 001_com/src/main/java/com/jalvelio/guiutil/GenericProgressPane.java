package com.jalvelio.guiutil;

import com.jalvelio.util.LaunchUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Shows the log output for the copy procedure, enables the use of 
 * coloured text to get the user's attention.
 * Expected input to the printlog() method is in the form:
<br><b>tag:message</b> where <b>tag</b> is one of: M for message, E
for error or W for warning, followed by a colon (:) then the message text.
If no tag is included, the whole text is printed.
 * <br><br>In addition, the text is now a HTML JEditorPane which means that
 * output can be marked up.
 */
public class GenericProgressPane
				 extends JEditorPane
				 implements HyperlinkListener, ActionListener{
	
	//buffer used to hold all log output while copying is happening
	private StringBuffer progressBuffer; 
	private JPopupMenu popup;
	
	/**
	 * This is only the initial capacity. The buffer grows and is never cleared, so the whole log
	 * is kept for the display and the clipboard.
	 */
	private static int DEFAULT_SIZE = 8192;  // 8K buffer
	private static final String HEADER_TAG="<html>", FOOTER_TAG="</html>";
	
	public GenericProgressPane(){
		super("text/html", "");
		putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, 
				Boolean.TRUE); // share the font with the rest of the gui
		setFont(UIManager.getFont("Panel.font"));
		setEditable(false);
		addHyperlinkListener(this);
		addPopup();
		
		progressBuffer = new StringBuffer(DEFAULT_SIZE);
	}
	
	
	private void addPopup() {
		popup = new JPopupMenu();
		JMenuItem m = new JMenuItem("Copy to clipboard");
		m.setActionCommand("clipboard");
		m.addActionListener(this);
		popup.add(m);
		
		addMouseListener(new PopupListener(){

			protected void popupTrigger(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}});
	}

	/**
	 * synchronized orders appends coming from several threads. Off the event thread the redraw is
	 * queued, and each queued run renders the whole buffer as it stands at that moment.
	 */
	public synchronized void printlog(String s) {
		s = getMarkupFor(s);
		progressBuffer.append(s);
		if(SwingUtilities.isEventDispatchThread()){
			this.setText(HEADER_TAG + progressBuffer.toString() + FOOTER_TAG);
		}else{
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					GenericProgressPane.this.
						setText(HEADER_TAG + 
							progressBuffer.toString() + 
							FOOTER_TAG);
				}});
		}
	}
	
	public void hyperlinkUpdate(HyperlinkEvent evt){
		if(evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
			LaunchUtils.launchBrowser(evt.getURL().toString());
		}
	}
	public void actionPerformed(ActionEvent evt){
		if(evt.getActionCommand().equals("clipboard")){
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			// Copies the buffer as stored, so the clipboard gets the HTML markup, not plain text.
			StringSelection ss = new StringSelection(progressBuffer.toString());
			cb.setContents(ss, ss);
		}
	}
	
	/**
	 * Strips two characters from text starting with "E:", "W:" or "M:".
	 * Untagged text is shown whole. Message text is rendered as HTML, so any markup in it takes
	 * effect.
	 */
	private String getMarkupFor(String mes){
		if(mes.startsWith("E:")){
			return "<font color='red'>" + mes.substring(2) + "</font><br>\n";
		}
		if(mes.startsWith("W:")){
			return "<font color='blue'>" + mes.substring(2) + "</font><br>\n";
		}
		if(mes.startsWith("M:")){
			return mes.substring(2) + "<br>\n";
		}
		
		return mes + "<BR>\n";
	}
}
