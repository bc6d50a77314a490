/*
 * Declares the app's own cloud-to-device messaging permission name.
 */
package com.calrenix.gonilite;

public final class Manifest {
     public static final class permission {
         public static final String C2D_MESSAGE="com.calrenix.gonilite.permission.C2D_MESSAGE";
     }
}
