package com.zalvidor.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.garnera.cec.android.tools.DLog;
import com.motorola.wsm.LibNetVox;
import com.motorola.wsm.android.audio.G729;
import com.motorola.wsm.android.phone.PhoneProfile;
import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.transport.StunSocket;
import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.channels.TEConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Initializes libraries loading and provides logging service.
 *
 */
public class WPhone {  
    private static String dirname;
	public static String version="2";
	public static String version_label="2";
	private static DLog teLog = null;
	private static String fileName = null;
	public static Context context = null;
	private static PhoneProfile profile = null;
	private static String logFileName = "";

	public static String getLogFileName() {
		return logFileName;
	}

	public static boolean loadProfile() {
		if (profile==null) 
			profile = new PhoneProfile();
		return TEConfigurationManager.getInstance().loadConfiguration();
	}
	
   /**
     * Loading libraries
     */
    static {
        System.out.println("WPhone: load G729 codec library");
        System.loadLibrary("g729a_jni");
        G729.initCoder(0);
        G729.initDecoder();
        System.out.println("WPhone: load noise library");
        System.loadLibrary("NetVox");
        System.out.println("WPhone: configure noise library");
        LibNetVox.configure();
        StunSocket.isAndroid = true;
    }
    
    /**
	 * Get the profile
	 *
	 * @return profile
	 */
	public static PhoneProfile getProfile() {
		if (profile==null) 
			profile = new PhoneProfile();
		return profile;
	}
	
	/**
	 * Loading profile info
	 * @param newProfile
	 */
	public static void setProfile(PhoneProfile newProfile)  {
		profile = newProfile;
	}
	
    /**
     * Notify library to provide debugging info
     *
     * @param level - trace level;
     * -1 = not log anywhere, no stream either.
     */
    public static synchronized void initLogging(int level) {
        
    	PrintStream out_stream = null;
      
    	if (teLog!=null && level <= -1) { // logging was started, new level is none,  set the level to stop all logging
            teLog.setLevel(level);
            if (teLog.getStream()!=null) {
                teLog.getStream().flush();
                teLog.getStream().close();
                teLog.setStream(null);
            }
        } else if  (teLog!=null && level > -1 && teLog.getStream()!=null) { // In all other cases, just set the logging level
        	teLog.setLevel(level);
        } else { // this is where we try and and initialise the log file
    		if (teLog==null) { // first time, create a Dlog, which will go to stdout
    			teLog = new DLog(null, "PTT"); 
        		if (level <= -1) {  // if user wants nothing, just set level and return; this is for no stream.
        			teLog.setLevel(level);
        			Log.sip = Log.te = teLog;
        			teLog.dumpToStdout(true);
        			return;
        		}
    		}
    			 
    		// - if there is a log file, move it to the backup file and open a new log file
    		// - if there is no log file but an old log file without the MAC address in its name,
    		//   rename it to be the new log file name and append to it.
    			String state = Environment.getExternalStorageState();
    				if (Environment.MEDIA_MOUNTED.equals(state)) {
    					try {
    						String fn = getFileName();  // this function uses teLog, so careful.
    						String fnb = fn + ".bck";   // our backup file name
    						boolean append = false;     // is this an existing file?
    						try {
    							File f = new File(fn);  // our log file
    							File fb = new File(fnb); // the back up file str name
    							if (f.exists()) { // backup to backup file.
    								if (fb.exists()) fb.delete(); // delete one
    								f.renameTo(fb); // rename back up
    							} else {
								// old log file was [device]_PTT_log.txt
								File oldlf = new File(dirname + File.separator + Build.MODEL + "_PTT_log.txt");
								if (oldlf.exists()) { //old log file name, 
									oldlf.renameTo(f);  // rename to be new log file name, i.e. append instead of starting once 
									append = true;
								}
							}
    						} catch (Exception e) {
    							System.out.println("Failed to backup log file: " + fn);
    							Log.te.pe(e);
    						}
    				        out_stream = new PrintStream(new FileOutputStream(fn ,append));
    				        logFileName = fn; //externally also accessible string
    				    } catch (IOException e) {
    				        System.out.println("Failed to create log file: "+fileName);
    				        e.printStackTrace();
    				        Log.te.pe(e);
    				    }
    			} else {
    				android.util.Log.e("PTT","PTT Express: sdcard is not available, Not opening log file" ); 
    			}
    			teLog.setStream(out_stream);
    	    		teLog.setLevel(level);
    			Log.sip = Log.te = teLog;		
    			teLog.dumpToStdout(true);
    		}

    }
    private static String getFileName()
	{
    	//create directory if necessary
    	dirname = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+getProfile().getStr(TEConfiguration.ApplicationConfigs.logDir);

    	File dir = new File(dirname);
    	if(!dir.exists())
    	{
    		if(!dir.mkdir())
    			System.out.println("Failed to create log directory: "+dirname);
    	}
    	
    	String mac = getMACAddress();
    	
    	if (mac != null && !mac.equals("null") && mac.length()>0)
    	{
    		fileName = dirname + File.separator + Build.MODEL + "_" + mac + "_PTT_log.txt"; 
    	}
    	else
    	{
    		fileName = dirname + File.separator + Build.MODEL + "_PTT_log.txt";
    	}
    	
		Log.te.dbg2("WPhone"," Log file used for Logging is " + fileName + "::::" + mac + " Context:" + context);
		return fileName.replace(":", "_");
	}

	public static int logLevelString2Int(String level) {
		int ilevel = -1;
			if (level.equalsIgnoreCase("None"))
				ilevel = -1;
			else if (level.equalsIgnoreCase("Error"))
				ilevel = 0;
			else if (level.equalsIgnoreCase("Warning"))
				ilevel = 1;	
			else if (level.equalsIgnoreCase("Info"))
				ilevel = 2;
			else if (level.equalsIgnoreCase("Debug"))
				ilevel = 3;
		return ilevel;
	}

	private static String getMACAddress()
	{
		String address = "";
		
		if (context!=null) { //MAC address to be used in log file name
			  WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
			  WifiInfo info = manager.getConnectionInfo(); 
			  address = info.getMacAddress(); 
			  teLog.dbg2("WPhone"," Getting MAC Address : " + address);
		  }

		return address;
	}

	public static void removeStream() {
		if (teLog.getStream() != null)
			teLog.getStream().close();
		teLog.setStream(null);
		return;
	}
}
