/*
 * Represents one multicast receive channel. The constructor reads the channel's settings from an
 * XML node, and startScanning opens a multicast transport whose listener feeds each packet into
 * processReceivedPackets. The first packet after a call ends builds a GCJitterBuffer and, when
 * enabled, a CDR; later packets fill that buffer, and INCOMING_CALL_START and INCOMING_CALL_END
 * events go to the EventProcessor. endGCRecieve closes the call, writes the CDR and drops the
 * buffer, so the next packet starts a fresh call. Buffer, CDR and call state are guarded by
 * locking the channel instance, while the stop flag is static and shared by all channels.
 */
package com.zalvidor.channels;

import android.os.AsyncTask;

import com.garnera.cec.android.tools.CDRLoger;
import com.motorola.wsm.android.audio.PhoneAudioHelper;
import com.motorola.wsm.android.sip.ua.TeamExpressUserAgent;
import com.motorola.wsm.android.te.ua.NetworkObserver;
import com.motorola.wsm.android.te.ua.TEStateMachine;
import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.transport.Connection;
import com.motorola.wsm.android.transport.MulticastTransport;
import com.motorola.wsm.android.transport.Transport;
import com.motorola.wsm.android.transport.TransportListener;
import com.zalvidor.service.TEAudioManager;
import com.zalvidor.service.WPhone;

import org.apache.http.HttpResponse;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TEChannel extends Channel {

	
	private GCJitterBuffer buffer;
        MulticastTransport multicastTransport;
	TransportListener channelTransportListener;
	String remoteIPAddress;
        CDR cdr;
	/**
	 * Set at construction and refreshed whenever a buffer is built or a packet is accepted.
	 */
	long time = System.currentTimeMillis();
	/**
	 * Starts true so the first packet opens a call. endGCRecieve sets it back to true, and
	 * processReceivedPackets clears it only once a buffer exists.
	 */
	boolean callTerminated = true;
	TeamExpressUserAgent pcAgent;
	/**
	 * Static and shared by all channels: set true when any channel's parse replaced a bad value
	 * with a default, and nothing in this class clears it.
	 */
	public static boolean invalidValues = false;
	/**
	 * Collects the message for every replaced value across all channels, so it keeps growing with
	 * each such parse.
	 */
	public static StringBuffer errorString = new StringBuffer();
	Node xmlConfig;
    /**
     * Static, so startScanning, stopScanning or startMulticastTransport on any one channel turns
     * packet handling on or off for every channel at once.
     */
    private static volatile boolean stopInitiated=false;
	private EventProcessor eventProcessor = null;
	/**
	 * Throws TEConfigurationException when a required attribute is missing. Parsing must come
	 * before the log line because toString prints the parsed id, name, type and priority; a null
	 * node skips parsing entirely.
	 */
	public TEChannel(Node data, EventProcessor eventProcessor) throws TEConfigurationException{
		xmlConfig = data;		
		if (parseXMLData())
			invalidValues = true;
		this.eventProcessor = eventProcessor;
		Log.te.dbg2(Log.Module.CHL.name(),"Channel "+toString()+" : Invalid Values = "+invalidValues);
			// The listener built here is handed to the transport in startMulticastTransport, so it
			// has to exist before scanning starts.
			initTransportListener();		
	}	
	
	
	private void initTransportListener(){
		channelTransportListener = new TransportListener() {
			
			@Override
			public Connection getConnection(Transport transport, String ip, int port) {
				return null;
			}
	
			@Override
			public void  onReceivedData(Connection connection, byte[] data, int len) {
                             // Packets that arrive after stopScanning are dropped before they
                             // reach the buffer or the call state.
                             if(stopInitiated==false)
                             {
			
								processReceivedPackets(connection, data, len);
                                 }
			}
			
			@Override
			public void onReceivedHttpResponse(Connection connection,
					HttpResponse resp) {	
			}

			@Override
			public void resetData() {
				
			}

			@Override
			public void onTransportTerminated(Transport transport, Exception e) {
				
			}			
		};
	}
	
	public GCJitterBuffer getBuffer() {
		return buffer;
	}
	
	
		
	public CDR getCdr() {
		return cdr;
	}


	/**
	 * Runs on the transport's receive path. All work happens under the channel lock, so it cannot
	 * interleave with endGCRecieve, playAudio or stopMulticastTransport.
	 */
	private void processReceivedPackets(Connection connection, byte[] data, int len ){
            
		synchronized (this) {			
			// No call is in progress, so each packet arriving here replaces the buffer with a new
			// one. A CDR is started only if none is pending.
			if (callTerminated == true)
            {
                      buildBuffer();
                                     if(cdr==null)
                                     {
                                   createCDR();
                                    if(cdr!=null)
                                    {
                                      
                                        cdr.setCallDirection(CDR.CDRCallDirection.RECEIVE);
                                        // Every received call is recorded with direction RECEIVE
                                        // and start mode MISSED.
                                        cdr.setStartCallMode(CDR.CDRStartCallMode.MISSED);
                                        // The port follows the channel id from a base of 5000,
                                        // e.g. channel 3 gives 5002; the transport itself uses the
                                        // configured ipBasePort instead.
                                        cdr.setPort(getId() - 1 + 5000);
                                        cdr.setChannelID(getId());
                                        cdr.setProfileID(TEChannelManager.getCurrentProfileID());
                                        cdr.setSourceIP(connection.remoteIp());
                                        cdr.setDestinationIP(""+getId());
                                        cdr.setCallType(CDR.CDRCallType.GroupCall);
                                        cdr.setCallState(CDR.CDRCallState.START);
                                    }
                                      }

                       
                    
                    }			
			else
			{
				// an ongoing call keeps the channel; a caller with a lower IP is ignored
				if(TEChannelManager.compareIp(remoteIPAddress,connection.remoteIp()) == 1)
				{
					Log.te.dbg2(Log.Module.CHL.name(),"The received IP address"+connection.remoteIp() +" is lesser than previous IP"+remoteIPAddress +  ". Hence ignoring it!!");
				   return;
                                    
				}
			}
			
			// Reaching here with no buffer happens only when a call was active and
			// stopMulticastTransport dropped the buffer. The channel then falls back to waiting
			// for a new call.
			if (buffer == null) {
				callTerminated = true;				
			}else{
			    callTerminated = false;
                setOnCallReceived(true);
			    time = System.currentTimeMillis();
			    // Remembered so that, while this call lasts, each new packet's sender is compared
			    // against it.
			    remoteIPAddress = connection.remoteIp();
			    // addPackets returns true for a voice packet. The start event is posted only for a
			    // voice packet, when this channel is not the state machine's prevReceivedChannel and
			    // no call is initiated on it.
			    boolean voicePacket = buffer.addPackets(data, len);
			    if (voicePacket && TEStateMachine.getInstance().prevReceivedChannel != this) {
			    	if(!isOnCallInitiated()){
			    		TEChannelEvent event = TEChannelEvent.INCOMING_CALL_START;
						// Each enum constant is a single shared instance, so this overwrites the
						// data seen by every other holder of INCOMING_CALL_START.
						event.setData(this);
						if (eventProcessor != null) {
							
							eventProcessor.postEvent(event);	
						}
			    	}
				}
			}                                              
		}
	}

    /**
     * Switches the audio manager into TE mode, then replaces any existing buffer with a new one
     * sized by gcJitterSize (2 to 4, default 3) and starts playback. The channel lock is
     * reentrant, so callers already holding it can call this.
     */
    private void buildBuffer()
    {
    	synchronized (this) {
    		TEAudioManager audioManager = PhoneAudioHelper.getInstance().getAudioManager();
    		if (audioManager != null) {
    			audioManager.setTeMode(true);
    		}
    		buffer = new GCJitterBuffer(WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.gcJitterSize) , true, this);    		    			
    		if (buffer != null) {
    			buffer.flushAndReset();
    			buffer.play();    			
    		}
    		time = System.currentTimeMillis();
    	}
    }

    /**
     * Two channels count as equal whenever their hashCode values match.
     */
    public boolean equals(TEChannel otherChannel) {
        return otherChannel.hashCode() == this.hashCode();
    }
    /**
     * Always posts INCOMING_CALL_END and resets the call flags. Writing the CDR and releasing the
     * buffer happen only when a buffer exists.
     */
    public void endGCRecieve(CDR.CDREndCallMode callMode) {

        Log.te.dbg2(Log.Module.CHL.name(),"Call Terminated from "+remoteIPAddress);
        synchronized (this) {
            callTerminated = true;
            if(buffer != null){            
                if (TEStateMachine.getInstance().prevReceivedChannel == this) {
                    buffer.showStatistics();
                }
                try {
                	if (cdr != null) {
                		cdr.setEndTime(System.currentTimeMillis());
                		// Each count is the buffer total minus what the CDR already holds, e.g. a
                		// buffer that received 120 packets against 20 on the CDR records 100.
                		cdr.setLostPackets(buffer.getLostPacket() - cdr.getLostPackets());
                		cdr.setReceivedPackets(buffer.getReceivedPacket() - cdr.getReceivedPackets());
                		cdr.setRecoveredPackets(buffer.getRecoveredPacket() - cdr.getRecoveredPackets());
                		cdr.setCallState(CDR.CDRCallState.END);
                		// NO_WIFI replaces the caller's end mode only when the network is down and
                		// the buffer counted no EOT.
                		if (!NetworkObserver.isNetworkConnected() && buffer.getNumberOfEOT() == 0)
                			cdr.setEndCallMode(CDR.CDREndCallMode.NO_WIFI);
                		else
                			cdr.setEndCallMode(callMode);
                		CDRLoger.updateLog(cdr);
                		// Cleared so the next received call creates a new CDR in
                		// processReceivedPackets.
                		cdr=null;
                	}                        
                } catch (Exception e) {
                	Log.te.pe(e);
                }
                // A failure while writing the CDR is only logged, so the buffer is still flushed
                // and released here.
                buffer.flushAndReset();
                buffer = null;
            }
            setOnCallReceived(false);
			TEChannelEvent event = TEChannelEvent.INCOMING_CALL_END;
			event.setData(this);
			if (eventProcessor != null) {
				eventProcessor.postEvent(event);
				Log.te.dbg2(Log.Module.CHL.name(),"Posting event "+ event + " from endGCReceive.");
			}
        }

    }

	/**
	 * Builds a buffer if none exists, so audio can start before any packet arrives, then enables
	 * playout.
	 */
	public void playAudio(){
    	synchronized (this) {
    		if(buffer==null){
    			buildBuffer();
    		}
			if(buffer!=null){
				buffer.setAllowPlayout(true);
				buffer.play();
			}
    	}
	}
	
	/**
	 * Stops playout and empties the buffer but keeps it. callTerminated and the CDR are left
	 * alone, so later packets keep filling the same buffer.
	 */
	public void haltAudio(){
    	synchronized (this) {
    		if(buffer!=null){
    			buffer.setAllowPlayout(false);
    			buffer.flushAndReset();
    		}
    	}
	}


	public String getPreviousCallIP() {
		return remoteIPAddress;
	}


	public Node getXmlConfig() {
		return xmlConfig;
	}	
	
	
	/**
	 * Opens the transport on a thread-pool thread through TransportSocketTask with true, so this
	 * returns before the socket exists.
	 */
	public void startScanning(){
            stopInitiated=false;
		new TransportSocketTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
	}
	
	/**
	 * Sets the flag first so incoming packets are dropped, then stops synchronously on the
	 * caller's thread. Holds the channel's lock, so a pending TransportSocketTask either opened
	 * before this closes, or sees the flag and opens nothing.
	 */
	public synchronized void stopScanning(){
            stopInitiated=true;
		stopMulticastTransport();
		

	}
	 /**
	  * Does nothing when no transport is open.
	  */
	 public void resetMulticastTransport(){
	    		 
	    		 if(multicastTransport!=null)
	    			 multicastTransport.resetCallData();
	    	 
	     }
	/**
	 * Stops playback with end mode NORMAL and discards both buffer and transport. callTerminated
	 * and the CDR are left as they were.
	 */
	public void stopMulticastTransport(){
		synchronized (this){
			if (buffer != null) {
				buffer.stopPlay(CDR.CDREndCallMode.NORMAL);
				buffer = null;
			}

			if (multicastTransport != null) {
				multicastTransport.halt();
				multicastTransport = null;
			}
			setOnCallInitiated(false);			
			setOnCallReceived(false);
		}
	}

	public void startMulticastTransport(){
		try {
			if (multicastTransport == null) {
				// Created only once. The port is ipBasePort plus the channel id minus one, e.g. id
				// 4 with base 5000 gives 5003, joined to ipBroadcastGroup on the sip_lochost
				// value.
				multicastTransport = new MulticastTransport(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.sip_lochost), getId() - 1 + WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.ipBasePort), WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.ipBroadcastGroup),channelTransportListener, this);				
		
			}
                     stopInitiated=false;
		} catch (Exception e) {
			// Failures are logged and swallowed. multicastTransport then stays null and the stop
			// flag keeps its previous value.
			e.printStackTrace();
			Log.te.pe(e);
		}
	}
	
	
	
	
	class TransportSocketTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {						
				// params[0] must be a Boolean: true opens the transport and false closes it.
				boolean isCreateSocket = (Boolean) params[0];
				
				if(isCreateSocket)	
					synchronized (TEChannel.this) {
						// A stopScanning that came first leaves the transport closed.
						if (!stopInitiated)
							startMulticastTransport();
					}
				else
					stopMulticastTransport();
			
			return null;
		}		
		
}

	/**
	 * Returns null when the attribute is absent, otherwise the raw string, which may be empty.
	 */
	private String getNodeData(NamedNodeMap attributes, String attribute){
		Node node = attributes.getNamedItem(attribute);
		if(node!=null)
			return node.getNodeValue();
		return null;
	}
	
	/**
	 * Re-reads replyable without validation. Any non-empty value other than true (ignoring case)
	 * sets false; a missing or empty value keeps the current setting.
	 */
	public void resetReplyable(){
		NamedNodeMap attributes = xmlConfig.getAttributes();
		
		String temp = getNodeData(attributes,"replyable");
		if(temp==null){
			Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel replyable attribute not found");
		}		
        if (temp != null && temp.length() > 0) {      	
			setReplyable(temp.equalsIgnoreCase("true"));			
		}
	}
	
	/**
	 * Returns true if any bad value was replaced by a default, both on the channel and in the XML
	 * node. A missing id, name, type, replyable, priority, preemptor or cdr attribute throws
	 * instead. Empty values are accepted and leave the setting untouched, except the id, which
	 * must be non-empty.
	 */
	boolean parseXMLData() throws TEConfigurationException{
		boolean returnValue = false;
		if(xmlConfig!=null){
			NamedNodeMap attributes = xmlConfig.getAttributes();
			String temp =  getNodeData(attributes,"id");
	        // A non-numeric id makes Integer.parseInt throw NumberFormatException out of the
	        // constructor.
	        if(temp!=null && temp.length() > 0)
	        setId(Integer.parseInt(temp));
	        else{
	        	Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel ID attribute not found!!");
	        	throw new TEConfigurationException("Channel id attribute not found!!");
	        }
	        
	        temp =  getNodeData(attributes,"name");
	        if(temp==null ){
	        	Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel Name attribute not found!!");
	        	throw new TEConfigurationException("Channel name attribute not found");
	        }
	        else if(temp.length()>0)
				setName(temp);
			
			temp =  getNodeData(attributes,"type");
	        if(temp==null){
	        	Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel type attribute not found");
	        	throw new TEConfigurationException("Channel type attribute not found");
	        }
	        else if (temp.length()>0){
	            	if(temp.equals("Home")){
				      setChannelType(ChannelType.home);
	            	}
	            	else if(temp.equals("Alternative")){
	            		setChannelType(ChannelType.alternative);
	            	}
	            	else if(temp.equals("Scan")){
	            		setChannelType(ChannelType.scan);
	            	}
	            	else if(temp.equals("Emergency")){
	            		setChannelType(ChannelType.emergency);
	            	}
		            else{
		            	// Type names are matched case-sensitively. Anything unknown becomes
		            	// alternative, and the node is rewritten to match.
		            	setChannelType(ChannelType.alternative);
		        		Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Error in Channel Configuration!! type:"+temp);
                        errorString.append(" Error in Channel Configuration!! type:").append(temp);
		    			attributes.getNamedItem("type").setNodeValue("Alternative");	    			
		    			returnValue = true;		    				
		        	}		            	
	        }
	        temp = getNodeData(attributes,"replyable");
	        if(temp==null){
	        	Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel replyable attribute not found");
	        	throw new TEConfigurationException("Channel replyable attribute not found");
	        }	        
	        if (temp.length()>0) {
	        	// A value rejected by the StringBoolean check is replaced by true.
	        	if(TEConfigurationManager.getInstance().validateParam("replyable", TEConfiguration.ValidationType.StringBoolean, temp,null)){
	        	setReplyable(temp.equalsIgnoreCase("true"));
	        	}
	        	else{
	        		Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Error in Channel Configuration!! replyable:"+temp);
                    errorString.append(" Error in Channel Configuration!! replyable:").append(temp);
	    			attributes.getNamedItem("replyable").setNodeValue("true");
	    			returnValue = true;
	        	}
			}	        
	        
	        temp =  getNodeData(attributes,"priority");
	        if(temp==null){
	        	Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel priority attribute not found");
	        	throw new TEConfigurationException("Channel priority not found");
	        }
	       	        
	        
	        if (temp.length()>0){
				// Values outside 1 to 32 become 32, e.g. 0 and 40 both end up as 32. A non-numeric
				// value throws NumberFormatException.
				int priority=Integer.parseInt(temp);
				if(priority<1 || priority>32){
					Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Error in Channel Configuration!! priority:"+priority);
                    errorString.append(" Error in Channel Configuration!! priority:").append(priority);
					attributes.getNamedItem("priority").setNodeValue("32");
					setPriority(32);
	    			returnValue = true;					
				}					
				else
				setPriority(Integer.parseInt(temp));
			}
	        
	        temp = getNodeData(attributes,"preemptor");
	        if(temp==null){
	        	Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel premptor attribute not found");
	        	throw new TEConfigurationException("Channel premptor attribute not found");
	        }        
	        if (temp.length()>0) {
	        	if(TEConfigurationManager.getInstance().validateParam("preemptor", TEConfiguration.ValidationType.StringBoolean, temp,null)){
	        		setPreemptor(temp.equalsIgnoreCase("true"));
	        	}
	        	else{
	        		Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Error in Channel Configuration!! preemptor:"+temp);
                    errorString.append(" Error in Channel Configuration!! preemptor:").append(temp);
	    			attributes.getNamedItem("preemptor").setNodeValue("true");
	    			returnValue = true;
	        	}
			}	        
	        
	        temp = getNodeData(attributes,"cdr");
	        if(temp==null){
	        	Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Channel cdr attribute not found");
	        	throw new TEConfigurationException("Channel cdr attribute not found");
	        }        
	        
	        if (temp.length()>0) {
	        	if(TEConfigurationManager.getInstance().validateParam("cdr", TEConfiguration.ValidationType.StringBoolean, temp,null)){
	        				setEnableCDR(temp.equalsIgnoreCase("true"));
	        		}
	        	else{
	        		Log.te.dbg2(Log.Module.CHL.name(),"XML-ERROR: Error in Channel Configuration!! cdr:"+temp);
                    errorString.append(" Error in Channel Configuration!! cdr:").append(temp);
	    			// Unlike replyable and preemptor, a rejected cdr value falls back to false.
	    			attributes.getNamedItem("cdr").setNodeValue("false");
	    			returnValue = true;
			}
		}	        
	        
			
		}
		return returnValue;
	}


	public MulticastTransport getMulticastTransport() {
		return multicastTransport;
	}


	public String toString(){
		return "ID = "+getId()+", Name = "+getName()+", Channel Type = "+getChannelType()+", Priority = "+getPriority()+", Preemptor = "+isPreemptor()+", Receives calls = "+isOnCallReceived();
	}
	
	/**
	 * Creates a CDR only when both this channel and the profile's enableCDR allow it. Otherwise
	 * cdr keeps its value, and processReceivedPackets skips the setup while it is null.
	 */
	public void createCDR() {
        if (this.isEnableCDR() && WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.enableCDR)) {
        	synchronized (this) {
        		cdr = new CDR(CDRLoger.getUniqueCallID());
        	}
        }
	}
		
	public void deleteCDR() {
		synchronized (this) {
			this.cdr = null;		
		}
	}
	public void setCdr(CDR cdr) {
		synchronized (this) {
			this.cdr = cdr;
		}
	}		
}
