/*
 * Contract for a SIP-level connection: endpoint and protocol queries, a connected flag, close, and
 * boolean send methods for requests and responses. A false result means the send failed, and
 * SipClientTransaction treats it that way when it terminates itself.
 */
package zalvidor.interfaces;

import com.motorola.wsm.android.transport.NetProtocols;

import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public interface SipConnectionInterface {

  public String id();

  public NetProtocols protocol();

  public String localIp();

  public int localPort();

  public String remoteIp();

  public int remotePort();

  public String remoteHostPort();

  public String localHostPort();

  public boolean isConnected();

  public void close();

  public boolean sendRequest(SipRequest sipRequest);

  public boolean sendResponse(SipResponse sipResponse);

  public boolean sendResponse(SipResponse sipResponse, SipRequest sipRequest);

}
