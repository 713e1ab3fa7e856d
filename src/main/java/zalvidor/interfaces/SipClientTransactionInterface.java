/*
 * Contract for the client side of a transaction. It takes responses through onResponse together
 * with the connection they came on, reports to a listener set by setTransactionUser, can start a
 * CANCEL transaction for an INVITE, and can link back to a server transaction.
 */
package zalvidor.interfaces;

import zalvidor.sip.SipClientTransaction;
import zalvidor.sip.SipServerTransaction;
import zalvidor.sip.parser.SipResponse;

public interface SipClientTransactionInterface extends SipTransactionInterface {

  public SipServerTransactionInterface relatedServerTransaction();

  public SipClientTransaction cancelInvite();

  public void onResponse(SipResponse sipResponse, SipConnectionInterface sipConnection);

  public void setRelatedServerTransaction(SipServerTransaction newValue);

  public void setTransactionUser(SipClientTransactionListenerInterface newValue);

}
