/*
 * Callbacks that a client transaction's user implements: one when a request times out, and one for
 * each response passed up, with its status code.
 */
package zalvidor.interfaces;

import zalvidor.sip.SipClientTransaction;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public interface SipClientTransactionListenerInterface {

  public void onRequestTimeOut(SipRequest sipRequest, SipClientTransaction transaction);

  public void onResponseFromClientTransaction(int statusCode, SipResponse sipResponse,
      SipClientTransaction transaction);

}
