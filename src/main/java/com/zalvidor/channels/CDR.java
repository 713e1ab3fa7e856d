/*
 * One call detail record: who called whom on which channel and profile, when the call started and
 * ended, how it started and ended, and the packet counts. The start time is taken when the record
 * is created. CDRLoger writes each record as one CSV row.
 */
package com.zalvidor.channels;

public class CDR {

	public enum CDRCallDirection {
		RECEIVE, SEND
	}

	/**
	 * A received call starts as MISSED and becomes NORMAL once it is played.
	 */
	public enum CDRStartCallMode {
		NORMAL, MISSED
	}

	/**
	 * Why a received call was not played; NONE for a call that was.
	 */
	public enum CDRMissedCallReason {
		NONE, BUSY, MUTED, LOWER_PRIORITY, COEXISTING
	}

	/**
	 * NORMAL: ended by the end-of-transmission packets or by the user; TIMEOUT: the packets
	 * stopped without them; NO_WIFI: the network was lost.
	 */
	public enum CDREndCallMode {
		NORMAL, TIMEOUT, NO_WIFI
	}

	public enum CDRCallType {
		GroupCall, PrivateCall
	}

	public enum CDRCallState {
		START, END
	}

	private long callID;
	private int profileID;
	private int channelID;
	private CDRCallType callType = CDRCallType.GroupCall;
	private CDRCallDirection callDirection = CDRCallDirection.RECEIVE;
	private CDRCallState callState = CDRCallState.START;
	private String sourceIP = "";
	private String destinationIP = "";
	private int port;
	private final long startTime = System.currentTimeMillis();
	private long endTime;
	private long receivedPackets;
	private long recoveredPackets;
	private long lostPackets;
	private CDRStartCallMode startCallMode = CDRStartCallMode.NORMAL;
	private CDRMissedCallReason missedCallReason = CDRMissedCallReason.NONE;
	private CDREndCallMode endCallMode = CDREndCallMode.NORMAL;

	public CDR(long callID) {
		this.callID = callID;
	}

	public long getCallID() {
		return callID;
	}

	public int getProfileID() {
		return profileID;
	}

	public void setProfileID(int profileID) {
		this.profileID = profileID;
	}

	public int getChannelID() {
		return channelID;
	}

	public void setChannelID(int channelID) {
		this.channelID = channelID;
	}

	public CDRCallType getCallType() {
		return callType;
	}

	public void setCallType(CDRCallType callType) {
		this.callType = callType;
	}

	public CDRCallDirection getCallDirection() {
		return callDirection;
	}

	public void setCallDirection(CDRCallDirection callDirection) {
		this.callDirection = callDirection;
	}

	public CDRCallState getCallState() {
		return callState;
	}

	public void setCallState(CDRCallState callState) {
		this.callState = callState;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public String getDestinationIP() {
		return destinationIP;
	}

	public void setDestinationIP(String destinationIP) {
		this.destinationIP = destinationIP;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getReceivedPackets() {
		return receivedPackets;
	}

	public void setReceivedPackets(long receivedPackets) {
		this.receivedPackets = receivedPackets;
	}

	public long getRecoveredPackets() {
		return recoveredPackets;
	}

	public void setRecoveredPackets(long recoveredPackets) {
		this.recoveredPackets = recoveredPackets;
	}

	public long getLostPackets() {
		return lostPackets;
	}

	public void setLostPackets(long lostPackets) {
		this.lostPackets = lostPackets;
	}

	public CDRStartCallMode getStartCallMode() {
		return startCallMode;
	}

	public void setStartCallMode(CDRStartCallMode startCallMode) {
		this.startCallMode = startCallMode;
	}

	public CDRMissedCallReason getMissedCallReason() {
		return missedCallReason;
	}

	public void setMissedCallReason(CDRMissedCallReason missedCallReason) {
		this.missedCallReason = missedCallReason;
	}

	public CDREndCallMode getEndCallMode() {
		return endCallMode;
	}

	public void setEndCallMode(CDREndCallMode endCallMode) {
		this.endCallMode = endCallMode;
	}

	public String toString() {
		return "CDR callID = " + callID + ", profile = " + profileID + ", channel = " + channelID + ", " + callType + " " + callDirection + " " + callState
				+ ", " + sourceIP + " -> " + destinationIP + ":" + port + ", start = " + startTime + ", end = " + endTime + ", received = " + receivedPackets
				+ ", recovered = " + recoveredPackets + ", lost = " + lostPackets + ", " + startCallMode + "/" + missedCallReason + "/" + endCallMode;
	}
}
