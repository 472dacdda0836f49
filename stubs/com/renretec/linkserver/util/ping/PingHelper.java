// Stand-in for the host server's ping helper: ICMP echo through the JDK (raw ICMP when the process may open one) and the statistics of a window of requests.
package com.renretec.linkserver.util.ping;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PingHelper {
  public static final TableFormat VFT_PING = new TableFormat(1, 1);
  public static final TableFormat VFT_PING_SETTINGS = new TableFormat(1, 1);
  public static final TableFormat VFT_PING_SETTINGS_SHORT = new TableFormat(1, 1);

  private static final AtomicInteger PROCESS_IDS = new AtomicInteger((int) (System.nanoTime() & 0x7FFF));

  static {
    VFT_PING.addField(FieldFormat.create("successful", 'B', "Successful"));
    VFT_PING.addField(FieldFormat.create("requests", 'I', "Requests"));
    VFT_PING.addField(FieldFormat.create("replies", 'I', "Replies"));
    VFT_PING.addField(FieldFormat.create("loss", 'I', "Loss, %"));
    VFT_PING.addField(FieldFormat.create("minTime", 'L', "Minimum time, ms").setNullable(true));
    VFT_PING.addField(FieldFormat.create("avgTime", 'L', "Average time, ms").setNullable(true));
    VFT_PING.addField(FieldFormat.create("maxTime", 'L', "Maximum time, ms").setNullable(true));
    VFT_PING.addField(FieldFormat.create("error", 'S', "Error").setNullable(true));

    VFT_PING_SETTINGS.addField(FieldFormat.create("enabled", 'B', "Enabled", false));
    VFT_PING_SETTINGS.addField(FieldFormat.create("requestCount", 'I', "Requests in the statistics window", 5).addValidator(new LimitsValidator(1, 1000)));
    VFT_PING_SETTINGS.addField(FieldFormat.create("timeout", 'L', "Timeout, ms", 1000L).addValidator(new LimitsValidator(1L, (long) Integer.MAX_VALUE)));
    VFT_PING_SETTINGS.addField(FieldFormat.create("packetDataSize", 'I', "Packet data size", 64).addValidator(new LimitsValidator(0, 65500)));
    VFT_PING_SETTINGS.addField(FieldFormat.create("offlineCriterion", 'I', "Offline from this loss in the window, %", 100).addValidator(new LimitsValidator(1, 100)));

    VFT_PING_SETTINGS_SHORT.addField(FieldFormat.create("packetDataSize", 'I', "Packet data size", 64));
  }

  public static int getNewProcessID() {
    return PROCESS_IDS.incrementAndGet() & 0xFFFF;
  }

  public static InetAddress getLocalHostAddress() throws UnknownHostException {
    return InetAddress.getLocalHost();
  }

  /**
   * Sends one echo request and waits up to the timeout for the reply. The JDK chooses the
   * identifier and the payload, so id and size are not used on the wire.
   */
  public static PingRequest pingHost(String address, long timeout, int id, int size) throws DeviceException {
    long start = System.nanoTime();
    try {
      InetAddress ia = InetAddress.getByName(address);
      if(ia.isReachable((int) Math.min(timeout, Integer.MAX_VALUE))) {
        return new PingRequest(true, (System.nanoTime() - start) / 1000000, null);
      }
      return new PingRequest(false, null, new SocketTimeoutException("No reply from " + address + " in " + timeout + " ms"));
    } catch(IOException ex) {
      return new PingRequest(false, null, ex);
    }
  }

  /**
   * The statistics of the window. The host counts as offline when the lost requests reach the
   * offline criterion, in percent of the window.
   */
  public static PingInfo handlePingRequests(List<PingRequest> requests, int offlineCriterion) {
    PingInfo info = new PingInfo();
    long sum = 0;
    for(PingRequest request : requests) {
      if(request.isSuccess()) {
        long time = request.getTime();
        info.setReplies(info.getReplies() + 1);
        sum += time;
        info.setMinTime(info.getMinTime() == null ? time : Math.min(info.getMinTime(), time));
        info.setMaxTime(info.getMaxTime() == null ? time : Math.max(info.getMaxTime(), time));
      } else if(request.getException() != null) {
        info.setError(request.getException().getMessage() != null ? request.getException().getMessage() : request.getException().toString());
      }
    }
    info.setRequests(requests.size());
    info.setLoss(requests.isEmpty() ? 100 : (requests.size() - info.getReplies()) * 100 / requests.size());
    info.setAvgTime(info.getReplies() > 0 ? sum / info.getReplies() : null);
    info.setSuccessful(!requests.isEmpty() && info.getLoss() < offlineCriterion);
    return info;
  }
}
