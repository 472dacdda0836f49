/*
 * Holds one TCP connection to a host and port, wrapped in a UTF-8 buffered writer and reader, for
 * exchanging a raw HTTP request and reply as text. connect opens the socket, then the writer, then
 * the reader, and turns each failure into an HttpException. disconnect closes the writer, the
 * reader and the socket in that order, and connect may be called again afterwards. Callers write
 * the request, flush it, then call readReplyAndResult, which reads until the peer closes the
 * stream and parses the text.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.util.SocketHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class HttpCommunicator
{
  private String address;
  private int port;
  private long timeout;

  String log;
  Socket socket;
  BufferedWriter writer;
  BufferedReader reader;

  public HttpCommunicator(String anAddress, int aPort, long aTimeout, String aLog)
  {
    address = anAddress;
    port = aPort;
    timeout = aTimeout;
    
    log = aLog;
  }

  public void connect() throws HttpException
  {
    createSocketGuarded();
    createWriterGuarded();
    createReaderGuarded();
  }
  
  public void disconnect()
  {
    disconnectCloseable(writer);
    disconnectCloseable(reader);
    
    disconnectSocket();
  }

  public int read(char[] buffer) throws IOException
  {
    return reader.read(buffer);
  }
  
  public HttpReply readReply(int serviceDataBufferSize) throws IOException
  {
    return new HttpReply(read(serviceDataBufferSize));
  }  
  
  /**
   * Reads in chunks of serviceDataBufferSize chars until end of stream, so it returns only after
   * the peer closes the connection; the size bounds each chunk, not the total, e.g. a 120000-char
   * reply with size 50000 takes at least three reads.
   */
  public String read(int serviceDataBufferSize) throws IOException
  {
    char[] buf = new char[serviceDataBufferSize];
    
    int count = 0;
    String content = "";
    
    while((count = read(buf)) != -1)
    {
      content += new String(Arrays.copyOf(buf, count));
    }
    
    return content;
  }
  
  public void write(String aString) throws IOException
  {
    writer.write(aString);
  }
  
  public void flush() throws IOException
  {
    writer.flush();
  }

  private void createSocketGuarded() throws HttpException 
  {
    try
    {
      socket = SocketHelper.createSocket(address, port, timeout);
      socket.setKeepAlive(true);
    }
    catch (IOException ex)
    {
      throw new HttpException("Unable to create socket for " + address + " on port " + port + ": " + ex.getMessage(), ex);
    }
  }

  private void createReaderGuarded() throws HttpException
  {
    try
    {
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
    }
    catch (IOException ex)
    {
      throw new HttpException("Unable to create buffered reader for " + address + " on port " + port + ": " + ex.getMessage(), ex);
    }
  }

  private void createWriterGuarded() throws HttpException
  {
    try
    {
      writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
    }
    catch (IOException ex)
    {
      throw new HttpException("Unable to create buffered writer for " + address + " on port " + port + ": " + ex.getMessage(), ex);
    }
  }

  private void disconnectSocket()
  {
    if (socket == null)
    {
      return;
    }

    try
    {
      socket.close();
      // socket is cleared only after a successful close; a failed close leaves it set and logs a
      // warning.
      socket = null;
    } 
    catch (IOException ex)
    {
      Logger.getLogger(log).warn("HTTP failed to close socket at "+ address + " : " + port, ex);
    }
  }
  
  protected void disconnectCloseable(Closeable aClosable)
  {
    if(aClosable == null)
    {
      return;
    }
    
    try
    {
      aClosable.close();
      aClosable = null;
    }
    catch(Exception ex)
    {
      Logger.getLogger(log).warn("HTTP is unable to close " + aClosable + "  at "+ address + " : " + port, ex);
    }
  }
  
  /**
   * Time runs from the start of reading to end of stream, after the request was already flushed,
   * and is stored in milliseconds as an int; a read failure yields an error result with no reply.
   */
  public HttpMonitoringResult readReplyAndResult()
  {
    long startTime = System.currentTimeMillis();
    HttpReply reply;
    
    try
    {
      reply = readReply(HttpMonitoringAction.SERVICE_DATA_BUFFER_SIZE);
    }
    catch (IOException ex)
    {
      return new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToGetResponse"), ex);
    }
    
    long requestTime = System.currentTimeMillis() - startTime;
    HttpRequestResult res = reply.parse();
    res.setReplyTime((int)requestTime);
    
    return new HttpMonitoringResult(res);
  }
}
