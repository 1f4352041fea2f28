/*
 * Numeric codes for access log types; HEARTBEAT's code 2 marks access logs that writeLogsCache
 * leaves out of the retry cache.
 */
package com.galvano.tracker.model;

/**
 * Tracker 액세스 타입
 */
public enum JoypleTrackerAccessType {
    LOGIN(1),
    HEARTBEAT(2);

    private int accessTypeID;

    JoypleTrackerAccessType(int access_type_id) {
        this.accessTypeID = access_type_id;
    }

    public int getAccessTypeID() {
        return this.accessTypeID;
    }
}
