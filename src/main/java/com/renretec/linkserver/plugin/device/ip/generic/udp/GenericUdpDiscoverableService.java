package com.renretec.linkserver.plugin.device.ip.generic.udp;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * The Class GenericUdpDiscoverableService.
 */
public class GenericUdpDiscoverableService extends AbstractDiscoverableService
{
  
  /** The Constant SERVICES_FORMAT. */
  public static final TableFormat SERVICES_FORMAT = new TableFormat(FieldFormat.create("services", 'T', "Discovered UDP Services"));
  
  /** The last answer. */
  private String lastAnswer;

  /**
   * This Constructor.
   * 
   * @param connectionProperties the connection properties
   */
  public GenericUdpDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }
  
  /* (non-Javadoc)
   * @see com.renretec.linkserver.plugin.AbstractDiscoverableService#check(com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition, java.lang.String, long, int)
   */
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String addressString, long timeout, int triesCount)
  {
    List<DiscoveryResultItem> result = checkUnsafe(aDiscoverableServiceDefinition, addressString, timeout);
    // A lost probe or reply is tried again, up to triesCount probes in all.
    for (int i = 1; result == null && i < triesCount; i++)
    {
      result = checkUnsafe(aDiscoverableServiceDefinition, addressString, timeout);
    }
    return result;
  }
  
  /**
   * Checks for unsafe.
   * 
   * @param aDiscoverableServiceDefinition the discoverable service definition
   * @param addressString the address string
   * @param timeout the timeout
   * 
   * @return the list
   */
  public List<DiscoveryResultItem> checkUnsafe(DiscoverableServiceDefinition aDiscoverableServiceDefinition, String addressString, long timeout)
  {
    InetAddress address;

    try
    {
      address = InetAddress.getByName(addressString);
    }
    catch(UnknownHostException ex)
    {
      // An address that cannot be resolved counts as "nothing found", not as an error.
      return null;
    }


    DataTable resultProperties = checkAllServices(address, timeout);
    // A host where no row answered gives null rather than an empty list.
    if (resultProperties.getRecordCount() > 0)
    {
      DataRecord rec = new DataRecord(SERVICES_FORMAT, new Object[]{resultProperties});
      return Collections.singletonList(new DiscoveryResultItem(aDiscoverableServiceDefinition, rec));
    }

    return null;
  }


  /**
   * Check all services.
   * 
   * @param address the address
   * @param timeout the timeout
   * 
   * @return the data table
   */
  public DataTable checkAllServices(InetAddress address, long timeout)
  {
    DataTable resultProperties = new DataTable(getConnectionProperties().getFormat());
    // Each settings row is probed on its own. Rows that got any reply go into the result in their
    // original order. The timeout argument is used instead of the row's own timeout field.
    for(DataRecord dr : getConnectionProperties().getRecords())
    {
      int port = dr.getInt("port");
      if (checkService(address, port, dr.getData(GenericUdpServiceDefinition.VF_SETTINGS_DATA), timeout))
      {
        resultProperties.addRecord(dr.clone());
      }
    }
    return resultProperties;
  }
  
  
  /**
   * Check service.
   * 
   * @param address the address
   * @param port the port
   * @param packetData the packet data
   * @param timeout the timeout
   * 
   * @return true, if check service
   */
  public boolean checkService(InetAddress address, int port, Data packetData, long timeout)
  {
    // A null payload is sent as an empty datagram, so a service with no data configured still gets
    // a probe with zero bytes.
    byte[] buf = (packetData.getData() != null ? packetData.getData() : new byte[0]);
    DatagramSocket socket = null;
    try
    {
      socket = new DatagramSocket();
      // The timeout is in milliseconds and bounds only the wait for the reply. A value of 0 makes
      // receive wait with no limit.
      socket.setSoTimeout((int) timeout);

      DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
      socket.send(packet);

      // Any failure ends the probe as "no service": unreachable host, send error, or the receive
      // timing out.
      packet = receive(socket);
      // Only the bytes actually received are decoded, using the platform default charset. The
      // field keeps just the latest reply, so after several ports answer only the last one is
      // kept.
      lastAnswer = new String(packet.getData(), 0, packet.getLength());
      return true;
    }
    catch(Exception ex)
    {
      return false;
    }
    finally
    {
      if (socket != null)
      {
        // Closed on every path so each probe releases its local port.
        socket.close();
      }
    }
  }
  
  /**
   * Receive.
   * 
   * @param socket the socket
   * 
   * @return the datagram packet
   * 
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public DatagramPacket receive(DatagramSocket socket) throws IOException
  {
    // A reply longer than this buffer is cut to its size, and the rest of the datagram is lost.
    byte[] buf = new byte[8166];
    DatagramPacket packet = new DatagramPacket(buf, buf.length);

    socket.receive(packet);

    return packet;
  }
  
  
  /**
   * Gets the last answer.
   * 
   * @return the last answer
   */
  public String getLastAnswer()
  {
    return lastAnswer;
  }
}
