/*
 * Integer codes for the service's activity state, from IDLE to TRANSFERRING.
 */
package com.jalvelio.backup5.service;

public interface ServiceConstants {
    public static final int TRANSFERRING = 3;
    public static final int CREATING_BACKUP = 2;
    public static final int COLLECTING = 1;
    public static final int IDLE = 0;
}
