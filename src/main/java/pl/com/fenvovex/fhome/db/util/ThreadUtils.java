/*
 * Runs runnables on the main thread through a Handler bound to the application's main looper, or
 * off it on a one-thread scheduled executor or a fresh thread. Every entry point rejects a null
 * runnable with IllegalStateException.
 */
package pl.com.fenvovex.fhome.db.util;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.fenvovex.fhome.db.DbApplication;

public class ThreadUtils {

	private static final String TAG = ThreadUtils.class.getSimpleName();
	private static final Handler HANDLER = new Handler(DbApplication.context().getMainLooper());
	/**
	 * With one core thread, delayed tasks from execute(runnable, delay) run one at a time, in
	 * order of their delays.
	 */
	private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1);

	public static void executeInMainThread(Runnable runnable) {
		if (runnable == null) {
			throw new IllegalStateException("runnable is null");
		}
		HANDLER.post(runnable);
	}

	public static void executeInMainThread(Runnable runnable, long delay) {
		if (runnable == null) {
			throw new IllegalStateException("runnable is null");
		}
		HANDLER.postDelayed(runnable, delay);
	}

	public static void execute(Runnable runnable, long delay) {
		if (runnable == null) {
			throw new IllegalStateException("runnable is null");
		}
		EXECUTOR.schedule(runnable, delay, TimeUnit.MILLISECONDS);
	}

	public static void execute(Runnable runnable) {
		if (runnable == null) {
			throw new IllegalStateException("runnable is null");
		}
		// Each call starts a new unpooled thread, unlike the delayed variant.
		new Thread(runnable).start();
	}

	public static void sleep(long timeInMillis) {
		try {
			Thread.sleep(timeInMillis);
		} catch (InterruptedException e) {
			Log.e(TAG, "InterruptedException", e);
		}
	}
}
