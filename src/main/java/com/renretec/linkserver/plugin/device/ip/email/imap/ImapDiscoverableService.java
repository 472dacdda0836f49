/*
 * Probes an address for a mail service and reads an IMAP folder, using connection settings held by
 * the parent class. Discovery opens a plain TCP socket and checks whether a generic service
 * answers. A variable read connects a store and opens the configured folder read-only. It then
 * returns a one-record table in the shared folder format, with the message count and the total
 * size. Every failure is turned into an error table that names the stage that failed, instead of
 * being thrown.
 */
package com.renretec.linkserver.plugin.device.ip.email.imap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.email.EmailHelper;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;

import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

import org.apache.log4j.Logger;

public class ImapDiscoverableService extends MultiSettingsDiscoverableService
{

	public ImapDiscoverableService(DataTable connectionProperties)
	{
		super(connectionProperties);
	}

	/**
	 * Returns a one-item list holding these connection properties when the service answers on the
	 * configured port. On refusal, or on any exception while connecting, it returns null.
	 */
	public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(
			DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long discoveryTimeout,
			int triesCount, DataRecord connectionProperties)
	{
		Socket socket = null;

		int port = connectionProperties.getInt("port");

		// A positive discoveryTimeout overrides the stored timeout; zero or a negative value falls
		// back to it. For example, 0 with a stored value of 5000 gives 5000.
		long timeout = discoveryTimeout <= 0 ? connectionProperties
				.getLong("timeout") : discoveryTimeout;

		try
		{
			socket = SocketHelper.createSocket(address, port, timeout);

			if (TCPServiceHelper.isGenericServiceOpen(socket))
			{
				return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition,
						connectionProperties));
			} else
				return null;
		} catch (Exception ex)
		{
			return null;
		} finally
		{
			// Runs after each return, and also after a failed socket creation, when socket is
			// still null.
			disconnectSocket(socket, address, port, "IMAP");
		}
	}

	/**
	 * Works in three stages: read the settings, connect, then read the folder. Each stage has its
	 * own catch, so the error text tells which stage failed.
	 */
	public DataTable readImapVariableValue(String address)
	{
		String folderName = null;
		String username = null;
		String password = null;
		Boolean recent = null;

		int port;
		long timeout;

		try
		{
			DataRecord connectionProperties = this.getConnectionProperties()
					.rec();

			port = connectionProperties.getInt("port");

			timeout = connectionProperties
					.getLong("timeout");

			username = connectionProperties
					.getString("userName");

			password = connectionProperties
					.getString("password");

			recent = connectionProperties
					.getBoolean("recent");

			folderName = connectionProperties.getString("folder");

			// A missing or empty folder name falls back to INBOX.
			if (folderName == null || folderName.isEmpty())
				folderName = "INBOX";

		} catch (Exception ex)
		{
			return error("Error reading properties", ex);
		}

		int messageCount = 0;
		long size = 0;

		Store store = null;
		try
		{
			store = TCPServiceHelper.connectStore(address,
					"imap", port, timeout, username, password);
		} catch (Exception ex)
		{
			return error("Error connecting IMAP server", ex);
		}

		try
		{
			Folder folder = store.getFolder(folderName);
			folder.open(Folder.READ_ONLY);

			// When recent is set, only the count of new messages is reported, but the size below
			// still sums every message in the folder.
			if (recent == true)
			{
				messageCount = folder.getNewMessageCount();
			} else
			{
				messageCount = folder.getMessageCount();
			}
			// For example, three messages of 100, 250 and 4000 bytes give a size of 4350.
			Message[] messages = folder.getMessages();

			if (messages != null)
			{
				for (Message message : messages)
				{
					size += message.getSize();
				}
			}

			// Passing false closes the folder without expunging, which matches the read-only open.
			folder.close(false);
			store.close();

		} catch (Exception ex)
		{
			return error("Error reading IMAP server variable", ex);
		} finally
		{
			// After a failed read the store is still connected; closing it also closes an open
			// folder.
			try
			{
				store.close();
			} catch (MessagingException ex)
			{
				Logger.getLogger("ag.device.ip").debug("Error closing IMAP store: " + ex.getMessage(), ex);
			}
		}

		// Reached only when every stage succeeded, since each catch returns an error table.
		return success(messageCount, size);
	}

	/**
	 * Sets the count, the size and successful=true on a fresh record, and leaves the error field
	 * unset.
	 */
	private DataTable success(int messageCount, long size)
	{
		DataRecord dr = getResultRecord();

		dr.setValue(EmailHelper.VF_MAIL_FOLDER_MESSAGES, messageCount);
		dr.setValue(EmailHelper.VF_MAIL_FOLDER_MESSAGES_SIZE, size);
		dr.setValue("successful", true);

		return dr.getTable();
	}

	/**
	 * The stored text joins the stage text and the cause's message, for example "Error connecting
	 * IMAP server: " followed by the exception message.
	 */
	private DataTable error(String message, Exception exception)
	{
		DataRecord dr = getResultRecord();

		dr.setValue("successful", false);
		dr.setValue("error", message + ": "
				+ exception.getMessage());

		return dr.getTable();

	}

	/**
	 * Each call builds a new table, so results from different reads never share a record.
	 */
	private DataRecord getResultRecord()
	{
		DataTable dt = new DataTable(EmailHelper.VFT_MAIL_FOLDER_INFO);
		return dt.addRecord();
	}
}
