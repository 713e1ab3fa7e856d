/*
 * Tracks one incoming SIP request on the server side as a state machine. An INVITE starts in
 * PROCEEDING and any other method starts in TRYING. sendResponse advances the state by status code
 * and transport and starts DTimers, which call back into onTimerExpired with the timer's ordinal
 * as id. onRequest handles retransmitted requests, CANCEL and ACK. The timers retransmit the
 * stored response or end the transaction. The transaction user is told of cancels, ACKs and
 * missing ACKs.
 */
package zalvidor.sip;

import com.motorola.wsm.android.tools.DTimer;
import com.motorola.wsm.android.transport.NetProtocols;

import java.util.Collection;
import java.util.HashMap;

import zalvidor.generic.exceptions.SipServerTransactionFailure;
import zalvidor.interfaces.SipClientTransactionInterface;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.interfaces.SipServerTransactionInterface;
import zalvidor.interfaces.SipServerTransactionListenerInterface;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;
import zalvidor.sip.parser.methods.SipAckRequest;
import zalvidor.sip.parser.methods.SipCancelRequest;

public class SipServerTransaction extends SipTransaction implements SipServerTransactionInterface {

	private SipServerTransactionListenerInterface _transactionUser;
	private HashMap<String, SipClientTransactionInterface> _relatedClientTransactions 
	                               = new HashMap<String, SipClientTransactionInterface>();
	/**
	 * Current retransmit interval for Timer G. It starts at 0.5 and doubles on each firing up to
	 * 4.
	 */
	private double timerGValue = 0.5;
	/**
	 * Set when an ACK arrives in ACCEPTED. This stops Timer G retransmissions of the 2xx.
	 */
	private boolean _ackReceived = false;

	private DTimer timerG = null;
	private DTimer timerH = null;
	private DTimer timerI = null;
	private DTimer timerJ = null;
	private DTimer timerL = null;
	private DTimer timerGRepeat = null;
	/**
	 * Holds the separate transaction that answers a CANCEL received while this one is PROCEEDING.
	 */
	private SipServerTransaction cancelServerTransaction = null;

	public SipServerTransaction(SipRequest     sipRequest,
			                    SipConnectionInterface sipConnection,
			                    SipServerTransactionListenerInterface transactionUser) {
		super(sipRequest, sipConnection, true);
		init(sipRequest, transactionUser);
		// The 100 for an INVITE is sent straight on the connection, bypassing sendResponse. The
		// state therefore stays PROCEEDING and _response stays unset.
		if (sipConnection != null) {
			if (sipRequest.method() == SipMethods.INVITE)
				sipConnection.sendResponse(sipRequest.response(100));
		}
	}

	public SipServerTransaction(SipRequest     sipRequest,
			                    SipResponse    sipResponse,
			                    SipConnectionInterface sipConnection,
			                    SipServerTransactionListenerInterface transactionUser) throws SipServerTransactionFailure {
		super(sipRequest, sipConnection, true);
		init(sipRequest, transactionUser);
		// The given response is sent during construction, so a transport failure here surfaces as
		// the constructor's exception.
		sendResponse(sipResponse);
	}

	public void addRelatedClientTransaction(SipClientTransactionInterface clientTransaction) {
		_relatedClientTransactions.put(clientTransaction.id(), clientTransaction);
	}

	@Override
	public boolean isCompleted() {
		// ACCEPTED does not count as completed, so an INVITE answered with 2xx stays active until
		// Timer L ends it.
		switch(_state) {
		case COMPLETED:
		case CONFIRMED:
		case TERMINATED:
			return true;
		default:
			return false;
		}
	}

	public Collection<SipClientTransactionInterface> relatedClientTransactions() {
		return _relatedClientTransactions.values();
	}

	public void deleteRelatedClientTransaction(SipClientTransaction clientTransaction) {
		_relatedClientTransactions.remove(clientTransaction._id);
	}

	/**
	 * Counts the related client transactions whose isCompleted() is false. Finished ones stay in
	 * the map until they are deleted.
	 */
	public int totalRelatedActiveClientTransactions() {
		int total = 0;
		for (SipClientTransactionInterface trans : _relatedClientTransactions.values())
			if (!trans.isCompleted())
				total++;
		return total;
	}

	@Override
	public void onRequest(SipRequest     sipRequest,
			              SipConnectionInterface sipConnection) {
		SipMethods requestMethod = sipRequest.method();
		switch(_state) {
		// In TRYING no response exists yet, so there is nothing to retransmit.
		case TRYING     : 
			logWrn("Ignoring re-transmitted request for server transaction " + _id);
		 	break;
		case PROCEEDING : 
			if (requestMethod == SipMethods.CANCEL) {
				try {
					// The CANCEL gets its own transaction, which immediately answers it with 200.
					// The user is then told about the cancel against this transaction.
					cancelServerTransaction = new SipServerTransaction(sipRequest, sipRequest.response(200), _sipConnection, _transactionUser);
				} catch (SipServerTransactionFailure e) {
					logErr("Failed to create server transaction to handle CANCEL request");
				}
				_transactionUser.onCancel((SipCancelRequest)sipRequest, this);
			}
			else {
				logWrn("Received re-transmitted request for server transaction " + _id);
				// A null _response means only the constructor's direct 100 has gone out, so the
				// retransmitted request gets no reply.
				if (_response != null)
					_sipConnection.sendResponse(_response);
			}
			break;
		case COMPLETED  :
			if (requestMethod == SipMethods.ACK) {
 				setState(SipTransactionStates.CONFIRMED);
 				
				// Over UDP, CONFIRMED lasts until Timer I (5.0) to absorb retransmitted ACKs. Over
				// other transports the transaction ends at once.
				if (_sipConnection.protocol() == NetProtocols.UDP) 
					timerI = new DTimer(5.0, timers.TIMER_I.ordinal(), this);
				else
					setState(SipTransactionStates.TERMINATED);
			}
			else {
				logWrn("Received re-transmitted request for server transaction " + _id);
				_sipConnection.sendResponse(_response);
			}
			break;
		case ACCEPTED   :
			if (requestMethod == SipMethods.ACK) {
				// Marks the ACK so that Timer G stops resending the 2xx. Timer L still ends the
				// transaction later.
				_ackReceived = true;
				_transactionUser.onAck((SipAckRequest)sipRequest, this);
			}
			else 
				logWrn("Ignoring re-transmitted request for server transaction " + _id);
			break;
		default:
			logErr("Should never get here!!!!!!!!!!! (136) " + _state);
		}
	}
    
	@Override
	public void sendResponse(SipResponse newResponse) throws SipServerTransactionFailure {
		int code = newResponse.statusCode();
		SipMethods requestMethod = newResponse.method();
		boolean okToSend = true;
		switch(_state) {
		case TRYING    : 
			_response = newResponse;
			// From TRYING, 100–199 moves to PROCEEDING. Any higher code completes the transaction:
			// over UDP Timer J (32.0) keeps it alive for retransmissions, otherwise it terminates
			// immediately.
			if (code <= 199)
				setState(SipTransactionStates.PROCEEDING);
			else {
				setState(SipTransactionStates.COMPLETED);
				if (_sipConnection.protocol() == NetProtocols.UDP) 
					timerJ = new DTimer(32.0, timers.TIMER_J.ordinal(), this);
				else 
					setState(SipTransactionStates.TERMINATED);
			}
			break;
		case PROCEEDING: 
			_response = newResponse;
			if (requestMethod == SipMethods.INVITE) {
				// A 2xx to an INVITE enters ACCEPTED with Timer L and starts Timer G on every
				// transport. A code of 300 or more enters COMPLETED with Timer H, and Timer G runs
				// only on UDP.
				if (code >= 200 && code <= 299) {
					setState(SipTransactionStates.ACCEPTED);
					timerL = new DTimer(32.0, timers.TIMER_L.ordinal(), this);
					timerG = new DTimer(timerGValue, timers.TIMER_G.ordinal(), this);
				}
				else if (code >= 300) {
					setState(SipTransactionStates.COMPLETED);
					timerH = new DTimer(32.0, timers.TIMER_H.ordinal(), this);
					if (_sipConnection.protocol() == NetProtocols.UDP) 
						timerG = new DTimer(timerGValue, timers.TIMER_G.ordinal(), this);
				}
			}
			else {
				if (code >= 200) {
					setState(SipTransactionStates.COMPLETED);
					if (_sipConnection.protocol() == NetProtocols.UDP) 
						timerJ = new DTimer(32.0, timers.TIMER_J.ordinal(), this);
					else 
						setState(SipTransactionStates.TERMINATED);
				}
			}
			break;
		case COMPLETED : 
		case ACCEPTED :
			// Once a final response has been sent, later final responses are dropped without being
			// transmitted.
			if (code >= 200) {
				logWrn("Discarded final response for server transaction " + _id);
				okToSend = false;
			}
			break;
		default:
			break;
		} 
		
		// The state has already advanced when this send fails, so the exception does not roll the
		// transaction back.
		if (okToSend && !_sipConnection.sendResponse(_response)) {
			logErr("Failed to send response due to transport error for server transaction " + _id);
			throw new SipServerTransactionFailure("Falied to send response due to transport error");
		}
	}

	@Override
	public void onTimerExpired(int timerId) {
		// Timer G resends only while an ACK is still awaited. Each firing doubles the interval up
		// to 4: 0.5, 1, 2, 4, 4, and so on.
		if (timerId == timers.TIMER_G.ordinal() && (_state == SipTransactionStates.COMPLETED ||
				(_state == SipTransactionStates.ACCEPTED && !_ackReceived))) {
			logErr("Timer G fired for server transaction " + _id);
			logErr("Re-sending the response for the " + (resendAttemp++) + " time ...");
			_sipConnection.sendResponse(_response);
			// double the retransmit interval, capped at 4 seconds
			timerGValue *= 2;
			timerGValue = Math.min(timerGValue, 4);
			timerGRepeat = new DTimer(timerGValue, timers.TIMER_G.ordinal(), this);
		}
		else if (timerId == timers.TIMER_H.ordinal() && _state == SipTransactionStates.COMPLETED) {
			logErr("Timer H fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
			_transactionUser.onAckMissed(this);
		}
		else if (timerId == timers.TIMER_I.ordinal()) {
			logDbg("Timer I fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
		}
 		else if (timerId == timers.TIMER_J.ordinal()) {
			logDbg("Timer J fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
		}
		else if (timerId == timers.TIMER_L.ordinal()) {
			logDbg("Timer L fired for server transaction " + _id);
			setState(SipTransactionStates.TERMINATED);
		}
	}
	
	@Override
	public void setTransactionUser(SipServerTransactionListenerInterface newValue) {
		_transactionUser = newValue;
	}

	/**
	 * Sets only the transaction user and the starting state. Sending any initial response is left
	 * to the constructors.
	 */
	private void init(SipRequest sipRequest, SipServerTransactionListenerInterface transactionUser) {
		_transactionUser = transactionUser;
		if (sipRequest.method() == SipMethods.INVITE)
			setState(SipTransactionStates.PROCEEDING);
		else
			setState(SipTransactionStates.TRYING);

	}

}
