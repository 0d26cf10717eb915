/*
 * Subclasses PopupActivity and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.PopupActivity;

public class PopupActivityFree extends PopupActivity {}
