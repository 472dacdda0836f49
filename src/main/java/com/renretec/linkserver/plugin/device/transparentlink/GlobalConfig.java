/*
 * Bean for the plugin-wide client port range and its exceptions, filled from a data table and
 * checked by GlobalConfigSetter before it is stored.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

public class GlobalConfig {
  
  /**
   * The defaults give an inclusive range from 50000 to 60000 with no exceptions.
   */
  protected int portRangeMin = 50000;
  protected int portRangeMax = 60000;
  protected String portRangeExceptions = "";
  
  public GlobalConfig() {
    
  }

  public String getPortRangeExceptions() {
    return portRangeExceptions;
  }

  public int getPortRangeMax() {
    return portRangeMax;
  }

  public int getPortRangeMin() {
    return portRangeMin;
  }
  
  public void setPortRangeExceptions(String portRangeExceptions) {
    this.portRangeExceptions = portRangeExceptions;
  }

  public void setPortRangeMax(int portRangeMax) {
    this.portRangeMax = portRangeMax;
  }

  public void setPortRangeMin(int portRangeMin) {
    this.portRangeMin = portRangeMin;
  }
}
