/*
 * The settings in force: one value for each TEConfiguration.ApplicationConfigs and
 * ProfileConfigs key. TEConfigurationManager fills it from the configuration file (the
 * application settings, then those of the active profile); NetworkObserver keeps sip_lochost
 * up to date. A key with no value gives its enum's defaultValue. getParam and getStr both give
 * the text; getInt and getBoolean read it as a number or as "true" (any case).
 */
package com.motorola.wsm.android.phone;

import com.zalvidor.channels.TEConfiguration.ApplicationConfigs;
import com.zalvidor.channels.TEConfiguration.ProfileConfigs;

import java.util.concurrent.ConcurrentHashMap;

public class PhoneProfile {

	private final ConcurrentHashMap<ApplicationConfigs, String> appParams = new ConcurrentHashMap<ApplicationConfigs, String>();
	private final ConcurrentHashMap<ProfileConfigs, String> profileParams = new ConcurrentHashMap<ProfileConfigs, String>();

	/**
	 * A null value drops the key, so it gives its default again.
	 */
	public void setParam(ApplicationConfigs key, String value) {
		if (value == null)
			appParams.remove(key);
		else
			appParams.put(key, value);
	}

	public void setParam(ProfileConfigs key, String value) {
		if (value == null)
			profileParams.remove(key);
		else
			profileParams.put(key, value);
	}

	public String getParam(ApplicationConfigs key) {
		String value = appParams.get(key);
		return value != null ? value : key.defaultValue;
	}

	public String getParam(ProfileConfigs key) {
		String value = profileParams.get(key);
		return value != null ? value : key.defaultValue;
	}

	public String getStr(ApplicationConfigs key) {
		return getParam(key);
	}

	public String getStr(ProfileConfigs key) {
		return getParam(key);
	}

	public int getInt(ApplicationConfigs key) {
		return Integer.parseInt(getParam(key));
	}

	public int getInt(ProfileConfigs key) {
		return Integer.parseInt(getParam(key));
	}

	public boolean getBoolean(ApplicationConfigs key) {
		return getParam(key).equalsIgnoreCase("true");
	}

	public boolean getBoolean(ProfileConfigs key) {
		return getParam(key).equalsIgnoreCase("true");
	}
}
