/*
 * Callbacks for a server transaction's user: an ACK arrived, an expected ACK never came, or a
 * CANCEL arrived. Each call passes the transaction it concerns.
 */
package zalvidor.interfaces;

import zalvidor.sip.SipServerTransaction;
import zalvidor.sip.parser.methods.SipAckRequest;
import zalvidor.sip.parser.methods.SipCancelRequest;

public interface SipServerTransactionListenerInterface {

  public void onAck(SipAckRequest ackRequest, SipServerTransaction transaction);

  public void onAckMissed(SipServerTransaction transaction);

  public void onCancel(SipCancelRequest cancelRequest, SipServerTransaction transaction);

}
