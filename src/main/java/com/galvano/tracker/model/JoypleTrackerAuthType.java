/*
 * Numeric auth-type codes for the tracker, with JOYPLE (1) as the only value.
 */
package com.galvano.tracker.model;

/**
 * Tracker 인증타입
 */
public enum JoypleTrackerAuthType {
    JOYPLE(1);

    private int authTypeID;
    JoypleTrackerAuthType(int auth_type_id) {
        this.authTypeID = auth_type_id;
    }

    public int getAuthTypeID() {
        return this.authTypeID;
    }

    /**
     * Overloads the generated valueOf(String). Every id, known or not, maps to JOYPLE, so
     * valueOf(7) returns JOYPLE just as valueOf(1) does.
     */
    public static JoypleTrackerAuthType valueOf(int authTypeID) {
        JoypleTrackerAuthType authType;

        switch (authTypeID) {
            case 1:
                authType = JOYPLE;
                break;
            default:
                authType = JOYPLE;
                break;
        }

        return authType;
    }
}
