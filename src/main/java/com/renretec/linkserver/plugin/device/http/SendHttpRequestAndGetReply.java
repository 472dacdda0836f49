/*
 * Sends one HTTP/1.0 request through an HttpCommunicator and returns the communicator's parsed
 * reply. doWith writes the request line and headers through writeHeader, then a blank line, then
 * the body for POST, and then flushes; a failed write returns an error result without reading a
 * reply.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.util.StringUtils;

import java.io.IOException;

final class SendHttpRequestAndGetReply implements HttpMonitoringAction {
  
  private final String address;
  private final String requestType;
  private final String postData;
  private final String path;
  private final String agent;
  private final String additionalHeaders;

  SendHttpRequestAndGetReply(String address, String path, String requestType, String postData, String agent, String additionalHeaders) {
    this.address = address;
    this.path = path;
    this.requestType = requestType;
    this.postData = postData;
    this.agent = agent;
    this.additionalHeaders = additionalHeaders;
  }

  @Override
  public HttpMonitoringResult doWith(HttpCommunicator communicator) {
    try {
      writeHeader(communicator);
      communicator.write("\r\n");
      // The comparison is case-sensitive: only exactly "POST" sends a body, and postData must then
      // be non-null.
      if (requestType.equals(HttpServiceDefinition.POST_REQUEST)) {
        communicator.write(postData);
      }
      communicator.flush();
    } catch (IOException ex) {
      return new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToSendRequest"), ex);
    }
    return communicator.readReplyAndResult();
  }

  private void writeHeader(HttpCommunicator communicator) throws IOException {
    communicator.write(requestType + " " + path + " HTTP/1.0\r\n");
    if (requestType.equals(HttpServiceDefinition.POST_REQUEST)) {
      // Counts the UTF-8 bytes of postData, as the communicator writes them. For example, "a=1&b=2"
      // gives Content-Length: 7.
      int length = postData.getBytes(StringUtils.UTF8_CHARSET).length;
      communicator.write("Content-Length: " + length + "\r\n");
      communicator.write("Content-Type: application/x-www-form-urlencoded\r\n");
    }
    communicator.write("Host: " + address + "\r\n");
    communicator.write("User-Agent: " + agent + "\r\n");
    // Header text is written as given; for example "X-A: 1" gets a CRLF added, while "X-A: 1\r\n"
    // is written unchanged.
    if (additionalHeaders != null && !additionalHeaders.isEmpty()) {
      communicator.write(additionalHeaders);
      if (!additionalHeaders.endsWith("\r\n")) {
        communicator.write("\r\n");
      }
    }
  }
  
}
