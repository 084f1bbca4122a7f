/*
 * Carries a backup size, default -1, with a password requestor from ClientFactory, and reports the
 * push-restore request group.
 */
package org.renterex.lbp;

public class NSCheckRequest extends LbpRequest {
	private long backupSize=-1;
	
	public NSCheckRequest(long backupSize) {
		super(ClientFactory.getPasswordRequestor(null));
		this.backupSize=backupSize;
	}

	@Override
	public int getRequestGroupID() {
		return LbpRequest.PUSH_RESTORE_REQUEST;
	}
	
	public long getBackupSize(){
		return backupSize;
	}
}
