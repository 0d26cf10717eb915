/*
 * Subclasses HelpActivity and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.HelpActivity;

public class HelpActivityFree extends HelpActivity {}
