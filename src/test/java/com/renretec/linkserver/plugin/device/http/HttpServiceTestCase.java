/*
 * Test base class that prepares a device context and an HTTP service for each test. setUp calls
 * setupEnvironment, which sets up the device context with the context manager before the
 * subclass's definition creates the service. enableService then turns on the enabled flag in the
 * settings variable. The helpers below change one field of a variable by reading it, editing it
 * and writing it back.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import org.junit.Before;

/**
 * Fixture: a device context with the IP host driver under a fresh context manager, plus a service
 * built from the subclass's definition and then enabled.
 */
public abstract class HttpServiceTestCase extends ServerTestCase {

  protected DefaultDeviceContext deviceContext;
  protected DefaultContextManager contextManager;
  
  protected HttpService service;
  protected HttpServiceDefinition serviceDefinition;
  
  protected abstract HttpServiceDefinition createServiceDefinition();
  
  public HttpServiceTestCase() {
    super(SetupType.NORMAL);
  }
  
  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    setupEnvironment();
  }
  
  protected void setupEnvironment() throws ContextException {
    // An anonymous user context whose getUser returns a new User on every call.
    UserContext userContext = new UserContext("admin") {
      
      public User getUser() {
        return new User();
      }
    };
    deviceContext = new DefaultDeviceContext(new IpHostDeviceDriver(), userContext, "deviceContext");
    BaseServerContext root = new BaseServerContext("");
    contextManager = new DefaultContextManager(root, true);
    deviceContext.setup(contextManager);
    serviceDefinition = createServiceDefinition();
    service = serviceDefinition.createService(deviceContext);
    enableService();
  }

  protected void enableService() throws ContextException {
    // Adds the settings variable definition only when the device context does not already define
    // that name, so an existing definition is kept.
    if(deviceContext.getVariableDefinition(serviceDefinition.getSettingsVariableName()) == null){
      deviceContext.addVariableDefinition(serviceDefinition.createSettingsVariableDefinition());
    }
    DataTable serviceSettings = deviceContext.getVariable(serviceDefinition.getSettingsVariableName(), contextManager.getCallerController());
    // Turns on the first field of the full format, the flag that the other fields' bindings depend
    // on.
    serviceSettings.rec().setValue(HttpServiceDefinition.VF_CONNECTION_PROPERTIES_ENABLED, true);
    deviceContext.setVariable(serviceDefinition.getSettingsVariableName(), contextManager.getCallerController(), serviceSettings);
  }
  
  protected void setAddress(String address) throws ContextException {
    // Always edits the "connectionProperties" variable, whatever settings name the definition
    // uses; setPath uses the definition's own name.
    changeVariable("connectionProperties", "address", address);
  }
  
  protected void setPath(String value) throws ContextException {
    changeVariable(serviceDefinition.getSettingsVariableName(), HttpServiceDefinition.VF_HTTP_SETTINGS_URL, value);
  }
  
  protected void changeVariable(String variableName, String fieldName, Object value) throws ContextException {
    DataTable settings = deviceContext.getVariable(variableName, contextManager.getCallerController());
    settings.rec().setValue(fieldName, value);
    deviceContext.setVariable(variableName, contextManager.getCallerController(), settings);
  }
  
}
