/*
 * Watches one path and turns content or attribute changes into a CONFIGURATION_XML_CHANGED event,
 * posted to the shared TEStateMachine instance. The constructor subscribes only to modify,
 * attribute, close-after-write and moved-in events. _startWatching must be called before any
 * callbacks arrive, and _stopWatching ends them. onEvent logs every flag in the event mask and
 * posts at most one event per callback, even when several flags are set.
 */
package com.motorola.wsm.android.te.ua;

import android.os.FileObserver;

import com.motorola.wsm.android.tools.Log;

public class TEFileObserver extends FileObserver {

	/**
	 * Path given to the constructor, used only for log text and as a null guard in onEvent.
	 */
	private String absolutePathName = null;

	public TEFileObserver(String path) {
		super(path, FileObserver.MODIFY | FileObserver.ATTRIB
			| FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO );
		this.absolutePathName = path;
	}

	public void _startWatching() {
		Log.te.dbg("TEFileObserver startWatching....");
		startWatching();
	}

	public void _stopWatching() {
	    Log.te.dbg("TEFileObserver stopWatching....");
	    stopWatching();
	}

	@Override
	public void onEvent(int event, String path) {
        // Set by any of the four subscribed flags, so a mask holding both MODIFY and CLOSE_WRITE
        // still posts a single event.
        boolean take_action = false;
		Log.te.dbg("TEFileObserver-onEvent = 0x"+Integer.toHexString(event));
		if(absolutePathName == null) {
            // bail
            return;
        }

        // Flags outside the constructor's mask are only logged and never set take_action.
        if ((event & FileObserver.ACCESS)        != 0) { Log.te.dbg(absolutePathName + ", evt=ACCESS");}
        if ((event & FileObserver.ATTRIB)        != 0) { Log.te.dbg(absolutePathName + ", evt=ATTRIB");         take_action = true;}
        if ((event & FileObserver.CLOSE_NOWRITE) != 0) { Log.te.dbg(absolutePathName + ", evt=CLOSE_NOWRITE");}
        if ((event & FileObserver.CLOSE_WRITE)   != 0) { Log.te.dbg(absolutePathName + ", evt=CLOSE_WRITE");    take_action = true;}
        if ((event & FileObserver.CREATE)        != 0) { Log.te.dbg(absolutePathName + ", evt=CREATE");}
        if ((event & FileObserver.DELETE)        != 0) { Log.te.dbg(absolutePathName + ", evt=DELETE");}
        if ((event & FileObserver.DELETE_SELF)   != 0) { Log.te.dbg(absolutePathName + ", evt=DELETE_SELF");}
        if ((event & FileObserver.MODIFY)        != 0) { Log.te.dbg(absolutePathName + ", evt=MODIFY");	        take_action = true;}
        if ((event & FileObserver.MOVED_FROM)    != 0) { Log.te.dbg(absolutePathName + ", evt=MOVED_FROM");}
        if ((event & FileObserver.MOVED_TO)      != 0) { Log.te.dbg(absolutePathName + ", evt=MOVED_TO");       take_action = true;}
        if ((event & FileObserver.MOVE_SELF)     != 0) { Log.te.dbg(absolutePathName + ", evt=MOVE_SELF");}
        if ((event & FileObserver.OPEN)          != 0) { Log.te.dbg(absolutePathName + ", evt=OPEN");}

        if (take_action) {
		    Log.te.inf(" Configuration XML Changed, posting ConfigChange State");
		    TEStateMachine.getInstance().postEvent(TEStateEvent.CONFIGURATION_XML_CHANGED);
        }
	}

}
