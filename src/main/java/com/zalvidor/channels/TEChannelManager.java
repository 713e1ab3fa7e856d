/*
 * Keeps the channels of the current profile: which of them listen (the active channel, the scan
 * channels — only while the home channel is active when scanOnlyHome is true — and the emergency
 * channel), and which of the channels with a call is played: the highest priority (1 is highest)
 * when enablePriority is true, else the first; a preemptor's call takes over from a
 * lower-priority one. The chosen channel goes to the state machine's onChannelGroupCall, the end
 * of its call to onChannelGroupCallReceiveEnd.
 */
package com.zalvidor.channels;

import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.motorola.wsm.android.tools.Log;
import com.zalvidor.service.WPhone;

import java.util.ArrayList;
import java.util.Comparator;

public class TEChannelManager implements EventProcessor {
	private static TEChannelManager instance = null;
	private static int currentProfileID = 1;

	private final ArrayList<TEChannel> listening = new ArrayList<TEChannel>();
	private TEPriorityList<TEChannel> calls = new TEPriorityList<TEChannel>(null);
	private TEChannel played = null;

	private TEChannelManager() {
	}

	public static TEChannelManager getInstance() {
		if (instance == null)
			instance = new TEChannelManager();
		return instance;
	}

	public static int getCurrentProfileID() {
		return currentProfileID;
	}

	public static void setCurrentProfileID(int profileId) {
		currentProfileID = profileId;
	}

	public ArrayList<TEChannel> getChannelList(int profileId) {
		return TEConfigurationManager.getInstance().getChannels(profileId);
	}

	/** 1 when the first dotted address is the greater, -1 when the second is, else 0. */
	public static int compareIp(String first, String second) {
		String[] a = first.split("\\.");
		String[] b = second.split("\\.");
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			int diff = Integer.parseInt(a[i]) - Integer.parseInt(b[i]);
			if (diff != 0)
				return diff > 0 ? 1 : -1;
		}
		return 0;
	}

	/** Opens the channels of the current profile that listen while active is the active channel. */
	public synchronized void startListening(TEChannel active) {
		ArrayList<TEChannel> channels = getChannelList(getCurrentProfileID());
		boolean scan = !WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.scanOnlyHome)
				|| (active != null && active.getChannelType() == Channel.ChannelType.home);
		if (WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.enablePriority))
			calls = new TEPriorityList<TEChannel>(new Comparator<TEChannel>() {
				public int compare(TEChannel c1, TEChannel c2) {
					return c1.getPriority() - c2.getPriority();
				}
			});
		else
			calls = new TEPriorityList<TEChannel>(null);
		played = null;
		if (channels != null)
			for (TEChannel channel : channels) {
				Channel.ChannelType type = channel.getChannelType();
				if (channel == active || type == Channel.ChannelType.emergency || (type == Channel.ChannelType.scan && scan))
					listening.add(channel);
			}
		// Opened here rather than through startScanning's pool thread, so that each listening
		// channel's socket exists when this returns.
		for (TEChannel channel : listening) {
			Log.te.dbg2(Log.Module.CHL.name(), "Listening on " + channel);
			channel.startMulticastTransport();
		}
	}

	/** Ends the calls and closes the listening channels; the channels are called outside this lock, which their packets take after the channel's own. */
	public void stopListening() {
		ArrayList<TEChannel> stopping;
		synchronized (this) {
			stopping = new ArrayList<TEChannel>(listening);
		}
		for (TEChannel channel : stopping) {
			if (channel.getBuffer() != null)
				channel.endGCRecieve(CDR.CDREndCallMode.NORMAL);
			channel.stopScanning();
		}
		synchronized (this) {
			listening.clear();
			calls.clear();
			played = null;
		}
	}

	public void postEvent(TEChannelEvent event) {
		TEChannel channel = (TEChannel) event.getData();
		TEStateMachine stateMachine = TEStateMachine.getInstance();
		synchronized (this) {
			if (!listening.contains(channel))
				return;
			if (event == TEChannelEvent.INCOMING_CALL_START) {
				if (calls.getObjectIndex(channel) < 0)
					calls.add(channel);
				if (played == null || played == channel) {
					played = channel;
				} else if (WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.enablePriority)
						&& channel.isPreemptor() && channel.getPriority() < played.getPriority()) {
					Log.te.inf2(Log.Module.CHL.name(), "Channel " + channel.getId() + " preempts channel " + played.getId());
					played = channel;
				} else {
					if (channel.getCdr() != null)
						channel.getCdr().setMissedCallReason(CDR.CDRMissedCallReason.LOWER_PRIORITY);
					return;
				}
				stateMachine.onChannelGroupCall(channel);
			} else {
				calls.remove(channel);
				if (played != channel)
					return;
				played = null;
				stateMachine.onChannelGroupCallReceiveEnd();
				calls.arrange();
				for (TEChannel next : calls.toArrayList())
					if (next.isOnCallReceived()) {
						played = next;
						stateMachine.onChannelGroupCall(next);
						break;
					}
			}
		}
	}
}
