package com.zendaza.argo;

public final class BuildConfig {
    public static final boolean AZA_RESOURCE = false;
    public static final String APPLICATION_ID = "com.colive.orange";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "onion";
    public static final int VERSION_CODE = 257;
    public static final String VERSION_NAME = "2.5.7aO";
    public static final boolean DEBUG = false;
    public static final boolean ARGO_RESOURCE = false;
    public static final boolean RELEASE = true;
    public static final String SERVER_TYPE = "상용";
    public static final int TOKEN = R.string.LN_GEM;
    public static final String SKU_TOKEN_1 = "gem200";
    public static final String SKU_TOKEN_2 = "gem500";
    public static final String SKU_TOKEN_3 = "gem1200";
    public static final String SKU_TOKEN_4 = "gem2500";
    public static final String SKU_TOKEN_5 = "gem6000";
    public static final String SKU_TOKEN_6 = "gem10000";
    public static final String WHEREUSECODE_1 = "C0000200";
    public static final String WHEREUSECODE_2 = "C0000500";
    public static final String WHEREUSECODE_3 = "C0001200";
    public static final String WHEREUSECODE_4 = "C0002500";
    public static final String WHEREUSECODE_5 = "C0006000";
    public static final String WHEREUSECODE_6 = "C0010000";
}
