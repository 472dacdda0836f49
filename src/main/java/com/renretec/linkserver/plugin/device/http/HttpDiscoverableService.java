/*
 * Probes an address for an HTTP server during discovery by sending one request for the root path,
 * and reports the connection properties when a non-empty reply comes back. executeAction also
 * works as a general helper: it connects a fresh HttpCommunicator, runs the given action and
 * always disconnects, turning connection failures into an error result.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class HttpDiscoverableService extends MultiSettingsDiscoverableService
{
  public static final String HTTP_VERSION_EXPRESSION = "HTTP/\\d.\\d"; 
  public static Pattern HTTP_VERSION_REGEX = Pattern.compile(HTTP_VERSION_EXPRESSION);
  
  public static final String VF_HTTP_RESULT_HEADERS = "headers";
  public static final String VF_HTTP_RESULT_REPLY_CODE = "replyCode";
  
  public HttpDiscoverableService(DataTable aConnectionProperties)
  {
    super(aConnectionProperties);
  }
  
  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition,
      String anAddress, long aDiscoveryTimeout, int aTriesCount, DataRecord aConnectionProperties)
  {
    // A discovery timeout of zero or less falls back to the timeout stored in the connection
    // properties.
    long timeout = aDiscoveryTimeout <= 0 ? aConnectionProperties.getLong("timeout") : aDiscoveryTimeout;
    int port = aConnectionProperties.getInt("port");
    
    String requestType = aConnectionProperties.getString("requestType");
    String postData = aConnectionProperties.getString("postData");
    
    HttpMonitoringResult result = executeAction(new SendHttpRequestAndGetReply(anAddress, "/", requestType, postData, "Mozilla/4.0 (compatible; MSIE 4.01)", null) , anAddress, port, timeout);
    // Any non-empty reply counts as success whatever its status code, e.g. a 404 still returns the
    // properties; otherwise the result is null.
    return result.isSuccess() ? Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, aConnectionProperties)) : null;
  }

  public HttpMonitoringResult executeAction(HttpMonitoringAction anHttpRequestAction, String anAddress, int aPort, long aTimeout)
  {
    HttpCommunicator monitor = new HttpCommunicator(anAddress, aPort, aTimeout, "ag.device.discovery");
   
    try
    {
      monitor.connect();
      
      return anHttpRequestAction.doWith(monitor);
    }
    catch (HttpException ex)
    {
      // Only connect throws HttpException here; doWith reports its own failures inside the result.
      return new HttpMonitoringResult(Lres.get().getString("httpErrorUnableToConnect"), ex);
    }
    finally
    {
      monitor.disconnect();
    }
  }
}
