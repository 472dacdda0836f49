/*
 * Reads mail account settings once from a parameters record and passes them to helpers that open
 * either a connected message store or an SMTP mail session. Both helpers use the same stored port,
 * timeout and credentials, so one instance can serve repeated connections to different addresses.
 */
package com.renretec.linkserver.plugin.device.ip.email;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.plugin.device.ip.email.smtp.SmtpDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

public class EmailParameters {

    private String username;

    private String password;

    private long timeout;

    private Integer port;

    /**
     * Fields are read by name, so the record must carry userName, password, timeout and port; each
     * value is copied once and later changes to the record are not seen.
     */
    public EmailParameters(DataRecord parametersDataRecord) {

	username = parametersDataRecord.getString("userName");

	password = parametersDataRecord.getString("password");

	timeout = parametersDataRecord.getLong("timeout");

	port = parametersDataRecord.getInt("port");
    }

    /**
     * The protocol argument picks the store type; the returned store is already connected and the
     * caller must close it.
     */
    public Store getAndConnectToStore(String address, String protocol)
	    throws MessagingException {

	return TCPServiceHelper.connectStore(address, protocol, port, timeout,
		username, password);

    }

    public String getUserName() {

	return username;
    }

    /**
     * Session.getInstance builds a new session on each call, from properties and an authenticator
     * prepared with the stored port, timeout and credentials.
     */
    public Session getSession(String address) {

	Properties props = SmtpDiscoverableService.prepareProperties(address,
		port, timeout);

	Authenticator auth = SmtpDiscoverableService.prepareAuthenticator(
		props, username, password);

	return Session.getInstance(props, auth);
    }
}
