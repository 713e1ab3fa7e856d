/*
 * Callbacks for requests that arrive from the network and for SIP connections that close.
 */
package zalvidor.interfaces;

import zalvidor.sip.parser.SipRequest;

public interface SipTransportListenerInterface {

  public void onRequestFromNetwork(SipRequest sipRequest, SipConnectionInterface sipConnection);

  public void onSipConnectionClosed(SipConnectionInterface sipConnection);

}
