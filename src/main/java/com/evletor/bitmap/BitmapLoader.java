package com.evletor.bitmap;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.evletor.log.RemoteLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Decodes bitmaps from a Uri, a file or a resource, sub-sampled to fit a maximum size.
 * A maximum of 0 or less leaves that side unbounded. The options may be null.
 * An instance is a load with a size and a timeout that a wait dialog can be shown for.
 */
public class BitmapLoader {

    private final Context context;
    private final int size;
    private final int timeout;

    public BitmapLoader(Context context, int size, int timeout) {
        this.context = context;
        this.size = size;
        this.timeout = timeout;
    }

    /** Shows the wait dialog: the config's message, the window behind dimmed by its amount.
     * Without a fragment manager (a context that is no Activity) no dialog is shown.
     */
    public void showDialog(FragmentManager manager, ProgressConfig.Builder config) {
        if (manager == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("message", config.message);
        args.putFloat("dimAmount", config.dimAmount);
        WaitDialog dialog = new WaitDialog();
        dialog.setArguments(args);
        dialog.show(manager, "BitmapLoader");
    }

    public static class WaitDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getArguments().getString("message"));
            dialog.getWindow().setDimAmount(getArguments().getFloat("dimAmount"));
            return dialog;
        }
    }

    public static Bitmap decodeUri(Context context, Uri uri, int maxWidth, int maxHeight,
                                   BitmapFactory.Options options) {
        try {
            return decodeUriChecked(context, uri, maxWidth, maxHeight, options);
        } catch (Exception e) {
            RemoteLogger.warning("BitmapLoader", e);
            return null;
        }
    }

    public static Bitmap decodeUriChecked(Context context, Uri uri, int maxWidth, int maxHeight,
                                          BitmapFactory.Options options) throws FileNotFoundException {
        options = boundsOptions(options);
        InputStream stream = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(stream, null, options);
        } finally {
            close(stream);
        }
        setSampleSize(options, maxWidth, maxHeight);
        stream = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            close(stream);
        }
    }

    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight, BitmapFactory.Options options) {
        options = boundsOptions(options);
        BitmapFactory.decodeFile(path, options);
        setSampleSize(options, maxWidth, maxHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeResource(Resources resources, int resourceId, int maxWidth, int maxHeight,
                                        BitmapFactory.Options options) {
        options = boundsOptions(options);
        BitmapFactory.decodeResource(resources, resourceId, options);
        setSampleSize(options, maxWidth, maxHeight);
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

    private static BitmapFactory.Options boundsOptions(BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inJustDecodeBounds = true;
        return options;
    }

    /** Halves the size until both sides fit, e.g. 4000x3000 into 480x480 samples by 8. */
    private static void setSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        int sample = 1;
        while ((0 < maxWidth && maxWidth < options.outWidth / sample)
                || (0 < maxHeight && maxHeight < options.outHeight / sample)) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
    }

    private static void close(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            RemoteLogger.debug("BitmapLoader", e);
        }
    }
}
