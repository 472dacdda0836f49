/*
 * Splits raw reply text into HTTP version, status code, headers and body, producing an
 * HttpRequestResult. Text with no version match gives a non-empty result with no code, headers or
 * body.
 */
package com.renretec.linkserver.plugin.device.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpReply
{
  private String reply;

  public HttpReply(String aString)
  {
    reply = aString;
  }
  
  public HttpRequestResult parse()
  {
    HttpRequestResult res  = new HttpRequestResult();
    
    if(reply == null || reply.length() == 0)
    {
      res.setEmpty(true);
      return res;
    }

    res.setEmpty(false);
    String[] split = HttpDiscoverableService.HTTP_VERSION_REGEX.split(reply, 2);
    if(split.length > 1)
    {
      // e.g. "HTTP/1.1 200 OK\r\nA: b\r\n\r\nhi" gives version 1.1, code 200, header A=b and body
      // hi; the status text OK lands in the header part but has no colon, so it is skipped.
      res.setHttpVersion(reply.substring(split[0].length() + 5, split[0].length() + 8));
      String tail = split[1].trim();
      res.setReplyCode(Integer.parseInt(tail.substring(0, 3)));
      String body = tail.substring(3, tail.length());
      
      split = body.split("\r\n\r\n", 2);
      
      Map<String, String> headers = new LinkedHashMap<>();
      
      // Without a blank line, the headers stay empty and body keeps everything after the code.
      if(split.length > 1)
      {
        String headersPart = split[0].trim();
        body = split[1].trim();
        split = headersPart.split("\r\n");
        for(int i=0; i < split.length; i++)
        {
          String[] headerParts = split[i].split(":", 2);
          if(headerParts.length > 1)
          {
            headers.put(headerParts[0].trim(), headerParts[1].trim());
          }
        }
      }
      
      res.setHeaders(headers);
      res.setBody(body);
    }
    
    return res;
  }
  

}
