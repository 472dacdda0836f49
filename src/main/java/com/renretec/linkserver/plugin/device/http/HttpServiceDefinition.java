/*
 * Builds the table formats and variable definitions for an HTTP service, and creates service and
 * discovery objects from them. A static block fills a short format (port, path, request type, post
 * data), which discovery settings use. It then clones that format into the single-record settings
 * format and adds the enabled flag first, followed by authorization, header, agent and timeout
 * fields. It also binds each field's enabled property to expressions over those values. Each
 * instance holds a settings variable name and an isAlone flag: createService hands the flag to
 * HttpService, and createSettingsVariableDefinition wraps the full format under that name.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpServiceDefinition extends AbstractServiceDefinition{

  public static final String SERVICE_ID = "http";
  
  /**
   * Looked up once from Lres at class load, using the service id as the key.
   */
  public static final String SERVICE_DESCRIPTION = Lres.get().getString(SERVICE_ID);
  
  public static final String V_HTTP = "http";
  
  public static final String VF_CONNECTION_PROPERTIES_ENABLED = "enabled";

  /**
   * Full settings format; it is not final, and it stays null until the static block below assigns
   * it a clone of the short format.
   */
  public static TableFormat VFT_CONNECTION_PROPERTIES;
  /**
   * Allows from one record up to Integer.MAX_VALUE records and holds only the four fields added
   * before the clone; the discovery methods below return and instantiate it.
   */
  public static TableFormat VFT_CONNECTION_PROPERTIES_SHORT = new TableFormat(1, Integer.MAX_VALUE);

  public static final String VF_HTTP_SETTINGS_URL = "url";
  public static final String VF_HTTP_SETTINGS_PORT = "port";
  public static final String VF_HTTP_SETTINGS_REQUEST_TYPE = "requestType";
  public static final String VF_HTTP_SETTINGS_POST_DATA = "postData";
  public static final String VF_HTTP_SETTINGS_USER_NAME = "userName";
  public static final String VF_HTTP_SETTINGS_PASSWORD = "password";
  public static final String VF_HTTP_SETTINGS_ADDITIONAL_HEADERS = "additionalHeaders";
  public static final String VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION = "enableAuthorization";
  public static final String VF_HTTP_SETTINGS_TIMEOUT = "timeout";
    
  /**
   * Not final, but the timeout field format reads it only once in the static block, so changing it
   * later leaves that format's default as it was.
   */
  public static int DEFAULT_HTTP_TIMEOUT = 10000;
  public static final String DEFAULT_HTTP_AGENT = "Mozilla/4.0 (compatible; MSIE 4.01)";
  public static final String DEFAULT_HTTP_PATH = "/";
  public static final String VF_HTTP_SETTINGS_AGENT = "agent";
  
  public static final String POST_REQUEST = "POST";
  public static final String GET_REQUEST = "GET";
  
  /**
   * Default of the port field; port values must also pass ValidatorHelper.PORT_VALIDATOR.
   */
  public static final int HTTP_PORT = 80;
  
  static {
    // Each FieldFormat.create string packs the field name, a type tag, a localized description
    // and, where present, one of the DEFAULT_ constants, GET_REQUEST or HTTP_PORT.
    FieldFormat pathField = FieldFormat.create("<" + VF_HTTP_SETTINGS_URL + "><S><D=" + Lres.get().getString("url") + "><A=" + DEFAULT_HTTP_PATH + ">");
    FieldFormat requestTypeF = FieldFormat.create("<" + VF_HTTP_SETTINGS_REQUEST_TYPE + "><S><D=" + Lres.get().getString("requestType") + "><A=" + GET_REQUEST + ">");
    requestTypeF.setSelectionValues(getHttpRequestTypeSelectionValues());
    FieldFormat enableAuthorizationF = FieldFormat.create("<" + VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + "><B><D=" + Lres.get().getString("enableAuthorization") + "><A=0>");
    FieldFormat userNameF = FieldFormat.create("<" + VF_HTTP_SETTINGS_USER_NAME + "><S><D=" + Cres.get().getString("username") + ">");
    FieldFormat passwordF = FieldFormat.create("<" + VF_HTTP_SETTINGS_PASSWORD + "><S><D=" + Cres.get().getString("password") + "><E=password" + ">");
    FieldFormat additionalHeadersF = FieldFormat.create("<" + VF_HTTP_SETTINGS_ADDITIONAL_HEADERS + "><S><D=" + Lres.get().getString("additionalHeaders") + "><F=N>");
    additionalHeadersF.setEditor("textarea");
    // The agent field offers the fixed list built below, names DEFAULT_HTTP_AGENT in its format
    // string and is marked as having extendable selection values.
    FieldFormat agentF = FieldFormat.create("<" + VF_HTTP_SETTINGS_AGENT + "><S><D=" + Lres.get().getString(VF_HTTP_SETTINGS_AGENT) + "><F=N><A="+ DEFAULT_HTTP_AGENT + ">");
    agentF.setSelectionValues(getHTTPAgentSelectionValues());
    agentF.setExtendableSelectionValues(true);
    FieldFormat httpTimeoutF = CommonFieldFormat.timeout(VF_HTTP_SETTINGS_TIMEOUT, Cres.get().getString("timeout"), DEFAULT_HTTP_TIMEOUT, CommonFieldFormat.MIN_TIMEOUT_MILLIS);
    FieldFormat httpPortF = FieldFormat.create("<" + VF_HTTP_SETTINGS_PORT + "><I><D=" + Cres.get().getString("port") + "><A=" + HTTP_PORT + ">");
    httpPortF.addValidator(ValidatorHelper.PORT_VALIDATOR);
    
    // Only these four fields go into the short format; every field added after the clone below is
    // added on VFT_CONNECTION_PROPERTIES.
    VFT_CONNECTION_PROPERTIES_SHORT.addField(httpPortF); 
    VFT_CONNECTION_PROPERTIES_SHORT.addField(pathField);
    VFT_CONNECTION_PROPERTIES_SHORT.addField(requestTypeF);
    VFT_CONNECTION_PROPERTIES_SHORT.addField(FieldFormat.create("<" + VF_HTTP_SETTINGS_POST_DATA + "><S><D=" + Lres.get().getString("postData") + "><F=N>").setEditor(
        "textarea"));
    
    VFT_CONNECTION_PROPERTIES = VFT_CONNECTION_PROPERTIES_SHORT.clone();
    // The settings variable holds exactly one record, unlike the short format's range of 1 to
    // Integer.MAX_VALUE.
    VFT_CONNECTION_PROPERTIES.setMaxRecords(1);
    // Index 0 puts the enabled flag ahead of the port field, so it is the first field of the full
    // format.
    VFT_CONNECTION_PROPERTIES.addField(CommonFieldFormat.enabled(VF_CONNECTION_PROPERTIES_ENABLED, Cres.get().getString("enabled"), false), 0);
    VFT_CONNECTION_PROPERTIES.addField(enableAuthorizationF); 
    VFT_CONNECTION_PROPERTIES.addField(userNameF);
    VFT_CONNECTION_PROPERTIES.addField(passwordF);
    VFT_CONNECTION_PROPERTIES.addField(additionalHeadersF);
    VFT_CONNECTION_PROPERTIES.addField(agentF);
    VFT_CONNECTION_PROPERTIES.addField(httpTimeoutF);
    
    // Each binding targets "field#enabled" with the expression "{enabled}", so these fields follow
    // the service's enabled flag.
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_URL + '#' + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_PORT + '#' + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_REQUEST_TYPE + '#' + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + '#' + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_ADDITIONAL_HEADERS + '#' + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_AGENT + '#' + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_TIMEOUT + '#' + VF_CONNECTION_PROPERTIES_ENABLED, "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}");

    // Post data needs both conditions: with requestType "POST" and enabled true the expression is
    // true, while "GET" with enabled true makes it false.
    String exp1 = "{" + VF_HTTP_SETTINGS_REQUEST_TYPE + "}==\"" + POST_REQUEST + "\"&&" + "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_POST_DATA + '#' + VF_CONNECTION_PROPERTIES_ENABLED, exp1);
    
    // User name and password get the same condition, so both follow enableAuthorization together
    // with enabled.
    String exp2 = "{" + VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + "}&&" + "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_USER_NAME + '#' + VF_CONNECTION_PROPERTIES_ENABLED, exp2);

    String exp3 = "{" + VF_HTTP_SETTINGS_ENABLE_AUTHORIZATION + "}&&" + "{" + VF_CONNECTION_PROPERTIES_ENABLED + "}";
    VFT_CONNECTION_PROPERTIES.addBinding(VF_HTTP_SETTINGS_PASSWORD + '#' + VF_CONNECTION_PROPERTIES_ENABLED, exp3);
    
  }
  
  /**
   * Passed unchanged to every HttpService this definition creates.
   */
  private final boolean isAlone;
  
  private final String settingsVariableName;
  
  /**
   * settingsVariableName chooses which device variable holds the full settings; the tests use
   * "connectionProperties" and "httpSettings".
   */
  public HttpServiceDefinition(String settingsVariableName, boolean isAlone) {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
    this.settingsVariableName = settingsVariableName;
    this.isAlone = isAlone;
  }

  @Override
  public HttpService createService(DeviceContext deviceContext) {
    return new HttpService(deviceContext, this, isAlone);
  }

  
  public VariableDefinition createSettingsVariableDefinition() {
    // Uses the full format under the per-instance name, with the localized "httpServerSettings"
    // description and the "access" group; writing requires manager permissions.
    VariableDefinition vd = new VariableDefinition(getSettingsVariableName(), VFT_CONNECTION_PROPERTIES, true, true, Lres.get().getString("httpServerSettings"), "access");
    vd.setHelpId("ls_drivers_http");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }
  
  /**
   * The single entry is keyed by V_HTTP, the same name getResultVariableName returns.
   */
  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
    // one year and ten minutes, in milliseconds
    return Collections.singletonMap(V_HTTP, new SettingSynchronizationOptions(31536000000L, 600000L, true));
  }
  
  /**
   * A HashMap, so the two entries have no fixed order; each key equals its label.
   */
  private static Map getHttpRequestTypeSelectionValues() {
    Map<String, String> map = new HashMap<String, String>();
    map.put("GET", "GET");
    map.put("POST", "POST");
    
    return map;
  }
    
  /**
   * A LinkedHashMap keeps the entries in insertion order; keys and labels are the same strings,
   * and the second entry equals DEFAULT_HTTP_AGENT.
   */
  private static Map getHTTPAgentSelectionValues() {
    Map map = new LinkedHashMap();
    map.put("Mozilla/3.01 (compatible;)", "Mozilla/3.01 (compatible;)");
    map.put("Mozilla/4.0 (compatible; MSIE 4.01)", "Mozilla/4.0 (compatible; MSIE 4.01)");
    map.put("Mozilla/4.0 (compatible; MSIE 5.01)", "Mozilla/4.0 (compatible; MSIE 5.01)");
    map.put("Mozilla/4.0 (compatible; MSIE 6.0)", "Mozilla/4.0 (compatible; MSIE 6.0)");
    map.put("Mozilla/5.0 Netscape6/6.01", "Mozilla/5.0 Netscape6/6.01");
    map.put("MSProxy/2.0", "MSProxy/2.0");
    map.put("Go!Zilla 3.5 (www.gozilla.com)", "Go!Zilla 3.5 (www.gozilla.com)");
    map.put("FlashGet", "FlashGet");
    map.put("Opera/5.12", "Opera/5.12");
    map.put("Teleport Pro/1.29", "Teleport Pro/1.29");
    
    return map;
  }

  /**
   * Returns an anonymous definition whose createServiceInstance builds an HttpDiscoverableService
   * from that definition's connection options; the settings table comes from the inherited
   * getOrCreateDefaultDiscoverySetttingsTable.
   */
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
    return new DiscoverableServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, 
        getOrCreateDefaultDiscoverySetttingsTable(discoveryProvider), 1000, 1, false) {
      public DiscoverableService createServiceInstance()
      {
        return new HttpDiscoverableService(getConnectionOptions());
      }
    };
  }

  public String getSettingsVariableName() {
    return settingsVariableName;
  }

  /**
   * A new one-record table in the short format, so discovery settings carry only port, path,
   * request type and post data.
   */
  public DataTable createDefaultDiscoverySettingsTable() {
    return new DataTable(VFT_CONNECTION_PROPERTIES_SHORT, 1);
  }

  public String getDefaultDiscoverySettingsVariableDescription() {
    return Lres.get().getString("httpServerSettings");
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return VFT_CONNECTION_PROPERTIES_SHORT;
  }

  public String getDefaultDiscoverySettingsVariableName() {
    return "htppDiscoverySettings";
  }

  public String getResultVariableName() {
    return V_HTTP;
  }

}
