/*
 * Subclasses PopupService and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.PopupService;

public class PopupServiceFree extends PopupService {}
