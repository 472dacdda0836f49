/*
 * One request and reply exchange performed over an already connected HttpCommunicator.
 */
package com.renretec.linkserver.plugin.device.http;

public interface HttpMonitoringAction
{
  static final int SERVICE_DATA_BUFFER_SIZE = 50000;

  HttpMonitoringResult doWith(HttpCommunicator aCommunicator);
}
