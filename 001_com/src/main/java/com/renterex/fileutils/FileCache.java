package com.renterex.fileutils;

import com.jalvelio.util.IoUtils;
import com.renterex.fileutils.index.IndexRowEntry;
import com.renterex.shared.Files;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 * A small cache of files, stored either plain or Blowfish-encrypted
 */
public class FileCache {

    private File cacheDir;
    private static FileCache defaultInstance;

    /**
     * Blowfish has an 8-byte block, so the IV is 8 bytes. Every encrypted file starts with it in
     * clear. The buffer is shared by all encrypt and decrypt calls on this instance.
     */
    private byte[] ivbuf = new byte[8];
    /**
     * Copy buffer of 16386 bytes, shared by every copy loop in this instance.
     */
    private byte[] buf = new byte[0x4002];

    private Cipher cipher;
    private SecretKeySpec skeySpec;
    private SecretKeySpec tempKeySpec;
    private SecureRandom random;

    /**
     * Static, so the key and the mode flag apply to every caller of the shared instance.
     */
    private static byte[] cacheKey;
    private static boolean encrypted = false;

    public static final String ENC_EXT = ".enc";
    public static final String DEC_EXT = ".cache";
    public static final String FPF_EXT = ".fpf";

    private static final boolean DEBUG = false;

    private static final EncFilter encFilter = new EncFilter();
    private static final DecFilter normalFilter = new DecFilter();
    private static final FpfFilter fpfFilter = new FpfFilter();

    private FileCache() {
        // Use getInstance
    }

    /**
     * Created once, but the cache directory is resolved again and created if absent on every call.
     */
    public static final FileCache getInstance(){
        if(defaultInstance == null){

            // A Blowfish cipher needs a JCE provider. This looks for SunJCE, then any provider
            // whose name contains "JCE", and only then tries to register SunJCE by reflection.
            Provider jce = Security.getProvider("SunJCE");
            if(jce == null){
                // fall back to any provider with "JCE" in its name
                final Provider[] provs = Security.getProviders();
                if(provs != null){
                    for(int i = 0; i < provs.length; i++){
                        if(provs[i].getName().indexOf("JCE") > -1){
                            jce = provs[i];
                            break;
                        }
                    }
                }
            }
            if(jce == null){
                try{
                    final Class jceClass = Class.forName("com.sun.crypto.provider.SunJCE");
                    Security.addProvider((Provider)jceClass.newInstance());
                }
                catch(Exception e){e.printStackTrace();}
            }

            defaultInstance = new FileCache();
        }
        defaultInstance.cacheDir=Files.getFile(Files.CACHE_DIR);
        if(!defaultInstance.cacheDir.exists()){
            defaultInstance.cacheDir.mkdirs();
        }
        return defaultInstance;
    }

    public static final void setCacheKey(byte[] cacheKey){
        FileCache.cacheKey = cacheKey;
    }

    public static final boolean isEncrypted(){
        return encrypted;
    }

    public static final void setEncrypted(final boolean encrypted){
        FileCache.encrypted = encrypted;
    }

    /**
     * Runs only while the cipher is null, so the key in cacheKey at that moment becomes skeySpec.
     * Calling setCacheKey after the first cipher use changes nothing here.
     */
    private void initCipher() throws IOException {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
            cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
        }
        catch(NoSuchAlgorithmException nsae){
            throw new IOException("blowfish algorithm not supported");
        }
        catch(Exception e){
            throw new IOException("cipher setup failed: " + e.getMessage());
        }

        skeySpec = new SecretKeySpec(cacheKey, "Blowfish");
    }

    /**
     * Returns a stream to read the cached entry of the given row.
     * If the cache is encrypted, the stream decrypts the stored
     * file on the fly.
     * @param rowEntry
     * @return an input stream so one can read the cleartext
     */
    public InputStream getInputStream(IndexRowEntry rowEntry)
    throws IOException {
        // The hex hash bytes become the entry's base name, using the platform default charset.
        return getInputStream(new String(rowEntry.getHexNameHash()));
    }

    /** Decrypt a file and return a stream to read the decrypted data
     *
     * @param file opaque data file
     * @return cleartext stream
     */
    private CipherInputStream getCipherInputStream(File file) throws IOException {
        InputStream fis = new FileInputStream(file);
        // Each stream has a cipher of its own, so a later init for another read or an encrypt
        // leaves this stream as it is.
        final Cipher cipher;

        try{
            cipher = Cipher.getInstance(this.cipher.getAlgorithm());
            // read the 8-byte IV stored at the start of the file
            final DataInputStream dis = new DataInputStream(fis);
            // A file shorter than 8 bytes makes readFully fail. The stream is then closed and the
            // error rethrown as an IOException.
            dis.readFully(ivbuf, 0, 8);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivbuf, 0, 8));
        }
        catch(Exception e){
            try{
                fis.close();
            }
            catch(Exception e1){
                // ignored
            }
            throw new IOException("cipher init failed: " + e.getMessage());
        }

        return new CipherInputStream(fis, cipher);
    }

    /** Open a cache entry and return a stream to read its cleartext data
     *
     * @param cacheName name of the cache entry
     * @return cleartext stream
     */
    private InputStream getInputStream(final String cacheName)
    throws IOException {

        // In plain mode a missing file surfaces as FileNotFoundException from the stream
        // constructor. In encrypted mode existence is checked explicitly.
        if(encrypted == false){
            final File file = new File(cacheDir, cacheName+DEC_EXT);
            return new FileInputStream(file);
        }

        final File file = new File(cacheDir, cacheName+ENC_EXT);

        if(file.exists()){
            if(cipher == null){
                initCipher();
            }
            return getCipherInputStream(file);
        }
        throw new FileNotFoundException("file not found");
    }

    /** get the number of files in the cache dir
     *
     * @return number of files in cache dir
     */
    public int getNumCacheEntries(){
        // Counts every name in the directory, including .fpf files and entries of both extensions.
        final String[] cachedFileNames = cacheDir.list();
        return cachedFileNames.length;
    }

    /**
     * Only the extension of the current mode is checked, so an entry stored under the other mode
     * reports false.
     */
    public boolean inCache(final IndexRowEntry rowEntry){
        final String cacheName = new String(rowEntry.getHexNameHash());
        if(encrypted == false){
            return new File(cacheDir, cacheName+DEC_EXT).exists();
        }
        return new File(cacheDir, cacheName+ENC_EXT).exists();
    }

    public boolean inCache(final String rowHash){
        if(encrypted == false){
            return new File(cacheDir, rowHash+DEC_EXT).exists();
        }
        return new File(cacheDir, rowHash+ENC_EXT).exists();
    }

    /** Remove an entry from the FileCache
     *
     * @param rowEntry index row whose cache entry is to be removed
     * @return true on success
     */
    public boolean remove(final IndexRowEntry rowEntry){
        final String cacheName = new String(rowEntry.getHexNameHash());

        // Deletes only the current mode's file. Returns false if that file is absent.
        if(encrypted == false){
            return new File(cacheDir, cacheName+DEC_EXT).delete();
        }
        return new File(cacheDir, cacheName+ENC_EXT).delete();
    }

    /** Update the cache with a file.  The file is moved
     * into the cache, or encrypted into it if the cache is encrypted.
     *
     * @param rowEntry index row that is to be cache'd
     * @param sourceFile file which should be stored in the cache
     */
    public void updateEntry(final IndexRowEntry rowEntry, final File sourceFile) throws IOException {
        updateEntry(
                new String(rowEntry.getHexNameHash()),
                sourceFile,
                false);
    }

    /** Update the cache with a file.
     *
     * @param cacheName name of the cache entry to create
     * @param sourceFile file which should be stored in the cache
     * @param decrypt if true, decrypt into a plain entry.  if false, move or encrypt
     */
    public void updateEntry(final String cacheName,
            final File sourceFile,
            final boolean decrypt) throws IOException {
        if(sourceFile.exists() == false){
            throw new IOException(
            "Trying to move a file to the cache that does not exist ("+
            sourceFile.getAbsolutePath()+")");
        }

        if(decrypt == true){

            if(cipher == null){
                initCipher();
            }

            // Decryption here uses the "skey" account property, not cacheKey. skeySpec holds
            // that key only while the source stream is set up, then the cache key is restored.
            if((tempKeySpec == null)){
                final byte[] secretStoreKey = BackupCoreFactory.getAccountSettings().
                getProperty("skey").getBytes();
                tempKeySpec = new SecretKeySpec(secretStoreKey, "Blowfish");
            }
            final SecretKeySpec cacheKeySpec = skeySpec;
            if(skeySpec != tempKeySpec ){
                skeySpec = tempKeySpec;
            }
            final InputStream sourceStream;
            try{
                sourceStream =
                getCipherInputStream(sourceFile);
            }
            finally{
                skeySpec = cacheKeySpec;
            }

            try{
                // Always writes a plain .cache entry, whatever the encrypted flag. The source file
                // is left in place.
                final FileOutputStream fos = new FileOutputStream(
                        new File(cacheDir, cacheName+DEC_EXT));
                try{
                    IoUtils.copyStream(sourceStream, fos, buf);
                }
                finally{
                    fos.close();
                }
            }
            finally{
                sourceStream.close();
            }
        }
        else{

            // If we don't encrypt things in the cache, we can just move the file over
            if(encrypted == false){
                final File destFile = new File(cacheDir, cacheName+DEC_EXT);
                // If there is already a file in the cache, delete it
                destFile.delete();
                if(sourceFile.renameTo(destFile) == false){
                    throw new IOException(
                    "Could not move file to cache");
                }
            }
            else{
                // The source file is not deleted here. encryptStream closes the input stream.
                final FileInputStream fis = new FileInputStream(sourceFile);
                try{
                    updateEntry(cacheName, fis);
                }
                finally{
                    fis.close();
                }
            }
        }
    }

    /** Update the cache with (original)
     * object from a clearStream.  Stores encrypted data
     * @param cacheName name of cache entry
     * @param clearStream decrypted object to be cache'd
     */
    public void updateEntry(
            final String cacheName,
            final InputStream clearStream)
                    throws IOException {
        if(encrypted == false){
            throw new IOException("not implemented");
        }

        // Just make sure the file does not exist.
        // It shouldn't anyway.
        final File file = new File(cacheDir,cacheName+ENC_EXT);
        // Any previous entry of this name is replaced.
        if(file.exists()){
            file.delete();
        }
        if(cipher == null){
            initCipher();
        }

        encryptStream(clearStream, file);

    }

    /** Completely clear the cache.  Dangerous; no undo
     *
     */
    public void clearCache() throws IOException {
        final File[] cachedFiles;
        // Only entries of the current mode and .fpf files are removed. Files with the other
        // extension stay.
        if(encrypted){
            cachedFiles = cacheDir.listFiles(encFilter);
            for(int i = 0; i < cachedFiles.length; i++){
                cachedFiles[i].delete();
            }
        }
        else{
            cachedFiles = cacheDir.listFiles(normalFilter);
            for(int i = 0; i < cachedFiles.length; i++){
                cachedFiles[i].delete();
            }
        }
        //clear out fpf files
        final File fpfList[] = cacheDir.listFiles(fpfFilter);
        for(int i = 0; i < fpfList.length; i++){
            fpfList[i].delete();
        }
    }


    /**
     * Reads through getInputStream, so the cache must still be flagged encrypted or the .enc file
     * is not the one opened. The .enc file is deleted only after the full copy succeeds.
     */
    void decryptEntry(final String baseName) throws IOException {
        final File encryptedFile = new File(cacheDir,baseName+ENC_EXT);
        if(encryptedFile.exists() == false){
            return;
        }

        final InputStream is = getInputStream(baseName);
        final File plainFile = new File(cacheDir, baseName+DEC_EXT);
        boolean copied = false;
        try{
            final OutputStream os = new FileOutputStream(plainFile);
            try{
                int numRead = -1;
                while((numRead = is.read(buf, 0, buf.length)) > -1){
                    os.write(buf,0,numRead);
                }
            }
            finally{
                os.close();
            }
            copied = true;
        }
        finally{
            is.close();
            if(!copied){
                plainFile.delete();
            }
        }

        encryptedFile.delete();
    }

    /**
     * The plain file is deleted only after encryptStream returns without an exception.
     */
    void encryptEntry(final String baseName) throws IOException {
        final File plainFile = new File(cacheDir, baseName+DEC_EXT);
        if(plainFile.exists() == false){
            return;
        }
        if(cipher == null){
            initCipher();
        }

        final FileInputStream fis = new FileInputStream(plainFile);


        final File encryptedFile = new File(cacheDir, baseName+ENC_EXT);
        encryptStream(fis, encryptedFile);

        plainFile.delete();
    }

    /**
     * The caller must have run initCipher, since random and cipher are set there. A fresh random
     * IV is written in clear as an 8-byte header, which getCipherInputStream reads back.
     */
    private void encryptStream(final InputStream inputStream,
            final File destinationFile) throws IOException {

        // Initialize a cipher of this stream's own
        final Cipher cipher;
        try{
            cipher = Cipher.getInstance(this.cipher.getAlgorithm());
            // generate a random 8-byte IV
            random.nextBytes(ivbuf);

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec,
                    new IvParameterSpec(ivbuf));

        }
        catch(Exception e){
            throw new IOException("cipher init failed: " + e.getMessage());
        }

        // Actually do the Encrypting
        final OutputStream os = new FileOutputStream(destinationFile);
        boolean written = false;
        try{
            // Write the IV as plaintext
            os.write(ivbuf, 0, 8);

            final OutputStream cos = new CipherOutputStream(os, cipher);
            int numRead = -1;

            while((numRead = inputStream.read(buf, 0, buf.length)) > -1){
                cos.write(buf, 0, numRead);
            }
            // Closing the cipher stream writes the final padded block. Without the close the tail of
            // the data is lost.
            cos.close();
            written = true;
        }
        finally{
            if(!written){
                try{
                    os.close();
                }
                catch(IOException e){
                    // ignored
                }
                destinationFile.delete();
            }
            inputStream.close();
        }
    }

    /**
     * Base names with the extension stripped, e.g. "ab12.enc" minus 4 characters gives "ab12", and
     * "ab12.cache" minus 6 gives "ab12".
     */
    List getCacheEntries(){
        final List list;
        if(encrypted){
            final String[] names = cacheDir.list(encFilter);
            list = new ArrayList(names.length);
            final int extSize = ENC_EXT.length();
            for(int i = 0; i < names.length; i++){
                list.add(names[i].substring(0,names[i].length()-extSize));
            }
        }
        else{
            final String[] names = cacheDir.list(normalFilter);
            list = new ArrayList(names.length);
            final int extSize = DEC_EXT.length();
            for(int i = 0; i < names.length; i++){
                list.add(names[i].substring(0,names[i].length()-extSize));
            }
        }
        return list;
    }

    // **********************
    //  Privates
    // **********************


    private static final class FpfFilter implements FilenameFilter {
        /**
         * Suffix match only, and the directory is ignored.
         */
        public final boolean accept(final File dir, final String name) {
            return name.endsWith(FPF_EXT);
        }
    }

    private static final class DecFilter implements FilenameFilter {
        public final boolean accept(final File dir, final String name) {
            return name.endsWith(DEC_EXT);
        }
    }

    private static final class EncFilter implements FilenameFilter {
        public final boolean accept(final File dir, final String name) {
            return name.endsWith(ENC_EXT);
        }
    }
}
