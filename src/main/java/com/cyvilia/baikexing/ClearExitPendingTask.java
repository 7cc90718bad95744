/*
 * Runnable that, when run, calls clearExitPending on the MainActivity it was built with.
 */
package com.cyvilia.baikexing;

final class ClearExitPendingTask implements Runnable {
	final MainActivity activity;
	
	ClearExitPendingTask(MainActivity mainActivity) {
		activity = mainActivity;
	}

    @Override
	public final void run() {
		activity.clearExitPending();
	}
}
