package com.jalvelio.crypto;

import com.renterex.gui.ProgressIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <code>FileCipher</code> is a wrapper class that provides a method to encrypt or decrypt
 * a whole file using some cipher.
 *
 */
public class FileCipher {

	/**
	 * Operation code to decrypt the file.
	 */
	public final static int DECRYPT = 0;
	/**
	 * Operation code to encrypt the file.
	 */
	public final static int ENCRYPT = 1;

	BlockCipher cipher;
	ProgressIndicator progress;
	byte[] buffer;

	/**
	 * Creates an instance of this class using the given cipher.
	 *
	 * @param cipher the <code>BlockCipher</code> class to use.
	 */
	public FileCipher(BlockCipher cipher) {
		this.cipher = cipher;
		buffer = new byte[8192];
	}


	/**
	 * Creates an instance of this class, while automatically initializing and setting up the
	 * Blowfish cipher.
	 *
	 * @param key  the key.
	 * @param mode either ENCRYPT or DECRYPT.
	 * @throws EncryptionException  thrown
	 *  if failures occur in the cipher algorithm (e.g. if the key is invalid)
	 */
	public FileCipher(String key, int mode) throws EncryptionException {
		cipher = new Blowfish();
		cipher.engineInit(mode, key);
		buffer = new byte[8192];
	}

	/**
	 * <code>ProgressIndicator</code> to set to this object.
	 *
	 * @param progress the <code>ProgressIndicator</code> object.
	 */
	public void setProgressIndicator(ProgressIndicator progress) {
		this.progress = progress;
	}


	/**
	 * <code>BlockCipher</code> instance to set to this object.
	 *
	 * @param cipher the <code>BlockCipher</code> object.
	 */
	public void setCipher(BlockCipher cipher) {
		this.cipher = cipher;
	}

	/**
	 * Apply the cipher transformation to the file of the argument. The result
	 * is first written to a temporary file next to the original; upon completion
	 * the original file is deleted and replaced by the ciphered one.
	 *
	 * @param file    the file to cipher.
	 * @return the temporary file object that was renamed to <code>file</code>.
	 * @throws EncryptionException if cipher operation fail.
	 * @throws IOException if an I/O operation exception occurs.
	 */
	public File doCipher(File file) throws EncryptionException, IOException {

		FileInputStream fin = new FileInputStream(file);
		File outputFile = new File(file.getParent(), file.getName() + ".tmp");
		FileOutputStream out;
		try {
			out = new FileOutputStream(outputFile);
		} catch (IOException e) {
			fin.close();
			throw e;
		}
		int fileLen = fin.available();
		int read, total = 0;
		byte[] buf, buffer = this.buffer;

		if (progress != null) {
			progress.setMaximum(fileLen);
		}

		try {
			while ((read = fin.read(buffer)) > 0) {
				if (fin.available() == 0) {
					buf = cipher.engineDoFinal(buffer, 0, read);
				} else {
					buf = cipher.engineUpdate(buffer, 0, read);
				}

				out.write(buf);

				if (progress != null) {
					total += read;
					progress.setValue(total);
				}
			}
		} catch (EncryptionException | IOException e) {
			outputFile.delete();
			throw e;
		} finally {
			out.close();
			fin.close();
		}

		if (!file.delete() || !outputFile.renameTo(file)) {
			throw new IOException("Could not replace " + file + " with " + outputFile);
		}
		return outputFile;
	}
}
