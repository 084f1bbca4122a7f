package com.jalvelio.backup5.api;

/**
 * Listener for application events
 * 
 *  
 */
public interface ApplicationListener {

	/**
	 * To fire notification events
	 * 
	 * @param event
	 */
	public void notificationEvent(ApplicationEvent event);

	/**
	 * Has to throw an {@link ExitVetoException} in case we need to interrupt
	 * before a system shutdown
	 * 
	 * @param event
	 * @throws ExitVetoException
	 */
	public void exitEvent(ApplicationEvent event) throws ExitVetoException;

}
