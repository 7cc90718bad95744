/*
 * Ticks once a second for up to 24 hours; while the register screen is sending a code, each tick
 * decrements its countdown, stops it once below zero and refreshes the send button.
 */
package com.cyvilia.baikexing;

import android.os.CountDownTimer;

final class CodeCountdownTimer extends CountDownTimer {
    final RegisterActivity activity;
		
	CodeCountdownTimer(RegisterActivity register) {
		super(86400000L, 1000L);
		activity = register;
	}

	@Override
    public final void onFinish() {
	}

	@Override
    public final void onTick(long tick) {
		if(activity.codeSending) {
			activity.countdownSeconds = activity.countdownSeconds - 1;
			// 倒计时时间满了
			if(activity.countdownSeconds < 0)
				activity.stopCountdown();
			activity.updateSendButton();
		}
	}
}
