/*
 * Runs an e-mail round trip on each read of the result variable. First it looks in the INBOX of a
 * POP3 or IMAP mailbox for the message sent on the previous run, matched by its sender and by the
 * last random UUID subject. Next it flags messages with earlier subjects for deletion, and then it
 * sends a new message over SMTP with a fresh UUID subject. The current subject and the subject
 * history carry state from one run to the next, which is why receiving has to happen before
 * sending. The outcome is a one-record table holding a success flag and two error texts, and
 * readVariableValue turns a failed run into an outage.
 */
package com.renretec.linkserver.plugin.device.ip.email.roundtrip;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.email.EmailParameters;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

import org.apache.log4j.Logger;

public class EmailRoundtripService extends SimpleService {

  private static final String VF_RESULT_SUCCESSFUL = "successful";
  public static final String VF_RESULT_SEND_ERROR = "sendError";
  public static final String VF_RESULT_RECEIVE_ERROR = "receiveError";
  
  /**
   * Result table of exactly one record: a success flag plus send and receive error strings that
   * default to empty. The naming expression shows the localized ok text when the successful field
   * is true, and the error text otherwise.
   */
  public static TableFormat VFT_RESULT = new TableFormat(1, 1);

  static {
    VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
    VFT_RESULT.addField(FieldFormat.create(VF_RESULT_SEND_ERROR, FieldFormat.STRING_FIELD, Lres.get().getString("emailSendError"), ""));
    VFT_RESULT.addField(FieldFormat.create(VF_RESULT_RECEIVE_ERROR, FieldFormat.STRING_FIELD, Lres.get().getString("emailReceiveError"), ""));
    VFT_RESULT.setNamingExpression(new Expression("{" + VF_RESULT_SUCCESSFUL + "}?'" + Cres.get().getString("ok") + "':'" + Cres.get().getString("error") + "'"));
  }
  
  /**
   * Each device's service keeps its own subject history. It stays null until the first message is
   * prepared.
   */
  private String currentSubject = null;
  /**
   * Holds every subject sent so far, including the current one, until a message with that subject
   * is found in the inbox and flagged for deletion. Subjects whose message never arrives stay here
   * and are searched for again on every later run.
   */
  private List<String> olderSubjects = new LinkedList<String>();
  
  public EmailRoundtripService(DeviceContext deviceContext, ServiceDefinition serviceDefinition) {
    super(deviceContext, serviceDefinition);
  }

  public String getEnabledFieldName() {
    return "enabled";
  }

  public String getServiceVariableName() {
    return EmailRoundtripServiceDefinition.V_SETTINGS;
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException {
    // When the service's enabled flag is off, no result variable is published at all.
    if (!isEnabled())
      return Collections.emptyList();

    VariableDefinition vd = new VariableDefinition(EmailRoundtripServiceDefinition.V_EMAIL_ROUNDTRIP, VFT_RESULT, true, false, Lres.get().getString("emailRoundTrip"), "remote");
    vd.setHelpId("ls_drivers_ip_host_email_roundtrip_results");
    return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException {
    // Only the round-trip result variable is served; any other name yields null.
    if (!vd.getName().equals(EmailRoundtripServiceDefinition.V_EMAIL_ROUNDTRIP))
      return null;
    
    // Every read runs a full round trip, so polling this variable both checks for the previous
    // message and sends the next one.
    DataTable dt = execute(getDeviceContext());
    if (dt.rec().getBoolean(VF_RESULT_SUCCESSFUL))
      finishOutage();
    else {
      String sendError = dt.rec().getString(VF_RESULT_SEND_ERROR);
      String receiveError = dt.rec().getString(VF_RESULT_RECEIVE_ERROR);
      // Only non-empty messages are collected, so when only sending failed, the outage text holds
      // just that one error.
      List<String> errors = new LinkedList<String>();
      if (sendError != null && sendError.length() > 0)
        errors.add(sendError);
      if (receiveError != null && receiveError.length() > 0)
        errors.add(receiveError);
      startOutage(StringUtils.print(errors));
    }
    return dt;
  }

  public DataTable execute(DeviceContext context) {
    String receiveError = null;
    String sendError = null;
    try {
      String senderAddress = getAddress();
      // Looks for the message sent on the previous run before sending a new one
      receiveError = receive(senderAddress, context);
      // Sending must follow receiving, because preparing the new message replaces the current
      // subject. In the other order, the search would look for a message not yet sent.
      sendError = send(senderAddress, context);
    } catch (Exception e) {
      Logger.getLogger("ag.device.ip").error("Exception while round-trip E-Mail monitoring: " + e.getMessage(), e);
      receiveError = Lres.get().getString("unableToGetServerAddress") + ": " + e.getMessage();
      sendError = Lres.get().getString("unableToGetServerAddress") + ": " + e.getMessage();
    }
    DataTable dt = new DataTable(VFT_RESULT);
    setResult(dt.addRecord(), receiveError, sendError);
    return dt;
  }

  private String receive(String senderAddress, DeviceContext context) {
    String protocol = null;
    EmailParameters parameters = null;
    try {
      // The protocol field picks which settings variable to read. Any failure here, including a
      // null protocol, lands in the catch below and reports missing parameters without touching
      // the mailbox.
      protocol = context.getVariable(EmailRoundtripServiceDefinition.V_SETTINGS, LinkServer.getCallerController()).rec().getString(EmailRoundtripServiceDefinition.VF_SETTINGS_PROTOCOL);
      parameters = new EmailParameters(context.getVariable(getProtocolSettingsVariableName(protocol), LinkServer.getCallerController()).rec());
    } catch (Exception e) {
      Logger.getLogger("ag.device.ip").error("Unable to read " +
          protocol + " parameters trying to receive e-mail while checking e-mail round-trip: " + e.getMessage(), e);
      return Lres.get().getString("emailErrorReceiving_noParameters");
    }
    return checkMessage(senderAddress, protocol, parameters);
  }

  private String send(String senderAddress, DeviceContext context) {
    SendingEmailParameters parameters = null;
    try {
      // Reads the smtpSettings variable together with this service's settings row; between them
      // they supply the sender, the recipient and the mail session.
      DataTable smtpSettingsTable = context.getVariable("smtpSettings", LinkServer.getCallerController());
      parameters = new SendingEmailParameters(context.getVariable(EmailRoundtripServiceDefinition.V_SETTINGS, LinkServer.getCallerController()).rec(), smtpSettingsTable.rec());
    } catch (Exception e) {
      Logger.getLogger("ag.device.ip").error("Unable to read SMTP parameters trying to send e-mail message while checking e-mail round-trip: " + e.getMessage(), e);
      return Lres.get().getString("emailErrorSending_noParameters");
    }
    return sendMessage(parameters.getSender(), parameters.getRecipient(),
        parameters.getSession(senderAddress));
  }
  
  private String checkMessage(String senderAddress, String protocol, EmailParameters parameters) {
    try {
      return checkMessage(parameters, parameters.getAndConnectToStore(senderAddress, protocol));
    } catch (MessagingException e) {
      Logger.getLogger("ag.device.ip").error("Exception while checking message: " + e.getMessage(), e);
      return Lres.get().getString("emailErrorReceiving_exception");
    }
  }
  
  private String checkMessage(EmailParameters parameters, Store store) {
    try {
      return checkMessageInStore(parameters, store);
    } catch (MessagingException e) {
      Logger.getLogger("ag.device.ip").error("Exception while checking message in store: " + e.getMessage(), e);
      return Lres.get().getString("emailErrorReceiving_exception");
    } finally {
      closeStoreIgnoringExceptions(store);
    }
  }
  
  /**
   * Opens the INBOX folder inside the already connected store. The folder is closed in its own
   * finally before the caller's finally closes the store, so resources are released in reverse
   * order of opening.
   */
  private String checkMessageInStore(EmailParameters parameters, Store store) throws MessagingException {
    Folder folder = getAndOpenFolder(store);
    try {
      return checkMessageInFolder(parameters, folder);
    } catch (MessagingException e) {
      Logger.getLogger("ag.device.ip").error("Exception while checking message in folder: " + e.getMessage(), e);
      return Lres.get().getString("emailErrorReceiving_exception");
    } finally {
      closeFolderIgnoringExceptions(folder);
    }
  }

  /**
   * Returns null, meaning no receive error, before any message has been sent, so the first run can
   * succeed on sending alone. The current subject is also in the history list, so the deletion
   * step flags the message just found as well.
   */
  private String checkMessageInFolder(EmailParameters parameters, Folder folder) throws MessagingException {
    String subject = getCurrentSubject();
    if (subject == null)
      return null;
    String userName = parameters.getUserName();
    String result = findTestMessages(folder, subject, userName);
    deleteOlderMessages(userName, folder);
    return result;
  }

  private static String findTestMessages(Folder folder, String subject, String userName) throws MessagingException {
    Message[] expectedMessages = folder.search(new MessageSearcher(userName, subject));
    // An empty search result gives the not-found text; one or more matches count as received.
    return expectedMessages.length < 1 ? Lres.get().getString("emailErrorReceiving_didNotFind") : null;
  }

  /**
   * Collects the matches for every remembered subject first, then flags them all and removes each
   * flagged subject from the history.
   */
  private void deleteOlderMessages(String userName, Folder folder) throws MessagingException {
    List<Message> messagesToDelete = new LinkedList<Message>();
    for (String eachSubject : olderSubjects) {
      Message[] olderMessages = folder.search(new MessageSearcher(userName, eachSubject));
      for (Message eachMessage : olderMessages)
        messagesToDelete.add(eachMessage);
    }
    for (Message each : messagesToDelete) {
      each.setFlag(Flags.Flag.DELETED, true);
      // Each flagged message removes one entry with its subject; a second match on the same
      // subject finds nothing left to remove.
      olderSubjects.remove(each.getSubject());
    }
  }

  private static Folder getAndOpenFolder(Store store) throws MessagingException {
    Folder folder = store.getFolder("INBOX");
    // Read-write access is needed so that messages can be flagged as deleted.
    folder.open(Folder.READ_WRITE);
    return folder;
  }
  
  private String sendMessage(String sender, String recipient, Session session) {
    try {
      Transport transport = session.getTransport("smtp");
      return sendMessage(sender, recipient, session, transport);
    } catch (NoSuchProviderException e) {
      Logger.getLogger("ag.device.ip").error("Exception while sending message: " + e.getMessage(), e);
      return Lres.get().getString("emailErrorSending_exception");
    }
  }
  
  /**
   * Returns null on success or the localized send error otherwise. The transport is closed in
   * every case, even when connecting fails.
   */
  private String sendMessage(String sender, String recipient, Session session, Transport transport) {
    try {
      transport.connect();
      // The new UUID subject is set here, after a successful connect, so a connect failure leaves
      // the current subject unchanged. A failure in sending after this point leaves a subject
      // whose message never went out, and the next run then reports it as not found.
      MimeMessage message = prepareMessage(sender, recipient, session);
      transport.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
    } catch (Exception e) {
      Logger.getLogger("ag.device.ip").error("Exception while sending message: " + e.getMessage(), e);
      return Lres.get().getString("emailErrorSending_exception");
    } finally {
      try {
        transport.close();
      } catch (MessagingException e) {
        Logger.getLogger("ag.device.ip").error("Exception closing transport while sending message: " + e.getMessage(), e);
      }
    }
    return null;
  }
  
  private MimeMessage prepareMessage(String sender, String recipient, Session session) throws MessagingException, AddressException {
    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(sender));
    message.setSubject(getNewSubject());
    message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
    // The body is empty; the message is recognised only by its sender and subject.
    message.setContent("", "text/html; charset=ISO-8859-1");
    return message;
  }

  private String getCurrentSubject() {
    return currentSubject;
  }
  
  /**
   * Each call creates a fresh random UUID, makes it the current subject and appends it to the
   * history list.
   */
  private String getNewSubject() {
    currentSubject = UUID.randomUUID().toString();
    olderSubjects.add(currentSubject);
    return currentSubject;
  }
  
  /**
   * Matches a message whose first From address, as text, equals the given user name exactly and
   * whose subject equals the given text. A missing sender or a header error counts as no match.
   */
  private static final class MessageSearcher extends SearchTerm {

    private final String username;
    private final String subject;

    public MessageSearcher(String userName, String subjectText) {
      username = userName;
      subject = subjectText;
    }

    public boolean match(Message message) {
      try {
        Address[] from = message.getFrom();
        if (from == null || from.length == 0)
          return false;
        if (!from[0].toString().equals(username))
          return false;
        if (subject.equals(message.getSubject()))
          return true;
        return false;
      } catch (MessagingException ex) {
        return false;
      }
    }
  }

  private static void closeStoreIgnoringExceptions(Store store) {
    try {
      store.close();
    } catch (MessagingException e) {
      Logger.getLogger("ag.device.ip").error("Exception closing store while receiving messages: " + e.getMessage(), e);
    }
  }

  private static void closeFolderIgnoringExceptions(Folder folder) {
    try {
      // Passing true expunges the messages flagged as deleted while the folder closes.
      folder.close(true);
    } catch (MessagingException e) {
      Logger.getLogger("ag.device.ip").error("Exception closing folder while receiving messages: " + e.getMessage(), e);
    }
  }

  private static String getProtocolSettingsVariableName(String protocol) {
    // Only the exact value imap selects the IMAP settings; any other value, pop3 included, reads
    // pop3Settings.
    return protocol.equals("imap") ? "imapSettings" : "pop3Settings";
  }

  private static void setResult(DataRecord rec, String receiveErrorMessage, String sendErrorMessage) {
    // The run is successful only when both error messages are null. Nulls are stored as empty
    // strings, which the outage logic skips.
    rec.setValue(VF_RESULT_SUCCESSFUL, receiveErrorMessage == null && sendErrorMessage == null);
    rec.setValue(VF_RESULT_RECEIVE_ERROR, (receiveErrorMessage != null ? receiveErrorMessage : ""));
    rec.setValue(VF_RESULT_SEND_ERROR, (sendErrorMessage != null ? sendErrorMessage : ""));
  }
}
