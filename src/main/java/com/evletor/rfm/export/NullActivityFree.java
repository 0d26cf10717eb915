/*
 * Subclasses NullActivity and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.NullActivity;

public class NullActivityFree extends NullActivity {}
