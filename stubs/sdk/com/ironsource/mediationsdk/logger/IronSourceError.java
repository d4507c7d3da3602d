// Stand-in for the IronSource SDK's IronSourceError: an error code and message.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    public static final int ERROR_CODE_NO_ADS_TO_SHOW = 509;
    private final int code;
    private final String message;

    public IronSourceError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static IronSourceError noAds() { return new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show"); }

    public int getErrorCode() { return code; }

    public String getErrorMessage() { return message; }
}
