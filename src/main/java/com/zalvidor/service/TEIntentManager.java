/*
 * Bridges other apps and the push-to-talk state machine in both directions. A request broadcast is
 * checked against the current TEState and is either posted to the state machine as a TEStateEvent
 * or answered with an error broadcast. State changes reported back by the machine become UI
 * broadcasts that announce call start and end or service enable and disable. The singleton's
 * constructor sets up both paths, subscribing to the state machine and registering a receiver on
 * WPhone.context, so that context must be set before getInstance is first called.
 */
package com.zalvidor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.motorola.wsm.android.te.ua.StateChangeListener;
import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.te.ua.TEStateEvent;
import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.motorola.wsm.android.tools.Log;
import com.zalvidor.channels.Channel;
import com.zalvidor.channels.TEChannel;
import com.zalvidor.channels.TEChannelManager;
import com.zalvidor.channels.TEConfigurationManager;

import java.util.ArrayList;

/**
 * This class manages Team Express broadcast end-user and PC initiated Intents.
 * 
 * The manager receives and broadcasts single intents for event 
 *  - switch channel
 *  - switch profile
 *  - enable/disable service
 *  - enable/disable coexisting 
 *  
 *  The received intents are of the type "com.zalvidor.ptt.ACTION_REQUEST", from senders that hold requestPermission.
 *  The broadcasted intents can be TES or UI type
 *  The TES intent is of the type "com.zalvidor.ptt.ACTION_REQUEST_ERROR"
 *  The UI intent is of the type "com.zalvidor.ptt.ACTION_CHANGED"
 *
 */
public class TEIntentManager implements StateChangeListener {
  /**
   * The receiver filters on this action, so only broadcasts with it reach processReceivedIntents.
   */
  static final String requestAction = "com.zalvidor.ptt.ACTION_REQUEST";
  static final String errorAction = "com.zalvidor.ptt.ACTION_REQUEST_ERROR";
  public static final String stateChangedAction = "com.zalvidor.ptt.ACTION_CHANGED";
  /**
   * Key under which error broadcasts carry the reason string, for example "SERVICE_BUSY".
   */
  static final String errorMsg = "ERROR_MESSSAGE";
  /** Signature permission (declared in the manifest) that a sender of requestAction must hold. */
  static final String requestPermission = "com.zalvidor.ptt.permission.REQUEST";

  /**
   * Created on the first getInstance call; the broadcast receiver forwards through this field
   * rather than through an enclosing reference.
   */
  static TEIntentManager instance = null;

  TEStateMachine stateMachine = null;
  BroadcastReceiver mcoexIntentsListener = null;

  /**
   * Last state handled by onStateChange and null before the first change; entering IDLE from null
   * is treated like entering it from DISABLED.
   */
  TEState prevState = null;
  
  /*
   * Singleton
   */
  private TEIntentManager() {
    // When no state machine is returned, the receiver is still registered but no state changes
    // arrive here.
    stateMachine = TEStateMachine.getInstance();
    if (stateMachine != null) {
      stateMachine.registerStateChangeListeners(this);
    }
    // Registering in the constructor makes the receiver live as soon as the singleton exists.
    registerForCoexistingIntents();
  }

  public static TEIntentManager getInstance() {
    if (instance == null)
      instance = new TEIntentManager();
    return instance;
  }

  /**
   * Receive intents
   */
  private void registerForCoexistingIntents() {
    
    //first deregister if already registered
    unregisterCoexistingIntents();
    
    // Every broadcast that passes the filter and the permission check is handed to
    // processReceivedIntents on the singleton.
    mcoexIntentsListener = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        instance.processReceivedIntents(context, intent);
      }
    };
    // Android delivers only broadcasts whose sender holds requestPermission, and the null handler
    // makes onReceive run on the process's main thread.
    WPhone.context.registerReceiver(mcoexIntentsListener, new IntentFilter(requestAction), requestPermission, null);

  }
  /**
   * Unregister local instance of the mcoexIntentsListener
   */
  public void unregisterCoexistingIntents() {
    if (mcoexIntentsListener != null) {
      WPhone.context.unregisterReceiver(mcoexIntentsListener);
      // Clearing the field lets registerForCoexistingIntents register again and prevents a second
      // unregisterReceiver call for the same receiver.
      mcoexIntentsListener = null;
    }
  }
  
  /**
   * Processes received intent from other service.
   * @param context
   * @param intent Received intent
   */
  private synchronized void processReceivedIntents(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) {
      Log.te.err2(Log.Module.TEI.name(), "Received intent is null");
      return;
    }
    
      String intent_action = intent.getAction();
      if (intent_action == null || intent_action.length() == 0) {
        Log.te.err2(Log.Module.TEI.name(),"Received intent action is null");
        return;
      }
      
      // In CLIENT_DISABLED every request, whatever keys it carries, is answered with
      // SERVICE_DISABLED, and the sender's own extras are echoed back so it can match the error to
      // its request.
      if (TEState.getCurrentState() == TEState.CLIENT_DISABLED) {
        Bundle extra = intent.getExtras();
        if (extra == null) {
          extra = new Bundle();
        }
        extra.putString(errorMsg, "SERVICE_DISABLED");
        broadCastIntent(errorAction, extra);
      }
      else {
        boolean enable = true;
        Log.te.inf2(Log.Module.TEI.name(),"Received intent is "+intent.getAction() + " : " + intent.getExtras());
        
        // Always true for broadcasts from the receiver, since its filter admits only
        // requestAction.
        if (intent_action.equals(requestAction)) {
          // One intent may carry several request keys, handled in the fixed order service,
          // coexist, profile, channel; only the presence of each key matters, not its value.
          if (intent.hasExtra("SERVICE")) {
            enable = intent.getBooleanExtra("ENABLE", true);
            receivedEnableRequest(enable);
            // A disable request ends processing, so an intent carrying SERVICE with ENABLE=false
            // never switches coexistence, profile or channel.
            if (!enable)  //if disable event is received, no need check for other events
              return;
          }
  
          if (intent.hasExtra("COEXIST")) {
            // Coexist reads the same ENABLE extra as SERVICE but defaults to false instead of
            // true. An intent carrying SERVICE, COEXIST and ENABLE=true therefore asks for both
            // enable and coexistence.
            boolean coexist = intent.getBooleanExtra("ENABLE", false);
            receivedCoexistRequest(coexist);
          }
  
          if (intent.hasExtra("SWITCH_PROFILE")) {
            // A missing PROFILE_ID gives -1, which is then rejected as INVALID_PROFILE_ID unless
            // -1 is a key in profileList.
            int profileID = intent.getIntExtra("PROFILE_ID", -1);
            receivedSwitchProfileRequest(profileID);
          }
  
          if (intent.hasExtra("SWITCH_CHANNEL")) {
            // A missing CHANNEL_ID gives -1, which only matches a channel whose id is -1.
            int cid = intent.getIntExtra("CHANNEL_ID", -1);
            receivedSwitchChannelRequest(cid);
          }
        }
      }
   
  }

  /**
   * Handle the request to enable of disable service
   * @param enable True if service enable request is received
   */
  private void receivedEnableRequest(boolean enable) {
    TEState state = TEState.getCurrentState();
    // Enable is posted only from DISABLED and disable from any other state; asking for the state
    // already in effect yields an error naming that state.
    if (enable) {
      if (state == TEState.DISABLED) {
          stateMachine.postEvent(TEStateEvent.ENABLE);
      }
      else {
        broadcastErrorIntent("SERVICE", "SERVICE_ENABLED");
      }
    }
    else {
      if (state == TEState.DISABLED) {
        broadcastErrorIntent("SERVICE", "SERVICE_DISABLED");
      }
      else {
        stateMachine.postEvent(TEStateEvent.DISABLE);
      }
    }
  }
  
  /**
   * Handle the request to enter/exit coexistance mode 
   * @param coexist True: enter coexistance mode; False: exit coexistance mode
   */
  private void receivedCoexistRequest(boolean coexist) {
    // Only a change of mode is posted; requesting the current mode returns SERVICE_COEXISTING or
    // SERVICE_NOT_COEXISTING.
    if (TEStateMachine.getInstance().isCoexisting() == coexist) {
      broadcastErrorIntent("COEXIST", (coexist)?"SERVICE_COEXISTING":"SERVICE_NOT_COEXISTING");
    }
    else {
      // The flag is stored on the VOICECALL_COEXIST event object itself just before posting, so
      // the data travels with the event.
      TEStateEvent event = TEStateEvent.VOICECALL_COEXIST;
      event.setData(coexist);
      stateMachine.postEvent(event);
    }
  }
  
  /**
   * Handle the request to switch profile
   * @param profileID Profile ID of the target profile
   */
  private void receivedSwitchProfileRequest(int profileID) {
    TEState state = TEState.getCurrentState();
    if (state == TEState.DISABLED) {
      broadcastErrorIntent("SWITCH_PROFILE", "SERVICE_DISABLED");
    }
    else if (state == TEState.GC_SENDING || state == TEState.PC_INITIATING || state == TEState.PC_SENDING) {
      broadcastErrorIntent("SWITCH_PROFILE", "SERVICE_BUSY");
    }
    else {
      // A negative index means profileList has no profile with that ID.
      if (TEConfigurationManager.profileList.indexOfKey(profileID) < 0) {
        broadcastErrorIntent("SWITCH_PROFILE", "INVALID_PROFILE_ID");
      }
      else {
        TEStateEvent event = TEStateEvent.PROFILE_SWITCH_REQUEST;
        event.setData(profileID);
        stateMachine.postEvent(event);
      }
    }
  }

  /**
   * Handle the request to switch all channel
   * @param cid Channel ID of the target channel
   */
  private void receivedSwitchChannelRequest(int cid) {
    boolean validChannel = false;
    TEState state = TEState.getCurrentState();
    if (state == TEState.DISABLED) {
      broadcastErrorIntent("SWITCH_CHANNEL", "SERVICE_DISABLED");
    }
    else if (state == TEState.GC_SENDING || state == TEState.PC_INITIATING || state == TEState.PC_SENDING) {
      broadcastErrorIntent("SWITCH_CHANNEL", "SERVICE_BUSY");
    }
    else {
      TEChannel activeHome = TEStateMachine.getInstance().getActiveHome();
      // Asking for the current home channel is answered with a channel-changed broadcast instead
      // of an event, so the sender still gets a confirmation.
      if (activeHome != null && cid == activeHome.getId()) {
        Log.te.dbg2(Log.Module.TEI.name(), "Received channel switch request for same channel");
        
        //broadcast the channel switch UI intent
        broadcastChannelChange();
      }
      else {
        // Only channels of the current profile are searched, so an ID from another profile falls
        // through to INVALID_CHANNEL_FOR_PROFILE.
        ArrayList<TEChannel> channels = TEChannelManager.getInstance().getChannelList(TEChannelManager.getCurrentProfileID());
        if (channels != null) {
          for (TEChannel channel : channels) {
            // A scan channel ends the method at once. A matching non-scan channel posts a switch,
            // and the loop goes on, so each further match with the same id posts again.
            if (channel.getId() == cid) {
              if (channel.getChannelType() == Channel.ChannelType.scan) {
                broadcastErrorIntent("SWITCH_CHANNEL", "INVALID_CHANNEL_TYPE");
                return;
              }
              else {
                validChannel = true;
                Log.te.dbg2(Log.Module.TEI.name(), "Found channel in channel list");
                TEStateEvent event =  TEStateEvent.ALTERNATIVE_CHANNEL_SWITCH_REQUEST;
                event.setData(channel);
                stateMachine.postEvent(event);
              }
            }
          }
        }
        if (!validChannel) {
          broadcastErrorIntent("SWITCH_CHANNEL", "INVALID_CHANNEL_FOR_PROFILE");
        }
      }
    }
  }
  
  /**
   * Broadcast TES intent for the request
   * @param mainExtra Bundle key for the request 
   * @param errorMessage Error message according to the request
   */
  private void broadcastErrorIntent(String mainExtra, String errorMessage) {
    Bundle extra = new Bundle();
    // The request key is present with an empty value, so a receiver can tell which request failed
    // by using hasExtra, the same way requests are marked.
    extra.putString(mainExtra, "");
    extra.putString(errorMsg, errorMessage);
    broadCastIntent(errorAction, extra);
  }
  
  /**
   * Broadcast an intent to other service
   * @param intentName Intent name
   * @param extras Extra data
   */
  public static void broadCastIntent(String intentName, Bundle extras) {
    Intent intent = new Intent(intentName);
    if (extras != null) {
      intent.putExtras(extras);
    }
    WPhone.context.sendBroadcast(intent);
    Log.te.dbg2(Log.Module.TEI.name(), "Broadcasting Intent from PTT "+intentName + " : " + extras);
  }
  
  /**
   * Broadcast the intent to RKES to enable or disable Private Calling button 
   * according to Team Express service status
   * @param enable true to enable Private Calling button and false to disabled it
   */
  public static void broadCastPvtCallKeyStatus(boolean enable) {
    
    Log.te.inf("Sending Intent to RKES, enabled = "+enable,  
        "TES");
    // Uses its own action rather than ACTION_CHANGED and carries only the boolean "enabled" extra.
    Intent intent = new Intent("com.zalvidor.software.teamexpress");
    intent.putExtra("enabled",  enable);
    WPhone.context.sendBroadcast(intent);
  }
  
  /**
   * Broadcast UI channel change event
   */
  public void broadcastChannelChange() {
    Bundle bundle = new Bundle();
    bundle.putString("CHANNEL_CHANGED", "");
    // CHANNEL_ID is left out when there is no active home channel, so receivers must test for it
    // before reading it.
    TEChannel activeHome = TEStateMachine.getInstance().getActiveHome();
    if (activeHome != null)
      bundle.putInt("CHANNEL_ID", activeHome.getId() );
    broadCastIntent(stateChangedAction, bundle);
  }

  /**
   * Broadcast UI profile change event
   */
  public void broadcastProfilechange() {
    Bundle bundle = new Bundle();
    bundle.putString("PROFILE_CHANGED", "");
    bundle.putInt("PROFILE_ID", TEChannelManager.getCurrentProfileID());
    TEChannel activeHome = TEStateMachine.getInstance().getActiveHome();
    if (activeHome != null)
      bundle.putInt("CHANNEL_ID", activeHome.getId() );
    broadCastIntent(stateChangedAction, bundle);
  }
  
  /**
   * Broadcast UI intent according to state machine state transition
   */
  @Override
  public synchronized void onStateChange(TEState state) {
    
    // A repeated notification of the same state is dropped without touching prevState.
    if (prevState==state) {
      Log.te.dbg2(Log.Module.TEI.name(), "Ignoring same state change " + prevState + " => " + state);
      return;
    }
    
    Log.te.inf2(Log.Module.TEI.name(), "onStateChange processed: " + prevState + " = > " + state
        + " Is Client Muted ? " + TEStateMachine.getInstance().isClientMutedFromUI()
        + " Is Coexisting ? " + TEStateMachine.getInstance().isCoexisting());
    
    Bundle bundle = new Bundle();
      
    switch (state) {
    case DISABLED:
      bundle.putString("SERVICE", "");
      bundle.putBoolean("ENABLE", false);
      break;
    case GC_SENDING:
      // Going from receiving a private call straight to sending a group call sends two broadcasts:
      // first the END of the private call, then the START of the group call in a fresh bundle.
      if (this.prevState == TEState.PC_RECEIVING) {
        bundle.putString("PRIVATE_CALL_RECEIVED", "");
        bundle.putString("CALLSTATE", "END");
        broadCastIntent(stateChangedAction, bundle);
        bundle = new Bundle();
      }
      bundle.putString("GROUP_CALL_SENDING", "");
      bundle.putString("CALLSTATE", "START");
      break;
    case GC_LISTENONLY_RECEIVING:
    case GC_REPLYABLE_RECEIVING:
      // Switching between the two group-receive kinds counts as one ongoing call, so no new START
      // is sent. prevState is still updated so the later END follows the newer kind.
      if (this.prevState==TEState.GC_REPLYABLE_RECEIVING || this.prevState==TEState.GC_LISTENONLY_RECEIVING) {
        prevState = state;
        return;
      }
      bundle.putString("GROUP_CALL_RECEIVED", "");
      bundle.putString("CALLSTATE", "START");
      break;
    case PC_SENDING:
      bundle.putString("PRIVATE_CALL_SENDING", "");
      bundle.putString("CALLSTATE", "START");
      break;
    case PC_RECEIVING:
      bundle.putString("PRIVATE_CALL_RECEIVED", "");
      bundle.putString("CALLSTATE", "START");
      break;
    // IDLE after DISABLED or after no earlier state announces enable with the current profile and
    // channel. IDLE after any state not tested here sends nothing.
    case IDLE:
      if (this.prevState == TEState.PC_SENDING) {
        bundle.putString("PRIVATE_CALL_SENDING", "");
        bundle.putString("CALLSTATE", "END");
      }
      else if (this.prevState == TEState.GC_LISTENONLY_RECEIVING) {
        bundle.putString("GROUP_CALL_RECEIVED", "");
        bundle.putString("CALLSTATE", "END");
      }
      else if (this.prevState==TEState.DISABLED || this.prevState==null) {
        bundle.putString("SERVICE", "");
        bundle.putBoolean("ENABLE", true);
        bundle.putInt("PROFILE_ID", TEChannelManager.getCurrentProfileID());
        TEChannel activeHome = TEStateMachine.getInstance().getActiveHome();
        if (activeHome != null)
          bundle.putInt("CHANNEL_ID", activeHome.getId() );
      }
      break;
    case GC_IDLE:
      if (this.prevState == TEState.GC_SENDING) {
        bundle.putString("GROUP_CALL_SENDING", "");
        bundle.putString("CALLSTATE", "END");
      }
      else if (this.prevState == TEState.GC_REPLYABLE_RECEIVING) {
        bundle.putString("GROUP_CALL_RECEIVED", "");
        bundle.putString("CALLSTATE", "END");
      }
      break;
    case PC_IDLE:
      if (this.prevState == TEState.PC_SENDING) {
        bundle.putString("PRIVATE_CALL_SENDING", "");
        bundle.putString("CALLSTATE", "END");
      }
      else if (this.prevState == TEState.PC_RECEIVING) {
        bundle.putString("PRIVATE_CALL_RECEIVED", "");
        bundle.putString("CALLSTATE", "END");
      }
      break;
    // Losing Wi-Fi ends whichever call was active. The private and group checks are separate, but
    // prevState holds one state, so at most one END is written.
    case NOWIFI:
      if (this.prevState == TEState.PC_SENDING) {
        bundle.putString("PRIVATE_CALL_SENDING", "");
        bundle.putString("CALLSTATE", "END");
      }
      else if (this.prevState == TEState.PC_RECEIVING) {
        bundle.putString("PRIVATE_CALL_RECEIVED", "");
        bundle.putString("CALLSTATE", "END");
      }
      if (this.prevState==TEState.GC_SENDING) {
        bundle.putString("GROUP_CALL_SENDING", "");
        bundle.putString("CALLSTATE", "END");
      }
      else if (this.prevState==TEState.GC_REPLYABLE_RECEIVING || this.prevState==TEState.GC_LISTENONLY_RECEIVING) {
        bundle.putString("GROUP_CALL_RECEIVED", "");
        bundle.putString("CALLSTATE", "END");
      }
      break;
    default:
      break;    
    }
    
    // Transitions with nothing to report leave the bundle empty, so nothing is broadcast, but
    // prevState is still advanced below.
    if (!bundle.isEmpty() ) {
      broadCastIntent(stateChangedAction, bundle);
    }
    prevState = state;
    
    
  }

}
