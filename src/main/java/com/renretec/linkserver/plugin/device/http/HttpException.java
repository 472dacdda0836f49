/*
 * Checked exception for failures opening a connection or its streams, carrying a message and,
 * optionally, the underlying IOException.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.AggreGateException;

import java.io.IOException;

public class HttpException extends AggreGateException {

  public HttpException(String aString)
  {
    super(aString);
  }

  public HttpException(String string, IOException ex)
  {
    super(string, ex);
  }
}
