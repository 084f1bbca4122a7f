package org.renterex.lbp;

import java.util.Properties;

/**
 * A request to the lbp client.
 */
public abstract class LbpRequest {
	public static final int BACKUP_REQUEST = 0;
	public static final int RESTORE_REQUEST = 1;
	public static final int VERIFY_REQUEST = 2;
	public static final int BRIEFCASE_REQUEST = 3;
	public static final int SEARCH_REQUEST = 6;
	public static final int USER_REQUEST = 5;
	public static final int PUSH_RESTORE_REQUEST = 10;
	public static final int SPEED_TEST_REQUEST = 11;
	
	private Properties userInfoProperties;	
	protected PasswordRequestor passwordRequestor;

	/**
	 * Constructs a new LbpRequest
	 */
	public LbpRequest(PasswordRequestor passwordRequestor) {
		this.passwordRequestor=passwordRequestor;
	}
	
	public LbpRequest(){
		
	}
	
	public PasswordRequestor getPasswordRequestor(){
		return passwordRequestor;
	}

	/**
	 * Gets the 1 byte identifier of the request group
	 * the request belongs to
	 * 
	 * @return the 1 byte identifier of the request group
	 *         the request belongs to
	 */
	public abstract int getRequestGroupID();
	
	public void setUserInfoProperties(Properties props){
		userInfoProperties=props;
	}
	
	public Properties getUserInfoProperties(){
		if(userInfoProperties==null){
			return new Properties();
		}else{
			return userInfoProperties;
		}
	}
}
