/*
 * Maps each app role to its free-edition class: the intro, help, main, popup and player screens,
 * the popup, player and server services, the receiver and the widgets. Other code can then start
 * or build these without naming the classes.
 */
package com.evletor.rfm.config;

import android.content.Context;

import com.evletor.rfm.export.HelpActivityFree;
import com.evletor.rfm.export.IntroActivityFree;
import com.evletor.rfm.export.MainActivityFree;
import com.evletor.rfm.export.MainAppWidgetFree;
import com.evletor.rfm.export.MainReceiverFree;
import com.evletor.rfm.export.PlayerActivityFree;
import com.evletor.rfm.export.PlayerServiceFree;
import com.evletor.rfm.export.PopupActivityFree;
import com.evletor.rfm.export.PopupServiceFree;
import com.evletor.rfm.export.ServerServiceFree;
import com.evletor.rfm.MainReceiver;

public class ActivityRegistry {

	public static void updateWidgets(Context context, boolean force) {
		MainAppWidgetFree.refreshAllWidgets(context, force);
	}

	public static Class<?> getIntroActivity() {
		return IntroActivityFree.class;
	}

	public static Class<?> getHelpActivity() {
		return HelpActivityFree.class;
	}

	public static Class<?> getMainActivity() {
		return MainActivityFree.class;
	}

	public static Class<?> getPopupActivity() {
		return PopupActivityFree.class;
	}

	public static Class<?> getPlayerActivity() {
		return PlayerActivityFree.class;
	}

	public static Class<?> getPopupService() {
		return PopupServiceFree.class;
	}

	public static Class<?> getPlayerService() {
		return PlayerServiceFree.class;
	}

	public static Class<?> getServerService() {
		return ServerServiceFree.class;
	}

	public static Class<?> getMainReceiver() {
		return MainReceiverFree.class;
	}

	/**
	 * Unlike the getters, it returns a new receiver instance on each call rather than a class.
	 */
	public static MainReceiver createMainReceiver() {
		return new MainReceiverFree();
	}
}
