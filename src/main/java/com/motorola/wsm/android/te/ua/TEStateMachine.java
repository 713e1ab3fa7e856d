/*
 * The TE state machine. postEvent queues an event with the data it carries at that moment, and
 * one thread of the machine's own handles the events in order: it enables and disables the
 * service (observers, locks, channels, the private-call user agent, the configuration file
 * watch), follows received group calls as TEChannelManager hands them on, sends group calls from
 * the keys, places and answers private calls, and runs the hang, floor-hold, mute-exit and
 * alternative-channel timers. Each state change goes to the registered StateChangeListeners.
 */
package com.motorola.wsm.android.te.ua;

import android.app.Activity;
import android.app.Service;
import android.util.SparseArray;

import com.garnera.cec.android.tools.CDRLoger;
import com.motorola.wsm.android.audio.VoiceSender;
import com.motorola.wsm.android.sip.call.SipCall;
import com.motorola.wsm.android.sip.ua.TeamExpressUserAgent;
import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.tools.TETimer;
import com.motorola.wsm.android.tools.TETimerExpiry;
import com.motorola.wsm.android.transport.MulticastTransport;
import com.zalvidor.channels.CDR;
import com.zalvidor.channels.Channel;
import com.zalvidor.channels.GCJitterBuffer;
import com.zalvidor.channels.TEChannel;
import com.zalvidor.channels.TEChannelEventListener;
import com.zalvidor.channels.TEChannelManager;
import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.channels.TEConfigurationManager;
import com.zalvidor.service.SystemService;
import com.zalvidor.service.TEIntentManager;
import com.zalvidor.service.WPhone;
import com.zalvidor.service.WPlatform;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import zalvidor.interfaces.StateMachineInterface;
import zalvidor.sip.enumerators.SipCallStates;

/**
 * Every outside callback from channels, timers and the private-call agent only queues an event
 * through post; onTEStatus only logs and onTEUpdateTalkGroup does nothing. All changes to the
 * fields and to TEState's current state therefore happen on the one thread that processEvents
 * runs, in queue order. The flags enabled and transportsOpen gate which events have any effect.
 * The hang, floor-hold and other timers report back as TIMER_EXPIRED events, and timerExpired
 * checks the state again before acting. Events posted before start stay queued ahead of START and
 * are handled first once the thread runs.
 */
public class TEStateMachine implements StateMachineInterface, TEChannelEventListener, TEAgentListener, TETimerExpiry {

	/**
	 * Cleared by stop, so the next getInstance builds a fresh machine.
	 */
	private static TEStateMachine instance = null;
	/**
	 * Used only to show the configuration error toast, and it must be a SystemService for that
	 * cast.
	 */
	public static Service service = null;
	public Activity activity = null;
	/** The channel whose received call is being played; null once that call ends. */
	public TEChannel prevReceivedChannel = null;

	private final CopyOnWriteArrayList<StateChangeListener> listeners = new CopyOnWriteArrayList<StateChangeListener>();
	/**
	 * Each entry is a two-element array holding the event and the data captured when it was
	 * posted; the queue is unbounded.
	 */
	private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
	/**
	 * Set by start and cleared by the machine thread when it handles STOP; non-null means the loop
	 * is running.
	 */
	private Thread thread = null;

	/**
	 * While true, key presses are ignored and received calls are recorded as missed with reason
	 * COEXISTING.
	 */
	private boolean coexisting = false;
	private boolean mutedFromUI = false;
	/**
	 * True between startService and stopService; WIFI_STATE_CHANGED and CONFIGURATION_XML_CHANGED
	 * do nothing while it is false.
	 */
	private boolean enabled = false;
	/**
	 * True while the listening channels are open; pcAgent may still be null if its construction
	 * failed.
	 */
	private boolean transportsOpen = false;
	/**
	 * The channel listened on and sent on by default; after switchChannel it may be a non-home
	 * channel, and it is null when the profile offers none.
	 */
	private TEChannel activeHome = null;
	/** The channel of the last played call: the one a reply goes on and whose talker a private call reaches. */
	private TEChannel lastReceivedChannel = null;
	private TEChannel sendingChannel = null;
	/**
	 * Non-null from startGroupCall until endGroupCall; endCalls uses it to tell whether a group
	 * call is being sent.
	 */
	private GroupCallSender sender = null;
	private TeamExpressUserAgent pcAgent = null;
	/**
	 * Lets an outgoing private call that is accepted while the key is still down go straight to
	 * talking.
	 */
	private boolean pcKeyHeld = false;
	private TEFileObserver fileObserver = null;

	/**
	 * Each timer is one-shot; arming one replaces its pending expiry.
	 */
	private final TETimer gcHangTimer = new TETimer(TETimerID.GC_HANG);
	private final TETimer pcHangTimer = new TETimer(TETimerID.PC_HANG);
	private final TETimer gcFloorHoldTimer = new TETimer(TETimerID.GC_FLOOR_HOLD);
	private final TETimer pcFloorHoldTimer = new TETimer(TETimerID.PC_FLOOR_HOLD);
	private final TETimer muteExitTimer = new TETimer(TETimerID.MUTE_EXIT);
	private final TETimer alternativeChannelTimer = new TETimer(TETimerID.ALTERNATIVE_CHANNEL);

	private TEStateMachine() {
	}

	/**
	 * Uses the same class lock that stop takes when clearing instance.
	 */
	public static synchronized TEStateMachine getInstance() {
		if (instance == null)
			instance = new TEStateMachine();
		return instance;
	}

	public static TEState getCurrentState() {
		return TEState.getCurrentState();
	}

	public void registerStateChangeListeners(StateChangeListener listener) {
		// A listener already registered is not added twice.
		listeners.addIfAbsent(listener);
	}

	public boolean isCoexisting() {
		return coexisting;
	}

	public boolean isClientMutedFromUI() {
		return mutedFromUI;
	}

	public TEChannel getActiveHome() {
		return activeHome;
	}

	/** Starts the machine's thread and brings the service to the state its configuration gives. */
	public synchronized void start() {
		// A second start while running is ignored.
		if (thread != null)
			return;
		thread = new Thread("TEStateMachine") {
			public void run() {
				processEvents();
			}
		};
		// A daemon thread, so it does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
		// START is queued after the thread starts, behind any events posted earlier.
		post(TEStateEvent.START, null);
	}

	/** Closes everything the machine opened, ends its thread, and lets the next start begin anew. */
	public void stop() {
		// A local copy, because the machine thread sets thread to null when it handles STOP.
		Thread t = thread;
		if (t == null)
			return;
		post(TEStateEvent.STOP, null);
		try {
			// Waits at most five seconds; instance and the current state are cleared even if the
			// thread has not finished.
			t.join(5000);
		} catch (InterruptedException e) {
			Log.te.pe(e);
		}
		synchronized (TEStateMachine.class) {
			instance = null;
		}
		CoexistanceObserver.instance = null;
		TEState.setCurrentState(null);
	}

	@Override
	public void postEvent(Object event) {
		// Objects other than TEStateEvent are ignored; the data is read now, so a later setData on
		// the same constant does not change this queued event.
		if (event instanceof TEStateEvent)
			post((TEStateEvent) event, ((TEStateEvent) event).getData());
	}

	private void post(TEStateEvent event, Object data) {
		queue.add(new Object[] { event, data });
	}

	@Override
	public void onChannelGroupCall(TEChannel channel) {
		post(TEStateEvent.GC_CALL_RECEIVED, channel);
	}

	@Override
	public void onChannelGroupCallReceiveEnd() {
		post(TEStateEvent.GC_CALL_RECEIVE_END, null);
	}

	@Override
	public void onTimerExpiry(TETimerID id) {
		post(TEStateEvent.TIMER_EXPIRED, id);
	}

	@Override
	public void onTEUpdateTalkGroup() {
	}

	@Override
	public void onTEPrvtCallState(SipCall sipCall) {
		post(TEStateEvent.PC_CALL_STATE, sipCall);
	}

	@Override
	public void onTEPeerTalking(Boolean isPlaying) {
		post(TEStateEvent.PC_PEER_TALKING, isPlaying);
	}

	@Override
	public void onTEStatus(String status) {
		// Runs on the caller's thread with no event queued.
		Log.te.inf2(Log.Module.TSM.name(), "Private call status: " + status);
	}

	private void processEvents() {
		while (true) {
			Object[] item;
			try {
				// Blocks until an event arrives; an interrupt ends the loop.
				item = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			TEStateEvent event = (TEStateEvent) item[0];
			Log.te.dbg2(Log.Module.TSM.name(), "Event " + event + " (" + item[1] + ") in state " + getCurrentState());
			try {
				// STOP is handled here and not in handle, so the loop can return; clearing thread
				// lets start run again.
				if (event == TEStateEvent.STOP) {
					stopService();
					thread = null;
					return;
				}
				handle(event, item[1]);
			} catch (Exception e) {
				Log.te.pe(e);
			}
		}
	}

	/**
	 * Listeners are told on every call, even when the state does not change; only the log line
	 * depends on a change.
	 */
	private void setState(TEState state) {
		TEState old = getCurrentState();
		TEState.setCurrentState(state);
		if (old != state)
			Log.te.inf2(Log.Module.TSM.name(), "State " + old + " => " + state);
		for (StateChangeListener listener : listeners)
			listener.onStateChange(state);
	}

	private static boolean in(TEState state, TEState... states) {
		for (TEState s : states)
			if (s == state)
				return true;
		return false;
	}

	private static boolean inPrivateCall(TEState state) {
		return in(state, TEState.PC_IDLE, TEState.PC_SENDING, TEState.PC_RECEIVING, TEState.PC_INITIATING);
	}

	/** Disabled, or sending or setting up a call: no profile or channel switch. */
	private boolean busy(TEState state) {
		return !enabled || in(state, TEState.GC_SENDING, TEState.PC_INITIATING, TEState.PC_SENDING);
	}

	/**
	 * The state is read once; GC_KEY_PRESSED updates its local copy after ending a private call,
	 * so the rest of that case acts as if from IDLE.
	 */
	private void handle(TEStateEvent event, Object data) {
		TEState state = getCurrentState();
		switch (event) {
		case START:
			applyConfiguration();
			break;
		case ENABLE:
			// Only leaves DISABLED; from CLIENT_DISABLED or any enabled state ENABLE does nothing.
			if (state == TEState.DISABLED)
				startService();
			break;
		case DISABLE:
			if (enabled) {
				stopService();
				setState(TEState.DISABLED);
			}
			break;
		case WIFI_STATE_CHANGED:
			if (!enabled)
				break;
			// Calls and transports are closed in both cases, so a reconnect reopens everything
			// from scratch.
			endCalls();
			closeTransports();
			if (Boolean.TRUE.equals(data)) {
				openTransports();
				setState(TEState.IDLE);
			} else {
				setState(TEState.NOWIFI);
			}
			break;
		case CONFIGURATION_XML_CHANGED:
			if (!enabled)
				break;
			// stopService sets no state; the following applyConfiguration sets CLIENT_DISABLED or
			// DISABLED, or starts the service again under the reloaded profile.
			stopService();
			WPhone.loadProfile();
			WPhone.initLogging(WPhone.logLevelString2Int(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.logLevel)));
			applyConfiguration();
			break;
		case VOICECALL_COEXIST:
			coexisting = Boolean.TRUE.equals(data);
			if (coexisting && enabled && transportsOpen) {
				endCalls();
				setState(TEState.IDLE);
			}
			break;
		case MUTE:
			// A Boolean sets the mute, while any other data, null included, toggles it.
			setMute(data instanceof Boolean ? (Boolean) data : !mutedFromUI);
			break;
		case PROFILE_SWITCH_REQUEST:
			switchProfile((Integer) data);
			break;
		case ALTERNATIVE_CHANNEL_SWITCH_REQUEST:
			switchChannel((TEChannel) data);
			break;
		case GC_KEY_PRESSED:
			if (coexisting || !transportsOpen)
				break;
			if (inPrivateCall(state)) {
				endPrivateCall();
				state = TEState.IDLE;
			}
			if (state == TEState.IDLE || state == TEState.GC_IDLE) {
				TEChannel channel = activeHome;
				// In GC_IDLE a reply goes on the channel last heard if it is replyable; otherwise
				// the call goes on activeHome.
				if (state == TEState.GC_IDLE && lastReceivedChannel != null && lastReceivedChannel.isReplyable())
					channel = lastReceivedChannel;
				startGroupCall(channel);
			}
			break;
		case GC_KEY_RELEASED:
			if (state == TEState.GC_SENDING)
				endGroupCall();
			break;
		case GC_CALL_RECEIVED:
			receiveGroupCall((TEChannel) data);
			break;
		case GC_CALL_RECEIVE_END:
			// A replyable call leaves a GC_IDLE window held by the hang timer, while a listen-only
			// call goes straight back to IDLE.
			prevReceivedChannel = null;
			if (state == TEState.GC_REPLYABLE_RECEIVING) {
				setState(TEState.GC_IDLE);
				arm(gcHangTimer, TEConfiguration.ApplicationConfigs.gcHangTimer);
			} else if (state == TEState.GC_LISTENONLY_RECEIVING) {
				setState(TEState.IDLE);
			}
			restartAlternativeChannelTimer();
			break;
		case PC_KEY_PRESSED:
			// Recorded before the checks, so a later release always clears it.
			pcKeyHeld = true;
			if (coexisting || pcAgent == null || WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.disablePrivateCall))
				break;
			// With a private call still up in PC_IDLE the key talks on it; otherwise, from an idle
			// state, it calls the address of the last talker heard.
			if (state == TEState.PC_IDLE && pcAgent.getCall() != null) {
				pcHangTimer.stopTimer();
				startPrivateTalk();
			} else if (in(state, TEState.IDLE, TEState.GC_IDLE, TEState.PC_IDLE) && lastReceivedChannel != null
					&& lastReceivedChannel.getPreviousCallIP() != null) {
				gcHangTimer.stopTimer();
				// The state moves to PC_INITIATING only if makeCall reports success.
				if (pcAgent.makeCall(lastReceivedChannel.getPreviousCallIP()))
					setState(TEState.PC_INITIATING);
			}
			break;
		case PC_KEY_RELEASED:
			pcKeyHeld = false;
			if (state == TEState.PC_SENDING)
				endPrivateTalk();
			break;
		case PC_CALL_STATE:
			privateCallState((SipCall) data);
			break;
		case PC_PEER_TALKING:
			if (Boolean.TRUE.equals(data) && in(state, TEState.PC_IDLE, TEState.PC_INITIATING)) {
				pcHangTimer.stopTimer();
				setState(TEState.PC_RECEIVING);
			} else if (Boolean.FALSE.equals(data) && state == TEState.PC_RECEIVING) {
				setState(TEState.PC_IDLE);
				arm(pcHangTimer, TEConfiguration.ApplicationConfigs.pcHangTimer);
			}
			break;
		case TIMER_EXPIRED:
			timerExpired((TETimerID) data);
			break;
		default:
			break;
		}
	}

	/** The state the configuration asks for: CLIENT_DISABLED, DISABLED, or the service enabled. */
	private void applyConfiguration() {
		// A non-empty configuration error string is shown as a toast before the state is chosen.
		if (TEChannel.errorString.length() > 0 && service != null)
			((SystemService) service).showToast(TEChannel.errorString.toString());
		// disablePTTClient takes precedence over enable.
		if (WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.disablePTTClient))
			setState(TEState.CLIENT_DISABLED);
		else if (!WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.enable))
			setState(TEState.DISABLED);
		else
			startService();
	}

	private void startService() {
		enabled = true;
		WPlatform.grabWifiLock();
		NetworkObserver.getInstance().startObserver(WPhone.context);
		SDCardObserver.getInstance().startObserver(WPhone.context);
		CoexistanceObserver.getInstance().startObserver(WPhone.context);
		TEKeyButtonObserver.getInstance().startObserver(WPhone.context);
		fileObserver = new TEFileObserver(TEConfigurationManager.getConfigFilePath());
		fileObserver._startWatching();
		// Must be set before openTransports, which starts listening on activeHome.
		activeHome = homeChannel();
		if (NetworkObserver.isNetworkConnected()) {
			openTransports();
			setState(TEState.IDLE);
		} else {
			setState(TEState.NOWIFI);
		}
	}

	private void stopService() {
		// Makes a second stop harmless, for example STOP after DISABLE.
		if (!enabled)
			return;
		enabled = false;
		if (fileObserver != null) {
			fileObserver._stopWatching();
			fileObserver = null;
		}
		// Calls end before the transports close, because endPrivateCall hangs up through pcAgent.
		endCalls();
		closeTransports();
		stopTimers();
		TEKeyButtonObserver.getInstance().stopObserver();
		CoexistanceObserver.getInstance().stopObserver();
		SDCardObserver.getInstance().stopObserver();
		NetworkObserver.getInstance().stopObserver();
		WPlatform.releaseWifiLock();
	}

	private void openTransports() {
		TEChannelManager.getInstance().startListening(activeHome);
		try {
			// A failure leaves pcAgent null while the transports still count as open, so the
			// private-call key is then ignored.
			pcAgent = new TeamExpressUserAgent(this);
		} catch (Exception e) {
			Log.te.pe(e);
		}
		transportsOpen = true;
		restartAlternativeChannelTimer();
	}

	private void closeTransports() {
		if (!transportsOpen)
			return;
		transportsOpen = false;
		TEChannelManager.getInstance().stopListening();
		if (pcAgent != null) {
			pcAgent.halt();
			pcAgent = null;
		}
	}

	/** Ends whatever call is in progress: sending, playing or private. */
	private void endCalls() {
		// endCalls sets no state; the caller chooses the next one.
		TEState state = getCurrentState();
		if (sender != null)
			endGroupCall();
		haltPlayedCall();
		if (inPrivateCall(state))
			endPrivateCall();
		// endGroupCall may have just armed the hang timer, so it is stopped here.
		gcHangTimer.stopTimer();
	}

	private void stopTimers() {
		gcHangTimer.stopTimer();
		pcHangTimer.stopTimer();
		gcFloorHoldTimer.stopTimer();
		pcFloorHoldTimer.stopTimer();
		muteExitTimer.stopTimer();
		alternativeChannelTimer.stopTimer();
	}

	/** Arms timer for the time the setting gives; 0 leaves it off. */
	private void arm(TETimer timer, TEConfiguration.ApplicationConfigs setting) {
		// The setting is in milliseconds; for example 5000 gives an expiry after five seconds.
		int ms = WPhone.getProfile().getInt(setting);
		if (ms != 0)
			timer.scheduleTimer(ms, this);
	}

	/** Stops playing the received call, if one is played. */
	private void haltPlayedCall() {
		if (prevReceivedChannel != null) {
			prevReceivedChannel.haltAudio();
			prevReceivedChannel = null;
		}
	}

	/** Ends the calls and closes the listening channels; true when they were open. */
	private boolean closeChannels() {
		// Read before endCalls; pcAgent stays open, since only the listening channels are stopped.
		boolean open = transportsOpen;
		endCalls();
		if (open)
			TEChannelManager.getInstance().stopListening();
		return open;
	}

	/** Opens the listening channels of activeHome again when they were open, and leaves any call state for IDLE. */
	private void reopenChannels(boolean open) {
		if (open)
			TEChannelManager.getInstance().startListening(activeHome);
		// The calls were ended, so these call states fall back to IDLE; sending and initiating
		// states never reach here because busy blocks switches in them.
		if (in(getCurrentState(), TEState.GC_REPLYABLE_RECEIVING, TEState.GC_LISTENONLY_RECEIVING, TEState.GC_IDLE,
				TEState.PC_IDLE, TEState.PC_RECEIVING))
			setState(TEState.IDLE);
		restartAlternativeChannelTimer();
	}

	private TEChannel homeChannel() {
		// Prefers the first home-type channel, then the first non-scan one, and gives null if
		// there is no list or no match.
		ArrayList<TEChannel> channels = TEChannelManager.getInstance().getChannelList(TEChannelManager.getCurrentProfileID());
		if (channels == null)
			return null;
		for (TEChannel channel : channels)
			if (channel.getChannelType() == Channel.ChannelType.home)
				return channel;
		for (TEChannel channel : channels)
			if (channel.getChannelType() != Channel.ChannelType.scan)
				return channel;
		return null;
	}

	private void timerExpired(TETimerID id) {
		TEState state = getCurrentState();
		// Each case checks the state first, so an expiry that arrives after the state has moved on
		// does nothing.
		switch (id) {
		case GC_HANG:
			if (state == TEState.GC_IDLE)
				setState(TEState.IDLE);
			break;
		case PC_HANG:
			if (state == TEState.PC_IDLE) {
				endPrivateCall();
				setState(TEState.IDLE);
			}
			break;
		case GC_FLOOR_HOLD:
			if (state == TEState.GC_SENDING)
				endGroupCall();
			break;
		case PC_FLOOR_HOLD:
			if (state == TEState.PC_SENDING)
				endPrivateTalk();
			break;
		case MUTE_EXIT:
			setMute(false);
			break;
		case ALTERNATIVE_CHANNEL:
			// Only an idle machine switches back to home; otherwise the timer is armed again to
			// retry later.
			if (activeHome != null && activeHome.getChannelType() != Channel.ChannelType.home) {
				if (state == TEState.IDLE)
					switchChannel(homeChannel());
				else
					restartAlternativeChannelTimer();
			}
			break;
		default:
			break;
		}
	}

	private void setMute(boolean mute) {
		mutedFromUI = mute;
		// Unmuting only stops the exit timer; muting arms it and cuts off a call being played.
		muteExitTimer.stopTimer();
		if (mute) {
			arm(muteExitTimer, TEConfiguration.ApplicationConfigs.muteExitTimer);
			if (prevReceivedChannel != null && in(getCurrentState(), TEState.GC_REPLYABLE_RECEIVING, TEState.GC_LISTENONLY_RECEIVING)) {
				haltPlayedCall();
				setState(TEState.IDLE);
			}
		}
	}

	/** Plays the call that TEChannelManager chose, unless the service cannot play it now. */
	private void receiveGroupCall(TEChannel channel) {
		TEState state = getCurrentState();
		CDR cdr = channel.getCdr();
		CDR.CDRMissedCallReason missed = null;
		// Ignored when closed, or when the channel no longer has a call.
		if (!transportsOpen || !channel.isOnCallReceived())
			return;
		// The missed reason is chosen in order: coexisting, then muted, then busy.
		if (coexisting)
			missed = CDR.CDRMissedCallReason.COEXISTING;
		else if (mutedFromUI)
			missed = CDR.CDRMissedCallReason.MUTED;
		else if (!in(state, TEState.IDLE, TEState.GC_IDLE, TEState.GC_REPLYABLE_RECEIVING, TEState.GC_LISTENONLY_RECEIVING))
			missed = CDR.CDRMissedCallReason.BUSY;
		if (missed != null) {
			if (cdr != null)
				cdr.setMissedCallReason(missed);
			return;
		}
		// The same channel reported again keeps playing; a different channel replaces the one
		// being played.
		if (prevReceivedChannel == channel)
			return;
		haltPlayedCall();
		gcHangTimer.stopTimer();
		prevReceivedChannel = channel;
		lastReceivedChannel = channel;
		if (cdr != null)
			cdr.setStartCallMode(CDR.CDRStartCallMode.NORMAL);
		channel.playAudio();
		// No return to home while a call plays; GC_CALL_RECEIVE_END restarts the timer.
		alternativeChannelTimer.stopTimer();
		setState(channel.isReplyable() ? TEState.GC_REPLYABLE_RECEIVING : TEState.GC_LISTENONLY_RECEIVING);
	}

	private void startGroupCall(TEChannel channel) {
		if (channel == null || channel.getMulticastTransport() == null) {
			Log.te.err2(Log.Module.TSM.name(), "No channel to send a group call on");
			return;
		}
		gcHangTimer.stopTimer();
		alternativeChannelTimer.stopTimer();
		haltPlayedCall();
		sendingChannel = channel;
		channel.setOnCallInitiated(true);
		channel.createCDR();
		CDR cdr = channel.getCdr();
		if (cdr != null) {
			cdr.setCallDirection(CDR.CDRCallDirection.SEND);
			cdr.setStartCallMode(CDR.CDRStartCallMode.NORMAL);
			cdr.setCallType(CDR.CDRCallType.GroupCall);
			// Channel 1 maps to ipBasePort itself; for example, with base 5000, channel 3 gives
			// port 5002.
			cdr.setPort(channel.getId() - 1 + WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.ipBasePort));
			cdr.setChannelID(channel.getId());
			cdr.setProfileID(TEChannelManager.getCurrentProfileID());
			cdr.setSourceIP(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost));
			cdr.setDestinationIP("" + channel.getId());
			cdr.setCallState(CDR.CDRCallState.START);
		}
		sender = new GroupCallSender(channel.getMulticastTransport());
		sender.start();
		setState(TEState.GC_SENDING);
		arm(gcFloorHoldTimer, TEConfiguration.ApplicationConfigs.gcFloorHoldTimer);
	}

	private void endGroupCall() {
		gcFloorHoldTimer.stopTimer();
		// Blocks for up to two seconds while the sender thread ends; the count is recorded as the
		// packets of the call.
		int sent = sender.finish();
		sender = null;
		TEChannel channel = sendingChannel;
		sendingChannel = null;
		channel.setOnCallInitiated(false);
		CDR cdr = channel.getCdr();
		if (cdr != null) {
			cdr.setEndTime(System.currentTimeMillis());
			cdr.setReceivedPackets(sent);
			cdr.setCallState(CDR.CDRCallState.END);
			cdr.setEndCallMode(CDR.CDREndCallMode.NORMAL);
			CDRLoger.updateLog(cdr);
			channel.deleteCDR();
		}
		if (getCurrentState() == TEState.GC_SENDING) {
			setState(TEState.GC_IDLE);
			arm(gcHangTimer, TEConfiguration.ApplicationConfigs.gcHangTimer);
		}
	}

	private void startPrivateTalk() {
		pcAgent.startTalking();
		setState(TEState.PC_SENDING);
		arm(pcFloorHoldTimer, TEConfiguration.ApplicationConfigs.pcFloorHoldTimer);
	}

	private void endPrivateTalk() {
		pcFloorHoldTimer.stopTimer();
		pcAgent.stopTalking();
		setState(TEState.PC_IDLE);
		arm(pcHangTimer, TEConfiguration.ApplicationConfigs.pcHangTimer);
	}

	/**
	 * Sets no state; the agent's later ENDED report, or the caller, moves the machine on.
	 */
	private void endPrivateCall() {
		pcHangTimer.stopTimer();
		pcFloorHoldTimer.stopTimer();
		if (pcAgent != null)
			pcAgent.hangup();
	}

	private void privateCallState(SipCall call) {
		TEState state = getCurrentState();
		SipCallStates callState = call.getState();
		// ENDED returns any private-call state to IDLE.
		if (callState == SipCallStates.ENDED) {
			if (inPrivateCall(state)) {
				pcHangTimer.stopTimer();
				pcFloorHoldTimer.stopTimer();
				setState(TEState.IDLE);
			}
		} else if (callState == SipCallStates.ACCEPTED || callState == SipCallStates.ACTIVE) {
			// An outgoing call accepted with the key down starts talking at once; otherwise the
			// call, incoming ones included, waits in PC_IDLE under the hang timer.
			if (state == TEState.PC_INITIATING && pcKeyHeld) {
				startPrivateTalk();
			} else if (in(state, TEState.PC_INITIATING, TEState.IDLE, TEState.GC_IDLE)) {
				gcHangTimer.stopTimer();
				setState(TEState.PC_IDLE);
				arm(pcHangTimer, TEConfiguration.ApplicationConfigs.pcHangTimer);
			}
		}
	}

	private void switchProfile(int profileId) {
		TEState state = getCurrentState();
		if (busy(state))
			return;
		// A profileId of -1 comes from the key and means the next enabled profile.
		if (!WPhone.getProfile().getBoolean(profileId == -1 ? TEConfiguration.ApplicationConfigs.allowProfileSwitchFromKey
				: TEConfiguration.ApplicationConfigs.allowProfileSwitchFromUI))
			return;
		if (profileId == -1) {
			SparseArray<Element> profiles = TEConfigurationManager.profileList;
			int current = profiles.indexOfKey(TEChannelManager.getCurrentProfileID());
			for (int i = 1; i <= profiles.size(); i++) {
				// Adding size keeps the index non-negative; with three profiles and current index
				// 2, i runs over indexes 0, 1, then 2, and a missing current profile (index -1)
				// starts at 0.
				int next = (current + i + profiles.size()) % profiles.size();
				// A profile counts as enabled unless its attribute is "false", in any case.
				if (!"false".equalsIgnoreCase(profiles.valueAt(next).getAttribute(TEConfiguration.ProfileConfigs.profileEnable.name()))) {
					profileId = profiles.keyAt(next);
					break;
				}
			}
			if (profileId == -1)
				return;
		}
		// Closes under the old profile, switches and applies the new one, recomputes home,
		// restarts the key observer, then reopens on the new home.
		boolean open = closeChannels();
		TEChannelManager.setCurrentProfileID(profileId);
		TEConfigurationManager.getInstance().applyProfile(profileId);
		activeHome = homeChannel();
		TEKeyButtonObserver.getInstance().startObserver(WPhone.context);
		reopenChannels(open);
		TEIntentManager.getInstance().broadcastProfilechange();
	}

	/** Makes channel the active one; null takes the next non-scan channel of the profile. */
	private void switchChannel(TEChannel channel) {
		TEState state = getCurrentState();
		if (busy(state))
			return;
		if (channel == null) {
			ArrayList<TEChannel> channels = TEChannelManager.getInstance().getChannelList(TEChannelManager.getCurrentProfileID());
			// Searches from the channel after activeHome, wrapping; for example, with four
			// channels, active at index 1 and index 2 a scan channel, it picks index 3. If no
			// other channel qualifies it lands on activeHome itself.
			int start = channels.indexOf(activeHome);
			for (int i = 1; i <= channels.size(); i++) {
				TEChannel next = channels.get((start + i) % channels.size());
				if (next.getChannelType() != Channel.ChannelType.scan) {
					channel = next;
					break;
				}
			}
		}
		if (channel == null)
			return;
		if (channel != activeHome) {
			boolean open = closeChannels();
			activeHome = channel;
			reopenChannels(open);
		}
		// The change is broadcast even when the channel did not change.
		TEIntentManager.getInstance().broadcastChannelChange();
	}

	/** While a channel other than home is active, alternativeChannelSwitchTimer brings home back. */
	private void restartAlternativeChannelTimer() {
		alternativeChannelTimer.stopTimer();
		int delay = WPhone.getProfile().getInt(TEConfiguration.ProfileConfigs.alternativeChannelSwitchTimer);
		// Armed only while listening on a non-home channel, and a delay of 0 leaves it off.
		if (delay != 0 && transportsOpen && activeHome != null && activeHome.getChannelType() != Channel.ChannelType.home)
			alternativeChannelTimer.scheduleTimer(delay, this);
	}

	/** Sends the microphone's audio as RTP on a channel's multicast transport. */
	static class GroupCallSender extends VoiceSender {
		private final MulticastTransport transport;
		/**
		 * Each transmission starts with a random SSRC and a random 16-bit sequence number.
		 */
		private final int ssrc = new Random().nextInt();
		private int seq = new Random().nextInt(0x10000);
		private long timestamp = 0;
		private int sent = 0;

		GroupCallSender(MulticastTransport transport) {
			super("GroupCallSender");
			this.transport = transport;
		}

		protected void send(boolean marker, byte[] frames, int len) {
			transport.send(GCJitterBuffer.rtpPacket(seq++, timestamp, ssrc, marker, frames, len));
			// The timestamp advances by eight per byte of len; for example, len 20 adds 160.
			timestamp += len * 8;
			// Marker packets are not counted in the total that finish returns.
			if (!marker)
				sent++;
		}

		/** Ends the transmission and returns how many voice packets went out. */
		int finish() {
			// Ends the capture, interrupts the thread and waits up to two seconds before reading
			// the count.
			end();
			interrupt();
			try {
				join(2000);
			} catch (InterruptedException e) {
				Log.te.pe(e);
			}
			return sent;
		}
	}
}
