// Stand-in for the host server's permission levels.
package com.renretec.aggregate.common.security;

public class ServerPermissionChecker {
  public static String getManagerPermissions() {
    return "manager";
  }

  public static String getAdminPermissions() {
    return "admin";
  }
}
