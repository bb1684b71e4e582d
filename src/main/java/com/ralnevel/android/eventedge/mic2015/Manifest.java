/*
 * Exposes the app's two custom permission names, both prefixed by the package, as string
 * constants.
 */
package com.ralnevel.android.eventedge.mic2015;

public final class Manifest {
   public static final class permission {
    public static final String C2D_MESSAGE="com.ralnevel.android.eventedge.mic2015.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.ralnevel.android.eventedge.mic2015.permission.MAPS_RECEIVE";
    }
}
