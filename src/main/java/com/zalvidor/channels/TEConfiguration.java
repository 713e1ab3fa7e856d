/*
 * Holds the known configuration keys, split into application-wide and per-profile settings. Each
 * key has a default value stored as a string and the kind of check a value must pass. Extra
 * constructor arguments give the check's parameters: a low and high bound for the range types and
 * the allowed strings for StringEnum. Other code reads values by these keys, as TEChannel does
 * with gcJitterSize, ipBasePort, ipBroadcastGroup and enableCDR. The get methods map a stored key
 * name back to its constant.
 */
package com.zalvidor.channels;

public class TEConfiguration {
	
	public enum ApplicationConfigs {
		enable("false",ValidationType.StringBoolean),
		disablePTTClient("false",ValidationType.StringBoolean),
		defaultProfileID("1",ValidationType.IntRange, 1, 12),		
		ignoreKeysInLockMode("false",ValidationType.StringBoolean),
		enableCDR("false",ValidationType.StringBoolean),
		cdrSize("5000",ValidationType.IntRange, 100, 25000),
		logLevel("None",ValidationType.StringEnum,"None", "Debug", "Info","Error","Warning"),
		logDir("ptt",ValidationType.StringFileName),
		audioDir("audio",ValidationType.StringFileName),
		muteExitTimer("120000",ValidationType.IntRange,0,0x83D600),		
		/**
		 * IntRangeWithDisable entries pass a third number, 0, after the two bounds.
		 */
		gcFloorHoldTimer("60000",ValidationType.IntRangeWithDisable,10000,90000,0),
		pcFloorHoldTimer("60000",ValidationType.IntRangeWithDisable,10000,90000,0),
		gcHangTimer("10000",ValidationType.IntRange,1000,10000),		
		pcHangTimer("10000",ValidationType.IntRange,1000,10000),		
		fullDuplexClientCoexistence("true",ValidationType.StringBoolean),
		vibrateOnVoiceCall("true",ValidationType.StringBoolean),
		headsetKey("R2",ValidationType.StringAlphaNumeric),
		profileSwitchKey("L1-Double",ValidationType.KeyType),
		allowProfileSwitchFromUI("true",ValidationType.StringBoolean),
		allowProfileSwitchFromKey("true",ValidationType.StringBoolean),
		ipBroadcastGroup("239.192.2.2",ValidationType.IPAddress),
		/**
		 * Read by TEChannel.startMulticastTransport as the base from which each channel's port is
		 * counted.
		 */
		ipBasePort("5000",ValidationType.IntRange,1024,65535),
		sipLocalPort("4080",ValidationType.IntRange,1024,65535),
		/**
		 * Read by TEChannel.buildBuffer as the GCJitterBuffer size: any value from 2 through 4,
		 * default 3.
		 */
		gcJitterSize("3",ValidationType.IntRange,2,4),
		pcJitterSize("3",ValidationType.IntRange,2,4),
		gcRetransmit("false",ValidationType.StringBoolean),
		noiseReduction("false",ValidationType.StringBoolean),
		/**
		 * Entries with a null validation type carry no check and no extra arguments.
		 */
		sip_userid("userid", null),
		sip_userpass("", null),
		sip_transport("UDP", null),
		sip_lochost("", null),
		sip_locport("4080", null),
		sip_remhost("", null),
		sip_remport("4080", null),
		sip_realm("", null),
		sip_expires("", null),
		sip_rtp_port1("50010", null),
		sip_rtp_port2("50010", null),
		version("1.1", null);
		public final String defaultValue;				
		final ValidationType validationType;
		final Object bundle;	
		

		/**
		 * @param defaultValue the default value
		 * @param val the type of validation
		 * @param o the range and enumeration values
		 */
		private ApplicationConfigs(String defaultValue, ValidationType val, Object... o) {
			this.defaultValue = defaultValue;		
			this.validationType = val;
			// The varargs array is stored as a plain Object, so readers must cast it back to
			// Object[] to reach the bounds or allowed strings.
			this.bundle = o;
		}

		/**
		 * Linear, case-sensitive search by constant name. Unlike valueOf, it returns null for an
		 * unknown name instead of throwing IllegalArgumentException.
		 */
		public static ApplicationConfigs get(String name) {
			for (ApplicationConfigs e : values())
				if (e.name().equals(name))
					return e;
			return null;
		}	
	}
	
	
	/**
	 * Per-profile settings built the same way as ApplicationConfigs; their extra arguments are
	 * kept in objects rather than bundle.
	 */
	public enum ProfileConfigs {			
		identifierTone("profile.wav",ValidationType.StringFileName),
		disablePrivateCall("false",ValidationType.StringBoolean),
		scanOnlyHome("true", ValidationType.StringBoolean),
		alternativeChannelSwitchTimer("10000",ValidationType.IntRange,0,0x83D600),
		enablePriority("true",ValidationType.StringBoolean),
		audioFeedback("Default", ValidationType.StringEnum, "Off", "Default"),
		callKeyConfiguration("1",ValidationType.IntRange,0,1),
		gcKey("L2-Single,R2-Single",ValidationType.KeyType),
		pcKey("L2-Double,R2-Double",ValidationType.KeyType),
		alternativeChannelSwitchKey("L1-Single",ValidationType.KeyType),
		emergencyChannelKey("",ValidationType.KeyType),
		muteKey("",ValidationType.KeyType),
		pttClientStatusUILock("false",ValidationType.StringBoolean),
		allowChannelSwitchFromUI("true",ValidationType.StringBoolean), 
		allowChannelSwitchFromKey("true",ValidationType.StringBoolean),
		allowMuteFromUI("true",ValidationType.StringBoolean), 
		allowMuteFromKey("true",ValidationType.StringBoolean),
		oneKeyTimerDelay("600",ValidationType.IntRange,400,1000),
		profileName("Default Profile",ValidationType.String),
		profileId("1",ValidationType.Int),
		profileEnable("true",ValidationType.StringBoolean),
		profileLanguage("en",ValidationType.String);		
										
		public final String defaultValue;		
		final ValidationType validationType;
		final Object objects;
		


		/**
		 * @param defaultValue the default value
		 * @param val the type of validation
		 * @param o the range and enumeration values
		 */
		private ProfileConfigs(String defaultValue, ValidationType val, Object... o) {
			this.defaultValue = defaultValue;			
			this.validationType = val;
			this.objects = o;
		}

		/**
		 * Same lookup as ApplicationConfigs.get: exact name match, with null when nothing matches.
		 */
		public static ProfileConfigs get(String name) {
			for (ProfileConfigs e : values())
				if (e.name().equals(name))
					return e;
			return null;
		}
		
	}
	
	/**
	 * StringBoolean is also the check TEChannel.parseXMLData applies to the replyable, preemptor
	 * and cdr attributes.
	 */
	public enum ValidationType {
		StringEnum,Int,IntRange,IntRangeWithDisable,String,StringAlphaNumeric,StringFileName,StringBoolean,IPAddress,KeyType
	}
}
