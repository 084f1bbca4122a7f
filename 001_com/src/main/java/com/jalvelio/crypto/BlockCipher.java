package com.jalvelio.crypto;

/**
 * The base class for all simple block ciphers.<BR>
 * It provides PKCS padding and manages buffers according to the block size.
 *
 */
public abstract class BlockCipher {

	/**
	 * The cipher's block size, for byte ciphers the value is 8.
	 */
	protected final static int BLOCK_SIZE = 8;

	/**
	 * Encryption mode selector
	 */
	public final static int ENCRYPT_MODE = 1;
	/**
	 * Decryption mode selector
	 */
	public final static int DECRYPT_MODE = 0;

	/**
	 * The input buffer for the update methods
	 */
	protected byte[] buffer;
	/**
	 * Number of bytes currently in the buffer
	 */
	protected int bufferPos;
	/**
	 * 1 for encryption mode, 0 for decryption mode.
	 */
	protected int mode;
	/**
	 * the current key.<br>
	 * Used to determine if the key changed.
	 */
	protected String key;
	/** Working buffers */
	byte[] tempbuf, tempbuf2;

	/**
	 * Returns the current mode.
	 * @return ENCRYPT_MODE or DECRYPT_MODE
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Returns the current key.
	 * @return the key string, or null if not yet set.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Computes the sufficient size of the <code>output</code> buffer that is required by
	 * <code>engineUpdate</code> and <code>engineDoFinal</code>, based on the current internal state
	 * and the provided <code>length</code> with the size of the input.
	 *
	 * @param length the length of the input.
	 *
	 * @return the necessary buffer size.
	 */
	protected int getOutputSize(int length) {

		int total = length + bufferPos;

		// round up to the next full block, always leaving room for padding
		return total + (BLOCK_SIZE - total % BLOCK_SIZE);
	}

	/**
	 * Resets the buffer and, if the mode or key changed, loads the
	 * user provided key.
	 *
	 * @param mode The cipher mode.
	 * @param key The secret key.
	 * @throws EncryptionException thrown if the construction of the new
	 *             and/or old key schedule(s) fail for some reason.
	 */
	public void engineInit(int mode, String key) throws EncryptionException {

		reset();

		if (this.key != null && this.key.equals(key) && mode == this.mode) {
			return;
		}

		this.mode = mode;
		this.key = key;
		setKey(key);
	}

	/**
	 * Transforms the given data and returns the bytes produced so far.
	 *
	 * @param input the next block of data
	 * @param from offset within the input to start from
	 * @param inputLen the number of bytes to transform
	 * @return an array containing the bytes that were transformed
	 * @throws EncryptionException the generic exception if failure occurs
	 */
	public byte[] engineUpdate(byte[] input, int from, int inputLen) throws EncryptionException {
		int iLen = getOutputSize(inputLen);
		if (tempbuf == null || tempbuf.length != iLen)
			tempbuf = new byte[iLen];

		int t = engineUpdate(input, from, inputLen, tempbuf, 0);
		// Update operation could not utilize entire size of buffer
		if (t != tempbuf.length) {
			tempbuf2 = new byte[t];
			System.arraycopy(tempbuf, 0, tempbuf2, 0, t);
			tempbuf = tempbuf2;
		}
		return tempbuf;
	}

	/**
	 * The implementation of {@code engineUpdate()} writing into a given array.
	 *
	 * @param input the next block of data
	 * @param inputOffset offset within the input to start from
	 * @param inLength the number of bytes to transform
	 * @param output the output byte array to store the result into
	 * @param outputOffset the offset within the output array to start
	 * @return the actual number of bytes written
	 * @throws EncryptionException the generic exception if failure occurs
	 */
	protected int engineUpdate(
			byte[] input, int inputOffset, int inLength, byte[] output, int outputOffset)
			throws EncryptionException {

		return processAllBlocks(input, inputOffset, inLength, output, outputOffset);
	}

	/**
	 * Transforms the whole given array as the final part of the data.
	 *
	 * @param input the ingoing data.
	 * @return an array containing the bytes that were transformed.
	 * @throws EncryptionException if failure occurs.
	 */

	public byte[] engineDoFinal(byte[] input) throws EncryptionException {
        return engineDoFinal(input, 0, input.length);
	}

    /**
     * Transforms the given data as the final part and returns the result.
     *
     * @param input the ingoing data.
     * @param offset offset within the input to start from.
     * @param length the number of bytes to transform
     * @return an array containing the bytes that were transformed.
     * @throws EncryptionException if failure occurs.
     */
    public byte[] engineDoFinal(byte[] input, int offset, int length) throws EncryptionException {
        tempbuf = new byte[getOutputSize(length)];
        int bytes = engineDoFinal(input, offset, length, tempbuf, 0);
        if ( bytes != tempbuf.length ) {
            byte[] out = new byte[bytes];
            System.arraycopy(tempbuf, 0, out, 0, bytes);
            tempbuf = out;
        }
        return tempbuf;
    }

	/**
	 * The implementation of {@code engineDoFinal()} writing into a given array.
	 *
	 * @param input the ingoing data.
	 * @param inputOffset offset within the input to start from.
	 * @param inputLen the number of bytes to transform.
	 * @param output the output byte array to store the result into.
	 * @param outputOffset the offset within the output array to start.
	 * @return the length of the result.
	 * @throws EncryptionException if failure occurs.
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
	                            byte[] output, int outputOffset) throws EncryptionException {

		int blockSize = BLOCK_SIZE;
		int total = processAllBlocks(input, inputOffset, inputLen, output, outputOffset);
		outputOffset += total;

		if (mode == ENCRYPT_MODE) {
			if (bufferPos == blockSize) {
				// we have a full block. simply process it and start a new one with padding
				int temporaryWritten = processBlock(buffer, 0, blockSize, output, outputOffset);
				outputOffset += temporaryWritten;
				total += temporaryWritten;
				bufferPos = 0;
			}

			/* Now our buffer has fewer than blockSize bytes; fill the rest with padding */
			int pad = blockSize - bufferPos;

			while (bufferPos < blockSize)
				buffer[bufferPos++] = (byte) pad;

			if (bufferPos > 0) { // process the padded block
				total += processBlock(buffer, 0, bufferPos, output, outputOffset);
				bufferPos = 0;
			}
		} else if (mode == DECRYPT_MODE) {
			if (bufferPos > 0) {
				if (bufferPos == blockSize) {
					total += processBlock(buffer, 0, blockSize, output, outputOffset);
					bufferPos = 0;
				} else { // Something wrong since you should never passed a partially encrypted block
					throw new EncryptionException("encryption input fail");
				}
			}

			// remove padding
			int pad = output[outputOffset + blockSize - 1] & 0xFF;
			if (pad < 1 || pad > blockSize || pad > total) {
				throw new EncryptionException("invalid padding");
			}
			for (int i = 2; i <= pad; i++) {
				if ((output[outputOffset + blockSize - i] & 0xFF) != pad) {
					throw new EncryptionException("invalid padding");
				}
			}
			total -= pad;
		}

		reset();
		return total;
	}

	/**
	 * reset/cleanup for outside objects
	 */
	protected void reset() {
		if (buffer != null) {
			int len = buffer.length;
			for (int i = 0; i < len; i++) {
				buffer[i] = 0;
			}
		} else
			buffer = new byte[BLOCK_SIZE];
		bufferPos = 0;
	}

	/**
	 * Sets the cipher key. This function should check the key length
	 * and throw an EncryptionException if the key is invalid.
	 *
	 * @param key The key, in String representation.
	 * @throws EncryptionException if the key is invalid
	 */
	protected abstract void setKey(String key) throws EncryptionException;

	/**
	 * Encrypts the given plaintext block.
	 *
	 * @param plainTextBuffer The input buffer to encrypt
	 * @param plainTextOffset The offset in plainText at which to begin
	 * encrypting data
	 * @param plainTextLength The number of bytes to encrypt
	 * @param cipherText The output buffer
	 * @param cipherTextOffset The offset in cipherText at which to begin
	 * writing data
	 *
	 * @return The number of bytes placed into cipherText
	 * @throws EncryptionException if encryption fails
	 */
	protected abstract int encryptBlock(
			byte[] plainTextBuffer, int plainTextOffset, int plainTextLength,
			byte[] cipherText, int cipherTextOffset) throws EncryptionException;

	/**
	 * Decrypts the given ciphertext block.
	 *
	 * @param cipherTextBuffer The input buffer to decrypt
	 * @param cipherTextOffset The offset in cipherText at which to begin
	 * decrypting data
	 * @param cipherTextLength The number of bytes to decrypt
	 * @param plainText The output buffer
	 * @param plainTextOffset The offset in plainText at which to begin
	 * writing data
	 *
	 * @return The number of bytes placed into plainText
	 * @throws EncryptionException if decryption fails
	 */
	protected abstract int decryptBlock(
			byte[] cipherTextBuffer, int cipherTextOffset, int cipherTextLength,
			byte[] plainText, int plainTextOffset) throws EncryptionException;

	/**
	 * Internal function to fill buffer with the data through a chain of
	 * blocks.<BR>
	 * The block size of this class is always equal to the number of bytes
	 * used in the inner encryptBlock() and decryptBlock().
	 *
	 * @param input input buffer
	 * @param inputOffset offset in the input buffer
	 * @param inputLength amount of data in bytes to encrypt.
	 * @param output output buffer
	 * @param outputOffset where to begin writing the output.
	 *
	 * @return the number of bytes placed into the output buffer.
	 * @throws EncryptionException on exception.
	 */
	private int processAllBlocks(byte[] input, int inputOffset, int inputLength,
	                             byte[] output, int outputOffset) throws EncryptionException {

		int blockSize = BLOCK_SIZE;

		int total = 0;

		if (inputLength < (blockSize - bufferPos)) {
			if (inputLength > 0) {
				// put all available data in buffer
				System.arraycopy(input, inputOffset, buffer, bufferPos, inputLength);
				bufferPos += inputLength;
			}
			return 0;
		}

		if (inputLength == (blockSize - bufferPos)) {
			if (inputLength > 0) {
				// put all available data in buffer
				System.arraycopy(input, inputOffset, buffer, bufferPos, inputLength);
			}
			bufferPos += inputLength;
			return 0;
		}

		// compute an integral of block size
		int traverseBlock = blockSize - bufferPos;
		System.arraycopy(input, inputOffset, buffer, bufferPos, traverseBlock);
		int temp = processBlock(buffer, 0, blockSize, output, outputOffset);
		total += temp;

		// compute left input length
		inputLength -= traverseBlock;
		inputOffset += traverseBlock;
		outputOffset += temp;
		bufferPos = 0;

		// compute how many round needed and left input length
		int round = (inputLength + blockSize - 1) / blockSize;
		int left = inputLength % blockSize;

		// process blocks and save the left input
		for (int k = 0; k < round - 1; k++) {
			int len = processBlock(input, inputOffset, blockSize, output, outputOffset);
			inputOffset += blockSize;
			outputOffset += len;
			total += len;
		}

		if (left == 0) {
			System.arraycopy(input, inputOffset, buffer, 0, blockSize);
			bufferPos = blockSize;
		} else {
			System.arraycopy(input, inputOffset, buffer, 0, left);
			bufferPos = left;
		}

		return total;
	}

	/**
	 * Helper function to choose encrypt method or decrypt method according
	 * to the mode.
	 *
	 * @param input input buffer
	 * @param offset offset in the input buffer
	 * @param inputLength amount of data in bytes to encrypt.
	 * @param output output buffer
	 * @param outputOffset where to begin writing the output.
	 *
	 * @return the number of bytes placed into the output buffer.
	 * @throws EncryptionException on exception.
	 */
	private int processBlock(byte[] input, int offset, int inputLength,
	                         byte[] output, int outputOffset) throws EncryptionException {

		int total = 0;

		if (mode == ENCRYPT_MODE) {
			total += encryptBlock(input, offset, inputLength, output, outputOffset);
		} else { // decrypt mode
			total += decryptBlock(input, offset, inputLength, output, outputOffset);
		}

		return total;
	}
}
