/*
 * Base of TEChannel: the settings read from a Channel element of the configuration (id, name,
 * type, replyable, priority, preemptor, cdr) and the channel's call flags. Priority 1 is the
 * highest and 32 the lowest. Until a setting is parsed it holds the value TEChannel writes back
 * into the node for a bad one: type alternative, replyable true, priority 32, preemptor true,
 * cdr false.
 */
package com.zalvidor.channels;

public class Channel {

	public enum ChannelType {
		home, alternative, scan, emergency
	}

	private int id;
	private String name = "";
	private ChannelType channelType = ChannelType.alternative;
	private boolean replyable = true;
	private int priority = 32;
	private boolean preemptor = true;
	private boolean enableCDR = false;
	/**
	 * True while a received call is being handled on this channel.
	 */
	private volatile boolean onCallReceived = false;
	/**
	 * True while this device sends a call on this channel.
	 */
	private volatile boolean onCallInitiated = false;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ChannelType getChannelType() {
		return channelType;
	}

	public void setChannelType(ChannelType channelType) {
		this.channelType = channelType;
	}

	public boolean isReplyable() {
		return replyable;
	}

	public void setReplyable(boolean replyable) {
		this.replyable = replyable;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isPreemptor() {
		return preemptor;
	}

	public void setPreemptor(boolean preemptor) {
		this.preemptor = preemptor;
	}

	public boolean isEnableCDR() {
		return enableCDR;
	}

	public void setEnableCDR(boolean enableCDR) {
		this.enableCDR = enableCDR;
	}

	public boolean isOnCallReceived() {
		return onCallReceived;
	}

	public void setOnCallReceived(boolean onCallReceived) {
		this.onCallReceived = onCallReceived;
	}

	public boolean isOnCallInitiated() {
		return onCallInitiated;
	}

	public void setOnCallInitiated(boolean onCallInitiated) {
		this.onCallInitiated = onCallInitiated;
	}
}
