package com.galvano.platform.account.ui.common;

/**
 * What the SDK's own views report to whoever shows them.
 */
public interface GalvanoViewEventListener {
    enum GalvanoViewEvent {
        SUCCESS_AGREEMENT,
    }

    /**
     * Called with SUCCESS_AGREEMENT, the only event there is.
     */
    void onReceiveEvent(GalvanoViewEvent event);
}
