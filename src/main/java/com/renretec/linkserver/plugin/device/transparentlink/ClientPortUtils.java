/*
 * Turns a comma-separated string of port numbers into a list of integers, used to find whether a
 * port is among the exceptions to the client port range.
 */
package com.renretec.linkserver.plugin.device.transparentlink;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class ClientPortUtils {
  public static List<Integer> getPortExceptionsList(String exceptionsString)
  {
    List<Integer> exceptionsList = new LinkedList<Integer>();
    
    StringTokenizer st = new StringTokenizer(exceptionsString, ",");
    String port;
    while(st.hasMoreTokens())
    {
      port = st.nextToken();
      port = port.trim();
      // Empty tokens between adjacent commas are skipped, but a blank token such as the one after
      // "50010, " trims to "" and throws NumberFormatException; an empty string gives an empty
      // list.
      exceptionsList.add(Integer.valueOf(port));
    }
    
    return exceptionsList;
  }

  
  
}
