package com.galvano.platform.account.core;

public interface GalvanoAsyncResultListener {
    enum GalvanoAsyncResultEvent {
        RESULT_SUCCEEE,
        RESULT_FAIL,
        /**
         * These two say whether the advertising id changed since it was last collected.
         */
        UPDATED_ADVERTISING_INFO_YES,
        UPDATED_ADVERTISING_INFO_NO,
    }

    void onReceiveEvent(GalvanoAsyncResultEvent event);
}
