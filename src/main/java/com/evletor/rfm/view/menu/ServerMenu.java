/*
 * Runs the server row: its icon opens a ServerDialog, and its icon, error badge and label reflect
 * the shared LocalHostServer. The menu keeps the last opened dialog so that ToolBar can route
 * activity results into it. Dismissing the dialog stops its polling and then refreshes both the
 * ConnectMenu passed in and this row.
 */
package com.evletor.rfm.view.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.ServerDialog;

public class ServerMenu {

    private final Context context;
    private final ImageView icon;
    private final ImageView errorIcon;
    private final TextView label;
    /**
     * Shared with ToolBar, so closing the server dialog also updates the connect button's icon.
     */
    private final ConnectMenu connectMenu;
    /**
     * The most recently opened dialog, replaced on each open; it stays null until the first open.
     */
    private ServerDialog serverDialog;

    ServerMenu(Context context, View view, ConnectMenu connectMenu) {

        this.context = context;

        this.connectMenu = connectMenu;

        // 背景はタッチイベントを無視する
        View button = view.findViewById(R.id.layoutMenuServer);
        // Consumes taps on the row so they do not reach the enclosing toolbar view, whose listener
        // calls onBackPressed.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // get all views
        this.errorIcon = view.findViewById(R.id.imageMenuServerError);

        this.icon = view.findViewById(R.id.imageMenuServer);
        this.icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openServerDialog();
            }
        });

        this.label = view.findViewById(R.id.textMenuServer);

        updateView();
    }

    public void onVisibilityChanged(boolean showing) {
        if (showing) updateView();
    }

    /**
     * A result is dropped if no dialog was ever opened or the last one is no longer showing.
     */
    void forwardActivityResult(int rid, int result, Intent data) {
        // 直接サーバダイアログにフォワードする
        if ((this.serverDialog != null) && this.serverDialog.isShowing()) {
            this.serverDialog.onPickResult(rid, result, data);
        }
    }

    void openServerDialog() {

        this.serverDialog = new ServerDialog(this.context);
        this.serverDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface i) {
                // Polling is stopped before the refreshes below, so they read a settled server
                // state.
                ServerMenu.this.serverDialog.stopPolling();

                connectMenu.refreshIcon();

                updateView();
            }
        });
        this.serverDialog.show();
    }

    public void reload() {
        updateView();
    }

    /**
     * The checks run in this order: no address, no password, running, failed, other. The error
     * badge is visible only in the failed state, and the hostname appears only while the server is
     * running.
     */
    public void updateView() {

        LocalHostServer server = MainController.getInstance().getUpdateQueue();

        String hostname = server.getNetworkAddress(this.context);

        if (hostname == null) {
            // initial state, no wifi connection
            this.errorIcon.setVisibility(View.GONE);
            this.icon.setImageResource(R.drawable.ic_icon_phone_wi);
            this.label.setText("");

        } else if (SettingsStore.getInstance().getPasswordHash(this.context).isEmpty()) {
            // not yet configured
            this.errorIcon.setVisibility(View.GONE);
            this.icon.setImageResource(R.drawable.ic_icon_phone_w);
            this.label.setText("");

        } else if (server.isRunning()) {
            this.errorIcon.setVisibility(View.GONE);
            this.icon.setImageResource(R.drawable.ic_icon_phone_w);
            this.label.setText(hostname);

        } else if (server.hasFailed()) {
            // server not running or port busy
            this.errorIcon.setVisibility(View.VISIBLE);
            this.icon.setImageResource(R.drawable.ic_icon_phone_w);
            this.label.setText(R.string.port_error);

        } else {
            this.errorIcon.setVisibility(View.GONE);
            this.icon.setImageResource(R.drawable.ic_icon_phone_w);
            this.label.setText("");
        }
    }

}
