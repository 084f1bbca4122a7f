/*
 * Turns a restore request's option map into an ExtractOptions once, when the object is built, and
 * checks a user name and password against the credentials kept in the user settings. The options
 * are copied into their own object, so later changes to the map do not reach eoptions.
 */
package com.jalvelio.backup5.service;

import com.jalvelio.util.HexConvert;
import com.renterex.fileutils.BackupCoreFactory;
import com.renterex.fileutils.ExtractOptions;
import com.renterex.fileutils.Logger;
import com.renterex.fileutils.UserSettings;

import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Hashtable;

public class RestoreListener
{
    private Socket socket;

    private Hashtable opts;
    private ExtractOptions eoptions;
    public RestoreListener(Hashtable opts)
    {
        this.opts = opts;
        this.eoptions = createExtractOptions(opts);
    }


    /**
     * Hashes the password's bytes (platform default charset) with MD5 and hex-encodes them into a
     * buffer twice the digest length, 32 chars for MD5's 16 bytes. It then compares the result and
     * the user name exactly, case included, with "service.rpc-server.pass" and
     * "service.rpc-server.user".
     */
    private boolean validUser(Logger logger, String u_name, String password)
    {
        UserSettings settings = BackupCoreFactory.getUserSettings();
        String user = settings.getString("service.rpc-server.user", "");
        String pass = settings.getString("service.rpc-server.pass", "");
        MessageDigest md5 = null;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (Exception e)
        {
            // Every Java platform must provide MD5, so this is not expected to run.
            throw new RuntimeException(e);
        }
        char[] charPass = new char[md5.getDigestLength() * 2];
        HexConvert.BinToHex(md5.digest(password.getBytes()), charPass);
        String hash = new String(charPass);
        if (u_name.equals(user) && hash.equals(pass))
            return true;
        return false;
    }


    public void doPushRestore(Logger logger) throws IOException
    {
    }


    /**
     * Starts from fixed defaults: not original folders, recursive, extract path "Restore". A null
     * map returns just those defaults. Each key is applied only when present, and each must hold a
     * Boolean, or the cast throws ClassCastException.
     */
    private ExtractOptions createExtractOptions(Hashtable opts)
    {
        ExtractOptions eoptions = new ExtractOptions();
        eoptions.original = false;
        eoptions.recurse = true;
        eoptions.extractpath = "Restore";
        if (opts == null)
            return eoptions;

        if (opts.get("permissions")!=null)
            eoptions.restorePermissions = ( (Boolean) opts.get("permissions")).
                    booleanValue();
        if (opts.get("overwrite") != null)
            eoptions.overwrite = ( (Boolean) opts.get("overwrite")).booleanValue();
        if (opts.get("createdirs") != null)
            eoptions.restoreEmptyFolders = ( (Boolean) opts.get("createdirs")).booleanValue();
        if (opts.get("originaldirs") != null)
            eoptions.original = ( (Boolean) opts.get("originaldirs")).booleanValue();
        // "newdir" counts only when original folders are off. A blank or whitespace-only value
        // falls back to "Restore", e.g. newdir "  " gives "Restore".
        if (eoptions.original == false)
            if (opts.get("newdir") != null)
            {
                eoptions.extractpath = (String) opts.get("newdir");
                if (eoptions.extractpath.trim().equals(""))
                    eoptions.extractpath = "Restore";
            }

        return eoptions;
    }


}
