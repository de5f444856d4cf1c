/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.mirelio.application;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.mirelio.application.permission.C2D_MESSAGE";
  }
}
