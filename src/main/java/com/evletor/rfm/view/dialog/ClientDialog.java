/*
 * Lists the clients of the update queue's localhost info through ClientAdapter. Localhost server
 * events re-render the list with notifyDataSetChanged, which shows whatever the adapter's list
 * holds at that moment, and colour updates repaint the background.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;

import com.evletor.rfm.MainController;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;

public class ClientDialog extends EventDialog {

    private ClientAdapter adapter;

    public ClientDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_client);

        MainController controller = MainController.getInstance();

        // The client list is fetched once here; later updates appear only if they change this same
        // list object.
        adapter = new ClientAdapter(context, R.layout.dialog_client_item,
                controller.getUpdateQueue().getInfo().getClients());
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);

        onColorChanged();
    }

    @Override
    public void onColorChanged() {

        findViewById(R.id.layout).setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    @Override
    public void onServerEvent(Intent intent) {
        // update list adapter
        adapter.notifyDataSetChanged();
    }
}
