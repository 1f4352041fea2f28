/*
 * Holds one custom permission name as a constant string.
 */
package com.galvano.platform;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galvano.gazua.permission.C2D_MESSAGE";
    }
}
