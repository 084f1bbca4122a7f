package com.renterex.fileutils;

import com.renterex.shared.BackupUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads a properties file once at construction and answers typed lookups on it through a
 * PropertiesWrapper. The string constants are the key names callers pass to the getters. Each
 * getter delegates straight to the wrapper, so parsing, defaults and missing-key behaviour are
 * whatever PropertiesWrapper provides.
 */
public class AppDefaults{
    private Properties defaults;
    private PropertiesWrapper wrapper;
    private long defaultsDate;

    /**
     * Key names, not values; the setting itself is read with getString, getBoolean or getInt.
     */
    public static final String SOCKS_PROXY_SERVER_STR                   = "SOCKS";
    public static final String HTTP_PROXY_SERVER_STR                    = "HTTP_PROXY";
    public static final String LOCKDOWN_HASH_STR                        = "HASH";
    public static final String RNG_STRATEGY_STR                         = "RNG";
    public static final String NAME_SERVER_STR                          = "SSL_SERVER";
    public static final String GROUP_NAME_STR                           = "GROUP_NAME";
    public static final String CREATE_KEY_STR                           = "CREATE_KEY";
    public static final String CRL_CHECK_BOOL                           = "CRL_CHECK";
    public static final String CHANGE_PASSWORD_BOOL                     = "CHANGEPASSWORD";
    public static final String CONFIRM_PASSWORD_BOOL                    = "CONFIRMPASSWORD";
    public static final String CONNECTION_TYPE_STR                      = "CONNECTION";
    public static final String DETECT_BROWSER_PROXY_BOOL                = "BROWSER_PROXY";
    public static final String LOOK_AND_FEEL                            = "LOOK_AND_FEEL";
    public static final String FONT_FACE_STR                            = "font.face";
    public static final String FONT_SIZE_INT                            = "font.size";
    public static final String CONNECTION_TX_LIMIT_INT                  = "connection.tx.limit";
    public static final String CONNECTION_RX_LIMIT_INT                  = "connection.rx.limit";

    /**
     * Package-private, so only classes in com.renterex.fileutils can create one; an IOException
     * from loading the file propagates and no object is built.
     */
    AppDefaults( File defaultsFile ) throws IOException{
        defaults        = BackupUtils.loadProperties(defaultsFile);
        wrapper         = new PropertiesWrapper(defaults);
    }

    /**
     * The getters are final, so a subclass cannot change how lookups reach the wrapper.
     */
    public final String getString( String key ){
        return wrapper.getString(key);
    }

    public final String getString( String key, String defaultValue ){
        return wrapper.getString(key, defaultValue);
    }

    public final boolean getBoolean( String key, boolean defaultValue ){
        return wrapper.getBoolean(key, defaultValue);
    }

    public final int getInt( String key, int defaultValue ){
        return wrapper.getInt(key, defaultValue);
    }

    /**
     * Returns the loaded Properties object itself, not the wrapper.
     */
    public Properties getProperties(){
        return defaults;
    }
}
