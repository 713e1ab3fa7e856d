/*
 * Takes the call events that a TEChannel posts.
 */
package com.zalvidor.channels;

public interface EventProcessor {
	public void postEvent(TEChannelEvent event);
}
