/*
 * Detects a stalled main thread: a background loop posts a tick to the main looper every 16 ms and
 * measures how long ago it last ran. The ticker writes the time into _mainTick under _lockObject,
 * and the loop reads it. At a gap of 4000 ms it snapshots all thread stacks, main thread first,
 * into chained ANRError objects and hands the outermost one to the listener.
 */
package com.LorroVel;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import e.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ANRWatcher extends Thread {

	/**
	 * Each error's cause is the previous chunk, so the innermost error holds the main thread and
	 * the outermost holds the last-dumped threads.
	 */
	public class ANRError extends Error {
		public ANRError(ANRError cause) {
			super(cause);
		}
	}

	public interface ANRListener {
		void onAppNotResponding(ANRError error, boolean isPaused, boolean isCreated);
	}

	public AtomicBoolean isActivityPaused = new AtomicBoolean(true);
	public AtomicBoolean isActivityCreated = new AtomicBoolean(false);

	Object _lockObject = new Object();
	long _mainTick = 0;

	ANRListener listener = null;
	boolean isWorking = false;

	private final Runnable _ticker = new Runnable() {

		int counter = 0;

		@Override
		public void run() {
			a_2.e.b(String.format("%d", ++counter));

			synchronized (_lockObject) {
				_mainTick = SystemClock.elapsedRealtime();
			}
		}
	};

	private final Handler _uiHandler = new Handler(Looper.getMainLooper());

	static ANRWatcher _instance = new ANRWatcher();

	/**
	 * Seeding the tick keeps the first check from measuring a gap from zero.
	 */
	ANRWatcher() {
		_mainTick = SystemClock.elapsedRealtime();
	}

	public static ANRWatcher getInstance() {
		return _instance;
	}

	@Override
	public void run() {
		setName("|ANRWatcher|");
		boolean anrReported = false;

		while (!isInterrupted()) {
			_uiHandler.post(_ticker);

			try {
				Thread.sleep(16);
			} catch (final InterruptedException e) {
				break;
			}

			long lastTick;
			synchronized (_lockObject) {
				lastTick = _mainTick;
			}
			final long delay = SystemClock.elapsedRealtime() - lastTick;

			// Only a gap under 100 ms re-arms reporting, so one stall is reported once; gaps of
			// 100–3999 ms neither report nor re-arm.
			if (delay < 100) {
				anrReported = false;
				continue;
			}
			if (delay < 4000) {
				continue;
			}
			if (!anrReported) {

				Thread dispatchingThread = Looper.getMainLooper().getThread();

				Map<Thread, StackTraceElement[]> tracemapMainFirst = Thread.getAllStackTraces();
				ArrayList<StackTraceElement> stackList = new ArrayList<StackTraceElement>();
				ANRError lastAnrError = null;

				boolean isPaused = isActivityPaused.get();
				boolean isCreated = isActivityCreated.get();
				// Added before any error exists, so it lands in the first, main-thread error.
				stackList.add(new StackTraceElement("State(isPaused=" + isPaused + ", isCreated=" + isCreated + ")", "ANRWatcher", "ANRWatcher.java", 0));

				// first pass takes the main thread, second pass all other threads
				for (int i = 0; i < 2; i++) {
					for (Map.Entry<Thread, StackTraceElement[]> entry : tracemapMainFirst.entrySet()) {
						if (entry.getKey() == dispatchingThread ? i != 0 : i != 1) continue;
						// start a new chained error once the current one would exceed 1024 frames
						if (lastAnrError == null || stackList.size() + 1 + entry.getValue().length > 1024) {
							if (lastAnrError != null) {
								lastAnrError.setStackTrace(stackList.toArray(new StackTraceElement[stackList.size()]));
								stackList.clear();
							}
							lastAnrError = new ANRError(lastAnrError);
						}

						Thread key = entry.getKey();

						stackList.add(new StackTraceElement(":Thread[" + key.getName() + "]", key.getState().toString(), "", 0));
						Collections.addAll(stackList, entry.getValue());

					}
				}

				if (lastAnrError != null) {
					lastAnrError.setStackTrace(stackList.toArray(new StackTraceElement[stackList.size()]));
					stackList.clear();
				}

				ANRListener listener = this.listener;
				if (listener != null && lastAnrError != null)
					listener.onAppNotResponding(lastAnrError, isPaused, isCreated);

			}
			anrReported = true;
		}
	}

	public ANRWatcher setListener(ANRListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * isWorking prevents a second start(), which Thread rejects.
	 */
	public synchronized void watch() {
		if (isWorking) return;

		isWorking = true;
		this.start();
	}

}
