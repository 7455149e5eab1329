/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.dornefen.dnhoffix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dornefen.dnhoffix.permission.C2D_MESSAGE";
    }
}
