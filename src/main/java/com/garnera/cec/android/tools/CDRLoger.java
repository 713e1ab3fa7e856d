/*
 * Appends call detail records as CSV lines to a file in the "ptt" directory on external storage,
 * named from the device model and MAC address. updateLog sends each record to the single lazily
 * created instance's log method. log reads the size limit from the profile the first time, rotates
 * the file once the running character count passes that limit, and opens the printer lazily,
 * writing a header row for a new file. It then formats the record and appends it. Rotation closes
 * the printer, copies the live file to an _OLD_ file and deletes it, so the next call starts a
 * fresh file. counterSize is shared across these steps and is seeded from the length of an
 * existing file.
 */
package com.garnera.cec.android.tools;

import android.os.Environment;
import android.text.format.DateFormat;

import com.motorola.wsm.android.te.ua.NetworkObserver;
import com.motorola.wsm.android.tools.Log;
import com.zalvidor.channels.CDR;
import com.zalvidor.channels.TEConfiguration;
import com.zalvidor.service.WPhone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

/**
 * This class handles to get and save the CDR logs on a file
 */
public class CDRLoger {

    /**
     * Created lazily by getInstance, which is not synchronized itself; only updateLog holds the
     * class lock.
     */
    private static CDRLoger instance = null;
    private PrintStream printer;
    /**
     * Limit in bytes, where zero means not yet loaded. log reads the profile value in KB and
     * multiplies it by 1024, so 64 becomes 65536.
     */
    private int logFileSize = 0; // Default file size is zero
    /**
     * Characters written since the file was opened or rotated, without the println newline. It is
     * compared against logFileSize before each write.
     */
    private long counterSize = 0;
    /**
     * Static counter. The pre-increment in getUniqueCallID makes the first id returned 1.
     */
    private static long uniqueCallID;

    /**
     * Constructor class
     */
    private CDRLoger() {

    }

    /**
     * Gets the instance of the class, creating it if needed
     * 
     * @return the instance of the class
     */
    public static CDRLoger getInstance() {
        if (instance == null) {
            instance = new CDRLoger();
        }
        return instance;
    }
    
    public static long getUniqueCallID(){
    	return ++uniqueCallID;
    }

    /**
     * Saves the logs containing on the event object in a file
     * 
     * @param event the CDR to be logged
     */
    public void log(Object event) {
        String sEvent = null;

        // If the profile yields 0, the limit stays 0 and the profile is read again on every call.
        // After any write, each later call then rotates the file.
        if (logFileSize == 0) {
            // Gets the size of CDR file saved on WPhoneProfile
            // Converts the size of file from KBytes to bytes
            logFileSize = WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.cdrSize) * 1024;
        }

        // The check is strictly greater and runs before the write, so a file can pass the limit by
        // one record. With a limit of 1024 and a count of 1000, a 100-character line brings the
        // count to 1100, and rotation happens on the next call.
        if (counterSize > logFileSize) {
            resetLog();
        }

        // The printer is null on first use and after resetLog, so the file is reopened here in
        // append mode.
        if (printer == null) {
            // The log file is kept in the "ptt" directory on the SD Card
            String sd = Environment.getExternalStorageDirectory().getPath();
            printer = createLogPrinter(sd + "/ptt/" + getCDRLogFileName() + "_PTT_cdr.csv");
        }
        sEvent = toFormatedString(event);
        // createLogPrinter catches its own errors and can hand back null. The formatted record is
        // then dropped without any write.
        if (printer != null) {
            printer.println(sEvent);
            counterSize += sEvent.length();
        }
    }

    /**
     * Reset the CDR log when one certain size is reached
     */
    private void resetLog() {
        // The header that createLogPrinter writes into the fresh file is not added to this
        // counter.
        counterSize = 0;
        File old, logFile = null;
        // The printer is flushed and closed before the copy so the copy contains every buffered
        // line.
        if (printer != null) {
            printer.flush();
            printer.close();
            printer = null;
        }

        // The log files are kept in the "ptt" directory on the SD Card
        String sd = Environment.getExternalStorageDirectory().getPath();
    	String fileNameAppend = sd + "/ptt/" + getCDRLogFileName();
    	logFile = new File(fileNameAppend + "_PTT_cdr.csv");
		old = new File(fileNameAppend + "_PTT_OLD_cdr.csv");
		
        // The copy truncates any earlier _OLD_ file, so only one previous generation is kept.
        // The live file is deleted only when the copy succeeded; otherwise it is appended to.
        if (copyFiles(logFile, old))
            logFile.delete();
    }

    /**
     * Update the CDR log file with the CDR parameter on file
     * 
     * @param cdr object with the information specificied on CDR class
     */
    public static synchronized void updateLog(CDR cdr) {
        // Because the method is synchronized on the class, every record routed through here is
        // formatted and written one at a time.
        if (instance == null) {
            getInstance();
        }
        instance.log(cdr);

        Log.te.dbg2(Log.Module.CDR.name(), cdr.toString());
    }

    /**
     * Sets the size of the CDR log file
     * 
     * @param logSize the maximum size of the CDR log file
     */
    public void setLogSize(int logSize) {
        // The value is stored as given, with no KB conversion. Any nonzero value stops log from
        // reading the profile.
        logFileSize = logSize;
    }

    /**
     * Creates the CDR log file if empty otherwise gets its informations
     * 
     * @param fileName path of the CDR log file
     * @return the printer of the CDR log file
     */
    private PrintStream createLogPrinter(String fileName) {
        try {
            File fout = new File(fileName);
            boolean exists = fout.exists();
            // Append mode keeps the records already in the file.
            printer = new PrintStream(new FileOutputStream(fout, true));
            // The header row is written only when the file is new. For an existing file,
            // counterSize starts at the file's length in bytes, so rotation accounts for what is
            // already there.
            if (!exists) {
                StringBuffer sb = new StringBuffer();
                sb.append("Call ID, Profile Id, Call Type, Call Direction, Source, Destination, Port, Start Timestamp, Duration (sec), "
                        + "Packets Rcvd/Sent, Packets Recovered, Packets Lost, Packets Played, Call Start Mode, Call Missed Reason, Call End Mode");
                sb.append("\n");
                printer.write(sb.toString().getBytes());
            } else {
                counterSize = fout.length();
            }
        } catch (Exception e) {
            // On failure, the printer field is returned unchanged, which may be null.
            Log.te.pe(e);
        }

        return printer;
    }

    /**
     * Changes the CDR log parameters to a string formated
     * 
     * @param event the CDR to be formatted
     * @return the string containing the CDR log parameters to be appended to
     *         file
     */
    private String toFormatedString(Object event) {
        // The cast throws ClassCastException for anything other than a CDR.
        CDR cdr = (CDR) event;

        // The "HH" pattern gives 24-hour time.
        CharSequence timeStamp = DateFormat.format("MM/dd/yyyy HH:mm:ss", cdr.getStartTime());
        
        StringBuffer sb = new StringBuffer();
        sb.append(cdr.getCallID() + ",");
        sb.append(cdr.getProfileID() + ",");
        sb.append(cdr.getCallType() + ",");
        sb.append(cdr.getCallDirection() + ",");
        sb.append(cdr.getSourceIP() + ",");
        sb.append(cdr.getDestinationIP() + ",");
        sb.append(cdr.getPort() + ",");
        sb.append(timeStamp + ",");
        // Duration in seconds from millisecond times: a start of 1000 and an end of 3500 give 2.5.
        sb.append(((float) (cdr.getEndTime() - cdr.getStartTime())) / 1000 + ",");
        sb.append(cdr.getReceivedPackets() + ",");
        sb.append(cdr.getRecoveredPackets() + ",");
        sb.append(cdr.getLostPackets() + ",");
        // The played column is computed as received plus recovered minus lost, so 100 + 3 - 5
        // gives 98.
        sb.append(cdr.getReceivedPackets() + cdr.getRecoveredPackets() - cdr.getLostPackets() + ",");
        sb.append(cdr.getStartCallMode() + ",");
        sb.append(cdr.getMissedCallReason() + ",");
        sb.append(cdr.getEndCallMode());
        
        return sb.toString();
    }
    
    /**
     * Shifts numbered copies up by one. It finds the first unused index x, then copies x-1 to x
     * going downward, and finally copies the base file to 1. With base, 1 and 2 present, x is 3,
     * and the copies run 2→3, 1→2, then base→1. Files are copied, not moved, and if the base file
     * is absent x stays 0 and nothing happens.
     */
    public void doBackup(String fnamePrepend, String fnameAppend) {
    	int x = 0;
    	File fName = null;
    	// Find the first backup index that is not in use
    	while( true ) {
    		if( x==0 )
    			fName = new File( fnamePrepend + fnameAppend );
    		else
    			fName = new File( fnamePrepend + x + fnameAppend );

    		if( !fName.exists() )
    			break;
    		
    		x++;
    	}
    	
    	String newFileName = null;
    	String origFileName = null;
    	// The descending order means each source is read before a later step overwrites it.
    	while ( x > 0 ) {
    		try {
	    		if( x == 1 ) {
	    			newFileName = fnamePrepend + x + fnameAppend;
	    			origFileName = fnamePrepend + fnameAppend;
	    			copyFiles(new File(origFileName), new File( newFileName ));
	    			Log.te.dbg2(Log.Module.CDR.name(), "Moving the files " +origFileName+ " to "+newFileName);
	    		} else {
	    			newFileName = fnamePrepend + x + fnameAppend;
	    			origFileName = fnamePrepend + (x-1) + fnameAppend;
	    			copyFiles(new File(origFileName), new File( newFileName ));
	    			Log.te.dbg2(Log.Module.CDR.name(), "Moving the files " +origFileName+ " to "+newFileName);
	    		}
	    	} catch (Exception e) {
				e.printStackTrace();
				Log.te.pe(e);
			} 
    		x--;
    	}
    }
    
    private String getCDRLogFileName() {
    	// Colons in the MAC address are replaced with underscores before it goes into the file
    	// name.
    	return android.os.Build.MODEL + "_" + NetworkObserver.getInstance().getMACAddress().replace(":", "_");
    }
    
    /**
     * Copies a whole file through channels, truncating the destination. Errors are logged and not
     * rethrown; the result tells whether the copy was made.
     */
    private boolean copyFiles(File in, File out){
    	FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        
        try{
        	srcChannel = new FileInputStream( in ).getChannel();
            dstChannel = new FileOutputStream( out ).getChannel();
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            return true;
        }catch (Exception e) {
        	e.printStackTrace();
			Log.te.pe(e);
		} finally{
			// Each channel is closed in its own try, so a failure closing one does not skip the
			// other.
			if(srcChannel != null)
				try {
					srcChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if(dstChannel != null)
				try {
					dstChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
        return false;
    }
}
