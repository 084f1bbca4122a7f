/*
 * Carries each block between the native raw encrypted-file calls and Java.
 */
package com.jalvelio.backup5.os.win32;

public interface EncryptedFileCallback{
	int nextBlock(byte buf[], int size);
}
