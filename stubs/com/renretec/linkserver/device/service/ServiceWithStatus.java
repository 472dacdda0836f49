// Stand-in for the host server's service that may also stand alone as a device of its own, with a status of its errors.
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ServiceWithStatus extends SimpleService {
  private final boolean alone;
  protected Status newStatus = new Status();

  /**
   * The errors reported in one synchronization.
   */
  public static class Status {
    private final List<String> errors = new LinkedList<String>();

    public synchronized void reportError(String message) {
      errors.add(message);
    }

    public synchronized List<String> getErrors() {
      return new LinkedList<String>(errors);
    }
  }

  public ServiceWithStatus(DeviceContext deviceContext, ServiceDefinition definition, boolean alone) {
    super(deviceContext, definition);
    this.alone = alone;
  }

  public boolean isAlone() {
    return alone;
  }

  public abstract void innerStartSynchronization();

  public abstract void innerFinishSynchronization();

  public abstract void connect() throws DeviceException;

  protected abstract String getLog();

  @Override
  public void startSynchronization() throws DeviceException {
    newStatus = new Status();
    innerStartSynchronization();
  }

  /**
   * The service is online when the synchronization reported no error.
   */
  @Override
  public void finishSynchronization() throws DeviceException {
    innerFinishSynchronization();
    List<String> errors = newStatus.getErrors();
    if(errors.isEmpty()) {
      finishOutage();
    } else {
      startOutage(String.join("; ", errors));
    }
  }

  /**
   * A standalone service fails with the message; otherwise it is logged and the caller goes on.
   */
  protected void handleException(String message, Exception ex) throws DisconnectionException {
    if(alone) {
      throw new DisconnectionException(message, ex);
    }
    Logger.getLogger(getLog()).warn(message, ex);
    newStatus.reportError(message);
  }
}
