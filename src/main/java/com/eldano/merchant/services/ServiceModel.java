/*
 * Shared integer codes for services. The STATUS_RESULT values are zero for a complete
 * configuration and negative for an unknown result or a missing part, namely details, staff or
 * picture.
 */
package com.eldano.merchant.services;

public class ServiceModel {
    public static final int STATUS_RESULT_CONFIG_OK          =  0;
    public static final int STATUS_RESULT_CONFIG_UNKNOWN     = -1;

    public static final int STATUS_RESULT_INCOMPLETE_DETAILS = -2;
    public static final int STATUS_RESULT_INCOMPLETE_STAFF   = -3;
    public static final int STATUS_RESULT_INCOMPLETE_PICTURE = -4;

    /**
     * The BYPASS values are distinct powers of two, so they can be combined with bitwise OR;
     * BYPASS_ALL is a bit of its own, not the union of the others.
     */
    public static final int BYPASS_NONE    = 0;
    public static final int BYPASS_DETAILS = 1;
    public static final int BYPASS_STAFF   = 2;
    public static final int BYPASS_PICTURE = 4;
    public static final int BYPASS_ALL     = 8;
}
