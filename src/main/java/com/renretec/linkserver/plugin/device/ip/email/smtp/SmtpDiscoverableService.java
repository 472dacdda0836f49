/*
 * Checks whether a host runs an SMTP server, in two ways. For discovery,
 * checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise opens a raw socket, sends a HELO
 * line and accepts the host only on a 250 reply, returning the given record as the single result
 * or null on any failure. For monitoring, readSmtpVariableValue builds JavaMail properties and an
 * optional authenticator from the stored settings, connects and closes a transport, and reports
 * the outcome in a one-record table. The static overloads build the same configuration from
 * explicit values.
 */
package com.renretec.linkserver.plugin.device.ip.email.smtp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.util.SocketHelper;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.services.TCPServiceHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;

public class SmtpDiscoverableService extends MultiSettingsDiscoverableService
{
  private static final String HELO_REQUEST = "HELO mail.example";
  private static final String HELO_ANSWER  = "250";

  public SmtpDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }
  
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String address, long discoveryTimeout, int triesCount, DataRecord connectionProperties)
  {
    int port = connectionProperties.getInt("port");
    // A non-positive discovery timeout falls back to the stored timeout field: with
    // discoveryTimeout 0 and a stored 5000, the connect and the socket read timeout both use 5000
    // ms.
    long timeout = discoveryTimeout <= 0 ? connectionProperties.getLong("timeout") : discoveryTimeout;
    Socket socket = null;
    try
    {
      socket = SocketHelper.createSocket(address, port, timeout);
      // The long timeout is narrowed to int here because setSoTimeout takes an int.
      socket.setSoTimeout((int) timeout);
    } catch (Exception e)
    {
      return null;
    }
    
    // The socket is closed here because the finally block below covers only the HELO exchange.
    if (!TCPServiceHelper.isGenericServiceOpen(socket))
    {
      disconnectSocket(socket, address, port, "SMTP");
      return null;
    }

    BufferedWriter wr = null;
    BufferedReader rd = null;
    try
    {
      wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
      rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // An SMTP server greets HELO with reply code 250
      wr.write(HELO_REQUEST);
      // SMTP command lines end with CRLF, and the flush sends the buffered line before the code
      // waits for the reply.
      wr.write("\r\n");
      wr.flush();    
      String answer = SocketHelper.readSocketInput(rd, 50000);
      // Any other reply, such as 421 or 554, rejects the host.
      if (!answer.startsWith(HELO_ANSWER))
      {
        return null;
      }
    } catch (Exception e)
    {
      // Write or read errors count as a failed check and are not propagated.
      return null;
    }finally
    {
      // This runs on every exit path of this try block, including its early null return. The
      // streams close before the socket they wrap.
      disconnectCloseable(wr, address, port, "SMTP");
      disconnectCloseable(rd, address, port, "SMTP");
      disconnectSocket(socket, address, port, "SMTP");
    }
    
    // The connection record is returned as it came in, so the result keeps the port that
    // succeeded.
    return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, connectionProperties));
  }
  
  /**
   * Passing 0 to prepareProperties makes it use the stored timeout; success needs a full connect,
   * with login when both credentials are set.
   */
  public DataTable readSmtpVariableValue(String address)
  {
    Properties props = prepareProperties(address, 0);
    Authenticator auth = prepareAuthenticator(props);
    DataTable dt = new DataTable(SmtpService.VFT_SMTP_RESULT);
    DataRecord dr = dt.addRecord();
    
    try
    {
      Session session = Session.getInstance(props, auth);
      Transport tr = session.getTransport("smtp");
      tr.connect();
      tr.close();
      dr.setValue("successful", true);
    } catch (Exception ex)
    {
      dr.setValue("successful", false);
      // Error text is taken from the cause's message, then the exception's own message, then its
      // toString, so a failure always records some text.
      if (ex.getCause() != null && ex.getCause().getMessage() != null)
      {
        dr.setValue("error", ex.getCause().getMessage());
      } else if (ex.getMessage() != null)
      {
        dr.setValue("error", ex.getMessage());
      } else
      {
        dr.setValue("error", ex.toString());
      }
    }
    
    return dt;
  }

  public Properties prepareProperties(String address, int discoveryTimeout)
  {
    // The instance overloads read port, timeout and credentials from the first record of the
    // connection properties table.
    int port = getConnectionProperties().rec().getInt("port");
    long timeout = discoveryTimeout <= 0 ? getConnectionProperties().rec().getLong("timeout") : discoveryTimeout;
    return prepareProperties(address, port, timeout);
  }

  public static Properties prepareProperties(String address, int port, long timeout)
  {
    Properties props = new Properties();
    props.put("mail.smtp.host", address);
    props.put("mail.smtp.port", Integer.toString(port));
    props.put("mail.smtp.timeout", Long.toString(timeout));
    return props;
  }

  public Authenticator prepareAuthenticator(Properties props)
  {
    String username = getConnectionProperties().rec().getString("userName");
    String password = getConnectionProperties().rec().getString("password");
    return prepareAuthenticator(props, username, password);
  }

  public static Authenticator prepareAuthenticator(Properties props, final String username, final String password)
  {
    Authenticator auth = null;
    // Login is switched on only when both username and password are non-null; otherwise props
    // stays unchanged and null is returned.
    if (username != null && password != null)
    {
      props.put("mail.smtp.auth", Boolean.toString(true));
      auth = new Authenticator()
      {
        @Override
        protected PasswordAuthentication getPasswordAuthentication()
        {
          return new PasswordAuthentication(username, password);
        }
      };
    }

    return auth;
  }

}
