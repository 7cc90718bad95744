/*
 * Process-wide singleton that posts Android messages to one weakly held Handler; dispatch drops
 * the message when no handler is set or the handler has been collected.
 */
package com.cyvilia.baikexing.task;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 
 * 消息分发器. Handler被弱引用.
 * 
 */
public final class MessageBus {

    private static MessageBus INSTANCE = new MessageBus();
    private WeakReference<Handler> handler = null;

    private MessageBus() {
    }

    public static MessageBus getInstance() {
        return INSTANCE;
    }

    public final synchronized void setHandler(Handler h) {
        if (h != null) {
            handler = new WeakReference<Handler>(h);
        } else {
            handler = null;
        }
    }

    public final synchronized void dispatch(int msgType, int arg1, int arg2, Object obj) {
        if (handler != null ) {
            Handler h = handler.get();
            if (h != null) {
                h.obtainMessage(msgType, arg1, arg2, obj).sendToTarget();
            }
        }
    }

    /**
     * Carries state as arg1, with no second argument and no payload.
     */
    public final void sendMessage(int msgType, int state) {
       this.dispatch(msgType, state, 0, null);
    }
}
