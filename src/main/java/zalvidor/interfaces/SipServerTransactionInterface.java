/*
 * Contract for the server side of a transaction. It receives its request through onRequest and
 * answers through sendResponse, which may throw SipServerTransactionFailure. It keeps a collection
 * of related client transactions, which SipClientTransaction joins when it is linked to a server
 * transaction. A listener set through setTransactionUser receives ACK and CANCEL events.
 */
package zalvidor.interfaces;

import java.util.Collection;

import zalvidor.generic.exceptions.SipServerTransactionFailure;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public interface SipServerTransactionInterface extends SipTransactionInterface {

  public Collection<SipClientTransactionInterface> relatedClientTransactions();

  public int totalRelatedActiveClientTransactions();

  public void addRelatedClientTransaction(SipClientTransactionInterface clientTransaction);

  public void onRequest(SipRequest sipRequest, SipConnectionInterface sipConnection);

  public void sendResponse(SipResponse sipResponse) throws SipServerTransactionFailure;

  public void setTransactionUser(SipServerTransactionListenerInterface newValue);

}
