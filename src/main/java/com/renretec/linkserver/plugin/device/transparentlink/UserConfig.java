/*
 * Mutable bean holding an optional port range as an on/off flag plus lower and upper bounds, with
 * getters and setters so a data table can be converted into it.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

public class UserConfig
{
  /**
   * The bounds take effect only while this is true, and their order is checked only then.
   */
  protected boolean enablePortRange = false;
  protected int portRangeMin = 0;
  protected int portRangeMax = 0;

  public UserConfig()
  {
  }
    
  public int getPortRangeMax()
  {
    return portRangeMax;
  }

  public int getPortRangeMin()
  {
    return portRangeMin;
  }

  public boolean isEnablePortRange()
  {
    return enablePortRange;
  }

  public void setPortRangeMax(int portRangeMax)
  {
    this.portRangeMax = portRangeMax;
  }

  public void setPortRangeMin(int portRangeMin)
  {
    this.portRangeMin = portRangeMin;
  }

  public void setEnablePortRange(boolean enablePortRange)
  {
    this.enablePortRange = enablePortRange;
  }
}
