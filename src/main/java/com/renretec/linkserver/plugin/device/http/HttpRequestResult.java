/*
 * Mutable holder for a parsed reply, filled by HttpReply.parse and given its time by
 * HttpCommunicator.
 */
package com.renretec.linkserver.plugin.device.http;

import java.util.Map;

public class HttpRequestResult
{
  private String httpVersion;
  /**
   * Null until a status code is parsed; callers must check it before unboxing.
   */
  private Integer replyCode;
  /**
   * Milliseconds spent reading the reply, set after parsing.
   */
  private int replyTime;
  private String body;
  /**
   * True only when the raw reply text was null or empty.
   */
  private boolean empty;
  private Map<String, String> headers;
  
  public Map<String, String> getHeaders()
  {
    return headers;
  }

  public void setHeaders(Map<String, String> aHeaders)
  {
    headers = aHeaders;
  }

  public String getBody()
  {
    return body;
  }

  public void setBody(String aBody)
  {
    body = aBody;
  }

  public int getReplyTime()
  {
    return replyTime;
  }

  public void setReplyTime(int aReplyTime)
  {
    replyTime = aReplyTime;
  }

  public String getHttpVersion()
  {
    return httpVersion;
  }

  public boolean isEmpty()
  {
    return empty;
  }

  public void setEmpty(boolean anEmpty)
  {
    empty = anEmpty;
  }

  public void setHttpVersion(String aHttpVersion)
  {
    httpVersion = aHttpVersion;
  }

  public Integer getReplyCode()
  {
    return replyCode;
  }

  public void setReplyCode(int aReplyCode)
  {
    replyCode = aReplyCode;
  }
}
