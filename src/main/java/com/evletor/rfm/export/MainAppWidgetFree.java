/*
 * Subclasses MainAppWidget and overrides onDeleted and onUpdate. Each override only passes its
 * arguments to the superclass, so widget deletion and update behave exactly as in MainAppWidget.
 */
package com.evletor.rfm.export;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.evletor.rfm.MainAppWidget;

public class MainAppWidgetFree extends MainAppWidget {

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(final Context context,
            final AppWidgetManager manager,
            final int[] appWidgetIds) {
        super.onUpdate(context, manager, appWidgetIds);
    }
}
