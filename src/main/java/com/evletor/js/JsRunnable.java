/*
 * Runnable base whose subclasses supply execute; run surrounds it with optional listener start and
 * finish notifications and logs any throwable under the runnable's name.
 */
package com.evletor.js;

import com.evletor.log.RemoteLogger;

public abstract class JsRunnable implements Runnable {

    public interface JsRunnableListener {

        void onStart(JsRunnable runnable);
        void onFinish(JsRunnable runnable);
    }

    private String name;
    private JsRunnableListener listener;

    public JsRunnable() {
        name = "JSRunnable";
    }

    @Override
    public String toString() {
        return "[" + name + " " + listener + "]";
    }
    protected abstract void execute();

    @Override
    public void run() {
        try {
            if (listener != null) {
                listener.onStart(this);
            }
            execute();
            // onFinish is reached only when execute returns normally.
            if (listener != null) {
                listener.onFinish(this);
            }
        }
        catch (Throwable t) {
            RemoteLogger.error(name, t);
        }
    }


}
