/*
 * Tracks whether a cellular (WAN) call or a VoIP call is ringing or in progress, and tells the TE
 * state machine so push-to-talk can coexist with phone calls. Phone-state and audio-mode
 * broadcasts each start a StateUpdateTask, which calls checkStateAndUpdateTE on a worker thread.
 * That method compares the live TelephonyManager call state and AudioManager mode with the
 * previous pair and posts VOICECALL_COEXIST events carrying true or false. The state machine calls
 * back into onStateChange, which records whether a PTT call is active; while one is, a ringing
 * call is switched to vibrate by vibrateDevice, and ringDevice undoes that. startObserver must run
 * before any check, because it sets the context and the managers.
 */
package com.motorola.wsm.android.te.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.motorola.wsm.android.tools.Log;
import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.service.WPhone;

import java.util.Timer;
import java.util.TimerTask;

public class CoexistanceObserver implements ResourceObserver,StateChangeListener{
	/**
	 * Lazily created singleton; the constructor registers it with the state machine.
	 */
	static CoexistanceObserver instance = null;
	Context context;
	BroadcastReceiver mAudioStateChangeListener = null;
	BroadcastReceiver mTelephoneEventsReceiver = null;
	BroadcastReceiver mRingerModeChangeListener = null;
	/**
	 * Static, so the state is shared across the process and read through the static getters below.
	 */
	private  static boolean isWANCallActive = false; //overall WAN call system level
	private  static boolean isVOIPCallActive = false; //overall VOIP call system level
	private static Timer timer = null;
	static Vibrator vm = null;
	/**
	 * Vibrator pattern: wait 0 ms, vibrate 300 ms, pause 3000 ms, repeated from index 0 by
	 * vibrateDevice until it is cancelled.
	 */
	static final long[] vibratePattern = {0,300,3000};
	/**
	 * Previous and current values start at 0, which is CALL_STATE_IDLE and MODE_NORMAL, so a first
	 * check on an idle device sees no change and returns early.
	 */
	private int prevTelephonyState = 0;
	private int curTelephonyState = 0;
	private int prevAudioState = 0;
	private int curAudioState = 0;
	/**
	 * Set by the ringing branches of checkStateAndUpdateTE and read by onStateChange to decide
	 * whether a starting PTT call should switch the ringer to vibrate.
	 */
	private static boolean isWANClientRinging = false;
	private static boolean isVOIPCallRinging = false;
	/**
	 * Seeded in startObserver and refreshed by the ringer-mode receiver; vibrateDevice acts only
	 * when this is not already RINGER_MODE_VIBRATE.
	 */
	private int curRingerMode = 0;
	/**
	 * True only while this class has forced vibrate mode, so ringDevice changes the ringer and
	 * vibrator only to undo its own change.
	 */
	private boolean KeptinVibrateMode = false;
	/**
	 * Set by onStateChange for the initiating, sending and receiving PTT states; it gates
	 * vibration in checkStateAndUpdateTE.
	 */
	private boolean isPTTInCall = false;

	public AudioManager am;
	public TelephonyManager tm;

	private CoexistanceObserver(){	
		//register listener
		TEStateMachine stateMachine = TEStateMachine.getInstance();
		// If the state machine is not available yet, no listener is registered and onStateChange
		// never fires for this instance.
		if(stateMachine != null){
			stateMachine.registerStateChangeListeners(this);
		}
	}
	
	static public CoexistanceObserver getInstance(){
		if(instance == null)
			instance = new CoexistanceObserver();
		return instance;
	}
	
	public String toString(){
		return "isWANCallActive = "+isWANCallActive+
				",  isVOIPCallActive = "+isVOIPCallActive+
				" KeptinVibrateMode = "+KeptinVibrateMode+
				" fullDuplexClientCoexistance = "+WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.fullDuplexClientCoexistence);
	}
	
    /**
     * Log-only lookup tables: each position matches the 0-based integer value of a
     * TelephonyManager call state, an AudioManager mode or a ringer mode.
     */
    private final String telephoneStateString[] = { 
			"CALL_STATE_IDLE",
    		"CALL_STATE_RINGING", 			
    		"CALL_STATE_OFFHOOK"};
	
    private final String audioModeString[]  = { 
			"MODE_NORMAL",         
    		"MODE_RINGTONE",       
    		"MODE_IN_CALL",       
    		"MODE_IN_COMMUNICATION",
    		"MODE_CALL_SCREENING",
    		"MODE_CALL_REDIRECT",
    		"MODE_COMMUNICATION_REDIRECT" };
    
    private final String ringerModeString[]  = { 
			"RINGER_MODE_SILENT",         
    		"RINGER_MODE_VIBRATE",       
    		"RINGER_MODE_NORMAL"};
	
	/**
	 * Registers for audio mode, phone state and ringer mode notifications
	 * 
	 * @param context
	 */
	public void startObserver(Context context){
		Log.te.dbg2("TECOEX","Registering for Audio and Telephony notifications" );
		this.context = context;
    	tm = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
    	am = (AudioManager)context.getSystemService(context.AUDIO_SERVICE);
    	vm = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
    	// Seeded here because the ringer receiver reports only later changes, and it is registered
    	// only when coexistence is enabled.
    	curRingerMode = am.getRingerMode(); //update cur mode at start time
    	//Full Duplex coexistence
    	boolean coEx = WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.fullDuplexClientCoexistence);
    	// Without the coexistence flag, no receiver or task is started here, so
    	// checkStateAndUpdateTE is not run from this class and the call flags keep their values.
    	if (coEx) {
    		try {
        		// Each register method first drops its earlier receiver, so a repeated start does
        		// not register duplicates. A failure skips the remaining registrations but is
        		// caught, so the initial check and the timer still run.
        		registerAudioStateChangeListener();
        		registerTelephoneReceivers();
        		registerRingerModeChangeReceivers();
    		}catch(Exception e) {
    			Log.te.dbg2("TECOEX","Exception occured in start observer "+e.getMessage());
    		}
    		///Try to identify initial states
    		(new CoexistanceObserver.StateUpdateTask()).execute();
    	} else {
 			Log.te.dbg2("TECOEX","fullDuplexClientCoexistence configuration value is false");
    	}

		//PTT+WAN Coexistance
		if (timer != null) timer.cancel(); //the previous start's timer
		timer = new Timer(true); //daemon thread
		timer.scheduleAtFixedRate(new TimerTask() {
			
			public void run() {
				checkAudioMode();
			}
		},0,1000);    	
	}


	public void stopObserver(Object... objects){
	    	Log.te.dbg2("TECOEX","Unregistering for Audio and Telephony notifications" );
	    	if (timer != null) {
	    		timer.cancel();
	    		timer = null;
	    	}
	    	try {
	    		// The flag is read again here, so receivers are unregistered only if coexistence
	    		// is enabled at stop time; the objects argument is ignored.
	    		boolean coEx = WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.fullDuplexClientCoexistence);
	    		if (coEx) {
	        		unregisterAudioStateChangeReceivers();
	        		unregisterTelephoneReceivers();
	        		unregisterRingerModeChangeReceivers();
	    		}
	    	}catch(Exception e) {
	    		Log.te.dbg2("TECOEX","Exception occured while stopping observer "+e.getMessage());
	    	}
    }
	 public void checkAudioMode(){
	 }
	
	
	
	private void registerAudioStateChangeListener() {
		// Dropping any earlier receiver first keeps exactly one registered.
		unregisterAudioStateChangeReceivers();
		mAudioStateChangeListener = new BroadcastReceiver() {
			
			public void onReceive(Context context, Intent intent) {
				if( intent == null ){
					Log.te.err2("TECOEX", "registerAudioStateChangeListener intent is null"); 
					return;
				} 

				String action = intent.getAction();
				if(action == null){
					Log.te.err2("TECOEX", "registerAudioStateChangeListener action is null"); 
				}
				else if ( action.equals( "com.zalvidor.AUDIO_MODE_CHANGED" ) ) {
					// The extra is only logged; the task re-reads the mode from AudioManager, so
					// the check uses the live value rather than the value in the broadcast.
					int curValue = intent.getIntExtra( "com.zalvidor.EXTRA_AUDIO_MODE", 0 );
		    		Log.te.inf2("TECOEX", "Audio mode changed to"+curValue);
					(new CoexistanceObserver.StateUpdateTask()).execute();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction( "com.zalvidor.AUDIO_MODE_CHANGED" );
		context.registerReceiver( mAudioStateChangeListener, filter );
	}

	private void unregisterAudioStateChangeReceivers() {
		if ( mAudioStateChangeListener != null ) {
			context.unregisterReceiver( mAudioStateChangeListener );
			mAudioStateChangeListener = null;
		}
	}


	private void registerTelephoneReceivers(){
		unregisterTelephoneReceivers();
		mTelephoneEventsReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				if( intent == null ){
					Log.te.err2("TECOEX", "registerTelephoneReceivers intent is null"); 
					return;
				}
				// Only the action matters; the task reads the call state itself from
				// TelephonyManager.
				String intent_action = intent.getAction();
				if(intent_action == null){
					Log.te.err2("TECOEX", "registerTelephoneReceivers intent_action is null"); 
				}else if(intent_action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)){
					(new CoexistanceObserver.StateUpdateTask()).execute();
				}
		    	
		    	

			}
		};
		IntentFilter requestFilter = new IntentFilter();
		requestFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		context.registerReceiver( mTelephoneEventsReceiver, requestFilter );
	}
	
	private void unregisterTelephoneReceivers(){
		if ( mTelephoneEventsReceiver != null ) {
			context.unregisterReceiver( mTelephoneEventsReceiver);
			mTelephoneEventsReceiver = null;
		}
	}

	private void registerRingerModeChangeReceivers(){
		unregisterRingerModeChangeReceivers();
		mRingerModeChangeListener = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				if( intent == null ){
					Log.te.err2("TECOEX", "registerRingerModeChangeReceivers intent is null"); 
					return;
				}
				String intent_action = intent.getAction();
				if(intent_action == null){
					Log.te.err2("TECOEX", "registerRingerModeChangeReceivers intent_action is null"); 
				}else if(intent_action.equals(am.RINGER_MODE_CHANGED_ACTION)){
					// A missing extra defaults to RINGER_MODE_NORMAL; the value, 0 to 2, indexes
					// ringerModeString for the log line.
					curRingerMode= intent.getIntExtra(am.EXTRA_RINGER_MODE,am.RINGER_MODE_NORMAL); 
					Log.te.dbg2("TECOEX","Phone Ringer mode changed to"+ringerModeString[curRingerMode]);
				}
			}
		};
		IntentFilter requestFilter = new IntentFilter();
		requestFilter.addAction(am.RINGER_MODE_CHANGED_ACTION);
		context.registerReceiver( mRingerModeChangeListener, requestFilter );
	}
	
	private void unregisterRingerModeChangeReceivers(){
		if ( mRingerModeChangeListener != null ) {
			context.unregisterReceiver( mRingerModeChangeListener);
			mRingerModeChangeListener = null;
		}
	}

	public static boolean isVOIPCallActive() {
		return isVOIPCallActive;
	}

	public static boolean isWANCallActive() {
		return isWANCallActive;
	}
	
	/**
	 * Runs on an AsyncTask worker thread. It shifts the current values to previous, samples the
	 * live call state and audio mode, and returns when neither changed, so repeated broadcasts for
	 * the same state post nothing.
	 */
	public void checkStateAndUpdateTE(){
		prevTelephonyState = curTelephonyState;
		prevAudioState = curAudioState;
    	curTelephonyState = tm.getCallState();
    	curAudioState = am.getMode();
    	if((prevTelephonyState == curTelephonyState)&&
    	   (prevAudioState == curAudioState))
    	{
    		Log.te.dbg2("TECOEX", "No change in TelephonyState: "+telephoneStateString[prevTelephonyState]+", AudioState "+audioModeString[prevAudioState]);
        	return;
    	}
    	else{
    	    	//Check if the call  was a voip client call
    	    	if(curTelephonyState == TelephonyManager.CALL_STATE_IDLE) //idle
    	    	{
    	    		// The ringing is recorded and vibrates now only during PTT; if PTT starts
    	    		// later, onStateChange vibrates it then.
    	    		if(curAudioState == AudioManager.MODE_RINGTONE){
    	    			isVOIPCallRinging = true;
    	        		if(isPTTInCall) vibrateDevice();//vibrate only if PTT call is in progress
       	    		}
    	    	
    	    		// A VoIP call is up: post true and undo any forced vibrate.
    	    		if(curAudioState == AudioManager.MODE_IN_COMMUNICATION){
    					TEStateEvent event = TEStateEvent.VOICECALL_COEXIST;
    	 				isVOIPCallActive = true;
    	 				isVOIPCallRinging = false;
    	    			event.setData(isVOIPCallActive);
    	    			TEStateMachine.getInstance().postEvent(event); 
    	    			ringDevice();
    	    			
    	    		}
    	    		// Audio back to normal with no cellular call means any active call ended.
    	    		// Worked case: with VoIP and WAN both active, the VoIP block clears VoIP but
    	    		// posts nothing because WAN is still set; the WAN block then clears WAN and,
    	    		// with VoIP now false, posts one false event. With neither active, nothing is
    	    		// posted.
    	    		if(curAudioState == AudioManager.MODE_NORMAL){ //call ends
    					ringDevice();
    	    			// Ringing flags are cleared here only when no call was active, as for a
    	    			// ringing call that was never answered; the blocks below clear them for
    	    			// active calls.
    	    			if(!isVOIPCallActive() && !isWANCallActive()){//no call is active
    	    				isVOIPCallRinging = false;
    	    				isWANClientRinging = false;
    	    			}
        				if(isVOIPCallActive() )
        				{
        					TEStateEvent event = TEStateEvent.VOICECALL_COEXIST;
        	 				isVOIPCallActive = false;
        	 				isVOIPCallRinging = false;
        					if(!isWANCallActive())
        					{
        						event.setData(isVOIPCallActive);
           					   TEStateMachine.getInstance().postEvent(event);
        					}
        				}
        				if(isWANCallActive()){
        					TEStateEvent event= TEStateEvent.VOICECALL_COEXIST;
        					isWANCallActive = false;
        					isWANClientRinging = false;
        					if(!isVOIPCallActive() )
        					{
        						event.setData(isWANCallActive);
        						TEStateMachine.getInstance().postEvent(event); 	
        					}
        				}
    	    	}
    	    	
    	    	}
    	    	else if(curTelephonyState == TelephonyManager.CALL_STATE_OFFHOOK && curAudioState == AudioManager.MODE_IN_CALL)//offhook
    	    	{
    					// Off hook in call mode means a cellular call was placed or answered: post
    					// true and undo any forced vibrate.
    					TEStateEvent event = TEStateEvent.VOICECALL_COEXIST;
    	 				isWANCallActive = true;
    	 				isWANClientRinging = false;
    	    			event.setData(isWANCallActive);
    	    			TEStateMachine.getInstance().postEvent(event); 
    	    			ringDevice();
    	    			Log.te.dbg2("TECOEX", "checkStateAndUpdateTE WAN make or answered");
    	    	}	
   	        	else if(curTelephonyState == TelephonyManager.CALL_STATE_RINGING && curAudioState == AudioManager.MODE_RINGTONE)//ringing
   	        	{
   	        		 // A cellular call is ringing: record it and vibrate only if a PTT call is in
   	        		 // progress.
   	        		 isWANClientRinging = true;
   	            	if(isPTTInCall) vibrateDevice();//vibrate only if PTT call is in progress
   	        	}
      	    	// Reached for every changed pair, including combinations no branch handles, such
      	    	// as OFFHOOK with MODE_NORMAL, which are only logged.
      	    	Log.te.inf2("TECOEX", "TelephonyState "+telephoneStateString[prevTelephonyState]+" => "+telephoneStateString[curTelephonyState]+" .AudioState "+audioModeString[prevAudioState]+" => "+audioModeString[curAudioState]+" isVOIPCallActive: "+isVOIPCallActive+" isVOIPCallRinging: "+isVOIPCallRinging+" isWANCallActive: "+isWANCallActive+" isWANClientRinging: "+isWANClientRinging);
    	}

    }

    /**
     * Non-static, so it can call the enclosing observer. Each broadcast creates a new task because
     * an AsyncTask can be executed only once.
     */
    class StateUpdateTask extends AsyncTask<Object, Object, Object> {
        /** The system calls this to perform work in a worker thread and
          * delivers it the parameters given to AsyncTask.execute() */
        protected Object doInBackground(Object... params) {
        	checkStateAndUpdateTE();
        	return null;
        }
    }

	/**
	 * Acts only when the profile's vibrateOnVoiceCall flag is set and the ringer is not already in
	 * vibrate mode; it then sets vibrate mode, starts the repeating pattern and sets
	 * KeptinVibrateMode for ringDevice.
	 */
	public void vibrateDevice(){
    	if(WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.vibrateOnVoiceCall)){//do vibrate only if configured
			//VOIP Call is ringing OR WB client call is in progress and ringing
	    	if(curRingerMode != AudioManager.RINGER_MODE_VIBRATE){
	    		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
	    		vm.vibrate(vibratePattern,0); //vibrate repeatedly
	    		KeptinVibrateMode = true;
	        	Log.te.dbg2("TECOEX", "Inside VibrateDevice Kept in vibrate mode");
	    	}
    	}
    }
    
    /**
     * Undoes vibrateDevice only when that method forced vibrate mode. It sets RINGER_MODE_NORMAL
     * rather than the mode in effect before, and stops the vibrator. It is called when a call
     * becomes active or ends, and when PTT returns to idle.
     */
    public void ringDevice(){
    	if(KeptinVibrateMode)//keep ringdevice when there is a call and vibrate is requested
    	{
    		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    		vm.cancel();
    		KeptinVibrateMode = false;
        	Log.te.dbg2("TECOEX", "Inside RingDevice Removing from vibrate mode");
    	}
	}

	@Override
	public void onStateChange(TEState state) {
		// States not listed leave isPTTInCall unchanged.
		switch(state){
			case GC_IDLE:
			case PC_IDLE:
			case IDLE:
				ringDevice();
				isPTTInCall = false;
				break;
			// These states clear the PTT flag but leave any forced vibrate mode in place.
			case DISABLED:
			case CLIENT_DISABLED:
			case NOWIFI:
				isPTTInCall = false;
				break;
			// A PTT call that starts while a cellular or VoIP call is already ringing switches
			// that ringing to vibrate.
			case PC_INITIATING:
			case GC_SENDING:
			case GC_LISTENONLY_RECEIVING:
			case GC_REPLYABLE_RECEIVING:
			case PC_RECEIVING:
			case PC_SENDING:
				isPTTInCall = true;//No requirement to ringing as call is not allowed though still not sure abt pvt call cases
				if(isWANClientRinging||isVOIPCallRinging){
		    	    Log.te.inf2("TECOEX", "Putting ringing voip calls to vibrate....");
					vibrateDevice();
				}
				break;
		};
		Log.te.inf2("TECOEX", "onStateChange processed: new state : "+state+" isPTTInCall set to "+isPTTInCall);	
	}
	

}
