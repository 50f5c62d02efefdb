/*
 * Integer result codes the backend returns in a response's result field: SUCCESS is zero and each
 * failure is a distinct negative value. The -5 that MerchantAPI treats as a refusal equals
 * INVALID_FCT_PARAM.
 */
package com.eldano.backend;

public final class RESTBackendErrorCode {

    public static final int SUCCESS = 0;
    public static final int INVALID_PARAM = -1;
    public static final int SQL_ERROR = -2;
    public static final int NOT_FOUND = -3;
    public static final int SQL_CONNECT_FAILED = -4;
    public static final int INVALID_FCT_PARAM = -5;
    public static final int FILEUPLOAD_FAILED = -6;
    public static final int DUPLICATE = -7;
    public static final int CONF = -8;
    public static final int BAD_AUTHENTICATION = -9;
    public static final int EXT_API = -10;
    public static final int INVALID_ACTION = -11;
    public static final int ACCOUNT_LOCKED = -12;
    public static final int API_PARAMS = -13;
    public static final int API_OUTPUT_FORMAT = -14;
    public static final int INCOMPATIBLE_VERSION = -15;

}
