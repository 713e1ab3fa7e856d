/*
 * Callbacks for a received group call starting on a channel and for its end.
 */
package com.zalvidor.channels;

public interface TEChannelEventListener {
	public void onChannelGroupCall(TEChannel channel);
	public void onChannelGroupCallReceiveEnd();
}
