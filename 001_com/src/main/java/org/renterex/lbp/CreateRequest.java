package org.renterex.lbp;

/**
* request to create a new user and an account.
*
*/
public class CreateRequest extends LbpRequest {
	/**
	 * Sets the inherited passwordRequestor field directly instead of calling super.
	 */
	public CreateRequest(PasswordRequestor passReq) {
		passwordRequestor = passReq;
	}

	public int getRequestGroupID() { return USER_REQUEST; }
}
