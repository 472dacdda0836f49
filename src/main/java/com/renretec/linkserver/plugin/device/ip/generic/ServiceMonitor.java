package com.renretec.linkserver.plugin.device.ip.generic;

/**
 * State of one monitored port. The description (the port) names it in outage reasons; a null
 * state means not checked yet.
 */
public class ServiceMonitor
{
  private final String description;
  private Boolean online;

  public ServiceMonitor(String descriptionString)
  {
    description = descriptionString;
  }

  public ServiceMonitor(String descriptionString, boolean onlineBoolean)
  {
    description = descriptionString;
    online = onlineBoolean;
  }

  public void setOnline(boolean onlineBoolean)
  {
    online = onlineBoolean;
  }

  public Boolean isOnline()
  {
    return online;
  }

  public boolean isOffline()
  {
    return Boolean.FALSE.equals(online);
  }

  public String getDescription()
  {
    return description;
  }
}
