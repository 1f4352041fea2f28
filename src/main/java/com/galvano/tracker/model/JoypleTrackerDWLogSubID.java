/*
 * Sub-id codes for DW logs; a log whose "subid" is PAYMENT (3) is cached apart from the others,
 * and ACCESS (2) logs are checked for heartbeats.
 */
package com.galvano.tracker.model;

/**
 * Tracker 로그 관련 서브 아이디
 */
public enum JoypleTrackerDWLogSubID {
    FUNNEL(1),
    ACCESS(2),
    PAYMENT(3),
    GOODS(4),
    CONTENTS(5),
    LEVELUP(6),
    ITEM(7),
    MEDIUM(8);

    private int logSubID;

    JoypleTrackerDWLogSubID(int log_sub_id) {
        this.logSubID = log_sub_id;
    }

    public int getLogSubID() {
        return this.logSubID;
    }
}
