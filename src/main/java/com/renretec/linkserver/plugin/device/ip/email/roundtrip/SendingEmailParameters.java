package com.renretec.linkserver.plugin.device.ip.email.roundtrip;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.ip.email.EmailParameters;

/**
 * Parameters for sending the round-trip message: sender and recipient from the round-trip
 * settings, the SMTP session from the SMTP settings.
 */
public class SendingEmailParameters extends EmailParameters {

    private String sender;

    private String recipient;

    public SendingEmailParameters(DataRecord emailSettings, DataRecord smtpSettings) {

	super(smtpSettings);

	sender = emailSettings.getString(EmailRoundtripServiceDefinition.VF_SETTINGS_SENDER);

	recipient = emailSettings.getString(EmailRoundtripServiceDefinition.VF_SETTINGS_RECIPIENT);
    }

    public String getSender() {

	return sender;
    }

    public String getRecipient() {

	return recipient;
    }
}
