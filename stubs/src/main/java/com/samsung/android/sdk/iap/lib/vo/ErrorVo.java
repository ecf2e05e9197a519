// Stand-in for the Samsung In-App Purchase SDK (not served here): the outcome of a store call, 0 for success.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;
    private final String errorDetailsString;

    public ErrorVo(int errorCode, String errorString, String errorDetailsString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.errorDetailsString = errorDetailsString;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorString() { return errorString; }

    public String getErrorDetailsString() { return errorDetailsString; }

    public String dump() { return "ErrorCode: " + errorCode + ", ErrorString: " + errorString + ", ErrorDetails: " + errorDetailsString; }
}
