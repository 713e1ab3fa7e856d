/*
 * Base of SipClientTransaction and SipServerTransaction: the id, the original request, the last
 * response, the connection, the state and the retransmission count, plus the timer ids that each
 * DTimer hands back to onTimerExpired. A transaction with a request is registered under its top
 * Via branch and method when it is built and dropped once it is TERMINATED; serverTransaction and
 * clientTransaction find the transaction an incoming request or response belongs to.
 */
package zalvidor.sip;

import com.motorola.wsm.android.tools.Log;

import java.util.HashMap;

import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.interfaces.SipTransactionInterface;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;

public abstract class SipTransaction implements SipTransactionInterface {

	/**
	 * Timer ids are the ordinals.
	 */
	protected enum timers {
		TIMER_A, TIMER_G, TIMER_B, TIMER_D, TIMER_E, TIMER_F, TIMER_H, TIMER_I, TIMER_J, TIMER_K,
		TIMER_L, TIMER_M, TIMER_CUSTOM
	}

	/**
	 * Live transactions keyed by id. Server and client sides are kept apart, since both ends of
	 * one transaction may run in the same process.
	 */
	private static final HashMap<String, SipServerTransaction> _serverTransactions = new HashMap<String, SipServerTransaction>();
	private static final HashMap<String, SipClientTransaction> _clientTransactions = new HashMap<String, SipClientTransaction>();

	/**
	 * The request's transactionId: top Via branch and method, e.g. "z9hG4bK1234:INVITE"; null
	 * without a request or a Via branch.
	 */
	protected String _id;
	protected SipRequest _request;
	protected SipResponse _response;
	protected SipConnectionInterface _sipConnection;
	protected SipTransactionStates _state;
	protected int resendAttemp = 0;
	private boolean _isServer;
	private Object _applicationData;

	protected SipTransaction(SipRequest sipRequest, SipConnectionInterface sipConnection, boolean isServer) {
		_request = sipRequest;
		_sipConnection = sipConnection;
		_isServer = isServer;
		// Registered before the subclass sends anything, so an early answer finds the transaction.
		if (sipRequest != null)
			_id = sipRequest.transactionId();
		if (_id != null) {
			if (isServer) {
				synchronized (_serverTransactions) {
					_serverTransactions.put(_id, (SipServerTransaction) this);
				}
			} else {
				synchronized (_clientTransactions) {
					_clientTransactions.put(_id, (SipClientTransaction) this);
				}
			}
		}
	}

	/**
	 * The server transaction of an incoming request: same top Via branch and method. An ACK
	 * belongs to its INVITE's transaction; a CANCEL goes to its own transaction when one exists
	 * (a retransmission), otherwise to the INVITE transaction it cancels.
	 */
	public static SipServerTransaction serverTransaction(SipRequest sipRequest) {
		synchronized (_serverTransactions) {
			SipServerTransaction result = _serverTransactions.get(sipRequest.transactionId());
			if (result == null && sipRequest.method() == SipMethods.CANCEL && sipRequest.headerVia() != null)
				result = _serverTransactions.get(sipRequest.headerVia().branch() + ":" + SipMethods.INVITE);
			return result;
		}
	}

	/**
	 * The client transaction of an incoming response: the branch of its top Via and the method of
	 * its CSeq.
	 */
	public static SipClientTransaction clientTransaction(SipResponse sipResponse) {
		synchronized (_clientTransactions) {
			return _clientTransactions.get(sipResponse.transactionId());
		}
	}

	/**
	 * Called by DTimer with the id the timer was built with (an ordinal of timers).
	 */
	public abstract void onTimerExpired(int timerId);

	protected void setState(SipTransactionStates newState) {
		logDbg("Transaction " + _id + " state " + _state + " -> " + newState);
		_state = newState;
		if (newState == SipTransactionStates.TERMINATED && _id != null) {
			HashMap<String, ? extends SipTransaction> map = _isServer ? _serverTransactions : _clientTransactions;
			synchronized (map) {
				if (map.get(_id) == this)
					map.remove(_id);
			}
		}
	}

	@Override
	public String id() {
		return _id;
	}

	@Override
	public SipResponse lastResponse() {
		return _response;
	}

	@Override
	public SipRequest originalRequest() {
		return _request;
	}

	@Override
	public SipConnectionInterface sipConnection() {
		return _sipConnection;
	}

	@Override
	public boolean isServerTransaction() {
		return _isServer;
	}

	@Override
	public Object applicationData() {
		return _applicationData;
	}

	@Override
	public void setApplicationData(Object obj) {
		_applicationData = obj;
	}

	/**
	 * All logging goes to the SIP log under the TRANSACTION tag.
	 */
	protected void log(String text) { Log.sip.inf(text, "TRANSACTION"); }
	protected void logDbg(String text) { Log.sip.dbg(text, "TRANSACTION"); }
	protected void logWrn(String text) { Log.sip.wrn(text, "TRANSACTION"); }
	protected void logErr(String text) { Log.sip.err(text, "TRANSACTION"); }
}
