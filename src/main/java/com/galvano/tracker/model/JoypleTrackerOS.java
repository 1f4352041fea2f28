/*
 * Tracker OS kinds, each with a numeric code; AOS is 1.
 */
package com.galvano.tracker.model;

/**
 * Tracker OS 구분
 */
public enum JoypleTrackerOS {
    AOS(1);

    private int os;

    JoypleTrackerOS(int os) {
        this.os = os;
    }

    public int getOS() {
        return this.os;
    }
}
