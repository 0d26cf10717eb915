/*
 * Starts system camera and sound-recorder activities from a fragment. For video and images, the
 * capture methods first create a timestamped file in the matching public external directory and
 * turn it into a file Uri. They then build an intent that some installed app resolves and start it
 * for a result. They return the Uri the capturing app was asked to write to, or null or false when
 * no file could be made or no activity handles the intent. The has methods answer the same
 * availability questions without starting anything.
 */
package com.evletor.media;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.evletor.log.RemoteLogger;
import com.evletor.util.DeviceUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class MediaCapture {

    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();

        // Newer platforms report any camera through one feature flag; older ones check the back,
        // front and external camera flags one by one.
        if (DeviceUtil.isJellyBeanMr1OrLater()) {
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        } else {
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                return true;
            }
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                return true;
            }
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasAudioRecorder(Context context) {
        return audioRecordIntent(context) != null;
    }

    /**
     * The English locale keeps the digits in the name ASCII whatever the device locale is.
     */
    public static String timestamp() {return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());}

    public static File createMediaFile(String prefix, String suffix, String dirType) {
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        // Returns null only when the directory is missing and cannot be created.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        if (!dir.exists()) dir = Environment.getExternalStoragePublicDirectory(null);
        File file = new File(dir, prefix + timestamp() + suffix);
        // Two captures in the same second would share a name, so the second one gets a random
        // suffix from 0 to 999, e.g. _417 before the suffix.
        if (file.exists()) {
            file = new File(dir, prefix + timestamp() + "_" + new Random().nextInt(1000) + suffix);
        }
        return file;
    }

    public static File createVideoFile() {
        return createMediaFile("Video_", ".mp4", Environment.DIRECTORY_MOVIES);
    }

    public static File createAudioFile(String ext) {
        // A null or empty extension defaults to 3gpp, e.g. createAudioFile(null) makes
        // Audio_<timestamp>.3gpp in the music directory.
        return createMediaFile("Audio_", "." + (ext == null || ext.isEmpty()? "3gpp" : ext), Environment.DIRECTORY_MUSIC);
    }

    public static File createImageFile() {
        return createMediaFile("Image_", ".jpg", Environment.DIRECTORY_PICTURES);
    }

    public static Intent videoCaptureIntent(Context context, Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // resolveActivity gives null when no installed app handles the action, so callers get
            // null instead of an exception.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
        }
        return null;
    }

    public static Intent audioRecordIntent(Context context) {
        // No output Uri is attached, so the recorder app decides where the sound is saved.
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    public static Intent imageCaptureIntent(Context context, Uri uri) {
        if (uri != null) {
            // existing camera app will save the file on uri
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
        }
        return null;
    }

    public static Uri captureVideo(Context context, int requestCode, Fragment fragment) {
        // The file is only named here; the camera app writes the video to its Uri.
        File file = createVideoFile();
        if (file == null) return null;
        Uri uri = Uri.fromFile(file);
        Intent intent = videoCaptureIntent(context, uri);
        if (intent != null) {
            try {
                // ActivityNotFoundException can still occur after resolving; it is logged, and
                // null is returned as if no app were found.
                fragment.startActivityForResult(intent, requestCode);
                return uri;
            } catch (ActivityNotFoundException e) {
                RemoteLogger.warning("JSMediaCapture", e);
            }
        }
        return null;
    }

    public static boolean recordAudio(Context context, int requestCode, Fragment fragment) {
        Intent intent = audioRecordIntent(context);
        if (intent != null) {
            try {
                // Returns true once the recorder is started; its result arrives later through the
                // fragment for requestCode.
                fragment.startActivityForResult(intent, requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                RemoteLogger.warning("JSMediaCapture", e);
            }
        }
        return false;
    }

    public static Uri captureImage(Context context, int requestCode, Fragment fragment) {
        File file = createImageFile();
        if (file == null) return null;
        Uri uri = Uri.fromFile(file);
        // imageCaptureIntent returns null for a null Uri as well as when no camera app handles the
        // action.
        Intent intent = imageCaptureIntent(context, uri);
        if (intent != null) {
            try {
                fragment.startActivityForResult(intent, requestCode);
                return uri;
            } catch (ActivityNotFoundException e) {
                RemoteLogger.warning("JSMediaCapture", e);
            }
        }
        return null;
    }

}
