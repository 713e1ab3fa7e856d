/*
 * Configuration contract for a SIP stack: home domains, outbound and fallback outbound proxies,
 * listening transports, and the user agent and server names. The getters return collections that
 * callers iterate over to find proxies, listening points and listening URIs.
 */
package zalvidor.interfaces;

import com.motorola.wsm.android.transport.Transport;

import java.util.Collection;

import zalvidor.sip.parser.SipUri;

public interface SipStackInterface {

  public void addHomeDomain(String domainHostPort);

  public void addOutboundProxy(SipUri hostPort);

  public void addFallbackOutboundProxy(SipUri hostPort);

  public void addListeningPoint(Transport listeningPoint);
  
  public void setUserAgentName(String userAgentName);
  
  public void setServerName(String serverName);

  public Collection<SipUri> outboundProxies();

  public Collection<SipUri> fallbackOutboundProxies();

  public Collection<Transport> listeningPoints();

  public Collection<SipUri> listeningUris();

}
