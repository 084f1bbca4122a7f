/*
 * Callback that receives a ServiceTask when that task exits.
 */
package com.jalvelio.backup5.service;

public interface TaskExitListener {

	public void TaskExit(ServiceTask task);

}
