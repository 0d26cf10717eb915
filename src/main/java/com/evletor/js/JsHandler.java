/*
 * Wraps an Android Handler bound to the main thread, a newly started worker thread or the calling
 * thread, and runs posted tasks and messages there. Each message goes first to the optional user
 * callback and falls through to onMessage when that callback is absent or returns false. Any
 * throwable is logged remotely instead of propagating.
 */
package com.evletor.js;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import com.evletor.log.RemoteLogger;

public final class JsHandler {

    public enum ThreadMode { MAIN, WORK, THIS }

    private final String tag;
    private ThreadMode threadMode;
    private Handler.Callback callback;
    private String name;
    private Handler handler;
    private HandlerThread thread;

    private Handler.Callback internalCallback = new Handler.Callback() {
        @Override public boolean handleMessage(Message msg) {
            try {
                // A callback that returns true has consumed the message, so onMessage is skipped.
                if ((callback != null) ? !callback.handleMessage(msg) : true) {
                    onMessage(msg);
                }
            }
            catch (Throwable t) {
                RemoteLogger.error(tag + "#" + name, t);
            }
            // Reporting every message as handled keeps Handler's own handleMessage from running.
            return true;
        }
    };

    public JsHandler(ThreadMode threadMode, String name, Handler.Callback callback) {
        tag = "JSHandler@" + Integer.toHexString(hashCode());
        this.threadMode = threadMode;
        this.callback = callback;

        switch (this.threadMode) {
            case MAIN:
                Looper mainLooper = Looper.getMainLooper();
                this.name = name + "@" + mainLooper.getThread().getName();
                handler = new Handler(mainLooper, internalCallback);
                break;
            case WORK:
                thread = new HandlerThread(name);
                this.name = name + "-" + thread.getId();
                thread.setName(name);
                // The thread is started before getLooper, which waits until the thread's looper
                // exists.
                thread.start();
                handler = new Handler(thread.getLooper(), internalCallback);
                break;
            case THIS:
                this.name = name + "@" + Thread.currentThread().getName();
                // Binds to the calling thread's looper, so that thread must already have one.
                handler = new Handler(internalCallback);
                break;
        }
    }

    @Override
    public String toString() {
        return "[" + threadMode + ":" + name + " " + callback + "]";
    }

    /**
     * Only WORK mode owns a thread to stop; the other modes leave their looper running.
     */
    public synchronized void quit() {
        if (thread != null) {
            thread.quit();
            thread = null;
        }
    }

    protected void onMessage(Message message) {

    }

    public boolean postDelayed(Runnable runnable, long delay) {
        // A zero or negative delay posts the task to run as soon as possible.
        if (0 < delay) {
            return handler.postDelayed(runnable, delay);
        }
        return handler.post(runnable);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
