/*
 * Groups the app's custom permission names as string constants under a nested permission class.
 */
package com.ralnotec.android;

public final class Manifest {
     public static final class permission {
            public static final String C2D_MESSAGE = "com.ralnotec.android.permission.C2D_MESSAGE";
            public static final String MAPS_RECEIVE = "com.ralnotec.android.permission.MAPS_RECEIVE";
     }
}
