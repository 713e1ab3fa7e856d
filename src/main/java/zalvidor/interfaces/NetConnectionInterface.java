/*
 * Contract for a network connection that reports its protocol, local and remote endpoints and
 * connected state. It also offers a byte-level send that returns an int, access to the underlying
 * Transport, and halt.
 */
package zalvidor.interfaces;

import com.motorola.wsm.android.transport.NetProtocols;
import com.motorola.wsm.android.transport.Transport;

public interface NetConnectionInterface {

  public String id();

  public NetProtocols protocol();

  public String protocolName();

  public String localIp();

  public int localPort();

  public String remoteIp();

  public int remotePort();

  public String remoteHostPort();

  public boolean isConnected();
  
  public void halt();

  public int sendMessage(byte[] message);
  
  public Transport netTransport();

}
