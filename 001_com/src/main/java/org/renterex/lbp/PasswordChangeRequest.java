/*
 * Carries a new password and a password requestor, and reports the user request group for the
 * request.
 */
package org.renterex.lbp;

public class PasswordChangeRequest extends LbpRequest {
	private String password;
	
	public PasswordChangeRequest(PasswordRequestor pwRequestor, String newPassword){
		super(pwRequestor);
		this.password=newPassword;
		
	}
	
	public String getPassword(){
		return password;
	}
	
	public int getRequestGroupID() {
		return LbpRequest.USER_REQUEST;
	}
}
