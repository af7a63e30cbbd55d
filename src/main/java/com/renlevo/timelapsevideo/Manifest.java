/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.renlevo.timelapsevideo;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.renlevo.timelapsevideo.permission.C2D_MESSAGE";
    }
}
