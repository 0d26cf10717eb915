/*
 * Runs the connect button, which toggles the local server by sending an intent to the server
 * service. refreshIcon maps the server's state to an icon. When the server comes up after a tap on
 * this menu, refreshIcon also opens a guide dialog, and dismissDialog closes it again. While the
 * menu is visible and auto close is on, the label counts down each second to the server's timeout,
 * using a task posted on the activity's handler. If an ad is ready when the menu opens, a shopping
 * icon replaces the connect icon. The next tap then only restores the connect icon instead of
 * connecting.
 */
package com.evletor.rfm.view.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evletor.js.JsRunnable;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.view.dialog.GuideDialog;
import com.evletor.rfm.view.dialog.LockDialog;
import com.evletor.util.TimeUtil;

public class ConnectMenu {

    /**
     * Kept as HostActivity rather than Context because the countdown needs its getHandler.
     */
    private final HostActivity context;

    private final ImageView icon;
    private final ImageView shoppingIcon;

    private final TextView label;

    /**
     * The guide created by refreshIcon; it stays null until the first connect from this menu.
     */
    private GuideDialog connectingDialog;

    /**
     * The last value passed to onVisibilityChanged; the countdown runs only while it is true.
     */
    private boolean visible;
    /**
     * Set by startConnectService when a tap is about to start the server. It is read and then
     * cleared by the next refreshIcon call.
     */
    private boolean pendingDialogOpen;

    ConnectMenu(HostActivity context, View view) {
        this.context = context;

        // 広告アイコン表示中はクリックで通常アイコンに戻す
        View button = view.findViewById(R.id.layoutMenuConnect);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (shoppingIcon.getVisibility() == View.VISIBLE) {
                    AnalyticsTracker.getInstance().markAdShown(ConnectMenu.this.context);
                    icon.setVisibility(View.VISIBLE);
                    shoppingIcon.setVisibility(View.GONE);
                } else {
                    onConnectClicked();
                }
            }
        });

        this.icon = view.findViewById(R.id.imageMenuConnect);
        this.shoppingIcon = view.findViewById(R.id.imageMenuShopping);

        this.label = view.findViewById(R.id.textMenuConnect);

        // At this point visible is still false, so refreshIcon → dismissDialog → updateCountdown
        // only sets the label to the start text.
        refreshIcon();
    }

    /**
     * Hiding the menu calls updateCountdown with visible false. That removes any pending tick and
     * resets the label.
     */
    public void onVisibilityChanged(boolean visible) {
        this.visible = visible;
        if (visible) {
            refreshIcon();

            // メニューが開いたときに広告表示を依頼する
            if (AnalyticsTracker.getInstance().showAdIfReady(this.context, false)) {
                // Swaps the icons only when the tracker reports an ad was shown. The button
                // listener then reverts this swap on the next tap.
                icon.setVisibility(View.GONE);
                shoppingIcon.setVisibility(View.VISIBLE);
            }
        } else {
            updateCountdown();
        }
    }

    /**
     * Checks run in this order: no network address, no password, running, failed, stopped, other.
     * Each later state only applies when the earlier ones do not.
     */
    public void refreshIcon() {
        // Runs first so each refresh also re-evaluates the guide dialog and restarts the countdown
        // from the current state.
        dismissDialog();

        LocalHostServer server = MainController.getInstance().getUpdateQueue();

        if (server.getNetworkAddress(this.context) == null) {
            // intial state, no wifi connection
            icon.setImageResource(R.drawable.ic_icon_connect_wi);

        } else if (SettingsStore.getInstance().getPasswordHash(this.context).isEmpty()) {
            // not yet configured
            icon.setImageResource(R.drawable.ic_icon_connect_w);

        } else if (server.isRunning()) {
            // show connect guide if started from this menu
            if (pendingDialogOpen) {
                // A new dialog replaces the field on each such refresh. The guide opens only if
                // the tap was a start and the server is already running at this refresh.
                connectingDialog = new GuideDialog(this.context);
                connectingDialog.show();
            }

            icon.setImageResource(R.drawable.ic_icon_connected_w);

        } else if (server.hasFailed()) {
            // server not running or port busy
            icon.setImageResource(R.drawable.ic_icon_connect_w);

        } else if (server.isStopped()) {
            // In this state onConnectClicked ignores taps, because its last branch requires the
            // server not to be stopped.
            icon.setImageResource(R.drawable.js_progress);

        } else {
            icon.setImageResource(R.drawable.ic_icon_connect_w);
        }
        // Cleared in every branch. If the server has not started by the first refresh after the
        // tap (for example it failed), the guide is never shown for that tap.
        pendingDialogOpen = false;
    }

    void dismissDialog() {
        updateCountdown();

        if ((connectingDialog != null) && connectingDialog.isShowing()) {
            LocalHostServer server = MainController.getInstance().getUpdateQueue();

            // Closes the guide once the server is down or at least one client is listed. With the
            // server running and no clients, the guide stays open.
            if (!server.isRunning() || 0 < server.getInfo().getClients().size()) {
                connectingDialog.dismiss();
            }
        }
    }

    private void startConnectService() {

        // The intent toggles the server. A tap while it is running stops it, and then no guide
        // should follow.
        pendingDialogOpen = !MainController.getInstance().getUpdateQueue().isRunning();

        // 処理判別アイコンに変更
        icon.setImageResource(R.drawable.js_progress);

        // The toggle extra tells the server service what to do; the icon keeps the progress
        // drawable until the next refreshIcon.
        Intent intent = new Intent(this.context, ActivityRegistry.getServerService())
                .setAction("com.evletor.rfm.free.CONNECT_EVENT")
                .putExtra(AppConstants.ToggleAction.getActionKey(),
                        AppConstants.ToggleAction.TOGGLE_LOCALHOST);
        this.context.startService(intent);
    }

    /**
     * Each tick calls updateCountdown, which reposts this same task while time remains. That forms
     * a one-second loop.
     */
    private JsRunnable countdownTask = new JsRunnable() {

        @Override
        protected void execute() {
            updateCountdown();
        }
    };

    private void updateCountdown() {
        // Removing first keeps at most one tick pending. Repeated calls from refreshIcon or
        // visibility changes therefore never stack.
        this.context.getHandler().removeCallbacks(countdownTask);

        // The countdown only runs while the menu is visible and isAutoCloseEnabled is on. Otherwise
        // the label shows start.
        if (!(this.visible && SettingsStore.getInstance().isAutoCloseEnabled(this.context))) {
            this.label.setText(LocaleManager.getInstance().getString(R.string.start));
            return;
        }

        LocalHostServer server = MainController.getInstance().getUpdateQueue();

        if (!server.isRunning()) {
            this.label.setText(LocaleManager.getInstance().getString(R.string.start));
            return;
        }

        // Example: with a timeout 90,500 ms from now, the label shows formatDuration(90500) and
        // the task is reposted one second later. Once now reaches the timeout, the label is
        // emptied and the loop ends.
        long currentTime = System.currentTimeMillis();
        long timeoutTime = server.getInfo().getTimeout();

        if (currentTime < timeoutTime) {
            this.label.setText(TimeUtil.formatDuration(timeoutTime - currentTime));
            this.context.getHandler().postDelayed(countdownTask, DateUtils.SECOND_IN_MILLIS);

        } else {
            this.label.setText("");
        }
    }

    private void onConnectClicked() {

        LocalHostServer server = MainController.getInstance().getUpdateQueue();

        // Without a network address nothing is started; a centered short toast is shown instead.
        if (null == server.getNetworkAddress(this.context)) {
            Toast toast = Toast.makeText(this.context, R.string.no_wifi, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;

        } else if (SettingsStore.getInstance().getPasswordHash(this.context).isEmpty()) {
            // With no password hash stored yet, the user is asked to set one before the server may
            // start.
            final LockDialog dialog = new LockDialog(this.context);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                public void onDismiss(DialogInterface i) {
                    dialog.savePassword();
                    // Starts only if a password exists after saving, so closing the dialog
                    // without one does nothing.
                    if (!SettingsStore.getInstance().getPasswordHash(context).isEmpty()) {
                        startConnectService();
                    }
                }
            });
            dialog.show();

        } else if (!server.isStopped()) {
            // connect / disconnect button
            startConnectService();
        }
    }

}
