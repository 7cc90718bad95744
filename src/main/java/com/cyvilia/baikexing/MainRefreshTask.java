package com.cyvilia.baikexing;

final class MainRefreshTask implements Runnable {
	final MainActivity activity;
	
	MainRefreshTask(MainActivity mainActivity) {
		activity = mainActivity;
	}

    @Override
	public final void run() {
		activity.refresh();
	}
}
