/*
 * Holds the fully qualified names of two custom permissions as string constants.
 */
package com.TeltaVex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.TeltaVex.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.TeltaVex.permission.MAPS_RECEIVE";
    }
}
