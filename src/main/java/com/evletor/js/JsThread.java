/*
 * Thread base that appends its id to its name, so "loader" becomes "loader-42", and logs any
 * throwable from work.
 */
package com.evletor.js;

import com.evletor.log.RemoteLogger;

public abstract class JsThread extends Thread {

    public JsThread(String name) {
        super(name);
        setName(name + "-" + getId());
    }

    protected abstract void work();

    @Override
    public void run() {
        try {
            work();
        }
        catch (Throwable t) {
            RemoteLogger.error(getName(), t);
        }
    }
}
