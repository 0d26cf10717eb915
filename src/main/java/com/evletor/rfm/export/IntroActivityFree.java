/*
 * Subclasses IntroActivity and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.IntroActivity;

public class IntroActivityFree extends IntroActivity {}
