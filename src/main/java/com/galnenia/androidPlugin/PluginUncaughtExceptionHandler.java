/*
 * Appends exceptions, each with a timestamp, to a log file. Uncaught exceptions are then passed on
 * to the handler that was the default when this one was constructed. The log path is static, so
 * any constructor call also sets where saveState writes for the whole process.
 */
package com.galnenia.androidPlugin;

import android.util.Log;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * 例外をログファイルへ追記し、それまでのハンドラへ渡す
 */
public class PluginUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "PluginUncaughtException";

	/**
	 * While this is null, saveState only writes to Logcat.
	 */
	private static String logPath = null;

	private final Thread.UncaughtExceptionHandler defaultHandler;

	public PluginUncaughtExceptionHandler(String path) {
		logPath = path;
		// This reads the current default before this handler replaces it. It must therefore be
		// constructed before it is installed, or it would pass exceptions to itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveState(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 時刻とスタックトレースをログファイルへ追記する（パス未設定ならログ出力のみ）
	 * @param ex
	 */
	static void saveState(Throwable ex) {
		Log.e(TAG, "saveState", ex);
		if (logPath == null) {
			return;
		}
		PrintWriter writer = null;
		try {
			// The true flag appends, so earlier entries stay in the file.
			writer = new PrintWriter(new FileWriter(logPath, true));
			writer.println(new Date().toString());
			ex.printStackTrace(writer);
		} catch (Throwable e) {
			// A failed write is only logged; no exception leaves this catch.
			Log.e(TAG, "saveState failed", e);
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
