/*
 * The launcher activity: starts SystemService, shows the service's state, and holds the on-screen
 * talk button, which posts GC_KEY_PRESSED on press and GC_KEY_RELEASED on release. While shown it
 * is the state machine's activity.
 */
package com.zalvidor.pttexpress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.motorola.wsm.android.te.ua.StateChangeListener;
import com.motorola.wsm.android.te.ua.TEState;
import com.motorola.wsm.android.te.ua.TEStateEvent;
import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.zalvidor.service.SystemService;

public class TEActivity extends Activity implements StateChangeListener {
	/**
	 * True from a posted GC_KEY_PRESSED until its GC_KEY_RELEASED, so each touch posts one press
	 * and one release at most.
	 */
	private boolean buttonPressed = false;
	private TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		status = (TextView) findViewById(R.id.status);
		findViewById(R.id.talk).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A DOWN while already pressed posts nothing; ACTION_CANCEL counts as a release as
				// well as ACTION_UP, so a touch the system takes away still posts GC_KEY_RELEASED.
				if (event.getAction() == MotionEvent.ACTION_DOWN && !buttonPressed) {
					buttonPressed = true;
					TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_PRESSED);
				} else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && buttonPressed) {
					buttonPressed = false;
					TEStateMachine.getInstance().postEvent(TEStateEvent.GC_KEY_RELEASED);
				}
				// Consuming every event keeps the later events of the gesture, including its UP,
				// coming to this listener.
				return true;
			}
		});
		startService(new Intent(this, SystemService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();
		TEStateMachine.getInstance().activity = this;
		TEStateMachine.getInstance().registerStateChangeListeners(this);
		// Shows the current state at once, since it may have changed while the activity was
		// paused.
		onStateChange(TEState.getCurrentState());
	}

	@Override
	protected void onPause() {
		// Cleared here, as onResume sets it, so the state machine holds this activity only while
		// it is shown.
		TEStateMachine.getInstance().activity = null;
		super.onPause();
	}

	public boolean isButtonPressed() {
		return buttonPressed;
	}

	public void onStateChange(final TEState state) {
		// The TextView is changed on the UI thread, whatever thread reports the state change.
		runOnUiThread(new Runnable() {
			public void run() {
				status.setText(String.valueOf(state));
			}
		});
	}
}
