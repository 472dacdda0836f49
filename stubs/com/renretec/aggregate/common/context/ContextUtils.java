// Stand-in for the host server's context naming rules: paths are names joined with dots.
package com.renretec.aggregate.common.context;

import java.util.LinkedList;
import java.util.List;

public class ContextUtils {
  public static final String USERS = "users";

  public static String createName(String... parts) {
    return String.join(".", parts);
  }

  public static String userContextName(String user) {
    return createName(USERS, user);
  }

  public static String devicesContextName(String user) {
    return createName(USERS, user, "devices");
  }

  public static String deviceContextName(String user, String device) {
    return createName(devicesContextName(user), device);
  }

  public static String widgetsContextName(String user) {
    return createName(USERS, user, "widgets");
  }

  public static String widgetContextName(String user, String widget) {
    return createName(widgetsContextName(user), widget);
  }

  public static String eventFiltersContextName(String user) {
    return createName(USERS, user, "filters");
  }

  public static String favouritesContextName(String user) {
    return createName(USERS, user, "favourites");
  }

  public static String autorunActionsContextName(String user) {
    return createName(USERS, user, "autorun");
  }

  public static String pluginGlobalConfigContextName(String pluginId) {
    return createName("plugins", pluginId.replace('.', '_'));
  }

  public static String deviceServerContextName(String owner, String deviceServer) {
    return createName(USERS, owner, "deviceservers", deviceServer);
  }

  public static String pluginConfigContextName(String owner, String deviceServer) {
    return createName(deviceServerContextName(owner, deviceServer), "pluginConfig");
  }

  /**
   * The contexts whose paths match the mask, where a "*" part matches any name.
   */
  public static List<Context> expandMaskToContexts(String mask, ContextManager cm, CallerController caller) {
    List<Context> result = new LinkedList<Context>();
    expand(cm.getRoot(), mask.isEmpty() ? new String[0] : mask.split("\\."), 0, result);
    return result;
  }

  private static void expand(Context con, String[] parts, int index, List<Context> result) {
    if(index == parts.length) {
      result.add(con);
      return;
    }
    for(Context child : con.getChildren()) {
      if(parts[index].equals("*") || parts[index].equals(child.getName())) {
        expand(child, parts, index + 1, result);
      }
    }
  }
}
