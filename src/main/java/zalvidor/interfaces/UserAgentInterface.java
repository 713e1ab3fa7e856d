/*
 * Contract for a user agent that drives calls through SipCall handles. It places, accepts, ends,
 * suspends, resumes, parks and transfers calls, with the transfer target given either as a URI
 * string or as another call. It also sends SMS, adds presence subscriptions, reports readiness and
 * status, and reacts to an integer Wi-Fi zone value.
 */
package zalvidor.interfaces;

import com.motorola.wsm.android.sip.call.SipCall;

public interface UserAgentInterface {
  
  public void acceptCall(SipCall call);
  
  public SipCall activeCall();
  
  public void addPresenceSubscription(String userName);
  
  public void endCall(SipCall call);

  public void halt();
  
  public boolean isReady();

  public void makeCall(String destinationUri);
  
  public void makeTransferCall(SipCall call, String transferTo);
  
  public void makeTransferCall(SipCall call, SipCall withCall);
  
  public void parkCall(SipCall call);
  
  public String policyProfile();

  public void processCurrentWifiZone(int openWifiZone);

  public void resumeCall(SipCall call);

  public void sendSms(String from, String to, String text);

  public void suspendCall(SipCall call);

  String statusString();
  
}
