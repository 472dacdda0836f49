/*
 * Publishes a "radius" result variable on a device whose value reports whether a RADIUS PAP login
 * to the device address is accepted, and drives the device outage state from it. readVariableValue
 * calls execute, which reads the address from connectionProperties and the timeout from
 * radiusSettings. execute then calls radiusConnect, which reads port, credentials and secret from
 * radiusSettings again, builds a client, sends one Access-Request and closes the client. execute
 * turns every Exception into a one-record result with successful false and an error naming the
 * stage reached. The naming expression shows the localised ok text when error is null, and the
 * error otherwise.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusResponse;

import org.apache.log4j.Logger;

public class RadiusService extends SimpleService
{
  /**
   * Shared by all instances. Its fields "successful" and "error" are added in the static block
   * below.
   */
  public static TableFormat VFT_RESULT = new TableFormat(1, 1);

  static
  {
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
    // The expression yields the quoted ok text when error is null and the error text otherwise.
    VFT_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
  }

  public static TableFormat VFT_RESULT_DETAILS;

  public RadiusService(DeviceContext deviceContext, ServiceDefinition serviceDefinition)
  {
    super(deviceContext, serviceDefinition);
  }

  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException
  {
    // A disabled service publishes no variables.
    if (!isEnabled())
      return Collections.emptyList();

    VariableDefinition vd = new VariableDefinition("radius", VFT_RESULT, true, false, Lres.get().getString("radius"), "remote");
    vd.setHelpId("ls_drivers_ip_host_radius_results");

    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    // Only the "radius" variable is served; other names yield null.
    if (!vd.getName().equals("radius"))
      return null;

    // execute catches Exception itself, so a failed check returns a table here rather than an
    // exception.
    DataTable dt = execute(getDeviceContext());

    // On failure, the error text built in execute becomes the outage reason.
    if (dt.rec().getBoolean("successful"))
      finishOutage();
    else
      startOutage(dt.rec().getString("error"));

    return dt;
  }

  public DataTable execute(DeviceContext deviceContext)
  {
    DataTable dt = new DataTable(VFT_RESULT);
    DataRecord rec = dt.addRecord();
    // Starts as unsuccessful, so only a run that reaches the end reports success.
    rec.setValue("successful", false);

    // Holds the last step begun, for the error message. Example: if reading radiusSettings fails,
    // error reads "<radiusStageError> getting parameters: <message>".
    String stage = "";
    try
    {
      stage = "getting parameters";
      String address = deviceContext.getVariable("connectionProperties", LinkServer.getCallerController()).rec().getString("address");
      DataTable settings = deviceContext.getVariable("radiusSettings", LinkServer.getCallerController());
      long timeout = settings.rec().getLong("timeout");

      stage = "connecting";
      Logger.getLogger("ag.device.ip").debug("Connecting Radius @ " + address);

      // A false result (rejection, unknown host or socket error) becomes an IOException, so the
      // error reads "... connecting: Unable to connect".
      if (!radiusConnect(address, timeout))
        throw new IOException("Unable to connect");

      stage = "disconnecting";

      radiusDisconnect();

      rec.setValue("successful", true);

      Logger.getLogger("ag.device.ip").debug("Finished");
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.ip").error("Exception while monitoring Radius", ex);
      rec.setValue("successful", false);
      // The stage and the exception message are joined after the localised prefix.
      rec.setValue("error", Lres.get().getString("radiusStageError") + " " + stage + ": " + ex.getMessage());
    }

    return dt;
  }

  public boolean radiusConnect(String address, long timeout) throws ContextException
  {
    RadiusClient radiusClient;
    RadiusResponse reply;
    // Reads radiusSettings a second time, independently of the read in execute.
    DataTable connectionProperties = getDeviceContext().getVariable("radiusSettings", LinkServer.getCallerController());
    int port = connectionProperties.rec().getInt("authenticationPort");
    String userName = connectionProperties.rec().getString("userName");
    String password = connectionProperties.rec().getString("password");
    String secret = connectionProperties.rec().getString("radiusSecret");

    try
    {
      // Milliseconds are truncated to whole seconds: 1999 becomes 1. At least 1, since 0 would
      // wait for ever: 500 becomes 1.
      radiusClient = new RadiusClient(InetAddress.getByName(address), secret, port, -1, Math.max(1, (int) (timeout / 1000)));
    }
    catch (UnknownHostException ex)
    {
      return false;
    }
    catch (IOException ex)
    {
      return false;
    }

    AccessRequest request = new AccessRequest(radiusClient);
    request.addAttribute(new Attr_UserName(userName));
    request.addAttribute(new Attr_UserPassword(password));

    reply = null;

    try
    {
      // The third argument is the jradius retry count.
      reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device.ip").debug("Exception while radius-authenticating at " + address);
      return false;
    }
    finally
    {
      radiusClient.close();
    }

    // Exact class comparison: only an Access-Accept reply counts as a successful login.
    if (reply.getClass() == AccessAccept.class)
      return true;
    else
      return false;
  }

  public boolean radiusDisconnect()
  {
    // By the nature of the protocol, no disconnection happens
    // from the server side
    return true;
  }

  public String getEnabledFieldName()
  {
    return "enabled";
  }

  public String getServiceVariableName()
  {
    // The service's settings variable, which holds the enabled flag, timeout, port, credentials
    // and secret.
    return "radiusSettings";
  }
}
