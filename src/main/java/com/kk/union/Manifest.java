/*
 * Exposes the app's custom permission name for receiving MiPush messages as a constant.
 */
package com.kk.union;

public final class Manifest {
  public static final class Permission {
    public static final String MIPUSH_RECEIVE = "com.kk.union.permission.MIPUSH_RECEIVE";
  }
}
