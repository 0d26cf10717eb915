/*
 * Runs the top bar's three source tabs: memory, server and client. It tracks the selected
 * DataSource and colors the tabs and the storage gauge to match. The tabs' labels show storage
 * use, the server address and a client summary. A tap goes through onModeSelected. If the tapped
 * group is already selected, a dialog opens instead of a mode change. Otherwise applyMode recolors
 * the tabs and refreshes the storage and client labels. The activity's applyTopLevelMode is called
 * after every tap.
 */
package com.evletor.rfm.view.menu;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.LocalHostInfo;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.view.dialog.StorageDialog;
import com.evletor.util.TextUtil;

import java.util.List;
import java.util.Locale;

public class TopMenu {

    public enum DataSource {
        MEMORY, SERVER, CLIENT
    }

    /**
     * One tab. A tap on its layout calls onModeSelected with this tab's mode, and activate or
     * deactivate swap its text color and icon.
     */
    public class SourceItem {

        private final DataSource mode;

        private final View layout;
        private final ImageView icon;
        private final TextView label;

        private final int activeIconRes;
        private final int inactiveIconRes;

        public SourceItem(final DataSource mode,
                final View view,
                final int layoutId,
                final int iconId,
                final int labelId,
                final int activeResId,
                final int inactiveResId) {

            this.mode = mode;

            this.layout = view.findViewById(layoutId);
            this.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    onModeSelected(mode);
                }
            });

            this.icon = view.findViewById(iconId);
            this.label = view.findViewById(labelId);

            this.activeIconRes = activeResId;
            this.inactiveIconRes = inactiveResId;
        }

        public void setLabel(final String text) {
            this.label.setText(text);
        }

        public void activate() {
            this.label.setTextColor(ColorScheme.getInstance().getPalette().textPrimaryInverse);
            this.icon.setImageResource(this.activeIconRes);
        }

        public void deactivate() {
            this.label.setTextColor(ColorScheme.getInstance().getPalette().active);
            this.icon.setImageResource(this.inactiveIconRes);
        }
    }

    /**
     * The hash code keeps log lines from different TopMenu instances apart.
     */
    private final String tag = "TopMenu@" + Integer.toHexString(this.hashCode());

    private final HostActivity activity;

    private final View view;

    private final SourceItem memoryItem;
    private final SourceItem serverItem;
    private final SourceItem clientItem;

    private final View gaugeView;

    /**
     * Starts as MEMORY even though the constructor deactivates all three tabs. So a first tap on
     * the memory tab opens the storage dialog instead of highlighting the tab.
     */
    private DataSource mode = DataSource.MEMORY;

    public TopMenu(HostActivity activity, View view) {

        this.activity = activity;
        this.view = view;

        this.memoryItem = new SourceItem(
                DataSource.MEMORY, view,
                R.id.layout1,
                R.id.image1,
                R.id.text1,
                R.drawable.ic_icon_storage_w,
                R.drawable.ic_icon_storage_wi);

        this.serverItem = new SourceItem(
                DataSource.SERVER, view,
                R.id.layout2,
                R.id.image2,
                R.id.text2,
                R.drawable.ic_icon_phone_w,
                R.drawable.ic_icon_phone_wi);

        this.clientItem = new SourceItem(
                DataSource.CLIENT, view,
                R.id.layout3,
                R.id.image3,
                R.id.text3,
                R.drawable.ic_icon_desktop_w,
                R.drawable.ic_icon_desktop_wi);

        this.gaugeView = view.findViewById(R.id.layoutGauge);

        this.memoryItem.deactivate();
        this.serverItem.deactivate();
        this.clientItem.deactivate();
        // The storage label and gauge are not filled here; refreshStorage first runs from
        // applyMode.
        refreshServerLabel();
        refreshBackground();
    }

    public DataSource getMode() {
        return this.mode;
    }

    /**
     * Example: with mode MEMORY, tapping SERVER calls applyMode(SERVER). With mode SERVER, tapping
     * CLIENT only opens the client dialog and the mode stays SERVER.
     */
    public void onModeSelected(final DataSource selected) {

        switch (selected) {

            case MEMORY:

                if (this.mode == DataSource.MEMORY) {
                    // modeが変わらないときはストレージダイアログを出す
                    final StorageDialog dialog = new StorageDialog(this.activity);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(final DialogInterface i) {}
                    });
                    dialog.show();

                } else {
                    applyMode(selected);
                }
                break;

            case SERVER:

                // SERVER and CLIENT count as one group, so moving between them never calls
                // applyMode.
                if ((this.mode != DataSource.SERVER) && (this.mode != DataSource.CLIENT)) {
                    applyMode(selected);

                } else {
                    this.activity.getInfoWindow().getServerMenu().openServerDialog();
                }
                break;

            case CLIENT:

                if ((this.mode != DataSource.SERVER) && (this.mode != DataSource.CLIENT)) {
                    applyMode(selected);

                } else {
                    this.activity.getInfoWindow().getClientMenu().openClientDialog();
                }
                break;

            default:
                break;
        }

        // Runs in every case with the tapped value, including when only a dialog was opened and
        // the mode did not change.
        this.activity.applyTopLevelMode(selected);
    }

    public void applyMode(final DataSource mode) {

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(this.tag, "select: " + this.mode + " " + mode);
        }

        // Stored before the switch, so onModeSelected sees the new mode on the next tap.
        this.mode = mode;

        switch (mode) {

            case MEMORY:
                this.gaugeView.setBackgroundColor(
                        ColorScheme.getInstance().getPalette().textPrimaryInverse);
                this.memoryItem.activate();
                this.serverItem.deactivate();
                this.clientItem.deactivate();
                break;

            case SERVER:
                // SERVER and CLIENT apply the same look: both network tabs are active, the memory
                // tab is inactive, and the gauge uses the active color.
                this.gaugeView.setBackgroundColor(
                        ColorScheme.getInstance().getPalette().active);
                this.memoryItem.deactivate();
                this.serverItem.activate();
                this.clientItem.activate();
                break;

            case CLIENT:
                this.gaugeView.setBackgroundColor(
                        ColorScheme.getInstance().getPalette().active);
                this.memoryItem.deactivate();
                this.serverItem.activate();
                this.clientItem.activate();
                break;

            default:
                break;
        }

        // メモリ表示を更新
        refreshStorage();

        refreshClientLabel();
    }

    public void refreshStorage() {
        final StorageManager manager = StorageManager.getInstance();

        // Both values are re-read on every call, so the gauge follows current free space.
        final long total = manager.refreshTotalSpace();
        final long rest = manager.refreshFreeSpace();

        // 使用率 (totalが0以下のときは0)
        final float rate;

        if (0 < total) {
            // Example: with total 64,000 and free 16,000, rate = 48,000 / 64,000 = 0.75. A total
            // of 0 or less gives 0, which avoids a NaN from 0/0.
            rate = (float) (total - rest) / total;
        } else {
            rate = 0;
        }

        this.memoryItem.setLabel(TextUtil.percent(rate, 1.0, 0, true));

        // Width 0 plus a weight of rate makes the gauge's share of its parent's spare width follow
        // rate, relative to the weights of its siblings.
        this.gaugeView.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, rate));

        RemoteLogger.verbose(this.tag, "storage: total=" + total + " free=" + rest + " rate=" + rate);
    }

    public void refreshServerLabel() {
        final LocalHostServer server = MainController.getInstance().getUpdateQueue();

        // The address appears only while the server is running; otherwise the label is emptied.
        this.serverItem.setLabel((server.isRunning()) ? server.getNetworkAddress(this.activity) : "");
    }

    /**
     * Uses the same rule as ClientMenu.updateView. 0 active clients gives empty, 1 gives the first
     * listed address, and for example 4 gives "[4]".
     */
    public void refreshClientLabel() {
        final LocalHostServer server = MainController.getInstance().getUpdateQueue();
        if (server.isRunning()) {

            final List<LocalHostInfo.ClientInfo> clients = server.getInfo().getClients();
            final int countActive = server.getInfo().countActive();

            if (countActive < 1) {
                this.clientItem.setLabel("");

            } else if (countActive < 2) {
                this.clientItem.setLabel(clients.get(0).address);

            } else {
                this.clientItem.setLabel(String.format(Locale.ENGLISH, "[%d]", countActive));
            }

        } else {
            this.clientItem.setLabel("");
        }
    }

    public void refreshBackground() {
        // The background is painted from the current palette. Call this again after a color
        // change, because the color is not tracked automatically.
        this.view.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }
}
