/*
 * Turns hardware button broadcasts into state machine events for the GC, PC, MUTE,
 * ALTERNATIVE_SWITCH and PROFILE_SWITCH functions. startObserver reads the profile,
 * associateButtons gives each function its comma-separated "button-press" settings, and
 * KeyProcessor indexes them by full broadcast action so that a receiver can be registered for
 * exactly those actions. Each non-repeated key event goes to a KeyEventReceiver task on the shared
 * thread pool. The task holds a static lock, drops events while disabled, while another key is
 * held or while locked, and then either runs the double-press detection (a timer plus a stack of
 * action changes) or calls processKey directly. Most of the state is static and is shared by the
 * receiver, the background tasks, the timer callback and the headset receiver.
 */
package com.motorola.wsm.android.te.ua;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.garnera.cec.android.tools.LockerHelper;
import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.tools.TETimer;
import com.motorola.wsm.android.tools.TETimerExpiry;
import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.pttexpress.R;
import com.zalvidor.pttexpress.TEActivity;
import com.zalvidor.service.SystemService;
import com.zalvidor.service.TEIntentManager;
import com.zalvidor.service.WPhone;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

public class TEKeyButtonObserver implements ResourceObserver {

    /**
     * Prefix for button broadcast actions; register appends the configured button id to it, so
     * received intent actions match the map keys directly.
     */
    private final static String motorolaKeyString = "com.zalvidor.button.";
    /**
     * Read in startObserver before associateButtons; the value 1 keeps every configured GC and PC
     * button, and any other value keeps only entries that contain the headset key.
     */
    private static int keyConfiguration;

    /**
     * Action of the last key event fully handled by doInBackground, or -1 before the first; a
     * value other than ACTION_UP means that key is still held.
     */
    private static int prevKeyAction = -1;
    /**
     * Delay handed to the double-press timer; startObserver replaces it with the profile's
     * oneKeyTimerDelay.
     */
    private static long keyDoublePressDuration = 600;
    /**
     * Set once a double press is recognised; it makes getAppFunction pick the double-press
     * function and is cleared when processKey handles a release.
     */
    private static boolean isDoublePressed = false;
    /**
     * True between a posted press event and its release for that function, so a second down does
     * not post PRESSED again.
     */
    private static boolean pcButtonPressed = false;
    private static boolean gcButtonPressed = false;

    /**
     * Counts events seen by waitForDoubleClick in the current window; the timer is scheduled only
     * when the count becomes 1.
     */
    private static int doublekeys = 0;
    /**
     * Holds key action changes, not every event: an action equal to the top is not pushed, so
     * down, up, down gives size 3, which is read as a double press.
     */
    private static Stack<Integer> keyStack = new Stack<Integer>();
    /**
     * Once true, later events of a double-press key skip waitForDoubleClick and go straight to
     * processKey; a release or a switch to another key clears it.
     */
    private static boolean isDoubleClickExpired = false;
    /**
     * Broadcast action of the last key handled to the end of doInBackground; it is empty until the
     * first such key.
     */
    private static String old_intent = "";
    /**
     * Keeps the busy toast from repeating while further down events of a rejected key arrive.
     */
    private static boolean showToastOnce = false;

    /**
     * Held for the whole of doInBackground, so tasks running in parallel on the pool handle their
     * key events one at a time.
     */
    private static LockerHelper keyProcesslocker = new LockerHelper();
    private static TEStateMachine stateMachine;

    /**
     * Enum constants carry mutable state: associateButtons overwrites each one's settings and
     * allowed flag before register reads them, so the values live as long as the process.
     */
    private enum AppFunction {
        GC("", false),
        PC("", false),
        MUTE("", false),
        ALTERNATIVE_SWITCH("", false),
        PROFILE_SWITCH("", false);

        private boolean isOperationAllowed;
        private String configurationString;

        /**
         * Every constant starts empty and not allowed, so nothing registers until resetFunction
         * runs.
         */
        private AppFunction(String config, boolean isAllowed) {
            isOperationAllowed = isAllowed;
            configurationString = config;
        }

        public boolean isOperationAllowed() {
            return isOperationAllowed;
        }

        public String getConfigurationString() {
            return configurationString;
        }

        /**
         * buttonId receives the whole comma-separated settings string, not one button.
         */
        public void resetFunction(String buttonId, boolean isAllowed) {
            isOperationAllowed = isAllowed;
            configurationString = buttonId;
        }
    }

    /**
     * Maps a full broadcast action to the functions bound to that button, with at most one
     * single-press and one double-press function per button.
     */
    static class KeyProcessor {
        HashMap<String, keyButton> keyEvents = new HashMap<String, keyButton>();

        class keyButton {
            String keyid;
            AppFunction singlePress;
            AppFunction doublePress;

            @Override
            public String toString() {
                return keyid + "  " + singlePress + " " + doublePress;
            }
        }

        public Collection<keyButton> getKeys() {
            return keyEvents.values();
        }

        /**
         * Example: settings "A-single,B-double" give prefix+"A" a single-press entry and
         * prefix+"B" a double-press entry. The text after the dash is trimmed, but the button id
         * is not. Any press text that does not contain "single", ignoring case, counts as a double
         * press.
         */
        public void register(AppFunction func) {
            if (func.isOperationAllowed()) {
                Log.te.inf2("" + Log.Module.KOB, "Registering " + func + " key : " + func.getConfigurationString());
                String configButtons[] = func.getConfigurationString().split(",");
                if (configButtons == null || configButtons.length < 1) return;
                for (String configButton : configButtons) {
                    String[] buttons = configButton.split("-");
                    // Entries without a dash are skipped.
                    if (buttons == null || buttons.length < 2) continue;
                    String keyId = motorolaKeyString + buttons[0];
                    String keyPress = buttons[1].trim();

                    // The first function that claims a slot keeps it. register is called in
                    // declaration order, so GC wins a clash over PC, MUTE and the switch
                    // functions.
                    if (keyEvents.containsKey(keyId)) {
                        keyButton kb = keyEvents.get(keyId);
                        // A button holds at most one single press and one double press function
                        if (keyPress.toLowerCase(Locale.ENGLISH).contains("single")) {
                            if (kb.singlePress == null) {
                                kb.singlePress = func;
                            } else {
                                Log.te.err2(Log.Module.KOB.name(), "Cannot register " + keyPress + " Since the combination is used");
                            }
                        } else {
                            if (kb.doublePress == null) {
                                kb.doublePress = func;
                            } else {
                                Log.te.err2(Log.Module.KOB.name(), "Cannot register " + keyPress + " Since the combination is used");
                            }
                        }
                    } else {
                        keyButton kb = new keyButton();
                        kb.keyid = keyId;
                        if (keyPress.toLowerCase(Locale.ENGLISH).contains("single")) {
                            kb.singlePress = func;
                        } else {
                            kb.doublePress = func;
                        }
                        keyEvents.put(keyId, kb);
                    }
                }
            }
        }

        /**
         * A double-press request falls back to the single-press function when none is bound for
         * double press. An unknown key gives null, and so does a single request on a button that
         * has only a double-press function; processKey then resets and returns.
         */
        public AppFunction getAppFunction(String key, boolean isDoublePress) {
            AppFunction result = null;
            keyButton kb = keyEvents.get(key);
            if (kb != null) {
                if (isDoublePress && kb.doublePress != null) {
                    result = kb.doublePress;
                } else {
                    result = kb.singlePress;
                }
            }
            return result;
        }

        public keyButton getKeyButton(String key) {
            return keyEvents.get(key);
        }

        /**
         * Decides whether doInBackground sends the event through waitForDoubleClick or straight to
         * processKey.
         */
        public boolean isDoublePressFunctional(String key) {
            boolean allow = false;
            if (keyEvents != null) {
                keyButton kb = keyEvents.get(key);
                if (kb != null && kb.doublePress != null) {
                    allow = true;
                }
            }
            return allow;
        }

        public void resetAllButtons() {
            if (keyEvents != null && keyEvents.size() > 0) {
                keyEvents.clear();
            }
        }
    }

    /**
     * Set to null by stopObserver; rebuilt by startObserver, or lazily by doInBackground when
     * null.
     */
    private static KeyProcessor keyProcessor;

    /**
     * Created on the first getInstance call; doInBackground also uses it as the monitor around key
     * dispatch.
     */
    private static TEKeyButtonObserver instance;
    private BroadcastReceiver headsetIntentReceiver = null;

    private KeyguardManager keyguardManager;
    /**
     * Non-null means a key receiver is registered; startObserver then stops first so that the old
     * filter is removed before the new one is built.
     */
    private static BroadcastReceiver keyReceivers;
    /**
     * Updated by HeadsetIntentReceiver; it stays false until a plug broadcast with state 1
     * arrives.
     */
    private boolean isHeadsetPluggedin = false;

    private TEKeyButtonObserver() {
    }

    public static TEKeyButtonObserver getInstance() {
        if (instance == null) {
            instance = new TEKeyButtonObserver();
        }
        return instance;
    }

    /**
     * Written by each KeyEventReceiver task from its own event; doInBackground reads it for the
     * rest of its run.
     */
    private static int keyAction;

    /**
     * A first argument of Boolean true skips the "private call key unavailable" broadcast. Any
     * exception is logged, and the steps after the failing one do not run.
     */
    @Override
    public void stopObserver(Object... objects) {
        try {
            if (appContext != null && keyReceivers != null) {
                appContext.unregisterReceiver(keyReceivers);
            }

            if (objects.length == 0 || (objects.length > 0 && !(Boolean) objects[0])) {
                // Unless told otherwise, report the private call key as unavailable
                TEIntentManager.broadCastPvtCallKeyStatus(false);
            }

            if (headsetIntentReceiver != null && appContext != null) {
                appContext.unregisterReceiver(headsetIntentReceiver);
            }
            // The pressed flags are cleared so that a restart does not begin with a press still
            // counted.
            headsetIntentReceiver = null;
            pcButtonPressed = false;
            gcButtonPressed = false;
            keyProcessor.resetAllButtons();
            keyProcessor = null;
            keyReceivers = null;
        } catch (Exception e) {
            Log.te.err2(Log.Module.KOB.name(), "Exception occured while stopping observer " + e.getMessage());
        }
    }

    public boolean isButtonPressed() {
        return (gcButtonPressed || pcButtonPressed) ? true : false;
    }

    public boolean isPrivateCallButtonPressed() {
        return pcButtonPressed;
    }

    public boolean isGroupCallButtonPressed() {
        return gcButtonPressed;
    }

    /**
     * Set by startObserver; used to unregister receivers, to read toast strings and to get the
     * keyguard service.
     */
    private Context appContext;

    @Override
    public void startObserver(Context context) {
        // Unregister all the previously registered receivers because keys will be configured AGAIN
        if (keyReceivers != null)
            stopObserver();

        appContext = context;
        keyProcessor = new KeyProcessor();
        // keyConfiguration must be read before associateButtons, which filters the GC and PC
        // buttons by it.
        keyConfiguration = WPhone.getProfile().getInt(TEConfiguration.ProfileConfigs.callKeyConfiguration);
        keyDoublePressDuration = WPhone.getProfile().getInt(TEConfiguration.ProfileConfigs.oneKeyTimerDelay);

        // Must run before the filter is built, since the filter's actions come from the registered
        // buttons.
        associateButtons();

        IntentFilter filter = new IntentFilter();

        Collection<KeyProcessor.keyButton> keyButtons = keyProcessor.getKeys();

        for (KeyProcessor.keyButton keyButton : keyButtons) {
            filter.addAction(keyButton.keyid);
            Log.te.dbg2("" + Log.Module.KOB, "KeyIds " + keyButton.keyid);
        }

        // Broadcasts whether any registered button holds "L1", using the mapping built above.
        processDeviceSpecificChange();

        // stopObserver sets the receiver to null, so a fresh one is created on every start after a
        // stop.
        if (keyReceivers == null) {
            keyReceivers = new BroadcastReceiver() {
                // Used only to log an action when it differs from the previous one.
                String prevIntent = null;

                @Override
                public synchronized void onReceive(Context context, Intent intent) {
                    try {
                        if (intent != null && intent.getAction() != null) {
                            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            if (event != null) {
                                // Its own copy: the static keyAction belongs to the KeyEventReceiver still handling the previous event
                                int keyAction = event.getAction();

                                if (prevIntent != null && !prevIntent.equals(intent.getAction()))
                                    Log.te.dbg2("" + Log.Module.KOB, " Receiving key intent ..... " + intent.getAction() + " : " + keyAction);
                                prevIntent = intent.getAction();
                                if (stateMachine == null) {
                                    stateMachine = TEStateMachine.getInstance();
                                }
                                // Auto-repeat events of a held key are dropped; only the first
                                // down and the up go on, so the double-press stack sees real
                                // transitions.
                                if (event.getRepeatCount() == 0) {
                                    String action = intent.getAction();
                                    // A headset key down with no headset plugged in is dropped,
                                    // but its up still passes, so a press begun while plugged in
                                    // can end.
                                    if (action != null &&
                                            action.endsWith(WPhone.getProfile().getParam(TEConfiguration.ApplicationConfigs.headsetKey)) &&
                                            !isHeadsetPluggedin &&
                                            (keyAction == KeyEvent.ACTION_DOWN)) {
                                        Log.te.dbg2(Log.Module.KOB.name(), "Headset event coming without headset being inserted. Hence ignoring the events");
                                    } else {
                                        // The key event is handled on a background thread pool
                                        if (new KeyEventReceiver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context, intent) == null)
                                            abortBroadcast();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.te.pe(e);
                        e.printStackTrace();
                    }
                }
            };

        }
        // Registered even if no button was configured, in which case the filter has no actions.
        context.registerReceiver(keyReceivers, filter);

        // The headset receiver is created and registered once per start; stopObserver unregisters
        // it and sets it to null.
        if (headsetIntentReceiver == null) {
            headsetIntentReceiver = new HeadsetIntentReceiver();
            IntentFilter headsetFilter = new IntentFilter();
            headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            Log.te.inf2(Log.Module.KOB.name(), "Registering Headset Plugin/Plugout listener");
            context.registerReceiver(headsetIntentReceiver, headsetFilter);
        }

    }

    /**
     * Example: with a registered action ending in "L1", true is broadcast; with none, false is
     * broadcast.
     */
    private void processDeviceSpecificChange() {
        boolean hasL1Key = false;
        Collection<KeyProcessor.keyButton> keyButtons = keyProcessor.getKeys();
        for (KeyProcessor.keyButton keyButton : keyButtons) {
            if (keyButton.keyid.contains("L1")) {
                hasL1Key = true;
            }
        }
        TEIntentManager.broadCastPvtCallKeyStatus(hasL1Key);
    }

    /**
     * Rebuilds the button map from the profile. GC is always allowed, and PC is allowed unless
     * disablePrivateCall is set. Example: keyConfiguration 0, gcKey "A-single,H-single" and
     * headsetKey "H" leave GC with "H-single".
     */
    public void associateButtons() {
        // Set the Group Call buttons
        String gcKeys = WPhone.getProfile().getParam(TEConfiguration.ProfileConfigs.gcKey);

        // Unless the key configuration is 1, only keys containing the headset key are kept
        StringBuilder sb = new StringBuilder();
        sb.append(gcKeys);
        // Empty settings skip the split, so the function is reset to an empty string.
        if (keyConfiguration != 1 && sb.length() > 0) {
            String gcButtons[] = sb.toString().split(",");
            sb.delete(0, sb.length());
            for (int i = 0; i < gcButtons.length; i++) {
                if (gcButtons[i].contains(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.headsetKey)))
                    sb.append(sb.length() > 0 ? "," : "").append(gcButtons[i]);
            }
        }

        // The builder is cleared after each use so that the PC settings do not carry the GC text.
        AppFunction.GC.resetFunction(sb.toString(), true);
        sb.delete(0, sb.length());
        // See if Private Call button is assigned
        String pcString = WPhone.getProfile().getParam(TEConfiguration.ProfileConfigs.pcKey);
        sb.append(pcString);
        if (keyConfiguration != 1 && sb.length() > 0) {
            String pcButtons[] = sb.toString().split(",");
            sb.delete(0, sb.length());
            for (int i = 0; i < pcButtons.length; i++) {
                if (pcButtons[i].contains(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.headsetKey))) {
                    sb.append(sb.length() > 0 ? "," : "").append(pcButtons[i]);
                }
            }
        }

        AppFunction.PC.resetFunction(sb.toString(), !WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.disablePrivateCall));

        // See if channel CF button is assigned
        String channelCFKeysValue = WPhone.getProfile().getParam(TEConfiguration.ProfileConfigs.alternativeChannelSwitchKey);
        boolean isChannelSwitchFromKeyEnabled = WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.allowChannelSwitchFromKey);

        // The switch, profile and mute settings are used as configured, without the
        // keyConfiguration filter.
        AppFunction.ALTERNATIVE_SWITCH.resetFunction(channelCFKeysValue, isChannelSwitchFromKeyEnabled);

        //See if profile key button is assigned
        String profileKeysValue = WPhone.getProfile().getParam(TEConfiguration.ApplicationConfigs.profileSwitchKey);
        boolean isProfileSwitchFromKeyEnabled = WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.allowProfileSwitchFromKey);

        AppFunction.PROFILE_SWITCH.resetFunction(profileKeysValue, isProfileSwitchFromKeyEnabled);

        //See if Mute button is defined
        String muteKeysValue = WPhone.getProfile().getParam(TEConfiguration.ProfileConfigs.muteKey);
        boolean isMuteFromKeyEnabled = WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.allowMuteFromKey);

        AppFunction.MUTE.resetFunction(muteKeysValue, isMuteFromKeyEnabled);

        // Cleared before registering so that buttons from the previous settings do not remain.
        keyProcessor.resetAllButtons();

        // Iterate and register all the functions
        for (AppFunction f : AppFunction.values()) {
            keyProcessor.register(f);
        }
    }

    /**
     * Trace: down gives stack [down], count 1 and a timer. Up gives [down,up]. A second down
     * before expiry gives size 3: the timer stops, the double-press function gets DOWN, and the
     * expired flag sends the next up straight to processKey. If the timer fires on [down,up], the
     * single-press function gets only UP. If it fires on [down], the function gets DOWN, and the
     * later release bypasses this method.
     */
    private void waitForDoubleClick(final String key, final KeyEvent event) {
        doublekeys++;

        if (keyStack == null) {
            keyStack = new Stack<Integer>();
        }
        try {
            // Pushing only on a change makes the stack size count transitions; a repeated same
            // action adds nothing.
            if (keyStack.empty()) {
                keyStack.push(event.getAction());
            } else if (keyStack.lastElement() != event.getAction()) {
                keyStack.push(event.getAction());
            }
        } catch (Exception e1) {
            Log.te.err2(Log.Module.KOB.name(), "There are no elements in the key stack");
            doublekeys = 0;
            if (keyTimer != null) {
                keyTimer.stopTimer();
                keyTimer = null;
            }
            isDoubleClickExpired = false;
            isDoublePressed = false;
            return;
        }

        // Only reached for keys that have a double press function.
        // More than two recorded action changes mean the key was pressed twice.
        if (keyStack.size() > 2) {
            // Stop the Timer

            if (keyTimer != null) {
                keyTimer.stopTimer();
                keyTimer = null;
            }

            Log.te.dbg2("" + Log.Module.KOB, "Double Click done!!..");
            // Key is double pressed
            processKey(keyProcessor.getAppFunction(key, true), keyStack.lastElement());
            keyStack.clear();

            doublekeys = 0;
            isDoublePressed = true;
            isDoubleClickExpired = true;
        } else {
            // On the first press the timer is started; on expiry the recorded press is processed

            if (doublekeys == 1) {
                if (keyTimer == null) {
                    keyTimer = new TETimer(null);
                }
                keyTimer.scheduleTimer(keyDoublePressDuration, new TETimerExpiry() {

                    @Override
                    public void onTimerExpiry(TETimerID id) {
                        // The callback checks the stack size again, so a double press recorded
                        // after scheduling picks the double-press function.
                        if (keyStack.size() > 2) {
                            isDoublePressed = true;
                        } else {
                            isDoublePressed = false;
                        }

                        doublekeys = 0;
                        isDoubleClickExpired = true;

                        // Guards against stopObserver having set keyProcessor to null before
                        // expiry.
                        if (keyProcessor != null && keyStack != null && keyStack.size() > 0) {
                            Log.te.dbg2("" + Log.Module.KOB, "Double Click timer done!!..");
                            processKey(keyProcessor.getAppFunction(key, isDoublePressed), keyStack.lastElement());
                            keyStack.clear();
                        }
                    }

                });
            }
            Log.te.dbg2("" + Log.Module.KOB, " WaitForDoubleClick ..... " + doublekeys + "  stack " + keyStack.size());
        }
    }

    /**
     * Non-null while a double-press window is open; a release or a detected double press stops it
     * and sets it to null.
     */
    private TETimer keyTimer;

    /*
     Posts the state machine event for the given function and key action,
     unless a button is already pressed in the activity.
     */
    private void processKey(AppFunction function, int action) {
        if (function == null) {
            doublekeys = 0;
            isDoubleClickExpired = false;
            isDoublePressed = false;
            return;
        }
        // If the activity reports a button pressed, all double-press state is reset and a busy
        // toast replaces the key action.
        Activity activity = TEStateMachine.getInstance().activity;
        if (activity != null && ((TEActivity) activity).isButtonPressed()) {
            doublekeys = 0;
            isDoubleClickExpired = false;
            isDoublePressed = false;
            ((SystemService) TEStateMachine.service).showToast(appContext.getResources().getString(R.string.toast_busy));
            return;
        }
        Log.te.inf2("" + Log.Module.KOB, "Processing key event Double pressed : " + isDoublePressed + ", " + "Function : " + function + ", " + "Key Action : " + ((action == KeyEvent.ACTION_DOWN) ? "KeyEvent.ACTION_DOWN" : "KeyEvent.ACTION_UP"));
        switch (function) {
            case GC:
                // Only the first down posts GC_KEY_PRESSED; every other action posts the release
                // and clears the flag.
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!gcButtonPressed) {
                        TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_PRESSED);
                    }
                    gcButtonPressed = true;
                } else {
                    TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_RELEASED);
                    gcButtonPressed = false;
                }
                break;

            case PC:
                // disablePrivateCall is checked again at event time, so a later profile change
                // blocks PC even when it is already registered.
                if (!WPhone.getProfile().getBoolean(TEConfiguration.ProfileConfigs.disablePrivateCall)) {
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (!pcButtonPressed) {
                            TEStateMachine.getInstance().postEvent(TEStateEvent.PC_KEY_PRESSED);
                        }
                        pcButtonPressed = true;
                    } else if (action == KeyEvent.ACTION_UP) {
                        TEStateMachine.getInstance().postEvent(TEStateEvent.PC_KEY_RELEASED);
                        pcButtonPressed = false;
                    }
                }
                break;
            case ALTERNATIVE_SWITCH:
                // Channel and profile switches are ignored in DISABLED and GC_SENDING and fire
                // only on release.
                if (TEStateMachine.getCurrentState() != TEState.DISABLED &&
                        TEStateMachine.getCurrentState() != TEState.GC_SENDING) {

                    if (action == KeyEvent.ACTION_UP) {
                        TEStateEvent event = TEStateEvent.ALTERNATIVE_CHANNEL_SWITCH_REQUEST;
                        event.setData(null);
                        TEStateMachine.getInstance().postEvent(event);
                    }
                }
                break;

            case PROFILE_SWITCH:
                if (TEStateMachine.getCurrentState() != TEState.DISABLED &&
                        TEStateMachine.getCurrentState() != TEState.GC_SENDING) {
                    if (action == KeyEvent.ACTION_UP) {
                        TEStateEvent event = TEStateEvent.PROFILE_SWITCH_REQUEST;
                        event.setData(-1);
                        TEStateMachine.getInstance().postEvent(event);
                    }
                }
                break;

            case MUTE:
                if (action == KeyEvent.ACTION_UP) {

                    TEStateEvent event = TEStateEvent.MUTE;
                    // event is the MUTE constant itself, so the toggled mute state set here
                    // travels with the posted event.
                    event.setData(!TEStateMachine.getInstance().isClientMutedFromUI());
                    TEStateMachine.getInstance().postEvent(TEStateEvent.MUTE);
                }
                break;
            default:
                break;
        }

        // A release ends the press cycle: the counters, flags, timer and stack are reset so the
        // next press starts a new window.
        if (action == KeyEvent.ACTION_UP) {
            doublekeys = 0;
            isDoubleClickExpired = false;
            isDoublePressed = false;

            if (keyTimer != null) {
                keyTimer.stopTimer();
                keyTimer = null;
            }
            if (keyStack != null) {
                keyStack.clear();
            }
        }
        prevAction = action;
    }


    /**
     * After this the map is empty until associateButtons runs again. doInBackground rebuilds it
     * only when keyProcessor is null, so until then keys find no function.
     */
    public void resetButtonPressFlag() {
        gcButtonPressed = false;
        pcButtonPressed = false;
        if (keyProcessor != null) {
            keyProcessor.resetAllButtons();
        }
    }

    /**
     * params[0] is the receiving context and params[1] the intent; every return path unlocks
     * keyProcesslocker first.
     */
    class KeyEventReceiver extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            keyProcesslocker.lock();
            Intent intent = (Intent) params[1];

            if (stateMachine == null) {
                stateMachine = TEStateMachine.getInstance();
            }
            if (intent == null) {
                Log.te.err("registerKeyReceivers()- intent is null!", "TES");
                keyProcesslocker.unlock();
                return null;
            }

            TEState state = TEStateMachine.getCurrentState();
            if (state == TEState.DISABLED) {
                // No actions to be taken if TE is in disabled state.
                keyProcesslocker.unlock();
                return null;
            }
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                keyProcesslocker.unlock();
                return null;
            } else {
                // The shared keyAction is set from this event and read below for the lock and busy
                // checks.
                keyAction = event.getAction();
            }
            String intent_action = intent.getAction();

            if (intent_action == null) {
                Log.te.err2("" + Log.Module.KOB, "intent_action received is null, Hence ignoring it!!!");
                keyProcesslocker.unlock();
                return null;
            }

            // Rejected events do not update old_intent or prevKeyAction, so while key A is held,
            // both the down and the up of key B are rejected. B's up clears showToastOnce first,
            // so the toast can show again. When A was released, the old double-press state is
            // cleared before B is handled.
            if (old_intent.length() > 0 && !(old_intent.equalsIgnoreCase(intent_action))) {
                // A different key arrived; while the previous key is still held, the new one is rejected.
                if (keyAction == KeyEvent.ACTION_UP)
                    showToastOnce = false;

                if (prevKeyAction != KeyEvent.ACTION_UP) {
                    if (!showToastOnce)
                        ((SystemService) TEStateMachine.service).showToast(appContext.getResources().getString(R.string.toast_busy));

                    showToastOnce = true;
                    keyProcesslocker.unlock();
                    return true;
                } else {
                    doublekeys = 0;
                    isDoubleClickExpired = false;
                    isDoublePressed = false;

                    if (keyStack != null) {
                        keyStack.clear();
                    }
                }
            }
            showToastOnce = false;

            if (keyguardManager == null) {
                keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
            }

            // In lock mode with ignoreKeysInLockMode set, an event is handled only when the
            // previous handled action was a down. Example: a key pressed before locking can still
            // be released, but a fresh press is dropped.
            if (keyguardManager.inKeyguardRestrictedInputMode() &&
                    WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.ignoreKeysInLockMode)) {
                // In lock mode, new presses are ignored; only the release of a key pressed before is processed
                if (prevKeyAction != KeyEvent.ACTION_DOWN) {
                    keyProcesslocker.unlock();
                    return true;
                }
            }

            // Rebuilt here after stopObserver so that events arriving late still find a mapping.
            if (keyProcessor == null) {
                keyProcessor = new KeyProcessor();
                associateButtons();
            }
            // Dispatch is synchronised on the singleton; the timer callback calls processKey
            // without taking this monitor.
            synchronized (instance) {
                if (keyProcessor.isDoublePressFunctional(intent_action) &&
                        !isDoubleClickExpired) {
                    waitForDoubleClick(intent_action, event);
                } else {
                    // Handled here are keys without a double-press function, and events that come
                    // after the window has expired.
                    processKey(keyProcessor.getAppFunction(intent_action, isDoublePressed), event.getAction());
                }
            }

            // Recorded only after dispatch; the early returns above leave the previous key's
            // values in place.
            old_intent = intent_action;
            prevKeyAction = keyAction;
            keyProcesslocker.unlock();
            return true;
        }

    }


    /**
     * Updated by processKey with the last action it handled.
     */
    int prevAction = KeyEvent.ACTION_UP;

    /**
     * Tracks whether a headset is plugged in.
     */
    class HeadsetIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getIntExtra("state", -1))
                {
                    case 1:
                        isHeadsetPluggedin = true;
                        break;

                    case 0:
                        isHeadsetPluggedin = false;
                        break;

                    default:
                        break;
                }
                Log.te.inf2(Log.Module.KOB.name(), "Headset " + (isHeadsetPluggedin ? "Plugged in" : " Plugged out"));

                // Treat the press of the Headset key as key up when the Headset is plugged out
                if (!isHeadsetPluggedin && old_intent.endsWith(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.headsetKey))) {
                    // A release is sent to the function of the last handled key, using the current
                    // double-press choice, so that its press is not left counted as pressed after
                    // unplugging.
                    processKey(keyProcessor.getAppFunction(old_intent, isDoublePressed), KeyEvent.ACTION_UP);
                }
            }
        }
    }
}
