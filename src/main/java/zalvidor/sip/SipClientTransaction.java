/*
 * Runs the client side of a SIP transaction. The constructor arms timers and sends the request;
 * onResponse advances the state on each response and passes most responses to the listener;
 * onTimerExpired retransmits over UDP, times the request out or terminates the transaction. INVITE
 * transactions go CALLING, then PROCEEDING, then ACCEPTED on a 2xx or COMPLETED with a generated
 * ACK. Other methods go TRYING, then PROCEEDING, then COMPLETED. State, request, response and
 * connection live in the SipTransaction base. Each DTimer calls back into onTimerExpired with the
 * ordinal of the timers entry it was built with. Cancelling an INVITE starts a separate CANCEL
 * client transaction.
 */
package zalvidor.sip;

import com.motorola.wsm.android.tools.DTimer;
import com.motorola.wsm.android.transport.NetProtocols;

import zalvidor.generic.exceptions.SipClientTransactionFailure;
import zalvidor.interfaces.SipClientTransactionInterface;
import zalvidor.interfaces.SipClientTransactionListenerInterface;
import zalvidor.interfaces.SipConnectionInterface;
import zalvidor.interfaces.SipServerTransactionInterface;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipMethods;
import zalvidor.sip.parser.SipRequest;
import zalvidor.sip.parser.SipResponse;
import zalvidor.sip.parser.headers.SipHeaderCSeq;
import zalvidor.sip.parser.headers.SipHeaderCallId;
import zalvidor.sip.parser.headers.SipHeaderFrom;
import zalvidor.sip.parser.headers.SipHeaderTo;
import zalvidor.sip.parser.headers.SipHeaderVia;
import zalvidor.sip.parser.methods.SipCancelRequest;
import zalvidor.sip.parser.methods.SipInviteRequest;

public class SipClientTransaction extends SipTransaction implements SipClientTransactionInterface {

  /**
   * Current retransmission intervals in seconds for Timer A and Timer E. Each retransmission
   * doubles them, so they are per-transaction state and not constants.
   */
  private double timerAValue = 1.0, timerEValue = 1.0;

  /**
   * Number of retransmissions allowed: a firing that pushes resendAttemp above 2 ends the
   * transaction with a locally built 408.
   */
  private int RESEND_ATTEMP_MAX = 2;

  /**
   * Handles to the armed timers. onTimerExpired tells firings apart by timer id and current state,
   * not by these references.
   */
  private DTimer timerA = null, timerB = null, timerD = null, timerE = null, timerF = null,
      timerK = null, timerM = null, timerCustom = null;

  private SipClientTransactionListenerInterface _transactionUser;

  /**
   * Set only when a server transaction is linked to this one; linking also adds this object to
   * that server transaction's related list.
   */
  private SipServerTransactionInterface _relatedServerTransaction;

  /**
   * ACK built for a non-2xx INVITE final response. It is kept so that a retransmitted final
   * response arriving in COMPLETED can be answered by sending it again.
   */
  private SipRequest _ack;

  /**
   * Client transactions can be originated by UACs or by B2BUAs
   * 
   * @param sipRequest
   * @param sipConnection
   */
  public SipClientTransaction(SipRequest sipRequest, SipConnectionInterface sipConnection,
      SipClientTransactionListenerInterface transactionUser) throws SipClientTransactionFailure {
    // Timers are armed before the request is sent. If sending fails, the state becomes TERMINATED,
    // which no onTimerExpired branch accepts, so those timers then change nothing. A null request
    // skips both the state change and the send.
    super(sipRequest, sipConnection, false);
    _transactionUser = transactionUser;
    if (_request != null) {
      if (_request.method() == SipMethods.INVITE) {
        setState(SipTransactionStates.CALLING);
        // Timer B (32 s) bounds the whole INVITE transaction; Timer A retransmits only over UDP,
        // because reliable transports handle their own retransmission.
        timerB = new DTimer(32.0, timers.TIMER_B.ordinal(), this);
        if (_sipConnection.protocol() == NetProtocols.UDP)
          timerA = new DTimer(timerAValue, timers.TIMER_A.ordinal(), this);
      } else {
        setState(SipTransactionStates.TRYING);
        // Non-INVITE requests get Timer F (32 s) as the overall limit, plus Timer E for
        // retransmission on UDP only.
        timerF = new DTimer(32.0, timers.TIMER_F.ordinal(), this);
        if (_sipConnection.protocol() == NetProtocols.UDP)
          timerE = new DTimer(timerEValue, timers.TIMER_E.ordinal(), this);
      }
      if (_sipConnection.sendRequest(_request) == false) {
        logErr("Failed to send request due to transport error for client transaction " + id());
        setState(SipTransactionStates.TERMINATED);
        throw new SipClientTransactionFailure(
            "Out of WiFi coverage? This exception is ok ==> Failed to send request due to transport error");
      }
    }
  }

  /**
   * Client transactions can be also originated by back to back user agents (B2BUAs).<br>
   * This constructor does the link with the server transaction that originated the related client
   * transaction.
   * 
   * @param sipRequest
   * @param sipConnection
   */
  public SipClientTransaction(SipRequest sipRequest, SipConnectionInterface sipConnection,
      SipClientTransactionListenerInterface transactionUser, SipServerTransactionInterface serverTransaction)
      throws SipClientTransactionFailure {
    // The delegated constructor has already sent the request, so a send failure throws before the
    // server transaction is linked.
    this(sipRequest, sipConnection, transactionUser);
    _relatedServerTransaction = serverTransaction;
    _relatedServerTransaction.addRelatedClientTransaction(this);
  }

  public SipClientTransaction(SipRequest sipRequest, SipConnectionInterface sipConnection,
      SipClientTransactionListenerInterface transactionUser, double cancelTimeOut)
      throws SipClientTransactionFailure {
    this(sipRequest, sipConnection, transactionUser);
    // Extra deadline for the transaction. If it fires before isCompleted is true, onTimerExpired
    // cancels the INVITE and reports a generated 408.
    timerCustom = new DTimer(cancelTimeOut, timers.TIMER_CUSTOM.ordinal(), this);
  }

  @Override
  public boolean isCompleted() {
    // CANCELED and ACCEPTED count as completed as well, so the custom timer does nothing once a
    // cancel has been requested or a 2xx has arrived.
    boolean result = false;
    switch (_state) {
    case TERMINATED:
    case COMPLETED:
    case CANCELED:
    case ACCEPTED:
      result = true;
      break;
    default:
      break;
    }
    return result;
  }

  @Override
  public SipServerTransactionInterface relatedServerTransaction() {
    return _relatedServerTransaction;
  }

  @Override
  public SipClientTransaction cancelInvite() {
    SipClientTransaction result = null;
    // Only an INVITE can be cancelled. In PROCEEDING, which a provisional response sets, a CANCEL
    // transaction is created at once on the same connection and user, and its constructor sends
    // the CANCEL. In any other state the transaction is only marked CANCELED, and onResponse sends
    // the CANCEL when the first provisional response arrives. The method returns the new
    // transaction, or null when the cancel is deferred or the CANCEL could not be sent.
    if (_request.method() == SipMethods.INVITE) {
      if (_state == SipTransactionStates.PROCEEDING) {
        setState(SipTransactionStates.CANCELED);
        try {
          SipCancelRequest cancelRequest = new SipCancelRequest((SipInviteRequest) _request);
          result = new SipClientTransaction(cancelRequest, _sipConnection, _transactionUser);
        } catch (SipClientTransactionFailure failure) {
          logErr("Cannot create client transaction " + _id);
          result = null;
        }
      } else {
        setState(SipTransactionStates.CANCELED);
        logWrn("Delaying canceling client transaction " + _id);
      }
    } else
      logErr("Cannot CANCEL non INVITE client transaction " + _id);
    return result;
  }

  public void setResponse(SipResponse response) {
    _response = response;
    String hostPort = _sipConnection.localIp() + ":" + _sipConnection.localPort();
    SipHeaderVia viaHeader = _response.headerVia();
    if ((viaHeader != null) && (viaHeader.sentBy().equals(hostPort))
        && (viaHeader.protocol() == _sipConnection.protocol()))
      _response.deleteTopHeader(SipHeaders.VIA);
  }

  @Override
  public void onResponse(SipResponse sipResponse, SipConnectionInterface sipConnection) {
    // _response is overwritten before any state check, including for responses that are then
    // ignored.
    int statusCode = sipResponse.statusCode();
    SipMethods method = sipResponse.method();
    _response = sipResponse;
    // A status of 199 or below is a provisional response.
    if (statusCode <= 199) {
      switch (_state) {
      case CANCELED:
        // A cancel was put off until a provisional response arrived. Switching to PROCEEDING first
        // lets cancelInvite take its sending branch; the provisional response itself is not passed
        // to the user.
        setState(SipTransactionStates.PROCEEDING);
        cancelInvite();
        break;

      case CALLING:
      case PROCEEDING:
      case TRYING:
        setState(SipTransactionStates.PROCEEDING);
        // Every response handed to the user has its top Via removed first, in this branch and in
        // the final-response branches below.
        sipResponse.deleteTopHeader(SipHeaders.VIA);
        _transactionUser.onResponseFromClientTransaction(statusCode, sipResponse, this);
        break;
      default:
        // Responses in any other state are ignored
        break;
      }
    } else {
      if (method == SipMethods.INVITE) {
        switch (_state) {
        case COMPLETED:
          // A final response arriving again in COMPLETED is answered by an ACK built from it (the
          // stored one may come from a generated 408, without the remote tag), not by notifying
          // the user.
          logWrn("Received re-transmitted response for client transaction " + _id);
          _ack = createAck(sipResponse);
          _sipConnection.sendRequest(_ack);
          break;
        case CANCELED:
        case CALLING:
        case PROCEEDING:
          // A 2xx moves the transaction to ACCEPTED and starts Timer M (32 s); no ACK is generated
          // here.
          if (statusCode <= 299) {
            setState(SipTransactionStates.ACCEPTED);
            timerM = new DTimer(32.0, timers.TIMER_M.ordinal(), this);
          } else {
            // Any other final status (300 and up) gets an ACK built and sent at once. Over UDP the
            // transaction waits in COMPLETED until Timer D (32 s) fires to absorb retransmissions;
            // other transports terminate immediately.
            setState(SipTransactionStates.COMPLETED);
            _ack = createAck(sipResponse);
            _sipConnection.sendRequest(_ack);
            if (_sipConnection.protocol() == NetProtocols.UDP) {
              // Timer D is 32s for UDP
              timerD = new DTimer(32.0, timers.TIMER_D.ordinal(), this);
            } else {
              setState(SipTransactionStates.TERMINATED);
            }
          }
          sipResponse.deleteTopHeader(SipHeaders.VIA);
          _transactionUser.onResponseFromClientTransaction(statusCode, sipResponse, this);
          break;
        case ACCEPTED:
          // In ACCEPTED, further 2xx responses are passed up without their top Via, like the
          // others; non-2xx responses are dropped.
          if (statusCode <= 299) {
            // A 2xx response has been forwarded
            sipResponse.deleteTopHeader(SipHeaders.VIA);
            _transactionUser.onResponseFromClientTransaction(statusCode, sipResponse, this);
          }
          break;
        default:
          // Responses in any other state are ignored
          break;
        }
      } else // method != SipMethods.INVITE
      {
        switch (_state) {
        case COMPLETED:
          logErr("Ignoring re-transmitted response for client transaction " + _id);
          break;
        case PROCEEDING:
        case TRYING:
          // For a non-INVITE final response, UDP waits in COMPLETED until Timer K (5 s) fires,
          // while other transports terminate at once.
          setState(SipTransactionStates.COMPLETED);
          if (_sipConnection.protocol() == NetProtocols.UDP) {
            timerK = new DTimer(5.0, timers.TIMER_K.ordinal(), this);
          } else {
            setState(SipTransactionStates.TERMINATED);
          }
          // Responses to a CANCEL are consumed here and never reach the user.
          if (method != SipMethods.CANCEL) {
            sipResponse.deleteTopHeader(SipHeaders.VIA);
            _transactionUser.onResponseFromClientTransaction(statusCode, sipResponse, this);
          }
          break;
        default:
          // Responses in any other state are ignored
          break;
        }
      }
    }
  }

  @Override
  public void onTimerExpired(int timerId) {
    // Each branch checks both the timer id and the state, so a timer that fires after the state
    // has moved on is ignored.
    // A and B also run in CANCELED, where a CANCEL waits for a provisional response that may never
    // come: the INVITE is then still resent and still times out.
    if ((timerId == timers.TIMER_A.ordinal())
        && ((_state == SipTransactionStates.CALLING) || (_state == SipTransactionStates.CANCELED))) {
      log("Timer A terminate transaction " + _id);
      // With the counter at 0, the first firing resends and re-arms A at 2.0 s, and the second
      // resends and re-arms it at 4.0 s. The third firing makes the count 3, which is above the
      // maximum of 2, so the transaction ends with a locally built 408 and onRequestTimeOut.
      resendAttemp++;
      if (resendAttemp > RESEND_ATTEMP_MAX) {
        setState(SipTransactionStates.TERMINATED);
        _response = _request.response(408);
        _response.deleteTopHeader(SipHeaders.VIA);
        _transactionUser.onRequestTimeOut(_request, this);
      } else {
        logErr("Re-sending the request for the " + resendAttemp + " time ...");
        _sipConnection.sendRequest(_request);
        // Re-install TIMER_A
        timerAValue *= 2;
        timerA = new DTimer(timerAValue, timers.TIMER_A.ordinal(), this);
      }
    } else if ((timerId == timers.TIMER_B.ordinal())
        && ((_state == SipTransactionStates.CALLING) || (_state == SipTransactionStates.CANCELED))) {
      // Timer B is the overall INVITE limit. A locally built 408 becomes the stored response, its
      // top Via is removed, and the user is told of the timeout.
      logErr("Timer B fired for client transaction " + _id);
      setState(SipTransactionStates.TERMINATED);
      _response = _request.response(408);
      _response.deleteTopHeader(SipHeaders.VIA);
      _transactionUser.onRequestTimeOut(_request, this);
    } else if ((timerId == timers.TIMER_D.ordinal()) && (_state == SipTransactionStates.COMPLETED)) {
      // Timers D, K and M only close the wait that absorbs retransmissions; they make no callback
      // to the user.
      logDbg("Timer D fired for client transaction " + _id);
      setState(SipTransactionStates.TERMINATED);
    } else if ((timerId == timers.TIMER_K.ordinal()) && (_state == SipTransactionStates.COMPLETED)) {
      logDbg("Timer K fired for client transaction " + _id);
      setState(SipTransactionStates.TERMINATED);
    } else if ((timerId == timers.TIMER_M.ordinal()) && (_state == SipTransactionStates.ACCEPTED)) {
      logDbg("Timer M fired for client transaction " + _id);
      setState(SipTransactionStates.TERMINATED);
    } else if ((timerId == timers.TIMER_E.ordinal())
        && ((_state == SipTransactionStates.TRYING) || (_state == SipTransactionStates.PROCEEDING))) {
      logErr("Timer E fired for client transaction " + _id);
      // In TRYING the interval doubles up to a cap of 4.0 s (1, 2, 4, 4); in PROCEEDING it stays
      // fixed at 4.0 s. The same counter and maximum as for Timer A decide when to give up.
      resendAttemp++;
      if (resendAttemp > RESEND_ATTEMP_MAX) {
        setState(SipTransactionStates.TERMINATED);
        _response = _request.response(408);
        _response.deleteTopHeader(SipHeaders.VIA);
        _transactionUser.onRequestTimeOut(_request, this);
      } else {
        log("Re-sending the request for the " + resendAttemp + " time ...");
        _sipConnection.sendRequest(_request);
        // Re-install TIMER_E
        if (_state == SipTransactionStates.TRYING) {
          timerEValue *= 2;
          timerEValue = Math.min(timerEValue, 4.0);
          timerE = new DTimer(timerEValue, timers.TIMER_E.ordinal(), this);
        } else
          timerE = new DTimer(4.0, timers.TIMER_E.ordinal(), this);
      }
    } else if ((timerId == timers.TIMER_F.ordinal())
        && ((_state == SipTransactionStates.TRYING) || (_state == SipTransactionStates.PROCEEDING))) {
      log("Timer F fired for client transaction " + _id);
      // Unlike the other timeouts, Timer F reports without building a 408, so _response keeps the
      // last response received, if any.
      setState(SipTransactionStates.TERMINATED);
      _transactionUser.onRequestTimeOut(_request, this);
    } else if ((timerId == timers.TIMER_CUSTOM.ordinal()) && (!isCompleted())) {
      logErr("Custom cancel timer fired for client transaction " + _id);
      // Timer D is armed first so that the COMPLETED state set below later ends in TERMINATED.
      // cancelInvite sends a CANCEL if the state is PROCEEDING, and the state then becomes
      // COMPLETED. Otherwise it only marks CANCELED, which is kept, so that the first provisional
      // response still sends the deferred CANCEL. A generated 408, with an ACK ready for any
      // retransmitted final response, is then passed to the user as if it had been received.
      timerD = new DTimer(32.0, timers.TIMER_D.ordinal(), this);
      if (cancelInvite() != null)
        setState(SipTransactionStates.COMPLETED);
      _response = _request.response(408);
      _ack = createAck(_response);
      log("Generated fake 408 response.");
      _response.deleteTopHeader(SipHeaders.VIA);
      _transactionUser.onResponseFromClientTransaction(_response.statusCode(), _response, this);
    }

  }

  @Override
  public void setRelatedServerTransaction(SipServerTransaction relatedServerTransaction) {
    // Linking also adds this transaction to the server transaction's related list, so a null
    // argument fails on that call.
    _relatedServerTransaction = relatedServerTransaction;
    _relatedServerTransaction.addRelatedClientTransaction(this);
  }

  @Override
  public void setTransactionUser(SipClientTransactionListenerInterface newValue) {
    _transactionUser = newValue;
  }

  /**
   * Builds the ACK for a final response. From, Call-ID, the CSeq number, the top Via and, for an
   * INVITE, the Route headers come from the original request; the To header comes from the
   * response. A missing From is replaced by a new empty one, and other missing headers are simply
   * left out.
   */
  private SipRequest createAck(SipResponse finalResponse) {
    SipRequest result = null;
    SipHeaderFrom from = _request.headerFrom();
    if (from != null)
      result = new SipRequest(SipMethods.ACK, _request.requestUri(), from);
    else
      result = new SipRequest(SipMethods.ACK, _request.requestUri(), new SipHeaderFrom(""));
    SipHeaderCallId callId = _request.headerCallId();
    if (callId != null)
      result.setHeader(callId);
    SipHeaderTo to = finalResponse.headerTo();
    if (to != null)
      result.setHeader(to);
    // The CSeq is read from the new ACK itself, so the sequence number is set only when the
    // SipRequest constructor has already supplied that header.
    SipHeaderCSeq cseq = result.headerCSeq();
    if (cseq != null)
      cseq.setSequenceNumber(_request.sequenceNumber());
    SipHeaderVia via = _request.headerVia();
    if (via != null)
      result.setHeader(via);
    // Route headers are copied only when the original request is an INVITE that carries them.
    if ((_request.method() == SipMethods.INVITE) && (_request.hasHeader(SipHeaders.ROUTE)))
      result.appendHeaders(_request.headers(SipHeaders.ROUTE));
    return result;
  }

}
