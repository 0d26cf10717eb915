/*
 * Subclasses PlayerService and adds or overrides nothing, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.PlayerService;

public class PlayerServiceFree extends PlayerService {}
