/*
 * Dispatches messages for MainActivity on the given looper by their what code. 256 opens the task
 * web view for arg1, 281 shows the bind prompt from arg1, arg2 and a String obj, and 2456 toasts
 * and finishes.
 */
package com.cyvilia.baikexing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class MainActivityHandler extends Handler {
	final MainActivity activity;
	
	MainActivityHandler(MainActivity mainActivity, Looper looper) {
		super(looper);
		activity = mainActivity;
	}

    @Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		case 256: {
			activity.openTaskWebView(msg.arg1);
		} break;
		// 先切换到对应的标签页，再交给该页处理
		case 264:
		case 265:
			activity.switchToTab(1);
		// Codes 515 to 517 reach fragment 1 directly, without switching tabs.
		case 515:
		case 516:
		case 517: {
			activity.tabFragments[1].handleMessage(msg);
		} break;
		case 272:
			activity.switchToTab(2);
		// Codes 518 and 519 reach fragment 2 directly; 272 switches to tab 2 first and falls
		// through to here.
		case 518:
		case 519: {
			activity.tabFragments[2].handleMessage(msg);
		} break;
		case 281: {
			if(msg.obj != null && msg.obj instanceof String) {
				activity.showBindPrompt(msg.arg1, msg.arg2, (String) msg.obj);
			}
		} break;
		case 2456: {
			// A missing or non-String obj becomes empty text.
			String text = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : "";
			activity.toastAndFinish(text);
		} break;
		default: break;
		}
		super.handleMessage(msg);
	}
}
