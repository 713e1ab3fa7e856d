/*
 * Hands out the audio objects: the one TEAudioManager that plays received calls, made on first
 * use from WPhone.context, and a new AudioInput for each transmission. WPhone is initialised
 * first, as its static block loads the G.729 natives both use.
 */
package com.motorola.wsm.android.audio;

import com.zalvidor.service.TEAudioManager;
import com.zalvidor.service.WPhone;

public class PhoneAudioHelper {

	private static PhoneAudioHelper instance = null;
	private TEAudioManager audioManager = null;

	private PhoneAudioHelper() {
		WPhone.getProfile();
	}

	public static synchronized PhoneAudioHelper getInstance() {
		if (instance == null)
			instance = new PhoneAudioHelper();
		return instance;
	}

	public synchronized TEAudioManager getAudioManager() {
		if (audioManager == null)
			audioManager = new TEAudioManager(WPhone.context);
		return audioManager;
	}

	public AudioInput getAudioInput() {
		return new AudioInput();
	}
}
