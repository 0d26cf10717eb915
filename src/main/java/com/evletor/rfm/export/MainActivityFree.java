/*
 * Subclasses HostActivity and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.HostActivity;

public class MainActivityFree extends HostActivity {}
