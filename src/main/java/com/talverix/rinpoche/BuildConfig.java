package com.talverix.rinpoche;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static boolean IsRinpocheInDebugging = false;
    public final static String Md5ForResource = "840d3faad43fe3fd0e32a492ab9369a0";
    public final static String APPLICATION_ID = "com.talverix.rinpoche";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "fat";
    public final static int VERSION_CODE = 50;
    public final static String VERSION_NAME = "1.2.5";
}
