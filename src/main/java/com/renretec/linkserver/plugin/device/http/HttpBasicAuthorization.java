/*
 * Sends an HTTP/1.0 GET carrying Basic credentials, the user agent and any extra headers through
 * an already connected HttpCommunicator, then returns the parsed reply; a write or flush failure
 * becomes an error result instead of an exception.
 */
package com.renretec.linkserver.plugin.device.http;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import com.renretec.aggregate.common.util.StringUtils;

import java.io.IOException;

final class HttpBasicAuthorization implements HttpMonitoringAction
{
  private final String agent;
  private final String userName;
  private final String password;
  private final String path;
  private final String addHeaders;

  HttpBasicAuthorization(String anAgent, String anUserName, String aPassword, String aPath,
                         String anAddHeaders)
  {
    agent = anAgent;
    userName = anUserName;
    password = aPassword;
    path = aPath;
    addHeaders = anAddHeaders;
  }
  
  @Override
  public HttpMonitoringResult doWith(HttpCommunicator aCommunicator)
  {
    // Credentials are joined as user:password, encoded as UTF-8 and then as Base64, e.g. user a
    // with password b encodes the bytes of a:b.
    String authCode = Base64.encode((userName + ":" + password).getBytes(StringUtils.UTF8_CHARSET));
    
    try
    {
      aCommunicator.write("GET "+ path + " HTTP/1.0\r\n");
      aCommunicator.write("Authorization: Basic " + authCode + "\r\n");
      aCommunicator.write("User-Agent: " + agent + "\r\n");
      
      if(addHeaders != null && !addHeaders.isEmpty())
      {
        aCommunicator.write(addHeaders);
        // Extra headers without a trailing CRLF get one, so the blank line written next still ends
        // the header block.
        if (!addHeaders.endsWith("\r\n"))
          aCommunicator.write("\r\n");
      }
      
      aCommunicator.write("\r\n");
      aCommunicator.flush();

    }
    catch (IOException ex)
    {
      return new HttpMonitoringResult(ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
    }
    
    return aCommunicator.readReplyAndResult();
  }
}
