/*
 * Constructor and methods have empty bodies; creating one or calling start does nothing.
 */
package com.evletor.rfm.config;

import android.content.Context;

public class TaskRunner {

	public interface Callback {
	}

	public TaskRunner(Context context) {
	}

	public void setCallback(Callback callback) {
	}

	public void start() {
	}
}
