/*
 * Holds process-wide mutable flags, a cache timeout and a switchable Base64 text codec. Its enums
 * carry actions and events between components as serializable intent extras, each keyed by the
 * enum's simple class name.
 */
package com.evletor.rfm.config;

import android.content.Intent;

import com.evletor.util.CryptoUtils;

public class AppConstants {

	/**
	 * Public static fields that any class can change; their values last only as long as the
	 * process.
	 */
	public static boolean debugLogging = false;
	public static boolean scanOnStart = false;
	public static boolean showNotifications = false;
	public static boolean shuffleEnabled = true;
	public static boolean encodeEnabled = true;
	public static boolean serverRunning = false;
	public static boolean playing = false;
	public static boolean localhostActive = false;
	public static boolean storageChanged = false;
	public static boolean wakeLockHeld = false;
	public static boolean updateAvailable = false;
	public static boolean adsEnabled = true;
	public static boolean coverArtEnabled = true;
	public static boolean widgetEnabled = true;
	/**
	 * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000, which fits in int before it is
	 * widened to long.
	 */
	public static long cacheTimeoutMs = 3 * 60 * 60 * 1000;

	/**
	 * When encoding is off, text passes through unchanged, so decodeIfNeeded has to tell plain
	 * text from encoded text by its first character.
	 */
	public static String encodeIfEnabled(String text) {
		return encodeEnabled ? CryptoUtils.encodeBase64(text) : text;
	}

	/**
	 * Text that begins with { is taken as plain and returned unchanged, so {"a":1} comes back as
	 * is; anything else is Base64 decoded. Null text throws on startsWith.
	 */
	public static String decodeIfNeeded(String text) {
		return !text.startsWith("{") ? CryptoUtils.decodeBase64(text) : text;
	}

	public static enum ActivityLifecycle {
		ACTIVITY_CREATED,
		ACTIVITY_STARTED,
		ACTIVITY_STOPPED,
		ACTIVITY_DESTROYED;

		/**
		 * The key is the simple name ActivityLifecycle; unlike the action enums below, this enum
		 * has no fromIntent.
		 */
		public static String getActionKey() {
			return ActivityLifecycle.class.getSimpleName();
		}
	}

	/**
	 * Unlike the other enums, it has no key or intent helper.
	 */
	public static enum ComponentId {
		MAIN_ACTIVITY,
		MAIN_BROADCAST,
		SERVER_BACKGROUND,
		SERVER_FOREGROUND,
		WIDGET_ACTIVITY,
		WIDGET_BROADCAST,
		PLAYER_ACTIVITY,
	}

	public static enum LocalhostAction {
		TOGGLE_LOCALHOST;

		public static String getActionKey() {
			return LocalhostAction.class.getSimpleName();
		}

		/**
		 * Reads the extra stored under this enum's key. It returns null when the intent has no
		 * such extra and throws ClassCastException if that key holds another type.
		 */
		public static LocalhostAction fromIntent(Intent intent) {
			return (LocalhostAction) intent.getSerializableExtra(getActionKey());
		}
	}

	public static enum ServerEvent {
		LOCALHOST_OPEN,
		LOCALHOST_CLOSED,
		LOCALHOST_ERROR,
		LOCALHOST_INFO,
		STORAGE_UPDATED;

		public static String getActionKey() {
			return ServerEvent.class.getSimpleName();
		}

		public static ServerEvent fromIntent(Intent intent) {
			return (ServerEvent) intent.getSerializableExtra(getActionKey());
		}
	}

	public static enum PlayerAction {
		START_PLAYING,
		STOP_PLAYING;

		public static String getActionKey() {
			return PlayerAction.class.getSimpleName();
		}

		public static PlayerAction fromIntent(Intent intent) {
			return (PlayerAction) intent.getSerializableExtra(getActionKey());
		}
	}

	public static enum PlaybackAction {
		START_PLAYING,
		STOP_PLAYING,
		PLAY_NEXT,
		PLAY_PREVIOUS,
		REPEAT,
		TIMER;

		public static String getActionKey() {
			return PlaybackAction.class.getSimpleName();
		}

		public static PlaybackAction fromIntent(Intent intent) {
			return (PlaybackAction) intent.getSerializableExtra(getActionKey());
		}
	}

	/**
	 * Shares the constant name TOGGLE_LOCALHOST with other enums but has a different key, so each
	 * enum's value is read only by its own fromIntent.
	 */
	public static enum ToggleAction {
		TOGGLE_LOCALHOST;

		public static String getActionKey() {
			return ToggleAction.class.getSimpleName();
		}

		public static ToggleAction fromIntent(Intent intent) {
			return (ToggleAction) intent.getSerializableExtra(getActionKey());
		}
	}

	public static enum AppearanceAction {
		TOGGLE_LOCALHOST,
		UPDATE_COLOR;

		public static String getActionKey() {
			return AppearanceAction.class.getSimpleName();
		}

		public static AppearanceAction fromIntent(Intent intent) {
			return (AppearanceAction) intent.getSerializableExtra(getActionKey());
		}
	}

	public static enum ThemeAction {
		UPDATE_COLOR;

		public static String getActionKey() {
			return ThemeAction.class.getSimpleName();
		}

		public static ThemeAction fromIntent(Intent intent) {
			return (ThemeAction) intent.getSerializableExtra(getActionKey());
		}
	}

	public static enum SyncAction {
		TOGGLE_LOCALHOST;

		public static String getActionKey() {
			return SyncAction.class.getSimpleName();
		}

		public static SyncAction fromIntent(Intent intent) {
			return (SyncAction) intent.getSerializableExtra(getActionKey());
		}
	}

}
