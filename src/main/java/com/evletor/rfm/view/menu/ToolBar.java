/*
 * Builds the overlay menu on a single view. It creates the network, connect, server and client
 * sub-menus on that view and wires the color, settings, orientation, help and exit buttons. It
 * also fans visibility changes and refresh requests out to the sub-menus. The view starts
 * invisible, and a tap on its background goes back. ConnectMenu must be created before ServerMenu,
 * because ServerMenu refreshes it when its dialog closes.
 */
package com.evletor.rfm.view.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.SecretMenuTrigger;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.ColorDialog;
import com.evletor.rfm.view.dialog.SettingDialog;
import com.evletor.util.ScreenUtil;

public class ToolBar {

    private final ConnectMenu connectMenu;
    private final ServerMenu serverMenu;
    private final ClientMenu clientMenu;
    private final NetworkMenu networkMenu;

    private final ImageView orientationButton;

    private final HostActivity activity;

    private final View view;

    public ToolBar(final HostActivity activity, final View view) {

        this.activity = activity;
        this.view = view;
        // Hidden until setVisible(true); the sub-menus also see that call through
        // onVisibilityChanged.
        view.setVisibility(View.INVISIBLE);

        // 背景をクリックしたときは戻る。
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Only taps not consumed by a child reach this listener, which is why the sub-menu
                // rows install empty listeners.
                ToolBar.this.activity.onBackPressed();
            }
        });

        this.networkMenu = new NetworkMenu(activity, view);

        this.connectMenu = new ConnectMenu(activity, view);

        // Receives the same ConnectMenu instance that this toolbar refreshes, so both paths update
        // one icon.
        this.serverMenu = new ServerMenu(activity, view, connectMenu);

        this.clientMenu = new ClientMenu(activity, view);

        // テーマダイアログ
        final ImageView colorsButton = view.findViewById(R.id.imageMenuColors);
        colorsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final ColorDialog dialog = new ColorDialog(ToolBar.this.activity);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(final DialogInterface i) {
                        // The color choice is reported when the dialog closes, however it was
                        // closed.
                        dialog.reportColorChange();
                    }
                });
                dialog.show();
            }
        });

        // 設定ダイアログ
        final ImageView menuSetting = view.findViewById(R.id.imageMenuSetting);
        menuSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final SettingDialog dialog = new SettingDialog(ToolBar.this.activity);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(final DialogInterface i) {
                        // Settings are applied before refreshIcon, which reads the password from
                        // SettingsStore.
                        dialog.applySettings();
                        connectMenu.refreshIcon();
                    }
                });
                dialog.show();
            }
        });

        // スクリーン回転
        this.orientationButton = view.findViewById(R.id.imageMenuOrientation);
        this.orientationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ScreenUtil.toggleOrientation(ToolBar.this.activity);
            }
        });
        // Sets the button's icon from the current configuration; values other than landscape or
        // portrait leave it unchanged.
        updateOrientation(activity.getResources().getConfiguration().orientation);

        // ヘルプアクティビティ
        final ImageView menuHelp = view.findViewById(R.id.imageMenuHelp);
        menuHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ToolBar.this.activity.startActivity(
                        new Intent(ToolBar.this.activity,
                                ActivityRegistry.getHelpActivity()));
            }
        });

        // 終了アイコン
        final ImageView exitButton = view.findViewById(R.id.imageMenuExit);
        exitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The activity decides whether to exit or return.
                ToolBar.this.activity.exitOrReturn();
            }
        });

        // 表示
        refreshStatus();

        // Only constructed; this toolbar keeps no reference to it.
        new SecretMenuTrigger(view, activity);
    }

    // サーバダイアログへ結果を渡す
    public void forwardActivityResult(
            final int rid, final int result, final Intent data) {
        // Only the server menu receives activity results; they are passed straight to its dialog.
        this.serverMenu.forwardActivityResult(rid, result, data);
    }

    ServerMenu getServerMenu() {
        return this.serverMenu;
    }

    ClientMenu getClientMenu() {
        return this.clientMenu;
    }

    /**
     * The view's visibility is set before the sub-menus are notified. On false, ConnectMenu stops
     * its countdown and resets its label.
     */
    public void setVisible(final boolean visible) {
        this.view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        this.networkMenu.onVisibilityChanged(visible);
        this.connectMenu.onVisibilityChanged(visible);
        this.serverMenu.onVisibilityChanged(visible);
        this.clientMenu.onVisibilityChanged(visible);
    }

    /**
     * The only refresh that runs refreshIcon, which also re-checks the guide dialog and restarts
     * the countdown.
     */
    public void refreshAll() {
        this.networkMenu.updateNetworkLabel();
        this.connectMenu.refreshIcon();
        this.serverMenu.updateView();
        this.clientMenu.updateView();
    }

    /**
     * Updates only the connect dialog and countdown plus the client label; the server row is not
     * refreshed here.
     */
    public void refreshConnectAndServer() {
        this.connectMenu.dismissDialog();
        this.clientMenu.updateView();
    }

    /**
     * Leaves the connect row untouched.
     */
    public void refreshStatus() {
        this.networkMenu.reload();
        this.serverMenu.reload();
        this.clientMenu.reload();
    }

    public void updateOrientation(final int orientation) {

        switch (orientation) {

            case Configuration.ORIENTATION_LANDSCAPE:
                this.orientationButton.setImageResource(R.drawable.ic_button_screen_rotation);
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                this.orientationButton.setImageResource(R.drawable.ic_button_screen_rotation);
                break;

            default:
                break;
        }
    }

}
