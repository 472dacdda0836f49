/*
 * Declares the e-mail round-trip service: its id and description, the settings table format, the
 * default synchronization timing for the result variable, and a factory that builds an
 * EmailRoundtripService for each device context. The settings variable, writable with manager
 * permissions, holds the retrieval protocol, sender, recipient and an enabled flag. The service
 * reads the protocol from it to choose between the IMAP and POP3 settings. Discovery is not
 * offered: the discoverable definition and the discovery getters return null, and the default
 * discovery table throws.
 */
package com.renretec.linkserver.plugin.device.ip.email.roundtrip;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.imap.ImapServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.email.pop3.Pop3ServiceDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.internal.compiler.problem.ShouldNotImplement;

public class EmailRoundtripServiceDefinition extends AbstractServiceDefinition {
  
  public static final String SERVICE_ID = "emailRoundtrip";
  public static final String SERVICE_DESCRIPTION = Lres.get().getString("emailRoundTrip");
  
  public static final String V_EMAIL_ROUNDTRIP = "emailRoundTrip";
  public static final String V_SETTINGS = "emailSettings";

  /**
   * Allows one or more records; the full settings format below is derived from it.
   */
  public static TableFormat VFT_SETTINGS_SHORT = new TableFormat(1, Integer.MAX_VALUE);
  public static TableFormat VFT_SETTINGS;

  public static final String VF_SETTINGS_PROTOCOL = "source";
  public static final String VF_SETTINGS_SENDER = "sendeer";
  public static final String VF_SETTINGS_RECIPIENT = "recipient";

  static {
    // Keys are the stored protocol values, each shown with its protocol service's description.
    HashMap<String, String> selectionValues = new HashMap<String, String>() {{
      put("imap", ImapServiceDefinition.SERVICE_DESCRIPTION);
      put("pop3", Pop3ServiceDefinition.SERVICE_DESCRIPTION);
    }};
    FieldFormat ff = FieldFormat.create(VF_SETTINGS_PROTOCOL, FieldFormat.STRING_FIELD, Lres.get().getString("emailRetrievalProtocol"));
    ff.setSelectionValues(selectionValues);
    VFT_SETTINGS_SHORT.addField(ff);

    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_SENDER, FieldFormat.STRING_FIELD, Lres.get().getString("emailSender")));
    VFT_SETTINGS_SHORT.addField(FieldFormat.create(VF_SETTINGS_RECIPIENT, FieldFormat.STRING_FIELD, Lres.get().getString("emailRecipient")));
    
    // Cloning happens before the enabled field is added, so only the full format carries that
    // field and only the full format is limited to one record. The enabled field goes in at
    // position 0, defaults to false, and its name matches what the service returns as its enabled
    // field name.
    VFT_SETTINGS = VFT_SETTINGS_SHORT.clone();
    VFT_SETTINGS.setMaxRecords(1);
    VFT_SETTINGS.addField(CommonFieldFormat.enabled("enabled", Cres.get().getString("enabled"), false), 0);
  }

  public EmailRoundtripServiceDefinition() {
    super(SERVICE_ID, SERVICE_DESCRIPTION);
  }

  @Override
  public Service createService(DeviceContext context) {
    return new EmailRoundtripService(context, this);
  }

  @Override
  public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
    // Both durations are in milliseconds: 365*24*60*60*1000 is 31,536,000,000, one year, and
    // 30*60*1000 is 1,800,000, thirty minutes. The L suffix makes the final multiplication long,
    // since one year exceeds the int maximum of 2,147,483,647.
    return Collections.singletonMap(V_EMAIL_ROUNDTRIP, new SettingSynchronizationOptions(365 * 24 * 60 * 60 * 1000L, 30 * 60 * 1000L, true));
  }

  @Override
  public VariableDefinition createSettingsVariableDefinition() {
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, VFT_SETTINGS, true, true, Lres.get().getString("emailRoundTripSettings"), "access");
    vd.setHelpId("ls_drivers_ip_host_email_roundtrip_settings");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return vd;
  }

  @Override
  public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
    return null;
  }
  
  @Override
  public String getSettingsVariableName() {
    return V_SETTINGS;
  }

  public DataTable createDefaultDiscoverySettingsTable() {
    // Any call fails with an exception, unlike the other discovery getters below, which return
    // null.
    throw new ShouldNotImplement("Email Roundtrip Service does not have Discovery Settings");
  }

  public String getDefaultDiscoverySettingsVariableDescription() {
    return null;
  }

  public TableFormat getDefaultDiscoverySettingsVariableFormat() {
    return null;
  }

  public String getDefaultDiscoverySettingsVariableName() {
    return null;
  }
  
  public String getResultVariableName() {
    return V_EMAIL_ROUNDTRIP;
  }
}
