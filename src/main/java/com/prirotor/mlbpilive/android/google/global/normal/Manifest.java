/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.prirotor.mlbpilive.android.google.global.normal;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.prirotor.mlbpilive.android.google.global.normal.permission.C2D_MESSAGE";
  }
}
