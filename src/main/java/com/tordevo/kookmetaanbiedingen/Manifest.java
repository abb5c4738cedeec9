/*
 * Holds the app-specific permission name for cloud-to-device push messages.
 */
package com.tordevo.kookmetaanbiedingen;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.tordevo.kookmetaanbiedingen.permission.C2D_MESSAGE";
    }
}
