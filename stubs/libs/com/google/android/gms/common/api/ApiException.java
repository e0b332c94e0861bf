// Stand-in for Google Play services' ApiException: a failure carrying a status code
// (4 sign-in required, 12501 sign-in cancelled).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": sign-in failed");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
