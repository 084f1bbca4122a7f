/*
 * Carries a search query string with a password requestor, and reports the search request group.
 */
package org.renterex.lbp;

public class SearchRequest extends LbpRequest {
	private String queryString;
	
	public SearchRequest(String queryString, PasswordRequestor pwRequestor){
		super(pwRequestor);
		this.queryString=queryString;
		
	}
	
	public String getQueryString(){
		return queryString;
	}
	
	public int getRequestGroupID() {
		return LbpRequest.SEARCH_REQUEST;
	}
}
