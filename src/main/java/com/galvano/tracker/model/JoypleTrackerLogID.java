/*
 * Top-level log ids: DW logs use 1 and the tracker's own logs use 99.
 */
package com.galvano.tracker.model;

/**
 * 조이플 트래커 로그 아이디
 */
public enum JoypleTrackerLogID {
    DW(1),
    JOYPLE_TRACKER(99);

    private int logID;

    JoypleTrackerLogID(int log_id) {
        this.logID = log_id;
    }

    public int getLogID() {
        return this.logID;
    }
}
