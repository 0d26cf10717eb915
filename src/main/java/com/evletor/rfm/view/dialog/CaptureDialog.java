/*
 * Presents the result of an image, video or audio capture. handleCapture picks the URI to use,
 * shows the dialog with an early preview, then hands off by type to processMedia or processAudio,
 * which do the file work on a background thread while a spinner is shown. showFile builds an
 * ItemFile and posts title, subtitle, thumbnail, a click-to-open listener and a storage reload to
 * the handler, then records an analytics event. hideProgress sits in a finally block so the
 * spinner is removed even when processing throws.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.animation.LoadingSpinner;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaCapture;
import com.evletor.media.MediaScanner;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.view.storage.StoragePreview;
import com.evletor.util.FileUtils;
import com.evletor.util.PackageUtils;

import java.io.File;

public class CaptureDialog extends EventDialog {

    private final LoadingSpinner progress;
    /**
     * The identity hash in hex tells log lines of separate dialog instances apart.
     */
    private final String tag = "DialogCapture@" + Integer.toHexString(hashCode());
    /**
     * A Handler built without a Looper argument binds to the thread that constructed the dialog,
     * which is how the worker threads get their view updates back onto it.
     */
    private final Handler handler = new Handler();

    public CaptureDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_capture);

        progress = new LoadingSpinner(findViewById(R.id.jsLayoutProgress));

        onColorChanged();
    }

    @Override
    public void onColorChanged() {
        findViewById(R.id.layout).setBackgroundColor(ColorScheme.getInstance().getPalette().code);

    }

    public void handleCapture(String type, Intent data, Uri fileUri, HostActivity host) {
        // A URI returned in the intent wins over fileUri, which is used only when the intent or
        // its data is null. For example, data carrying URI X gives X, while null data with fileUri
        // F gives F; if both are null the method returns before the dialog is shown.
        Uri captureUri = data == null ? null : data.getData();
        if (RemoteLogger.isAvailable())
            RemoteLogger.verbose(tag, "capture " + data + " " + captureUri);

        Uri targetUri;
        if (captureUri == null) {
            if (RemoteLogger.isAvailable())
                RemoteLogger.verbose(tag, "saved " + fileUri);
            targetUri = fileUri;
        } else {
            targetUri = captureUri;
        }

        if (targetUri == null)
            return;

        // The dialog is shown before processing starts, so the early preview and the spinner are
        // visible while the file work runs.
        super.show();
        showPreview(type, data);

        // Types other than "image", "video" and "audio" get the dialog and preview but no
        // processing.
        switch (type) {
            case "image":
            case "video":
                processMedia(targetUri, host);
                break;

            case "audio":
                processAudio(targetUri, host);
                break;
        }
    }

    private void processMedia(Uri uri, final HostActivity host) {
        // The URI's path is used directly as a file path here, unlike processAudio, which resolves
        // it through MediaScanner.
        final File file = new File(uri.getPath());

        progress.show();
        new Thread(new JsRunnable() {
            @Override
            protected void execute() {
                try {
                    // The item is shown only when refreshFile returns true; otherwise the dialog
                    // keeps its early preview.
                    if (StorageManager.getInstance().refreshFile(getContext(), file))
                        showFile(file, host);
                } finally {
                    hideProgress();
                }
            }
        }).start();

    }

    private void processAudio(Uri uri, final HostActivity host) {
        File source;

        String path = MediaScanner.getPathFromUri(getContext(), uri);
        // With no resolvable path the method returns with no spinner and no item, leaving only the
        // early preview.
        if (path == null)
            return;

        source = new File(path);
        // Recordings whose parent folder is not the external storage root are shown where they
        // are, on the calling thread, without renaming.
        if (!FileUtils.externalStorageDir.equals(source.getParentFile())) {
            showFile(source, host);
            return;
        }

        progress.show();
        final File file = source;
        new Thread(new JsRunnable() {
            @Override
            protected void execute() {
                try {
                    File target = MediaCapture.createAudioFile(FileUtils.getExtension(file));
                    // The recording is moved to a new file from MediaCapture.createAudioFile with
                    // the same extension; if the rename fails, or refreshing the moved file fails,
                    // the original File is shown instead.
                    if (!file.renameTo(target) || !StorageManager.getInstance().refreshFile(getContext(), target))
                        showFile(file, host);
                    else
                        showFile(target, host);

                } finally {
                    hideProgress();
                }
            }
        }).start();
    }


    private void showFile(File file, final HostActivity host) {
        final ItemFile item = new ItemFile(getContext(), file, false, true);

        // Thumbnail loading runs on the calling thread, which is a worker thread on both paths
        // that show the spinner.
        ItemFile.loadThumbnail(getContext(), item, null);

        if (RemoteLogger.isAvailable())
            RemoteLogger.verbose(tag, "set " + item);


        handler.post(new JsRunnable() {
            @Override
            protected void execute() {
                setSubtitle(item.getDisplayName());
                // The title gets item.iconPath and the subtitle the display name; both setters
                // skip null.
                setTitle(item.iconPath);
                setPreviewBitmap(item.thumbnail);

                setOpenListener(item, host);

                // Runs on the handler's thread right after the new item's views are set.
                host.reloadStorage();
            }
        });

        // Sent from the calling thread, not through the handler, right after the view updates are
        // queued.
        AnalyticsTracker.getInstance().trackEvent(
                "capture",
                "type_" + item.typeName,
                null,
                null);
    }

    private void hideProgress() {
        handler.post(new JsRunnable() {
            @Override
            protected void execute() {
                progress.hide();
            }
        });
    }


    private void showPreview(String type, Intent data) {
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // The "data" extra is read as a Bitmap; when present it becomes the preview and
                // the type icon is skipped.
                Bitmap bitmap = (Bitmap) extras.get("data");
                if (bitmap != null) {
                    setPreviewBitmap(bitmap);
                    return;
                }
            }
        }

        switch (type) {
            case "image":
                setIconResource(R.drawable.ic_icon_image);
                break;

            case "video":
                setIconResource(R.drawable.ic_icon_video);
                break;

            case "audio":
                setIconResource(R.drawable.ic_icon_audio);
                break;
        }
    }

    private void setSubtitle(String text) {
        if (text != null) {
            TextView text2 = (TextView) findViewById(R.id.text2);
            text2.setText(text);
        }
    }

    private void setTitle(String text) {
        if (text != null) {
            TextView text1 = (TextView) findViewById(R.id.text1);
            text1.setText(text);
        }
    }

    private void setIconResource(int resource) {
        if (resource != 0) {
            ImageView image1 = (ImageView) findViewById(R.id.image1);
            image1.setImageResource(resource);
        }
    }

    private void setPreviewBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ImageView image1 = (ImageView) findViewById(R.id.image1);
            image1.setImageBitmap(bitmap);
        }
    }

    /**
     * The launch guard starts before the viewer starts. It is cancelled only if no app
     * accepted the intent, after the no-app dialog is shown.
     */
    private void setOpenListener(final Item item, final HostActivity host) {
        // A click opens the captured item in an external viewer picked by the system from its URI
        // and MIME type.
        findViewById(R.id.image1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getExternalLaunchGuard().start();

                if (!PackageUtils.startIntentSafely(getContext(), new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(item.uri, item.getMimeType())
                        .putExtra("extra_rfm", true))) {
                    StoragePreview.showNoAppDialog(getContext());
                    host.getExternalLaunchGuard().cancel();
                }
            }
        });
    }
}
