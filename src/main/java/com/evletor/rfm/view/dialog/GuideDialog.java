/*
 * Shows how to reach a local server, with explanatory texts built from the server's network
 * address, port and ssid. A status line cycles through a short animation until the dialog is
 * dismissed. Three runnables post one another on a Handler in a loop, so the dismiss listener must
 * remove all three to stop it. An analytics event is sent each time the dialog is created.
 */
package com.evletor.rfm.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evletor.js.JsRunnable;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.LocalHostServer;

public class GuideDialog extends Dialog {
    /**
     * Created on the constructing thread, so the steps run on that thread's looper, which lets
     * them update statusText.
     */
    private final Handler handler = new Handler();
    private final String primaryValue;
    private final String secondaryValue;
    private final TextView statusText;
    private final JsRunnable firstStep = new JsRunnable() {
        @Override
        protected void execute() {
            setFormattedText(statusText, "%s", primaryValue);
            handler.postDelayed(secondStep, 1000);
        }
    };
    private final JsRunnable secondStep = new JsRunnable() {
        @Override
        protected void execute() {
            setFormattedText(statusText, "%s", primaryValue + secondaryValue);
            handler.postDelayed(blankStep, 2500);
        }
    };
    private final JsRunnable blankStep = new JsRunnable() {
        @Override
        protected void execute() {
            setFormattedText(statusText, "%s", "");
            handler.postDelayed(firstStep, 500);
        }
    };

    public GuideDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_guide);

        // Collect data
        LocalHostServer server = MainController.getInstance().getUpdateQueue();
        LocaleManager localeManager = LocaleManager.getInstance();
        primaryValue = server.getPort(context);
        // The colon string is prepended here, so secondaryValue can be appended straight after
        // primaryValue wherever both are shown.
        secondaryValue = localeManager.getString(R.string.colon) + server.getSsid(context);
        statusText = (TextView) findViewById(R.id.text3);
        String address = server.getNetworkAddress(context);
        String network = localeManager.getString(R.string.wired_network);

        // Set explanatory text
        setFormattedText(findViewById(R.id.text4), localeManager.getString(R.string.guide1), address, network);
        setFormattedText(findViewById(R.id.text1), "%s", address);
        setFormattedText(findViewById(R.id.text5), localeManager.getString(R.string.guide2), primaryValue + secondaryValue);
        setFormattedText(findViewById(R.id.text2), "%s", network);

        // Status animation
        handler.postDelayed(firstStep, 500);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // If any one step were left, an already posted step would re-post the rest of the
                // chain.
                handler.removeCallbacks(firstStep);
                handler.removeCallbacks(secondStep);
                handler.removeCallbacks(blankStep);
            }
        });

        // Track
        AnalyticsTracker.getInstance().trackEvent("dialog", "guide", "guide=" + primaryValue + secondaryValue + "/" + server.getNetworkAddress(context), 0l);
    }

    /**
     * The view must be a TextView or the cast fails. Callers pass the fixed "%s" pattern to simply
     * turn the value into text.
     */
    private void setFormattedText(View view, String pattern, String value) {
        ((TextView) view).setText(String.format(pattern, value));
    }

    private void setFormattedText(View view, String pattern, String value1, String value2) {
        ((TextView) view).setText(String.format(pattern, value1, value2));
    }
}
