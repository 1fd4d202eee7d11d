package com.jalmeno.kokotime_recorder.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/** Appends an uncaught exception (time, thread, stack trace) to ex.log in the given dir, then hands on. */
public class CrashLogHandler implements Thread.UncaughtExceptionHandler {

	private final File logFile;
	private final Thread.UncaughtExceptionHandler previous;

	public CrashLogHandler(File dir) {
		this.logFile = new File(dir, "ex.log");
		Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		// A recreated activity installs a new handler; chain past the old one so a crash is written once.
		this.previous = prev instanceof CrashLogHandler ? ((CrashLogHandler) prev).previous : prev;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
			out.println(new Date() + " thread=" + thread.getName());
			ex.printStackTrace(out);
		} catch (Throwable e) {
			AppUtil.logException(e);
		}
		if (previous != null) previous.uncaughtException(thread, ex);
	}
}
