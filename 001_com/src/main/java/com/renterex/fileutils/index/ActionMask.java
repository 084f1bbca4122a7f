/*
 * Defines two named integer action constants: NONE as zero and SEND_FULL_FILE as two.
 */
package com.renterex.fileutils.index;

public class ActionMask {
    public static final int NONE=0;
    public static final int SEND_FULL_FILE=2;
}
