package com.jalvelio.util;

public class PathUtils {
    
    public final static String decodeString(String path) {
        if(path.indexOf(1) > -1) {
            return path.replace('\u0001', '\'');
        }
        return path;
    }
    
    public final static String encodeString(String path) {
        if(path.indexOf(39) > -1) {
            return path.replace('\'', '\u0001');
        }
        return path;
    }
    
}
