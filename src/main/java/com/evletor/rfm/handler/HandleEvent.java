/*
 * Forwards analytics from the web page: "es" records a screen view, and "ev" records an event
 * whose category, action and label come from "ec", "ea" and "el".
 */
package com.evletor.rfm.handler;

import android.content.Context;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.cache2.RequestInfo;

public class HandleEvent {

    private final String tag = "HandleEvent@" + Integer.toHexString(this.hashCode());


    public void handle(final Context context, RequestInfo requestInfo) {
        // Analytics::view
        String signature = requestInfo.getParameter("es"); // event-signature
        if (null != signature) {
            AnalyticsTracker.getInstance().trackScreen("web", signature);
        }

        // Analytics::event
        signature = requestInfo.getParameter("ev"); // event-value
        // The event is sent only when "ev" is present; a non-numeric value is logged and the event
        // still goes out with a null value.
        if (null != signature) {
            Long value = null; // 값
            try {
                value = Long.parseLong(signature);
            } catch (NumberFormatException e) {
                RemoteLogger.warning(this.tag, e); // NFE
            }
            AnalyticsTracker.getInstance().trackEvent(
                    requestInfo.getParameter("ec"), // event-category
                    requestInfo.getParameter("ea"), // event-action
                    requestInfo.getParameter("el"), // event-label
                    value
            );
        }
    }

}
