/*
 * Contract for a dialog that is fed incoming requests and responses along with their connection.
 * It sends requests and responses within itself and offers both destroy and terminate.
 */
package zalvidor.interfaces;

import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public interface SipDialogInterface {

  public String id();

  public void destroy();

  public void onRequest(SipRequest sipRequest, SipConnectionInterface sipConnection);

  public void onResponse(SipResponse sipResponse, SipConnectionInterface sipConnection);

  public SipRequest sendRequest(SipRequest sipRequest) throws Exception;

  public void sendResponse(SipRequest sipRequest, SipResponse sipResponse);
  
  public void terminate();

}
