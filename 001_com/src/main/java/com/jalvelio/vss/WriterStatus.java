/*
 * Holds one writer's status record (two byte-array identifiers, a name, a state code and a failure
 * code) and turns the codes into readable text. The VSS_WS_ constants are the state codes, 0 to
 * 15, and the remaining constants are failure codes, 1 to 7, in a separate numbering.
 * getStateMessage and getFailureMessage each map a code to text, and toString combines both texts
 * with the raw numbers, the name and the identifiers formatted through VssBase.GUID2String. The
 * constructor is private, so by Java access rules only code inside this class can create
 * instances.
 */
package com.jalvelio.vss;

public class WriterStatus
{
  public static final int VSS_WS_UNKNOWN = 0;
  public static final int VSS_WS_STABLE = 1;
  public static final int VSS_WS_WAITING_FOR_FREEZE = 2;
  public static final int VSS_WS_WAITING_FOR_THAW = 3;
  public static final int VSS_WS_WAITING_FOR_POST_SNAPSHOT = 4;
  public static final int VSS_WS_WAITING_FOR_BACKUP_COMPLETE = 5;
  public static final int VSS_WS_FAILED_AT_IDENTIFY = 6;
  public static final int VSS_WS_FAILED_AT_PREPARE_BACKUP = 7;
  public static final int VSS_WS_FAILED_AT_PREPARE_SNAPSHOT = 8;
  public static final int VSS_WS_FAILED_AT_FREEZE = 9;
  public static final int VSS_WS_FAILED_AT_THAW = 10;
  public static final int VSS_WS_FAILED_AT_POST_SNAPSHOT = 11;
  public static final int VSS_WS_FAILED_AT_BACKUP_COMPLETE = 12;
  public static final int VSS_WS_FAILED_AT_PRE_RESTORE = 13;
  public static final int VSS_WS_FAILED_AT_POST_RESTORE = 14;
  public static final int VSS_WS_FAILED_AT_BACKUPSHUTDOWN = 15;
  /**
   * Failure codes restart at 1, so a 1 means INCONSISTENTSNAPSHOT in the failure field but
   * VSS_WS_STABLE in the state field; pass each field only to its own message method.
   */
  public static final int INCONSISTENTSNAPSHOT = 1;
  public static final int OUTOFRESOURCES = 2;
  public static final int TIMEOUT = 3;
  public static final int RETRYABLE = 4;
  public static final int NONRETRYABLE = 5;
  public static final int NOT_RESPONDING = 6;
  public static final int UNDEFINED = 7;

  private byte[] instanceId;
  private byte[] writerId;
  private String name;
  private int state;
  private int failure;

  /**
   * The arrays are stored by reference, as given.
   */
  private WriterStatus(byte[] instanceId, byte[] writerId, String name, int state, int failure)
  {
    this.instanceId = instanceId;
    this.writerId = writerId;
    this.name = name;
    this.state = state;
    this.failure = failure;
  }

  /**
   * Returns the stored array itself, so a caller that writes into it changes this record.
   */
  public byte[] getInstanceId() {
    return this.instanceId;
  }

  public byte[] getWriterId() {
    return this.writerId;
  }

  public String getName() {
    return this.name;
  }

  public int getState() {
    return this.state;
  }

  public int getFailure() {
    return this.failure;
  }

  /**
   * Static, so it works on a bare code without an instance; a code with no case, such as 99, gives
   * "State message not found (99)".
   */
  public static String getStateMessage(int state)
  {
    switch (state)
    {
    case VSS_WS_UNKNOWN:
      return "Unknown state";
    case VSS_WS_STABLE:
      return "Stable";
    case VSS_WS_WAITING_FOR_POST_SNAPSHOT:
      return "Waiting for post snapshot";
    case VSS_WS_WAITING_FOR_BACKUP_COMPLETE:
      return "Waiting for backup complete";
    case VSS_WS_FAILED_AT_PREPARE_BACKUP:
      return "Failed at prepare backup";
    case VSS_WS_FAILED_AT_FREEZE:
      return "Failed at freeze";
    case VSS_WS_FAILED_AT_BACKUP_COMPLETE:
      return "Failed at backup complete";
    case VSS_WS_FAILED_AT_PRE_RESTORE:
      return "Failed at pre-restore";
    case VSS_WS_FAILED_AT_POST_RESTORE:
      return "Failed at post-restore";
    }

    return "State message not found (" + state + ")";
  }

  /**
   * Reads only its argument, not the failure field; 0 maps to "No error" without a named constant,
   * and an unmatched code such as 42 gives a fixed text without the number.
   */
  public String getFailureMessage(int failure)
  {
    switch (failure)
    {
    case 0:
      return "No error";
    case INCONSISTENTSNAPSHOT:
      return "Inconsistent snapshot";
    case OUTOFRESOURCES:
      return "Out of resources";
    case TIMEOUT:
      return "Timout error";
    case RETRYABLE:
      return "Retryable error";
    case NONRETRYABLE:
      return "Non retryable error";
    case NOT_RESPONDING:
      return "Not responding";
    case UNDEFINED:
      return "Undefined error";
    }

    return "Failure message not found";
  }

  public String toString()
  {
    // The state and failure codes appear twice, once as numbers and once as message text, so the
    // code is visible even when no message matches.
    return "state:" + getState() + " failure:" + getFailure() + " state msg:" + getStateMessage(getState()) + " failure msg:" + getFailureMessage(getFailure()) + " name:" + getName() + " writerid:" + VssBase.GUID2String(getWriterId()) + " instanceid:" + VssBase.GUID2String(getInstanceId());
  }
}
