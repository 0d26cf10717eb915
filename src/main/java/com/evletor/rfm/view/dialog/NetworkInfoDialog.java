/*
 * Lists Wi-Fi details as name/value rows (SSID, BSSID, MAC, IP, frequency, link speed, RSSI). They
 * are read once from the WifiInfo the server object returns when the dialog is built. Each row is
 * a layout with two text views filled by setRow, and the background follows the color palette.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.util.DeviceUtil;

public class NetworkInfoDialog extends EventDialog {
    private final View layout;

    public NetworkInfoDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_network);
        layout = findViewById(R.id.layout);
        // Load
        WifiInfo wifiInfo = MainController.getInstance().getUpdateQueue().getWifiInfo(context);
        setRow(findViewById(R.id.layout1), LocaleManager.getInstance().getString(R.string.SSID), LocalHostServer.ssidOf(wifiInfo));
        setRow(findViewById(R.id.layout2), LocaleManager.getInstance().getString(R.string.BSSID), LocalHostServer.bssidOf(wifiInfo));
        setRow(findViewById(R.id.layout3), LocaleManager.getInstance().getString(R.string.MAC_address), LocalHostServer.macOf(wifiInfo));
        setRow(findViewById(R.id.layout4), LocaleManager.getInstance().getString(R.string.IP_address), DeviceUtil.wifiIp(wifiInfo));
        // Frequency row only where the platform supports it
        if (DeviceUtil.isLollipopOrLater()) {
            // A null WifiInfo leaves the numeric rows empty instead of failing. Otherwise units
            // are appended, e.g. 2412 becomes "2412MHz".
            setRow(findViewById(R.id.layout5), LocaleManager.getInstance().getString(R.string.Frequency), (wifiInfo == null) ? "" : wifiInfo.getFrequency() + "MHz");
        } else {
            // WifiInfo.getFrequency exists only from Lollipop on, so older devices hide the row
            // instead of calling it.
            findViewById(R.id.layout5).setVisibility(View.GONE);
        }
        setRow(findViewById(R.id.layout6), LocaleManager.getInstance().getString(R.string.Link_speed), (wifiInfo == null) ? "" : wifiInfo.getLinkSpeed() + "Mbps");
        // The RSSI number is followed by the localized dBm string rather than a fixed unit.
        setRow(findViewById(R.id.layout7), LocaleManager.getInstance().getString(R.string.RSSI), (wifiInfo == null) ? "" : wifiInfo.getRssi() + LocaleManager.getInstance().getString(R.string.dBm));
        onColorChanged();
    }

    @Override
    public void onColorChanged() {
        layout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    /**
     * Each row layout must contain text1 for the label and text2 for the value.
     */
    private void setRow(View layout, String name, String value) {
        ((TextView) layout.findViewById(R.id.text1)).setText(name);
        ((TextView) layout.findViewById(R.id.text2)).setText(value);
    }
}
