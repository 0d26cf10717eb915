/*
 * Drives the client row of the menu: its icon opens a ClientDialog, and its icon and label reflect
 * the shared LocalHostServer returned by MainController. updateView re-reads the server's state
 * each time it is called. It runs from the constructor, from reload, and whenever the menu is
 * shown.
 */
package com.evletor.rfm.view.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.LocalHostInfo;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.ClientDialog;

import java.util.List;
import java.util.Locale;

public class ClientMenu {
    private final Context context;

    private final ImageView icon;
    private final TextView label;

    ClientMenu(Context context, View view) {

        this.context = context;

        // 背景はタッチイベントを無視する
        View button = view.findViewById(R.id.layoutMenuClient);
        // Giving the row a listener makes it consume taps. Without it, a tap would fall through to
        // the enclosing toolbar view, whose own click listener calls onBackPressed.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // get all views
        this.icon = view.findViewById(R.id.imageMenuClient);
        this.icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openClientDialog();
            }
        });

        this.label = view.findViewById(R.id.textMenuClient);

        // Fills the icon and label once, before the menu is first shown.
        updateView();
    }

    public void onVisibilityChanged(boolean showing) {
        if (showing) updateView();
    }

    void openClientDialog() {

        final ClientDialog dialog = new ClientDialog(this.context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface i) {
            }
        });
        dialog.show();
    }

    public void reload() {
        updateView();
    }

    /**
     * The icon reflects only whether the server is running. The label depends on the active count:
     * 0 gives empty, 1 gives the address of the first entry in the client list, and 3 gives "[3]".
     */
    public void updateView() {
        LocalHostServer server = MainController.getInstance().getUpdateQueue();
        if (server.isRunning()) {
            this.icon.setImageResource(R.drawable.ic_icon_desktop_w);

            List<LocalHostInfo.ClientInfo> clients = server.getInfo().getClients();
            int countActive = server.getInfo().countActive();

            if (countActive < 1) {
                this.label.setText("");

            } else if (countActive < 2) {
                this.label.setText(clients.get(0).address);

            } else {
                this.label.setText(String.format(Locale.ENGLISH, "[%d]", countActive));
            }

        } else {
            // When the server is not running, the client count is not read and the label is
            // cleared.
            this.icon.setImageResource(R.drawable.ic_icon_desktop_wi);
            this.label.setText("");
        }
    }

}
