/*
 * Callbacks that report talk-group updates, private-call state, peer talking and status text to a
 * listener.
 */
package com.motorola.wsm.android.te.ua;

import com.motorola.wsm.android.sip.call.SipCall;

public interface TEAgentListener {
	public void onTEUpdateTalkGroup();
	public void onTEPrvtCallState(SipCall sipCall);
	public void onTEPeerTalking(Boolean isPlaying);
	public void onTEStatus(String status);
}
