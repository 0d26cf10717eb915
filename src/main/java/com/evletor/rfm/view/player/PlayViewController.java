/*
 * Binds one item's player screen to a PlayControl and a PlaybackHost. The constructor wires the
 * play circle, thumbnail, spinner and time label, then builds the PlayControl, whose state
 * callbacks switch these views between the idle, loading and playing looks. Playback starts at
 * once when there is no SurfaceView and autoPlay is set; otherwise it waits for the surface to be
 * created. The surface holder is the state shared by these callbacks: the surface callbacks set
 * and clear it, and it is passed to the host for display and video sizing. Configuration changes
 * and URI intents are forwarded to the controller.
 */
package com.evletor.rfm.view.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.animation.LoadingSpinner;
import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.PlaybackMediaPlayer;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;
import com.evletor.util.TimeUtil;

public class PlayViewController {

    private final String tag = "PlayView@" + Integer.toHexString(hashCode());

    private final PlayControl.PlaybackHost callback;

    private final PlayControl controller;

    private final View rootView;

    private final Item mediaItem;

    /**
     * Bound to the looper of the thread that builds this object; used to delay resizing after
     * rotation.
     */
    private final Handler handler = new Handler();

    /**
     * Null until the surface is created, null again after it is destroyed, and always null when
     * the layout has no SurfaceView.
     */
    private SurfaceHolder surfaceHolder;

    private final LoadingSpinner progressIndicator;

    private final TextView playTimeText;

    public PlayViewController(final Context context, final View rootView, final Item item,
                              View.OnClickListener clickListener, final PlayControl.PlaybackHost host,
                              PlayControl.BookmarkListener bookmarkListener,
                              final JsHandler scheduler, boolean miniPlayer, final boolean autoPlay,
                              int displayWidth) {

        this.callback = host;
        this.rootView = rootView;
        this.mediaItem = item;

        final ImageView playCircle = (ImageView) rootView.findViewById(R.id.imagePlayCircle);
        playCircle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener reads the controller field when clicked, so it can refer to it here
                // before the field is assigned below.
                host.setSource(item, true);
                controller.createIfNeeded(true);
            }
        });

        final ImageView background = (ImageView) rootView.findViewById(R.id.imageBackground);
        Item.loadThumbs(context, background, item, 0, 0, new Handler(), scheduler, scheduler, null, null);

        progressIndicator = new LoadingSpinner(rootView.findViewById(R.id.jsLayoutProgress), true);
        progressIndicator.setClickListener(clickListener);
        rootView.setOnClickListener(clickListener);

        playTimeText = (TextView) rootView.findViewById(R.id.textPlayTime);

        final boolean isVideo = host.isVideo();
        updateTimeDisplay(context, item, isVideo);

        View controllerView = rootView.findViewById(R.id.layoutController);
        if (miniPlayer) {
            controllerView.findViewById(R.id.controllerFooter).setVisibility(View.GONE);
        }
        controller = new PlayControl(context, controllerView,
                item, host, miniPlayer, bookmarkListener, new PlayControl.PlayStateListener() {

            @Override
            public void onError() {
                // On error the view returns to the idle look: spinner hidden, play circle shown.
                progressIndicator.hide();
                playCircle.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCreated() {
                hideTimeText();
                playCircle.setVisibility(View.GONE);
                progressIndicator.setImage(R.drawable.js_progress);
                // surfaceHolder is null when the layout has no surface or the surface is not yet
                // created.
                host.setDisplay(item, surfaceHolder);
            }

            @Override
            public void onPrepared() {
                progressIndicator.hide();
                host.updateVideoSize(item, surfaceHolder, rootView);
                // Without a surface there is no video to cover the thumbnail, so it stays visible.
                if (surfaceHolder != null) {
                    background.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlaying() {
            }

            @Override
            public void onStopped() {
                progressIndicator.hide();
                playCircle.setVisibility(View.VISIBLE);
                // Re-reads isVideo and the bookmark so the label reflects their values at stop
                // time.
                updateTimeDisplay(context, item, host.isVideo());
            }

            @Override
            public void onPaused() {
            }
        });

        controller.updateGhostVisibility(displayWidth);

        SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.surface);
        // Without a SurfaceView there is nothing to wait for, so autoPlay starts playback at once.
        if (surfaceView == null) {
            if (autoPlay) {
                host.setSource(item, true);
                controller.createIfNeeded(true);
            }
        } else {
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    if (RemoteLogger.isAvailable())
                        RemoteLogger.verbose(tag, "surfaceCreated: " + holder);
                    surfaceHolder = holder;
                    // If the item is already current, the player only needs to exist; a different
                    // item is switched to only when autoPlay is set.
                    if (host.isCurrent(item)) {
                        controller.createIfNeeded(true);
                    } else if (autoPlay) {
                        host.setSource(item, true);
                        controller.createIfNeeded(true);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (RemoteLogger.isAvailable())
                        RemoteLogger.verbose(tag, "surfaceChanged: " + holder
                                + " " + format + " " + width + "x" + height
                                + " layout=" + rootView.getWidth() + "x" + rootView.getHeight());
                    host.updateVideoSize(item, surfaceHolder, rootView);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (RemoteLogger.isAvailable())
                        RemoteLogger.verbose(tag, "surfaceDestroyed: " + holder);
                    // Cleared before the display is detached, so later callbacks and the rotation
                    // task see no surface.
                    surfaceHolder = null;
                    host.setDisplay(item, null);
                }
            });
        }
    }

    public PlayControl getController() {
        return controller;
    }

    public PlayControl.PlaybackHost getCallback() {
        return callback;
    }

    /**
     * On configuration changed.
     */
    public void onConfigurationChanged(final Configuration config) {
        controller.updateGhostVisibility(config.screenWidthDp);
        // re-set view size after layout changed
        if (surfaceHolder != null) {
            // Only landscape and portrait trigger a resize; any other orientation value is
            // ignored.
            switch (config.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                case Configuration.ORIENTATION_PORTRAIT: {
                    JsRunnable action = new JsRunnable() {

                        @Override
                        protected void execute() {
                            if (RemoteLogger.isAvailable())
                                RemoteLogger.verbose(tag, "setOrientation: " + config.orientation
                                        + " layout=" + rootView.getWidth() + "x" + rootView.getHeight());
                            callback.updateVideoSize(mediaItem, surfaceHolder, rootView);
                        }
                    };
                    // The task reads surfaceHolder when it runs, so if the surface is destroyed
                    // within the 100 ms the host gets null.
                    handler.postDelayed(action, 100);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public void playFromIntent(Intent intent) {
        Uri uri = intent.getParcelableExtra("uri");
        // The state is read from the same intent as the uri, and both go to the controller
        // unchanged.
        PlaybackMediaPlayer.PlayerState state = PlaybackMediaPlayer.PlayerState.fromIntent(intent);
        controller.onUriEvent(uri, state);
    }

    /**
     * Bookmarks are looked up only for video; otherwise only the duration is shown. The label is
     * made visible only when the item is not current, and this method never hides it; onCreated
     * hides it through hideTimeText.
     */
    private void updateTimeDisplay(final Context context, final Item item, final boolean isVideo) {
        // Nothing is shown for a duration of 0 or less.
        if (0 < item.getDuration()) {
            String durationString = TimeUtil.formatDuration(item.getDuration());
            long bookmark = isVideo ? StorageManager.getInstance().getBookmark(context,
                    item.getMediaType(), item.getMediaId()) : 0;
            String text = durationString;
            if (0 < bookmark) {
                // With a stored value the text reads "<bookmark> / <duration>", both passed
                // through formatDuration.
                text = TimeUtil.formatDuration(bookmark) + " / " + durationString;
            }
            playTimeText.setText(text);
            if (!callback.isCurrent(item)) {
                playTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideTimeText() {
        playTimeText.setVisibility(View.GONE);
    }
}
