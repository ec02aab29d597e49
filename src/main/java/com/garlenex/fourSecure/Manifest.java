/*
 * Holds permission names as string constants; they are plain values, and nothing here grants,
 * requests or checks a permission.
 */
package com.garlenex.fourSecure;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.garlenex.homeportal.gx_tw.permission.C2D_MESSAGE";

    public static final String MAPS_RECEIVE = "your_package.permission.MAPS_RECEIVE";

    public static final String CALL_PHONE = "android.permission.CALL_PHONE";
  }
}
