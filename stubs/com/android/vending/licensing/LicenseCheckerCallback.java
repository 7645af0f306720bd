// Stand-in for the market licensing library's LicenseCheckerCallback (com.android.vending.licensing), which cannot be
// had here. It receives the answer of the stand-in LicenseChecker.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    /** Errors of the application's own set-up, not of the licence (the stand-in checker reports none). */
    enum ApplicationErrorCode {
        /**
         * The library's enum has more codes, such as MISSING_PERMISSION.
         */
        SETUP_ERROR
    }
}
