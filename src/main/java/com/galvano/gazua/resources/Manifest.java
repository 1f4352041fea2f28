/*
 * Repeats the same permission constant in the resources package, with an identical string value.
 */
package com.galvano.gazua.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galvano.gazua.permission.C2D_MESSAGE";
    }
}
