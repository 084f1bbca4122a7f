/*
 * Adapts the JCE Blowfish engine to the block hooks of BlockCipher: setKey builds one ECB Cipher,
 * set to encrypt or decrypt from the inherited mode, and both block methods push one BLOCK_SIZE
 * block through it. setKey has to run before any block call, since transform uses the cipher it
 * creates.
 */
package com.jalvelio.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish block cipher (8-byte blocks, ECB; padding and buffering come from BlockCipher).
 * The JCE's Blowfish does the block work. The key is the UTF-8 bytes of the key string,
 * 4 to 56 bytes.
 */
public class Blowfish extends BlockCipher {

    private Cipher cipher;

    protected void setKey(String key) throws EncryptionException {
        try {
            byte[] k = key.getBytes("UTF-8");
            // The limit counts UTF-8 bytes, not characters: a key of 30 two-byte characters is 60
            // bytes and is rejected.
            if (k.length < 4 || k.length > 56)
                throw new EncryptionException("Invalid Blowfish key length: " + k.length);
            cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            // The direction is fixed here; a later change of mode has no effect until setKey runs
            // again.
            cipher.init(mode == ENCRYPT_MODE ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(k, "Blowfish"));
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage());
        }
    }

    protected int encryptBlock(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws EncryptionException {
        return transform(in, inOff, out, outOff);
    }

    protected int decryptBlock(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws EncryptionException {
        return transform(in, inOff, out, outOff);
    }

    private int transform(byte[] in, int inOff, byte[] out, int outOff) throws EncryptionException {
        try {
            // The len argument is ignored: each call handles exactly BLOCK_SIZE bytes from inOff.
            return cipher.doFinal(in, inOff, BLOCK_SIZE, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage());
        }
    }
}
