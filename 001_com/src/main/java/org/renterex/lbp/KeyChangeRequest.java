/*
 * Carries a new key and a password requestor for a key change, and reports the user request group.
 */
package org.renterex.lbp;

public class KeyChangeRequest extends LbpRequest {
	private String newKey;
	
	public KeyChangeRequest(String newKey, PasswordRequestor pwRequestor){
		super(pwRequestor);
		this.newKey=newKey;
	}
	
	public String getNewKey(){
		return newKey;
	}
	
	public int getRequestGroupID() {
		return LbpRequest.USER_REQUEST;
	}
}
