/*
 * Defines the names of the remote-call rights, and in ALL_RIGHTS the same seven names, each
 * prefixed with the group header.
 */
package com.jalvelio.backup5.service;

public class RPCRights
{
    public static final String RPC_BACKUP_RIGHT           = "Backup";
    public static final String RPC_CANCELBACKUP_RIGHT     = "CancelBackup";
    public static final String RPC_OPTIONS_RIGHT          = "Options";
    public static final String RPC_LOGIN_RIGHT            = "Login";
    public static final String RPC_RESTORE_RIGHT          = "Restore";
    public static final String RPC_CANCELRESTORE_RIGHT    = "CancelRestore";
    public static final String RPC_SELECTION_RIGHT        = "Selection";

    
    public static final String SP_RIGHTS_HEADER_STR   = "group.SE_";
    /**
     * Each entry is the header joined to one right, e.g. "group.SE_" + "Backup" gives
     * "group.SE_Backup"; the array order differs from the constants above, with Restore and
     * CancelRestore placed before Options.
     */
    public static final String[] ALL_RIGHTS=new String[]
    { SP_RIGHTS_HEADER_STR+RPC_BACKUP_RIGHT,
      SP_RIGHTS_HEADER_STR+RPC_CANCELBACKUP_RIGHT,
      SP_RIGHTS_HEADER_STR+RPC_RESTORE_RIGHT,
      SP_RIGHTS_HEADER_STR+RPC_CANCELRESTORE_RIGHT,
      SP_RIGHTS_HEADER_STR+RPC_OPTIONS_RIGHT,
      SP_RIGHTS_HEADER_STR+RPC_LOGIN_RIGHT,
      SP_RIGHTS_HEADER_STR+RPC_SELECTION_RIGHT,
    };
}
