/*
 * Logging class that writes each message at or below the configured level to an output stream as a
 * fixed-width line and to Android logcat. The static switches Log2File and Log2Console control
 * these two outputs. Constructors hand the stream and level to the Log base, and logType tags
 * every line. print_screen appends text to a TextView once setDisplayArea has attached one.
 */
package com.garnera.cec.android.tools;

import android.widget.TextView;

import com.motorola.wsm.android.tools.Log;
import com.motorola.wsm.android.transport.RThread;

import java.io.PrintStream;
import java.util.Date;

/**
 * Class: DLog
 * Purpose: Output logging information to a file and the Android console.
 */
public class DLog extends Log {
    public DLog(int level) {
        super(level);
    }

    public DLog(PrintStream os, int level) {
        init(os, level);
    }

    public DLog(PrintStream os, String lt) {
        logType = lt;
        init(os);
    }

    public DLog(PrintStream os, String lt, int level) {
        logType = lt;
        init(os, level);
    }

    /**
     * Static, so the switch applies to every DLog instance at once.
     */
    public static boolean Log2Console = true;
    public static boolean Log2File = true;
    TextView textArea = null;
    String logType = "";

    public void setDisplayArea(TextView t) {
        textArea = t;
    }

    @Override
    protected void print_screen(String str, int level) {
        if (textArea != null) {
            textArea.append(str);
        }
    }

    @Override
    public synchronized void out(String str, String tp, int level) {
        // Lower numbers are more severe, and a message passes when its level does not exceed
        // log_level.
        if (level <= log_level) {
            // Levels are clamped to 4 so that nm[level] and the switch stay in range. Levels 3 and
            // 4 both map to debug.
            if (level > 4) {
                level = 4;
            }
            try {
                String tag = RThread.getCurThreadName() + "." + logType + "." + tp;
                if (Log2File && out_stream != null) {
                    String ts = df.format(new Date());
                    // Fields are padded or cut to fixed widths: timestamp 18, level name 3, thread
                    // name 2, and type.tp 10.
                    out_stream.printf("%-18.18s %-3.3s %2.2s %-10.10s %s\n", ts, nm[level],
                            RThread.getCurThreadName(), logType + "." + tp, str);
                    out_stream.flush();
                }

                if (Log2Console) {
                    switch (level) {
                        case 0:
                            android.util.Log.e(tag, str);
                            break;
                        case 1:
                            android.util.Log.w(tag, str);
                            break;
                        case 2:
                            android.util.Log.i(tag, str);
                            break;
                        case 3:
                            android.util.Log.d(tag, str);
                            break;
                        case 4:
                            android.util.Log.d(tag, str);
                            break;
                    }
                }
            } catch (Exception e) {
                // Every exception is caught here, so a logging call never throws to its caller.
                android.util.Log.e("DLog", "out() exception!");
            }
        }
    }
}
