package com.dorrerex.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
* TNETimmer class
*
* 
*/
public class TNETimer extends Thread
{
	/** delay in tenths of a second to fire the event **/		
	int delay;
	/** counter for time **/
	volatile int cnt;
	/** stop flag **/
	volatile boolean stopFlag;
	/** repeats **/
	volatile boolean repeats;

	/** vector of listeners **/
	Vector listenerList;
	/** command to be sent with the event **/
	String actionCommand;

	/** 
	* constructor
	*
	* @param delay - time in tenths of a second when the event will be fired
	* 
	*/
	public TNETimer(int delay, ActionListener listener)
	{
		actionCommand = "timer event";
		listenerList = new Vector();
		this.delay = delay;
		cnt = 0;
		stopFlag = false;
		repeats = false;
		addActionListener(listener);
	}

	public void setRepeats(boolean repeats)
	{
		this.repeats = repeats;
	}

	public void setActionCommand(String cmd)
	{
		this.actionCommand = cmd;
	}

	/**
	 * Polls every 100 ms, so a delay of 10 fires after about one second. Without repeats the loop
	 * ends after the first event. Listeners run on this timer thread, and an interrupt ends it
	 * without firing.
	 */
	@Override
	public void run()
	{
		
		while (cnt < delay && ! stopFlag)
		{
			try {
				sleep(100); // 100 milli-seconds
			} catch (InterruptedException ie) { System.out.println("timer interrupted"); return; }
			cnt++;
			if (cnt >= delay)
			{
				// Rechecked so that a stop during the last sleep suppresses the event.
				if (! stopFlag)
				{
					fireEvent(new ActionEvent(this, 0, actionCommand));
				
					if (repeats)
						cnt = 0;
				}
			}
		}
	}

	/**
	* reset the delay counter
	*/
	public void reset()
	{
		// Rearms only while run is still looping; after a non-repeating event the thread has
		// ended.
		cnt = 0;
	}

	/**
	* start thread
	*
	**/
	public void startTimer()
	{
		cnt = 0;
		stopFlag = false;
		// A Thread can start only once, so a second startTimer throws IllegalThreadStateException.
		start();
	}

	/**
	* stop thread
	*
	**/
	public void stopTimer()
	{
		stopFlag = true;
	}

	/**
	* add action listener
	* 
	*/
	public void addActionListener(ActionListener listener)
	{
		listenerList.add(listener);
	}

	/**
	* remove action listener
	* 
	*/
	public void removeActionListener(ActionListener listener)
	{
		listenerList.remove(listener);
	}

	/**
	* fire event
	*
	* 
	*/
	protected void fireEvent(ActionEvent ae)
	{
		Enumeration e = listenerList.elements();
		while (e.hasMoreElements())
		{
			ActionListener al = (ActionListener) e.nextElement();
			al.actionPerformed(ae);
		}
	}
}
