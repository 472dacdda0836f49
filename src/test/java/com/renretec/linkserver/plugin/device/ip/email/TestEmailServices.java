/*
 * Drives the IP host driver's IMAP, POP3, SMTP and e-mail round-trip checks against an in-process
 * GreenMail server on loopback. setUp starts the server, creates one mailbox, adds the device and
 * points it at 127.0.0.1. Each test writes settings variables as positional values and calls sync,
 * which runs a full synchronization and returns one result record. Messages reach the mailbox
 * through GreenMail's SMTP. Failures come from a wrong password, an unknown folder or a port with
 * no listener. tearDown stops the server after the base class has finished.
 */
package com.renretec.linkserver.plugin.device.ip.email;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.OpenConnections;
import com.renretec.linkserver.tests.DriverTestCase;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The e-mail services of an IP host device at 127.0.0.1, synchronized as the server does it, against
 * a GreenMail server started on ephemeral loopback ports.
 */
public class TestEmailServices extends DriverTestCase {
    private static final String USER = "joe@example.org";
    private static final String PASSWORD = "secret";

    private GreenMail mail;
    private DefaultDeviceContext device;
    private CallerController caller;

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // GreenMail logs through slf4j, whose log4j binding in this build is older than its API
        Logger.getLogger("com.icegreen").setLevel(Level.OFF);
        // Each protocol asks for port 0, so the real ports are read back through getImap, getPop3
        // and getSmtp wherever settings are written.
        mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3") }));
        mail.start();
        // The address is used as the login name too, so USER works both as recipient and as the
        // user name in the device settings.
        mail.setUser(USER, USER, PASSWORD);
        device = setUpDriver("com.renretec.linkserver.plugin.device.ip");
        caller = device.getContextManager().getCallerController();
        device.setVariable("connectionProperties", caller, "127.0.0.1");
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        mail.stop();
    }

    /**
     * A full synchronization refreshes every enabled check, not only the named one; other
     * variables can be read afterwards without syncing again.
     */
    private DataRecord sync(String variable) throws Exception {
        device.synchronize(SynchronizationParameters.full());
        return device.getVariable(variable, caller).rec();
    }

    private void deliver(int count) {
        for (int i = 0; i < count; i++) {
            GreenMailUtil.sendTextEmail(USER, "ann@example.org", "Note " + i, "Text of note " + i, mail.getSmtp().getServerSetup());
        }
    }

    /**
     * The socket is closed when the method returns, so the returned port is expected to have no
     * listener when the device connects.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void testImapCountsMessagesAndSize() throws Exception {
        deliver(2);
        // The positional values are enabled, port, user, password, a folder that is null here, a
        // flag and a 5000 ms timeout.
        device.setVariable("imapSettings", caller, true, mail.getImap().getPort(), USER, PASSWORD, null, false, 5000L);

        DataRecord imap = sync("imap");

        // The expected size is the sum over every message GreenMail holds; all of them are in
        // USER's mailbox because only that user exists here.
        long size = 0;
        for (MimeMessage message : mail.getReceivedMessages()) {
            size += message.getSize();
        }
        assertTrue(imap.getBoolean("successful"));
        assertEquals(Integer.valueOf(2), imap.getInt("messages"));
        assertEquals(Long.valueOf(size), imap.getLong("size"));
        assertTrue(device.isOnline());
    }

    /**
     * A wrong password opens an outage and takes the device offline; the next good read ends it with
     * an outage event.
     */
    public void testImapWrongPasswordIsOutage() throws Exception {
        device.setVariable("imapSettings", caller, true, mail.getImap().getPort(), USER, "wrong", null, true, 5000L);

        DataRecord imap = sync("imap");

        assertFalse(imap.getBoolean("successful"));
        assertTrue(imap.getString("error"), imap.getString("error").startsWith("Error connecting IMAP server: "));
        assertFalse(device.isOnline());
        assertTrue(device.getStatus(), device.getStatus().contains(imap.getString("error")));

        // The same settings with the right password; this read closes the outage opened above.
        device.setVariable("imapSettings", caller, true, mail.getImap().getPort(), USER, PASSWORD, null, true, 5000L);
        assertTrue(sync("imap").getBoolean("successful"));
        assertTrue(device.isOnline());
        boolean outageEvent = false;
        // Scans every stored event for one whose context is this device's path and whose name is
        // outage.
        for (Event event : LinkServer.getDaoFactory().getEventDao().getEvents()) {
            outageEvent |= event.getContext().equals(device.getPath()) && event.getName().equals("outage");
        }
        assertTrue(outageEvent);
    }

    public void testPop3CountsInbox() throws Exception {
        deliver(3);
        device.setVariable("pop3Settings", caller, true, mail.getPop3().getPort(), USER, PASSWORD, 5000L);

        DataRecord pop3 = sync("pop3");

        assertTrue(pop3.getBoolean("successful"));
        assertEquals(Integer.valueOf(3), pop3.getInt("messages"));
        // Only checks that the size is positive, not its exact value.
        assertTrue(pop3.getLong("size") > 0);
    }

    public void testPop3ClosedPortIsOutage() throws Exception {
        device.setVariable("pop3Settings", caller, true, closedPort(), USER, PASSWORD, 5000L);

        DataRecord pop3 = sync("pop3");

        assertFalse(pop3.getBoolean("successful"));
        assertNotNull(pop3.getString("error"));
        assertFalse(device.isOnline());
    }

    public void testSmtpAcceptsLogin() throws Exception {
        device.setVariable("smtpSettings", caller, true, mail.getSmtp().getPort(), USER, PASSWORD, 5000L);

        DataRecord smtp = sync("smtp");

        assertTrue(smtp.getBoolean("successful"));
        assertNull(smtp.getString("error"));
    }

    public void testSmtpRejectsWrongPassword() throws Exception {
        device.setVariable("smtpSettings", caller, true, mail.getSmtp().getPort(), USER, "wrong", 5000L);

        DataRecord smtp = sync("smtp");

        assertFalse(smtp.getBoolean("successful"));
        // 535 is the SMTP reply code for rejected authentication.
        assertTrue(smtp.getString("error"), smtp.getString("error").startsWith("535"));
        assertFalse(device.isOnline());
    }

    /**
     * An IMAP read that fails after logging in and an SMTP read leave no connection open.
     */
    public void testReadsLeaveNoConnectionOpen() throws Exception {
        // The folder value "nosuch" names no folder, so the IMAP read logs in and then fails.
        device.setVariable("imapSettings", caller, true, mail.getImap().getPort(), USER, PASSWORD, "nosuch", false, 5000L);
        device.setVariable("smtpSettings", caller, true, mail.getSmtp().getPort(), USER, PASSWORD, 5000L);

        assertFalse(sync("imap").getBoolean("successful"));
        // The smtp record was filled by the same full synchronization that sync("imap") ran.
        assertTrue(device.getVariable("smtp", caller).rec().getBoolean("successful"));
        // A count of 0 on each port shows that both reads closed their connections.
        assertEquals("IMAP", 0, OpenConnections.to(mail.getImap().getPort()));
        assertEquals("SMTP", 0, OpenConnections.to(mail.getSmtp().getPort()));
    }

    /**
     * The second run finds and deletes the message of the first, then sends its own.
     */
    public void testEmailRoundTripFindsAndDeletesPreviousMessage() throws Exception {
        device.setVariable("smtpSettings", caller, true, mail.getSmtp().getPort(), USER, PASSWORD, 5000L);
        device.setVariable("imapSettings", caller, true, mail.getImap().getPort(), USER, PASSWORD, null, true, 5000L);
        // The receive protocol is imap, followed by the two addresses for the round trip.
        device.setVariable("emailSettings", caller, true, "imap", USER, USER);
        // The first run only leaves a message in the mailbox, so its result is not checked.
        sync("emailRoundTrip");
        // At this point the only message held is the one sent by the first run.
        String firstSubject = mail.getReceivedMessages()[0].getSubject();

        DataRecord result = sync("emailRoundTrip");

        assertTrue(result.getString("receiveError") + result.getString("sendError"), result.getBoolean("successful"));
        MimeMessage[] messages = mail.getReceivedMessages();
        // Exactly one message remains: the second run deleted the first run's message and sent a
        // new one with a different subject.
        assertEquals(1, messages.length);
        assertFalse(messages[0].getSubject().equals(firstSubject));
    }

    /**
     * Each device looks for the message that it sent itself, so two devices with their own mailboxes
     * synchronized in turn both succeed.
     */
    public void testEmailRoundTripOfTwoDevicesInTurn() throws Exception {
        String other = "ann@example.org";
        mail.setUser(other, other, PASSWORD);
        // nanoTime makes the name unique; the finally block removes the device again.
        DefaultDeviceContext second = LinkServer.getDeviceManager().addDevice(LinkServer.ADMIN, "second" + System.nanoTime(), "com.renretec.linkserver.plugin.device.ip");
        DefaultDeviceContext[] devices = { device, second };
        String[] users = { USER, other };
        try {
            for (int i = 0; i < 2; i++) {
                devices[i].setVariable("connectionProperties", caller, "127.0.0.1");
                devices[i].setVariable("smtpSettings", caller, true, mail.getSmtp().getPort(), users[i], PASSWORD, 5000L);
                devices[i].setVariable("imapSettings", caller, true, mail.getImap().getPort(), users[i], PASSWORD, null, true, 5000L);
                devices[i].setVariable("emailSettings", caller, true, "imap", users[i], users[i]);
            }
            // Runs alternate between device, second, device and second. From the third run on,
            // each device finds the message it sent before in its own mailbox, while the other
            // device's message sits in the other mailbox.
            for (int run = 0; run < 4; run++) {
                devices[run % 2].synchronize(SynchronizationParameters.full());
                DataRecord result = devices[run % 2].getVariable("emailRoundTrip", caller).rec();
                assertTrue("run " + run + ": " + result.getString("receiveError"), result.getBoolean("successful"));
            }
        } finally {
            LinkServer.getContextManager().get("users.admin.devices", null).removeChild(second.getName());
        }
    }

    public void testEmailRoundTripReportsSendError() throws Exception {
        // SMTP points at a port with no listener, while receiving goes through the working POP3
        // server.
        device.setVariable("smtpSettings", caller, true, closedPort(), USER, PASSWORD, 5000L);
        device.setVariable("pop3Settings", caller, true, mail.getPop3().getPort(), USER, PASSWORD, 5000L);
        device.setVariable("emailSettings", caller, true, "pop3", USER, USER);

        DataRecord result = sync("emailRoundTrip");

        assertFalse(result.getBoolean("successful"));
        // The send error is the localized text itself, compared as a whole string.
        assertEquals(Lres.get().getString("emailErrorSending_exception"), result.getString("sendError"));
        assertFalse(device.isOnline());
    }
}
