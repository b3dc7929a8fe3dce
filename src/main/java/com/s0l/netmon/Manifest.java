package com.s0l.netmon;

/**
 * Wrapper class for the AndroidManifest.xml file of this project.
 * {@link Manifest.permission} defines permissions for this project.
 */
public final class Manifest {
  /**
   * Permissions for this project are listed here.
   */
  public final static class permission {
    /**
     * Permission for receiving Google Cloud Messaging (GCM) messages.
     */
    public static final java.lang.String C2D_MESSAGE =
        "com.s0l.netmon.permission.C2D_MESSAGE";

    /**
     * Permission for receiving map data.
     */
    public static final java.lang.String MAPS_RECEIVE =
        "com.s0l.netmon.permission.MAPS_RECEIVE";
  }

  /**
   * Permission groups for this project are listed here.
   */
  public final static class permission_group {

    /**
     * Storage permission group.
     */
    public static final java.lang.String STORAGE =
        "android.permission-group.STORAGE";
  }
}
