/*
 * Base logger. A message passes when its level (0 error, 1 warning, 2 info, 3 and 4 debug) does not
 * exceed log_level; it is written as one line to out_stream and, while dumpToStdout is on, to the
 * console. The static te and sip loggers start as console loggers; WPhone.initLogging replaces
 * both with its DLog.
 */
package com.motorola.wsm.android.tools;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

	public enum Module { NOB, TEI, CHL, KOB, CDR, TSM, AUD, SIP, UA }

	public static Log te = new Log(2);
	public static Log sip = te;

	protected PrintStream out_stream = null;
	protected int log_level = 2;
	protected boolean stdout = true;
	protected DateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	protected static final String[] nm = { "ERR", "WRN", "INF", "DBG", "DBG" };

	public Log() {
	}

	public Log(int level) {
		log_level = level;
	}

	public void init(PrintStream os) {
		out_stream = os;
	}

	public void init(PrintStream os, int level) {
		out_stream = os;
		log_level = level;
	}

	public void setLevel(int level) {
		log_level = level;
	}

	public PrintStream getStream() {
		return out_stream;
	}

	public void setStream(PrintStream os) {
		out_stream = os;
	}

	public void dumpToStdout(boolean on) {
		stdout = on;
	}

	public synchronized void out(String str, String tp, int level) {
		if (level > log_level)
			return;
		String line = df.format(new Date()) + " " + nm[Math.min(level, 4)] + " " + tp + " " + str;
		if (out_stream != null) {
			out_stream.println(line);
			out_stream.flush();
		}
		if (stdout)
			System.out.println(line);
		print_screen(line + "\n", level);
	}

	protected void print_screen(String str, int level) {
	}

	public void err(String text) { out(text, "", 0); }
	public void wrn(String text) { out(text, "", 1); }
	public void inf(String text) { out(text, "", 2); }
	public void dbg(String text) { out(text, "", 3); }

	public void err(String text, String tag) { out(text, tag, 0); }
	public void wrn(String text, String tag) { out(text, tag, 1); }
	public void inf(String text, String tag) { out(text, tag, 2); }
	public void dbg(String text, String tag) { out(text, tag, 3); }

	public void err2(String module, String text) { out(text, module, 0); }
	public void inf2(String module, String text) { out(text, module, 2); }
	public void dbg2(String module, String text) { out(text, module, 3); }

	/** Logs an exception with its stack trace as an error. */
	public void pe(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		out(sw.toString(), "EXC", 0);
	}
}
