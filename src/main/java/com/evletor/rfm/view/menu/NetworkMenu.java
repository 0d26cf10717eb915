/*
 * Shows the current Wi-Fi network name, taken from the shared LocalHostServer, in the network row,
 * and opens a NetworkInfoDialog from its icon. updateNetworkLabel runs at construction, on reload
 * and whenever the menu is shown.
 */
package com.evletor.rfm.view.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.HostActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.NetworkInfoDialog;

public class NetworkMenu {

    private final Context context;
    private final ImageView icon;
    private final TextView label;

    NetworkMenu(HostActivity activity, View view) {

        this.context = activity;

        // get all views
        this.icon = view.findViewById(R.id.imageMenuNetwork);

        this.label = view.findViewById(R.id.textMenuNetwork);

        this.icon.setOnClickListener(new View.OnClickListener() {

            // A new dialog is created on each tap; its dismiss listener does nothing.
            public void onClick(View v) {
                final NetworkInfoDialog dialog = new NetworkInfoDialog(NetworkMenu.this.context);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface i) {

                    }
                });
                dialog.show();
            }
        });

        updateNetworkLabel();
    }

    public void onVisibilityChanged(boolean showing) {
        if (showing) updateNetworkLabel();
    }

    public void reload() {
        updateNetworkLabel();
    }

    public void updateNetworkLabel() {
        // A null SSID is treated as no Wi-Fi connection; any non-null value, even empty, is shown
        // as is.
        String ssid = MainController.getInstance().getUpdateQueue().getSsid(this.context);

        if (ssid == null) {
            // no wifi connection
            this.icon.setImageResource(R.drawable.ic_icon_wifi_wi);
            this.label.setText(R.string.not_available);

        } else {
            this.icon.setImageResource(R.drawable.ic_icon_wifi_w);
            this.label.setText(ssid);
        }
    }

}
