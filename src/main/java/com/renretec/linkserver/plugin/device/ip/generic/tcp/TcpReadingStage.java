/*
 * A reading stage that accumulates the reply text chunk by chunk and keeps the reader so it can be
 * closed after the exchange. An empty reply is reported using the localized noReply text.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.Closeable;

public class TcpReadingStage extends Stage {
  private String content = "";
  private Closeable reader;

  public void addContent(String aString) {
    content += aString;
  }

  public String getContentOrNoReplyMessage() {
    return content.isEmpty() ? Lres.get().getString("noReply") : content;
  }

  public void setReader(Closeable aCloseable) {
    reader = aCloseable;
  }

  public Closeable getReader() {
    return reader;
  }
}
