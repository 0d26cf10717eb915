/*
 * Callback taking any number of untyped arguments.
 */
package com.evletor.js;

public interface JsCallback {

	public void invoke(Object... args);
}
