/*
 * A list whose contains() also takes a trustee name string, matching it case-insensitively against
 * each entry's trustee; other arguments use the normal list check.
 */
package com.jalvelio.util.jacob;

import java.util.ArrayList;

public class AccessControlList extends ArrayList {
	public boolean contains(Object entry) {
		if(!(entry instanceof String))
			return super.contains(entry);
		String trustee = (String)entry;
		for(int i=0;i<size();i++) {
			AccessControlEntry ace = (AccessControlEntry)get(i); 
			if(ace.getTrustee().equalsIgnoreCase(trustee))
				return true;
		}
		return false;
	}
}
