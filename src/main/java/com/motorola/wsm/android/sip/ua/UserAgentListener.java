/*
 * Callback contract from a SIP user agent to its host: registration progress and failure, call
 * lifecycle events carrying a SipCall, parking and replacement, SMS delivery and arrival, and
 * voicemail indications. The implementer also answers queries from the agent, such as the cell
 * phone number, whether the UI is ready and which buttons are pressed, and can be asked to dial a
 * number.
 */
package com.motorola.wsm.android.sip.ua;

import com.motorola.wsm.android.sip.call.SipCall;

import zalvidor.interfaces.UserAgentInterface;

public interface UserAgentListener {
    void onUaRegistering(UserAgentInterface ua, String info);
    void onUaRegistered(UserAgentInterface ua, String info);
    void onUaRegistrationFailure(UserAgentInterface ua,
    							 String info,
    							 int statusCode,
    							 String reason);
    void onUaCallIncoming(SipCall call); 
    void onCallEstablished(SipCall call);
    void onCallSuspended(SipCall call);
    void onCallFailure(SipCall call);
    void onCallCreated(SipCall call);
    void onCallEnded(SipCall call);
    void onCallStatusChanged(SipCall call);
    void onCallParked(SipCall call, String parkNumber);
	void onCallReplaced(SipCall call, SipCall result);
    void onSmsDelivered(String from);   
    void onSmsFailed(String from, int info, String reason);
	void onSmsIncoming(String from, String message);  
	void onCallParkFailure(SipCall call, String reason);	
	String cellPhoneNumber();
	void dialFMCCall(String phoneNumber);			
	boolean isUiReady();
	boolean isPrivateButtonPressed();
	boolean isGroupButtonPressed();
	void onShowMessage(String message);
	void onCallEnded(String string);
	void onMWI();
	void onMWI(int numberOfVoiceMail, int mwiIndicator);
}
