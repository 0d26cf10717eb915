/*
 * Subclasses MainApplication and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.MainApplication;

public class MainApplicationFree extends MainApplication {}
