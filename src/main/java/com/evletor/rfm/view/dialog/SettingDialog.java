/*
 * Builds a settings dialog with three collapsible sections: device and app info with feedback,
 * rating and invitation actions, home-screen options, and general options. Each check box or radio
 * row writes its choice to SettingsStore at once, and home options also send a local broadcast so
 * other screens can refresh. A SettingsSnapshot taken in the constructor holds the values from
 * before any edits; applySettings compares it with the store and reports only changed values to
 * AnalyticsTracker. The invitation action needs a HostActivity context and uses request code 200,
 * which the static onActivityResult expects when the activity forwards the result.
 */
package com.evletor.rfm.view.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.util.DeviceUtil;
import com.evletor.util.EmailUtil;
import com.evletor.util.NotificationHelper;
import com.evletor.util.PackageUtils;

public class SettingDialog extends EventDialog {
    /**
     * Holds the three section headers in display order; onColorChanged walks every slot, so all
     * three must be assigned before it runs, as the constructor does.
     */
    private final SettingTab[] tabs = new SettingTab[3];

    interface OptionSelectListener {
        void onValueSelected(int value);
    }

    /**
     * Wires one section header row to its content panel: a click toggles the panel between VISIBLE
     * and GONE and swaps the arrow icon to match.
     */
    public static class SettingTab {
        final View row;

        SettingTab(final View row, final View content, final String title, boolean collapsed) {
            this.row = row;

            final ImageView arrow = (ImageView) row.findViewById(R.id.image1);
            // The collapsed flag only decides whether the arrow is shown; the panel's starting
            // visibility comes from the layout, and clicking toggles it either way.
            if (collapsed) {
                arrow.setVisibility(View.VISIBLE);
            }

            ((TextView) row.findViewById(R.id.textSettingBar)).setText(title);

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (content.getVisibility() == View.VISIBLE) {
                        content.setVisibility(View.GONE);
                        arrow.setImageResource(R.drawable.ic_button_expand_more);
                    } else {
                        content.setVisibility(View.VISIBLE);
                        arrow.setImageResource(R.drawable.ic_button_expand_less);
                    }
                }
            });
        }

        void setColor(int color) {
            row.setBackgroundColor(color);
        }
    }

    /**
     * Filled by capture() in the constructor, before any listener is attached, so it keeps the
     * values the dialog opened with.
     */
    private final SettingsSnapshot settingsSnapshot = new SettingsSnapshot();

    /**
     *
     * @param context has to be HostActivity
     */
    public SettingDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_setting);

        // Capture must run before the option rows are bound, because their listeners write to the
        // store as soon as they fire.
        settingsSnapshot.capture();

        LocaleManager localeManager = LocaleManager.getInstance();
        tabs[0] = new SettingTab(
                findViewById(R.id.settingBar_0),
                findViewById(R.id.settingTab_info),
                localeManager.getString(R.string.setting_info), false);

        // These three info rows get a null listener, so they show text but have no click action.
        addActionOption(R.id.option_info_0, DeviceUtil.deviceName(), null);
        addActionOption(R.id.option_info_1, DeviceUtil.systemInfo(), null);
        addActionOption(R.id.option_info_2, context.getString(R.string.app_label) + " " + AppInfo.getVersionName(), null);

        addActionOption(R.id.option_info_3,  localeManager.getString(R.string.send_feedback), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailUtil.sendEmail(getContext(), new String[]{
                        context.getString(R.string.mailto)
                }, "Feedback: " + context.getString(R.string.app_label) + " " + AppInfo.getVersionName(), "");

                AnalyticsTracker.getInstance().trackEvent("settings", "feedback", null, null);
            }
        });

        View rateRow = addActionOption(R.id.option_info_4, localeManager.getString(R.string.rate_this_app), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().showRateDialog(getContext());
            }
        });
        // The rate row stays visible while AppConstants.playing is set, regardless of what the
        // tracker reports.
        if (AppConstants.playing || AnalyticsTracker.getInstance().canRePromptRate(context)) {
            rateRow.setVisibility(View.VISIBLE);
        } else {
            rateRow.setVisibility(View.GONE);
        }

        View inviteRow = addActionOption(R.id.option_info_5, localeManager.getString(R.string.send_invitation), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This cast is why the constructor requires a HostActivity; any other context
                // fails here with a ClassCastException when the row is clicked.
                sendInvitation((HostActivity) context);

                AnalyticsTracker.getInstance().trackEvent("settings", "invitation", null, null);
            }
        });
        if (AppConstants.playing || AnalyticsTracker.getInstance().canPromptUpgrade(context)) {
            inviteRow.setVisibility(View.VISIBLE);
        } else {
            inviteRow.setVisibility(View.GONE);
        }

        // This row exists only when coverArtEnabled; it opens the store page for the id in
        // R.string.id_paid.
        if (AppConstants.coverArtEnabled) {
            View row = addActionOption(R.id.option_info_6, localeManager.getString(R.string.option_info_6), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PackageUtils.openStore(context, context.getString(R.string.id_paid));
                }
            });
            if (AppConstants.playing || AnalyticsTracker.getInstance().canPromptRate(context)) {
                row.setVisibility(View.VISIBLE);
            } else {
                row.setVisibility(View.GONE);
            }
        }

        tabs[1] = new SettingTab(
                findViewById(R.id.settingBar_home),
                findViewById(R.id.settingTab_home),
                localeManager.getString(R.string.setting_home), true);

        addCheckOption(R.id.option_home_0, localeManager.getString(R.string.favorites), SettingsStore.getInstance().isHomeFavoritesEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setHomeFavoritesEnabled(context, isChecked);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_FAVORITES"));
            }
        });

        // The radio rows are built before their enabling check box so that listener can capture
        // them as final locals and show or hide them; a stored index of 1 selects "20".
        final View recentFileMaxRow = addRadioOption(R.id.option_home_1_1, localeManager.getString(R.string.option_max_number), new String[]{"10", "20", "30", "40"}, SettingsStore.getInstance().getRecentFilesMaxIndex(context), new OptionSelectListener() {
            @Override
            public void onValueSelected(int value) {
                SettingsStore.getInstance().setRecentFilesMaxIndex(context, value);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_RECENT_FILES"));
            }
        });

        final View recentFileWeeksRow = addRadioOption(R.id.option_home_1_2, localeManager.getString(R.string.option_weeks), new String[]{"1", "2", "3", "4"}, SettingsStore.getInstance().getRecentFilesWeeksIndex(context), new OptionSelectListener() {
            @Override
            public void onValueSelected(int value) {
                SettingsStore.getInstance().setRecentFilesWeeksIndex(context, value);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_RECENT_FILES"));
            }
        });

        // Starting visibility follows the stored flag, and the check box listener below keeps it
        // in step afterwards.
        if (SettingsStore.getInstance().isHomeRecentFilesEnabled(context)) {
            recentFileMaxRow.setVisibility(View.VISIBLE);
            recentFileWeeksRow.setVisibility(View.VISIBLE);
        } else {
            recentFileMaxRow.setVisibility(View.GONE);
            recentFileWeeksRow.setVisibility(View.GONE);
        }

        // Writes the flag, broadcasts the recent-files refresh, then shows or hides both
        // sub-option rows.
        addCheckOption(R.id.option_home_1, localeManager.getString(R.string.recent_file_update), SettingsStore.getInstance().isHomeRecentFilesEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setHomeRecentFilesEnabled(context, isChecked);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_RECENT_FILES"));

                if (isChecked) {
                    recentFileMaxRow.setVisibility(View.VISIBLE);
                    recentFileWeeksRow.setVisibility(View.VISIBLE);
                } else {
                    recentFileMaxRow.setVisibility(View.GONE);
                    recentFileWeeksRow.setVisibility(View.GONE);
                }
            }
        });

        // Same pattern as recent files: the radio rows come first and the check box below toggles
        // them and broadcasts UPDATE_HOME_RECENT_APPS.
        final View recentAppMaxRow = addRadioOption(R.id.option_home_2_1, localeManager.getString(R.string.option_max_number), new String[]{"10", "20", "30", "40"}, SettingsStore.getInstance().getRecentAppsMaxIndex(context), new OptionSelectListener() {
            @Override
            public void onValueSelected(int value) {
                SettingsStore.getInstance().setRecentAppsMaxIndex(context, value);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_RECENT_APPS"));
            }
        });

        final View recentAppWeeksRow = addRadioOption(R.id.option_home_2_2, localeManager.getString(R.string.option_weeks), new String[]{"1", "2", "3", "4"}, SettingsStore.getInstance().getRecentAppsWeeksIndex(context), new OptionSelectListener() {
            @Override
            public void onValueSelected(int value) {
                SettingsStore.getInstance().setRecentAppsWeeksIndex(context, value);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_RECENT_APPS"));
            }
        });

        if (SettingsStore.getInstance().isHomeRecentAppsEnabled(context)) {
            recentAppMaxRow.setVisibility(View.VISIBLE);
            recentAppWeeksRow.setVisibility(View.VISIBLE);
        } else {
            recentAppMaxRow.setVisibility(View.GONE);
            recentAppWeeksRow.setVisibility(View.GONE);
        }

        addCheckOption(R.id.option_home_2, localeManager.getString(R.string.recent_app_update), SettingsStore.getInstance().isHomeRecentAppsEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setHomeRecentAppsEnabled(context, isChecked);

                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.evletor.rfm.free.UPDATE_HOME_RECENT_APPS"));

                if (isChecked) {
                    recentAppMaxRow.setVisibility(View.VISIBLE);
                    recentAppWeeksRow.setVisibility(View.VISIBLE);
                } else {
                    recentAppMaxRow.setVisibility(View.GONE);
                    recentAppWeeksRow.setVisibility(View.GONE);
                }
            }
        });

        tabs[2] = new SettingTab(
                findViewById(R.id.settingBar_etc),
                findViewById(R.id.settingTab_etc),
                localeManager.getString(R.string.setting_etc), true);
        addCheckOption(R.id.option_etc_1, localeManager.getString(R.string.option_etc_1), SettingsStore.getInstance().isOpenLastFolder(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setOpenLastFolder(context, isChecked);
            }
        });
        addCheckOption(R.id.option_etc_2, localeManager.getString(R.string.option_etc_2), SettingsStore.getInstance().isResumeVideo(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setResumeVideo(context, isChecked);
            }
        });
        addCheckOption(R.id.option_etc_3, localeManager.getString(R.string.option_etc_3), SettingsStore.getInstance().isResumeAudio(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setResumeAudio(context, isChecked);
            }
        });
        // Turning this off also cancels the notification whose id is the ordinal of
        // SERVER_BACKGROUND; turning it on posts nothing here.
        addCheckOption(R.id.option_etc_4, localeManager.getString(R.string.option_etc_4), SettingsStore.getInstance().isKeepNotification(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setKeepNotification(context, isChecked);

                if (!isChecked) {
                    NotificationHelper.cancelNotification(context, AppConstants.ComponentId.SERVER_BACKGROUND.ordinal());
                }
            }
        });
        // The labels 1, 2, 5 and 10 match indexToMinutes, so the stored index maps to the minutes
        // shown; after each change the timeout is rescheduled with the new value.
        final View waitingTimeRow = addRadioOption(R.id.option_etc_5_1, localeManager.getString(R.string.option_minutes), new String[]{"1", "2", "5", "10"},
                SettingsStore.getInstance().getWaitingTimeIndex(context), new OptionSelectListener() {
            @Override
            public void onValueSelected(int value) {
                SettingsStore.getInstance().setWaitingTimeIndex(context, value);

                MainController.getInstance().getUpdateQueue().getInfo().scheduleTimeout(context);
            }
        });
        if (SettingsStore.getInstance().isAutoCloseEnabled(context)) {
            waitingTimeRow.setVisibility(View.VISIBLE);
            waitingTimeRow.setVisibility(View.VISIBLE);
        } else {
            waitingTimeRow.setVisibility(View.GONE);
            waitingTimeRow.setVisibility(View.GONE);
        }
        // Changing auto-close also reschedules the timeout, so the new on or off state takes
        // effect without waiting for the next scheduling.
        addCheckOption(R.id.option_etc_5, localeManager.getString(R.string.option_etc_5), SettingsStore.getInstance().isAutoCloseEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setAutoCloseEnabled(context, isChecked);

                if (isChecked) {
                    waitingTimeRow.setVisibility(View.VISIBLE);
                    waitingTimeRow.setVisibility(View.VISIBLE);
                } else {
                    waitingTimeRow.setVisibility(View.GONE);
                    waitingTimeRow.setVisibility(View.GONE);
                }

                MainController.getInstance().getUpdateQueue().getInfo().scheduleTimeout(context);
            }
        });

        // This row is bound like the others but hidden with GONE, so users cannot reach it from
        // this dialog.
        addCheckOption(R.id.option_etc_10, localeManager.getString(R.string.option_etc_10), SettingsStore.getInstance().isAnalyticsEnabled(context), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsStore.getInstance().setAnalyticsEnabled(context, isChecked);
            }
        }).setVisibility(View.GONE);

        // Runs last, after all three tabs are assigned, so the loop in onColorChanged finds no
        // empty slot.
        onColorChanged();
    }

    /**
     * Gives each section header the palette color; the option rows themselves are not recolored.
     */
    @Override
    public void onColorChanged() {
        ColorScheme.ColorPalette colorPalette = ColorScheme.getInstance().getPalette();

        for (SettingTab tab : tabs) {
            tab.setColor(colorPalette.code);
        }
    }

    /**
     * Maps a waiting-time radio index to minutes: 0→1, 1→2, 2→5, 3→10; any other index gives 0.
     * For example, a stored index of 2 yields 5 minutes.
     */
    public static int indexToMinutes(int index) {
        int minutes = 0;
        switch (index) {
            case 0:
                minutes = 1;
                break;
            case 1:
                minutes = 2;
                break;
            case 2:
                minutes = 5;
                break;
            case 3:
                minutes = 10;
                break;
            default:
                break;
        }
        return minutes;
    }

    /**
     * Expects exactly four buttons in the row and at least four values; a selectedIndex outside
     * 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private View addRadioOption(int id, String text, String[] values, int selectedIndex, final OptionSelectListener listener) {
        View view = findViewById(id);
        ((TextView) view.findViewById(R.id.option_radio_text)).setText(text);

        final RadioButton button1 = (RadioButton) view.findViewById(R.id.option_radio_1);
        final RadioButton button2 = (RadioButton) view.findViewById(R.id.option_radio_2);
        final RadioButton button3 = (RadioButton) view.findViewById(R.id.option_radio_3);
        final RadioButton button4 = (RadioButton) view.findViewById(R.id.option_radio_4);
        RadioButton[] buttons = {button1, button2, button3, button4};

        // The saved choice is checked before any listener is bound, so setting up the row does not
        // call back into the store.
        buttons[selectedIndex].setChecked(true);

        for (int i = 0; i < buttons.length; i++) {
            bindRadioButton(buttons, values, i, listener);
        }

        return view;
    }

    /**
     * A separate method gives each listener its own final copy of index; the loop variable itself
     * could not be captured.
     */
    private void bindRadioButton(final RadioButton[] buttons, final String[] values, final int index, final OptionSelectListener listener) {
        buttons[index].setText(values[index]);
        buttons[index].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the button that becomes checked reports, so the one losing its check does
                // not send a second, stale value.
                if (isChecked) {
                    listener.onValueSelected(index);
                }
            }
        });
    }

    /**
     * setChecked comes before setOnCheckedChangeListener, so setting the initial state does not
     * trigger the write and broadcast in the listener.
     */
    private CheckBox addCheckOption(int id, String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = (CheckBox) findViewById(id);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);

        return checkBox;
    }

    /**
     * Returns the row so the caller can change its visibility; with a null listener, no click
     * handler is set.
     */
    private View addActionOption(int id, String text, View.OnClickListener listener) {
        View view = findViewById(id);
        if (listener !=  null) {
            view.setOnClickListener(listener);
        }
        ((TextView) view.findViewById(R.id.text)).setText(text);

        return view;
    }

    /**
     * Reports every difference between the snapshot and the current store; the snapshot is not
     * retaken, so a second call reports the same differences again.
     */
    public void applySettings() {
        settingsSnapshot.reportChanges();
    }

    /**
     * An inner class so it can reach getContext() of the enclosing dialog; each field mirrors one
     * SettingsStore value.
     */
    class SettingsSnapshot {
        boolean favoritesEnabled;
        boolean recentFilesEnabled;
        int recentFileMaxIndex;
        int recentFileWeeksIndex;
        boolean recentAppsEnabled;
        int recentAppMaxIndex;
        int recentAppWeeksIndex;
        boolean saveLastPath;
        boolean useVideoBookmark;
        boolean useAudioBookmark;
        boolean retainNotification;
        boolean waitForConnection;
        int waitingTimeIndex;
        boolean etc10Enabled;

        void capture() {
            Context context = getContext();
            SettingsStore store = SettingsStore.getInstance();

            favoritesEnabled = store.isHomeFavoritesEnabled(context);
            recentFilesEnabled = store.isHomeRecentFilesEnabled(context);
            recentFileMaxIndex = store.getRecentFilesMaxIndex(context);
            recentFileWeeksIndex = store.getRecentFilesWeeksIndex(context);
            recentAppsEnabled = store.isHomeRecentAppsEnabled(context);
            recentAppMaxIndex = store.getRecentAppsMaxIndex(context);
            recentAppWeeksIndex = store.getRecentAppsWeeksIndex(context);
            saveLastPath = store.isOpenLastFolder(context);
            useVideoBookmark = store.isResumeVideo(context);
            useAudioBookmark = store.isResumeAudio(context);
            retainNotification = store.isKeepNotification(context);
            waitForConnection = store.isAutoCloseEnabled(context);
            waitingTimeIndex = store.getWaitingTimeIndex(context);
            etc10Enabled = store.isAnalyticsEnabled(context);
        }

        /**
         * Radio indices are turned back into their displayed values before comparing, so a count
         * index going from 0 to 3 is reported as 40, and weeks index 1 as 2.
         */
        void reportChanges() {
            Context context = getContext();
            SettingsStore store = SettingsStore.getInstance();

            reportIfChanged("homeFavorites", favoritesEnabled, store.isHomeFavoritesEnabled(context));
            reportIfChanged("homeRecentFiles", recentFilesEnabled, store.isHomeRecentFilesEnabled(context));
            reportIfChanged("RecentFileNumber", (recentFileMaxIndex + 1) * 10, (store.getRecentFilesMaxIndex(context) + 1) * 10);
            reportIfChanged("RecentFileWeeks", recentFileWeeksIndex + 1, store.getRecentFilesWeeksIndex(context) + 1);
            reportIfChanged("homeRecentApps", recentAppsEnabled, store.isHomeRecentAppsEnabled(context));
            reportIfChanged("RecentAppNumber", (recentAppMaxIndex + 1) * 10, (store.getRecentAppsMaxIndex(context) + 1) * 10);
            reportIfChanged("RecentAppWeeks", recentAppWeeksIndex + 1, store.getRecentAppsWeeksIndex(context) + 1);
            reportIfChanged("SaveLastPath", saveLastPath, store.isOpenLastFolder(context));
            reportIfChanged("UseVideoBookmark", useVideoBookmark, store.isResumeVideo(context));
            reportIfChanged("UseAudioBookmark", useAudioBookmark, store.isResumeAudio(context));
            reportIfChanged("RetainNotification", retainNotification, store.isKeepNotification(context));
            reportIfChanged("WaitConnection", waitForConnection, store.isAutoCloseEnabled(context));
            reportIfChanged("waitingTime", SettingDialog.indexToMinutes(waitingTimeIndex), SettingDialog.indexToMinutes(store.getWaitingTimeIndex(context)));

            // Analytics is not sent through trackSetting; when it changed, !etc10Enabled equals
            // the new stored value, which is passed to startTracking.
            if (etc10Enabled != store.isAnalyticsEnabled(context)) {
                AnalyticsTracker.getInstance().startTracking(getContext(), !etc10Enabled);
            }
        }

        /**
         * The int arguments widen to long here, so counts, weeks and minutes share this overload.
         */
        void reportIfChanged(String name, long before, long after) {
            if (before != after) {
                AnalyticsTracker.getInstance().trackSetting(name, after);
            }
        }

        void reportIfChanged(String name, boolean before, boolean after) {
            if (before != after) {
                AnalyticsTracker.getInstance().trackSetting(name, after);
            }
        }
    }

    /**
     * Builds an invitation intent with the app label as message and the deep link from resources,
     * and starts it only when an activity can handle it.
     */
    private static void sendInvitation(HostActivity hostActivity) {
        Intent intent = new AppInviteInvitation.IntentBuilder(LocaleManager.getInstance().getString(R.string.send_invitation))
                .setMessage(hostActivity.getString(R.string.app_label))
                .setDeepLink(Uri.parse(hostActivity.getString(R.string.deep_link)))
                .build();
        if (intent.resolveActivity(hostActivity.getPackageManager()) != null) {
            try {
                // Request code 200 must match the case in onActivityResult, or the result is
                // ignored.
                hostActivity.startActivityForResult(intent, 200);
            } catch (ActivityNotFoundException e) {
                RemoteLogger.warning("DialogSetting", e);
            }
        }
    }

    /**
     * A static method, so the host activity can forward results without a dialog instance; only
     * code 200 is handled, and only logged.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 200:
                // Nothing, not even the invitation ids, is read unless the remote logger is
                // available.
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose("DialogSetting", "invitation: " + resultCode);
                    if (resultCode == Activity.RESULT_OK) {
                        String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                        for (String id : ids) {
                            RemoteLogger.verbose("DialogSetting", "id=" + id);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
