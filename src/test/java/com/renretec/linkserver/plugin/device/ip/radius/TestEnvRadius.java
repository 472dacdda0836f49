/*
 * These JUnit tests exchange RADIUS packets between a RadiusClient and a RadiusResponder. setUp
 * creates a new responder and client for each test, and tearDown closes the responder. The tests
 * expect an accept for the configured user and password, a reject for an unknown user, and a
 * timeout when a disconnect request follows a successful login. The helper method authenticate
 * sends the shared request with PAP and prints both packets.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import java.io.IOException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.exception.RadiusException;
import net.jradius.exception.TimeoutException;
import net.jradius.exception.UnknownAttributeException;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessReject;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.DisconnectRequest;
import net.jradius.packet.RadiusPacket;
import net.jradius.packet.RadiusResponse;
import net.jradius.packet.attribute.AttributeFactory;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test sends real packets to a RADIUS server started on loopback; nothing listens on the
 * accounting port.
 */
public class TestEnvRadius {

    private RadiusClient radiusClient;
    private AccessRequest request;
    private RadiusResponder server;

    @Before
    public void setUp() throws IOException {
        // The dictionary is loaded before any attribute objects are built.
        AttributeFactory.loadAttributeDictionary("net.jradius.dictionary.AttributeDictionaryImpl");
        // The shared secret matches the one given to the client. This user and password are the
        // only credentials the tests expect to be accepted.
        server = new RadiusResponder("RADIUS_SHARED_SECRET", "guest", "any password for guest");
        // Arguments are server address, shared secret, authentication port, accounting port and
        // socket timeout.
        radiusClient = new RadiusClient(InetAddress.getByName("127.0.0.1"), "RADIUS_SHARED_SECRET", server.getPort(), RadiusResponder.freePort(), 1);
        // A new request is built for each test, so attributes added in one test do not carry into
        // another.
        request = new AccessRequest(radiusClient);
    }

    @After
    public void tearDown() {
        server.close();
    }
    
    @Test
    public void testSucessful() throws UnknownAttributeException, RadiusException, NoSuchAlgorithmException {
        request.addAttribute(new Attr_UserName("guest"));
        request.addAttribute(new Attr_UserPassword("any password for guest"));
        
        RadiusPacket reply = authenticate();

        MatcherAssert.assertThat(reply, Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(reply, Matchers.is(Matchers.instanceOf(AccessAccept.class)));
    }
    
    @Test
    public void testFailure() throws UnknownAttributeException, RadiusException, NoSuchAlgorithmException {
        request.addAttribute(new Attr_UserName("unknown"));
        request.addAttribute(new Attr_UserPassword("anything"));
        
        RadiusPacket reply = authenticate();

        MatcherAssert.assertThat(reply, Matchers.is(Matchers.notNullValue()));
        MatcherAssert.assertThat(reply, Matchers.is(Matchers.instanceOf(AccessReject.class)));
    }
    
    /**
     * The test passes only if the disconnect, sent after the login, gets no reply and the client
     * throws TimeoutException.
     */
    @Test(expected = TimeoutException.class)
    public void testDisconnectionDoesNotWork() throws UnknownAttributeException, RadiusException, NoSuchAlgorithmException {
        request.addAttribute(new Attr_UserName("guest"));
        request.addAttribute(new Attr_UserPassword("any password for guest"));
        
        authenticate();
        
        DisconnectRequest disconnectRequest = new DisconnectRequest();
        disconnectRequest.addAttribute(new Attr_UserName("guest"));
        disconnectRequest.addAttribute(new Attr_UserPassword("any password for guest"));
        
        radiusClient.disconnect(disconnectRequest, 1);
    }

    /**
     * Sends the shared request with PAPAuthenticator and returns the reply that the tests inspect;
     * the request and reply are printed for debugging.
     */
    private RadiusPacket authenticate() throws RadiusException, UnknownAttributeException, NoSuchAlgorithmException {
        System.out.println("Sending:\n" + request.toString());
        RadiusResponse reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
        System.out.println("Received:\n" + reply.toString());
        return reply;
    }
    
}
