/*
 * Subclasses ServerService with an empty body, so all behaviour is inherited.
 */
package com.evletor.rfm.export;

import com.evletor.rfm.ServerService;

public class ServerServiceFree extends ServerService {

}
