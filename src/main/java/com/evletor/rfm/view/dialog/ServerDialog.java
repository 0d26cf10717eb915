/*
 * Shows the local server's status panel (network address, port button, lock and error icons) along
 * with an editable logo and welcome text. refreshStatus sets every status widget from the
 * LocalHostServer that MainController's update queue returns and from the password hash in
 * SettingsStore. It runs at construction and again whenever the port or lock sub-dialog is
 * dismissed. The logo is chosen through an ACTION_PICK intent whose result has to reach
 * onPickResult with request code 100, or replaced through captureLogo. Both decode on a background
 * thread and post UI work through the shared handler. pollTimer blinks the port button's colour
 * while it runs, and stopPolling stops it from outside.
 */
package com.evletor.rfm.view.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evletor.animation.LoadingSpinner;
import com.evletor.bitmap.BitmapUtils;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.MainController;
import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.cache2.LocalHostServer;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.util.RepeatTimer;

import java.io.File;
import java.io.IOException;

// view constructed from dialog_server.xml
public class ServerDialog extends EventDialog {

    /**
     * Shown before the image picker opens or a logo thread starts, and hidden by the completion
     * paths of those flows.
     */
    private final LoadingSpinner progress;
    /**
     * Ticks every 1000 ms. refreshStatus starts it only when a password is set and the server
     * has failed; every other state stops it.
     */
    private final RepeatTimer pollTimer;
    private final TextView ipText;
    private final ImageView logoView;
    /**
     * Bound to the looper of the thread that builds the dialog. The logo threads post spinner and
     * toast updates here.
     */
    private final Handler handler = new Handler();
    private final TextView connectButton;
    private final ImageView errorIcon;
    private final ImageView lockIcon;

    public ServerDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_server);

        progress = new LoadingSpinner(findViewById(R.id.jsLayoutProgress), true);

        ipText = (TextView) findViewById(R.id.text1);

        connectButton = (TextView) findViewById(R.id.text2);
        errorIcon = (ImageView) findViewById(R.id.imageMenuServerError);

        logoView = (ImageView) findViewById(R.id.image1);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a custom logo already set, a tap replaces it through captureLogo instead of
                // opening the picker.
                if (AppSettings.getInstance().isCustomLogo(context)) {
                    captureLogo();
                } else {
                    Intent intent = (new Intent(Intent.ACTION_PICK)).setType("image/*");
                    // If no app can handle the pick intent, the tap does nothing and the spinner
                    // is never shown.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        progress.show();
                        try {
                            ((HostActivity) context).startActivityForResult(intent, 100);
                        } catch (ActivityNotFoundException e) {
                            RemoteLogger.warning("DialogServer", e);
                            progress.hide();
                        }
                    }
                }
            }
        });
        // Loads a stored custom logo from "/logo.png" under the doc root so it is visible as soon
        // as the dialog opens.
        if (AppSettings.getInstance().isCustomLogo(context)) {
            BitmapUtils.setImageFromFile(context, logoView, DocRoot.getDocFile(context, "/logo.png"), 0, 0, false, null);
        }

        final TextView welcomeText = (TextView) findViewById(R.id.text3);
        welcomeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WelcomeDialog dialog = new WelcomeDialog(context);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Reloads the welcome text after WelcomeDialog closes, so any edit made
                        // there shows up here.
                        welcomeText.setText(AppSettings.getInstance().getWelcomeText(context));
                    }
                });
                dialog.show();
            }
        });
        welcomeText.setText(AppSettings.getInstance().getWelcomeText(context));

        lockIcon = (ImageView) findViewById(R.id.image2);

        connectButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onClick(View view) {
                final PortDialog dialog = new PortDialog(context);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Every dismiss clears the port failure and refreshes the status. The
                        // port is stored, before the restart, only when notifications are
                        // disabled.
                        if (!SettingsStore.getInstance().isRandomPort(context)) {
                            // The port from PortDialog is written only when isRandomPort returns
                            // false.
                            SettingsStore.getInstance().setServerPort(context, dialog.getPort());
                        }
                        // clearFailure runs before refreshStatus, so the refresh reads the server
                        // state after the clear.
                        MainController.getInstance().getUpdateQueue().clearFailure();
                        refreshStatus();
                    }
                });
                dialog.show();
            }
        });

        lockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LockDialog dialog = new LockDialog(context);
                dialog.setOnDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The password is saved on every dismiss. The refresh that follows
                        // switches the lock icon between open and closed according to the stored
                        // hash.
                        dialog.savePassword();
                        refreshStatus();
                    }
                });
                dialog.show();
            }
        });

        // Alternates the port button between the primary and disabled inverse text colours on even
        // and odd ticks, which makes the button blink while the timer runs.
        pollTimer = new RepeatTimer(1000L, new RepeatTimer.TickListener() {
            @Override
            public void onEven() {
                connectButton.setTextColor(ColorScheme.getInstance().getPalette().textPrimaryInverse);
            }

            @Override
            public void onOdd() {
                connectButton.setTextColor(ColorScheme.getInstance().getPalette().textDisabledInverse);
            }
        });

        // Sets the starting state of the status widgets before the dialog is shown.
        refreshStatus();

        onColorChanged();
    }

    public void stopPolling() {
        pollTimer.stop();
    }

    /**
     * The host activity forwards its activity results here, and only request code 100 is handled.
     * RESULT_OK hands the picked URI to saveLogo; any other result just hides the spinner.
     */
    public void onPickResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    saveLogo(data.getData());
                } else {
                    progress.hide();
                }
                break;
        }
    }

    @Override
    public void onColorChanged() {
        findViewById(R.id.layout).setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    private void captureLogo() {
        progress.show();

        new Thread(new JsRunnable() {
            @Override
            protected void execute() {
                try {
                    // Copies a logo file through DocRoot, passing false. It is decoded at -1 by -1
                    // and shown, and then the custom-logo flag is cleared.
                    File file = DocRoot.getInstance().copyLogo(getContext(), false);
                    Uri uri = Uri.fromFile(file);
                    final Bitmap bitmap = BitmapUtils.decodeBitmap(getContext(), uri, -1, -1);
                    BitmapUtils.setImageBitmap(logoView, bitmap, handler);
                    AppSettings.getInstance().setCustomLogo(getContext(), false);

                    if (RemoteLogger.isAvailable()) {
                        RemoteLogger.verbose("DialogServer",
                                "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " uri=" + uri + " file=" + file + " " + file.length());
                    }
                } catch (IOException e) {
                    RemoteLogger.error("DialogServer", e);
                } finally {
                    // Posted from finally, so the spinner hides after both success and an
                    // IOException.
                    handler.post(new JsRunnable() {
                        @Override
                        protected void execute() {
                            progress.hide();
                        }
                    });
                }
            }
        }).start();
    }

    private void saveLogo(final Uri uri) {
        // A result with no URI goes straight to the error toast without starting a thread.
        if (uri == null) {
            showWriteError();

        } else {
            new Thread(new JsRunnable() {
                @Override
                protected void execute() {
                    try {
                        // Decoded with 480 by 480 as the size arguments. A null bitmap skips the
                        // save and falls through to the error path below.
                        final Bitmap bitmap = BitmapUtils.decodeBitmapChecked(getContext(), uri, 480, 480);
                        if (bitmap != null) {
                            BitmapUtils.setImageBitmap(logoView, bitmap, handler);
                            File file = DocRoot.getDocFile(getContext(), "/logo.png");
                            BitmapUtils.saveBitmap(file, bitmap);
                            AppSettings.getInstance().setCustomLogo(getContext(), true);

                            if (RemoteLogger.isAvailable()) {
                                RemoteLogger.verbose("DialogServer",
                                        "bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " uri=" + uri + " file=" + file + " " + file.length());
                            }
                            // The event name comes from the MIME type with slashes replaced:
                            // "image/png" gives "logo_image_png".
                            AnalyticsTracker.getInstance().trackEvent("settings", "logo_" + MimeTypes.queryMimeType(getContext(), file).replace("/", "_"), null, null);
                            // Returning here skips the error tracking below, while finally still
                            // hides the spinner.
                            return;
                        }
                    } catch (IOException e) {
                        RemoteLogger.error("DialogServer", e);
                    } finally {
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                progress.hide();
                            }
                        });
                    }
                    // reached when decoding returned nothing or an I/O error occurred
                    AnalyticsTracker.getInstance().trackEvent("settings", "logo_error_" + uri.getScheme() + "_" + uri.getHost(), null, null);
                    // Runs on the worker thread; showWriteError posts the toast through the
                    // handler.
                    showWriteError();
                }
            }).start();
        }
    }

    private void showWriteError() {
        // Posted through the handler because saveLogo calls this from its worker thread.
        handler.post(new JsRunnable() {
            @Override
            protected void execute() {
                Toast toast = Toast.makeText(getContext(), R.string.write_fail_reason_cannot_write, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Three states. With no network address, connect and lock stay usable. While the server runs,
     * both are disabled and the lock shows its locked-in-use icon. When the server is stopped, the
     * lock icon follows whether a password is stored.
     */
    private void refreshStatus() {
        // Every status field below is read from this server object and from SettingsStore.
        LocalHostServer hostServer = MainController.getInstance().getUpdateQueue();
        String networkAddress = hostServer.getNetworkAddress(getContext());

        // With no network address, the address text shows R.string.ip_zero, the port button is
        // enabled, the error icon is hidden and the timer stops.
        if (networkAddress == null) {
            ipText.setText(R.string.ip_zero);
            connectButton.setEnabled(true);
            connectButton.setTextColor(ColorScheme.getInstance().getPalette().textPrimaryInverse);
            connectButton.setText(hostServer.getPort(getContext()));
            errorIcon.setVisibility(View.GONE);
            lockIcon.setEnabled(true);
            if (SettingsStore.getInstance().getPasswordHash(getContext()).isEmpty()) {
                lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
            } else {
                lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
            }
            pollTimer.stop();

        } else {
            ipText.setText(networkAddress);
            // While running, the port and lock controls are both disabled, so neither the port nor
            // the password can be changed.
            if (hostServer.isRunning()) {
                connectButton.setEnabled(false);
                connectButton.setTextColor(ColorScheme.getInstance().getPalette().textDisabledInverse);
                connectButton.setText(hostServer.getPort(getContext()));
                errorIcon.setVisibility(View.GONE);
                lockIcon.setEnabled(false);
                lockIcon.setImageResource(R.drawable.ic_icon_lock_wi);
                pollTimer.stop();

            } else {
                connectButton.setEnabled(true);
                connectButton.setTextColor(ColorScheme.getInstance().getPalette().textPrimaryInverse);
                connectButton.setText(hostServer.getPort(getContext()));
                lockIcon.setEnabled(true);
                // Stopped with an empty password hash: open lock and no error. With a hash and
                // hasFailed true: error icon plus blinking. With a hash and no failure: closed
                // lock and no blinking.
                if (SettingsStore.getInstance().getPasswordHash(getContext()).isEmpty()) {
                    errorIcon.setVisibility(View.GONE);
                    lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
                    pollTimer.stop();
                } else if (hostServer.hasFailed()) {
                    errorIcon.setVisibility(View.VISIBLE);
                    lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
                    pollTimer.start();
                } else {
                    errorIcon.setVisibility(View.GONE);
                    lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
                    pollTimer.stop();
                }
            }
        }
    }
}
