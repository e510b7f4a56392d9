/*
 * Defines the C2D_MESSAGE permission name string as a nested constant.
 */
package com.ralnoria;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ralnoria.onlylads.permission.C2D_MESSAGE";
  }
}
