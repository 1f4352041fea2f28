/*
 * Sub-id codes for tracker logs that record a failed callback (1) or a callback data error (2).
 */
package com.galvano.tracker.model;

/**
 * Tracker 로그 관련 서브 아이디
 */
public enum JoypleTrackerJTLogSubID {
    APPSFLYER_CALLBACK_FAIL(1),
    APPSFLYER_CALLBACK_DATAERROR(2);
    

    private int logSubID;

    JoypleTrackerJTLogSubID(int log_sub_id) {
        this.logSubID = log_sub_id;
    }

    public int getLogSubID() {
        return this.logSubID;
    }
}
