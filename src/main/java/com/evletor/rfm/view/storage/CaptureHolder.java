/*
 * Sets up the capture button of a storage view so the user can record a video, an audio clip or a
 * photo with an outside app, then hands the result to a capture dialog. The constructor picks one
 * action from the side menu's current section. It shows the button only when the menu is at its
 * default and the device has the needed hardware, and hides it otherwise. A click launches the
 * capture with request code 1001, 1002 or 1003 and starts the host's external-launch guard, and
 * onActivityResult maps the same codes back to a media type. The captured Uri survives recreation
 * through saveState and the Bundle read in the constructor, both under the key "captured_uri".
 */
package com.evletor.rfm.view.storage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evletor.media.MediaCapture;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.CaptureDialog;
import com.evletor.rfm.view.dialog.WarningDialog;

public class CaptureHolder {

    private final Context context;
    private final HostActivity owner;
    /**
     * Set by the video and image click handlers from the capture call's return value; the audio
     * handler never assigns it, so for audio it keeps whatever it last held.
     */
    private Uri capturedUri;

    CaptureHolder(Context context, View parent, ItemListener iItemListener,
                          HostActivity owner, Bundle state) {
        // Restoring here means a result that arrives after the activity is recreated can still
        // pass the saved Uri to the capture dialog.
        if(null != state) {
            capturedUri = state.getParcelable("captured_uri");
        }

        this.context = context;
        this.owner = owner;

        ImageView clickView = (ImageView) parent.findViewById(R.id.imagePathCapture);

        // A case that wires its listener returns at once; a case whose condition fails, or a
        // section not listed here, reaches the line below that hides the button.
        switch (SideMenu.getInstance().getSection()) {
            case VIDEO:
                if(SideMenu.getInstance().isAtDefault()
                        && MediaCapture.hasCamera(context))
                {
                    clickView.setVisibility(View.VISIBLE);
                    clickView.setImageResource(R.drawable.ic_option_videocam_i);
                    clickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            capturedUri = MediaCapture.captureVideo(
                                    context, 1001, iItemListener);
                            // A null Uri means the capture could not be launched, so the guard is
                            // not started and the warning is shown instead.
                            if(null != capturedUri){
                                owner.getExternalLaunchGuard().start();
                            }else{
                                showNoAppDialog();
                            }
                        }
                    });
                    return;
                }
                break;
            case AUDIO:
                if(SideMenu.getInstance().isAtDefault()
                        && MediaCapture.hasAudioRecorder(context))
                {
                    clickView.setVisibility(View.VISIBLE);
                    clickView.setImageResource(R.drawable.ic_option_mic_i);
                    clickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Audio capture reports success as a boolean rather than a Uri, so
                            // capturedUri is left untouched on this path.
                            if(MediaCapture.recordAudio(
                                    context, 1002, iItemListener))
                            {
                                owner.getExternalLaunchGuard().start();
                            }else{
                                showNoAppDialog();
                            }
                        }
                    });
                    return;
                }
                break;
            case IMAGE:
                if(SideMenu.getInstance().isAtDefault()
                        && MediaCapture.hasCamera(context))
                {
                    clickView.setVisibility(View.VISIBLE);
                    clickView.setImageResource(R.drawable.ic_option_camera_i);
                    clickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            capturedUri = MediaCapture.captureImage(
                                    context, 1003, iItemListener);
                            if(null != capturedUri){
                                owner.getExternalLaunchGuard().start();
                            }else{
                                showNoAppDialog();
                            }
                        }
                    });
                    return;
                }
                break;
        }
        // operation not applicable
        clickView.setVisibility(View.GONE);
    }

    void saveState(Bundle outState){
        // Nothing is written when there is no Uri, and the constructor then leaves the field null
        // because the key is absent.
        if(null != capturedUri){
            outState.putParcelable("captured_uri", capturedUri);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed results are ignored. The codes must match those passed by the click
        // handlers; for example, an image capture sent with 1003 that returns RESULT_OK opens the
        // dialog with type "image", and any other code does nothing.
        if(Activity.RESULT_OK == resultCode){
            switch (requestCode) {
                case 1001: {
                    openWithApp("video",data);
                } break;
                case 1002: {
                    openWithApp("audio",data);
                } break;
                case 1003: {
                    openWithApp("image",data);
                } break;
            }
        }
    }

    private void openWithApp(String type, Intent launcher) {
        CaptureDialog dialog = new CaptureDialog(context);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // Passes the result Intent together with the stored Uri, which for audio is whatever the
        // field held before, possibly null.
        dialog.handleCapture(type, launcher,capturedUri,owner);
    }

    private void showNoAppDialog() {
        // Clearing the Uri keeps a failed launch from leaving a stale value for saveState or a
        // later result.
        capturedUri = null;
        WarningDialog dialog = new WarningDialog(context);
        dialog.show(LocaleManager.getInstance().getString(R.string.no_app), R.drawable.ic_icon_no_app, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }
}
