/*
 * Performs one request/response exchange with a TCP service and turns it into a monitoring result
 * table. sendDataAndGetResponseAsDataTable runs its stages in a fixed order, and each registers in
 * a shared StagedResult: connect, an optional send, then read until end of stream or a read
 * timeout. Connect, send and read record their failures as messages instead of throwing, so the
 * exchange continues. The resulting table reports success, the reply text, and either the timing
 * or the first error. The streams and the socket are closed afterwards in every case.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class TcpCommunicator {

  String address;
  int port;
  long timeout;
  /**
   * Size in chars of both the read buffer and the BufferedReader's internal buffer.
   */
  public final static int SERVICE_DATA_BUFFER_SIZE = 50000;

  public TcpCommunicator(String addressString, int portInt, long timeoutLong) {
    address = addressString;
    port = portInt;
    timeout = timeoutLong;
  }

  public DataTable sendDataAndGetResponseAsDataTable(Data dataToSend) throws DeviceException {
    StagedResult result = new StagedResult();

    Socket socket = null;
    TcpSendingStage writingStage = null;
    TcpReadingStage readingStage = null;
    try {
      //creating socket
      socket = prepare(result);

      // sending data
      boolean haveData = dataToSend != null && dataToSend.getData() != null && dataToSend.getData().length > 0;

      // Without data, no sending stage is started and read is told that no answer is expected, so
      // silence does not count as a failure.
      if (haveData) {
        writingStage = send(socket, dataToSend, result);
      }
      // reading response
      long startTime = System.currentTimeMillis();
      // startTime is taken after sending, so requestTime covers only the reading. For example, a
      // start of 1000 ms and an end of 1250 ms give 250.
      readingStage = read(socket, haveData, result);

      long endTime = System.currentTimeMillis();
      long requestTime = endTime - startTime;

      // resulting data table
      return buildResponseDataTable(result, readingStage, requestTime);
    } catch (Exception ex) {
      // Unexpected exceptions are logged, and the method then falls through to return null.
      Logger.getLogger("ag.device.ip").error("Exception while monitoring TCP service at " + address + " : " + port, ex);
    } finally {
      // This runs after the return value is built. If cleanup throws a DeviceException, that
      // exception propagates in place of the table.
      clean(socket, writingStage, readingStage);
    }
    return null;
  }

  /**
   * Closes the writer, then the reader, then the socket. Failures closing a stream are only logged
   * by close, while a failure closing the socket is rethrown as a DeviceException.
   */
  private void clean(Socket socket, TcpSendingStage writingStage, TcpReadingStage readingStage) throws DeviceException {
    try {
      if (writingStage != null) {
        close(writingStage.getWriter());
      }
      if (readingStage != null) {
        close(readingStage.getReader());
      }
      if (socket != null) {
        socket.close();
      }
    } catch (Exception ex) {
      Logger.getLogger("ag.device.ip").debug("Failed to clean socket resources for TCP service at " + address + " : " + port, ex);
      throw new DeviceException(ex);
    }
  }

  public DataTable buildResponseDataTable(StagedResult result, TcpReadingStage readingStage, long requestTime) {
    DataTable dt = new DataTable(GenericTcpService.VFT_MONITORING_RESULT);
    DataRecord dr = dt.addRecord();
    dr.setValue("reply", readingStage.getContentOrNoReplyMessage());
    dr.setValue("successful", result.isOk());
    if (result.isOk()) {
      // The time is set only on success and the error only on failure. The elapsed milliseconds
      // are narrowed to int.
      dr.setValue("time", (int) requestTime);
    } else {
      dr.setValue("error", result.getErrorMessage());
    }
    return dt;
  }

  /**
   * On failure this returns null and records the message in the connect stage, so callers must
   * consult the result rather than the return value alone.
   */
  public Socket prepare(StagedResult result) {
    Socket socket = null;
    result.startStage();
    try {
      socket = SocketHelper.createSocket(address, port, timeout);
    } catch (Exception ex) {
      Logger.getLogger("ag.device.ip").debug("Exception while preparing socket for TCP service at " + address + " : " + port, ex);
      result.addErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
    return socket;
  }

  public TcpSendingStage send(Socket socket, Data data, StagedResult result) {
    TcpSendingStage sendingStage = new TcpSendingStage();
    result.startStage(sendingStage);
    try {
      socket.getOutputStream().write(data.getData());
      socket.getOutputStream().flush();
    } catch (Exception ex) {
      result.addErrorMessage("Send error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
    }
    return sendingStage;
  }

  public TcpReadingStage read(Socket socket, boolean answerExpected, StagedResult result) {
    TcpReadingStage readingStage = new TcpReadingStage();
    result.startStage(readingStage);
    // The reading stage is started first, so it always exists for buildResponseDataTable. Reading
    // is then skipped if any stage so far is not OK.
    if (result.isOk() == false) {
      return readingStage;
    }
    try {
      boolean received = readAnswer(socket, result, readingStage);
      // An empty reply counts as a failure only when data was sent.
      if (!received && answerExpected) {
        readingStage.setFailed();
      }
    } catch (Exception ex) {
      result.addErrorMessage("Read error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));
    }
    return readingStage;
  }

  public boolean readAnswer(Socket socket, StagedResult result, TcpReadingStage readingStage) {
    boolean received = false;
    try {
      // Each read fills up to 50000 chars, and copyOf keeps only the count actually read. For
      // example, a 5-char reply appends exactly those 5 chars, not the stale rest of the buffer.
      char[] buf = new char[SERVICE_DATA_BUFFER_SIZE];
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()), SERVICE_DATA_BUFFER_SIZE);
      // The reader is registered before reading starts, so clean can close it even if a read
      // throws.
      readingStage.setReader(reader);
      while (true) {
        int count = reader.read(buf);
        if (count == -1) {
          break;
        }
        received = true;
        readingStage.addContent(new String(Arrays.copyOf(buf, count)));
      }
    } catch (SocketTimeoutException ex) {
      // a read timeout ends the reply without an error
    } catch (Exception ex) {
      result.addErrorMessage(MessageFormat.format(Lres.get().getString("readError"), ex.getMessage() != null ? ex.getMessage() : ex.toString()));
    }
    return received;
  }

  /**
   * A null argument is ignored, and close failures are logged at debug level and never thrown.
   */
  public void close(Closeable aClosable) {
    if (aClosable == null) {
      return;
    }
    try {
      aClosable.close();
    } catch (Exception ex) {
      Logger.getLogger("ag.device.ip").debug("Failed to clean socket resources for TCP service at " + address + " : " + port, ex);
    }
  }
}
