/*
 * Subclasses PlayerActivity and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.PlayerActivity;

public class PlayerActivityFree extends PlayerActivity {}
