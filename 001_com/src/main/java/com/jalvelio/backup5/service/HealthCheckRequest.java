package com.jalvelio.backup5.service;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Class used to build health check requests.
 */
public class HealthCheckRequest {

	public static final String MEMORY = "MEMORY";
	public static final String DATA = "DATA";
	public static final String DISK = "DISK";
	public static final String SPEED = "SPEED";
	public static final String RIGHTS = "RIGHTS";

	// list of requested health check units
	private List checkUnits = new ArrayList();

	/**
	 * builds the health check request from a hashtable. A check is requested
	 * when its type key has a non-null value.
	 * 
	 * @param ht
	 *            the request hashtable
	 * @return the health check request
	 */
	public static HealthCheckRequest buildRequest(Hashtable ht) {
		// Units are added in the fixed order MEMORY, DATA, DISK, SPEED, RIGHTS, whatever order the
		// table has. Any non-null value requests a check, even Boolean.FALSE.
		HealthCheckRequest req = new HealthCheckRequest();
		// add ids from hashtable to request
		if (ht.get(MEMORY) != null) {
			req.addUnit(new HealthCheckUnit(MEMORY));
		}
		if (ht.get(DATA) != null) {
			req.addUnit(new HealthCheckUnit(DATA));
		}
		if (ht.get(DISK) != null) {
			req.addUnit(new HealthCheckUnit(DISK));
		}
		if (ht.get(SPEED) != null) {
			req.addUnit(new HealthCheckUnit(SPEED));
		}
		if (ht.get(RIGHTS) != null) {
			req.addUnit(new HealthCheckUnit(RIGHTS));
		}
		return req;
	}

	/**
	 * returns true if type is part of requested health checks
	 * 
	 * @param type
	 *            the health check value to check; e.g. HealthCheckRequest.DATA
	 */
	public boolean checkRequested(String type) {
		// There are at most five units, one per type, because only buildRequest adds them, so a
		// linear scan is enough.
		for (int i = 0; i < this.checkUnits.size(); i++) {
			if (((HealthCheckUnit) this.checkUnits.get(i)).getType().equals(
					type))
				return true;
		}
		return false;
	}

	/**
	 * adds a unit to the health check request
	 * 
	 * @param unit
	 *            the unit to add
	 */
	private void addUnit(HealthCheckUnit unit) {
		this.checkUnits.add(unit);
	}

	/**
	 * returns the number of requested checks within request
	 */
	public int getCheckCount() {
		// This is 0 when the table held none of the five keys.
		return this.checkUnits.size();
	}
}
