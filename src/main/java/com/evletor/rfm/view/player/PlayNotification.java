/*
 * Shows and updates the playback notification for an audio or video item from a caller-filled
 * NotificationInfo. It picks the notification id, icons and an active or inactive look from the
 * player state. updateNotification maps state and media type to one showNotification call. That
 * call builds a compact view and, when expanded, a big view through buildViews, and wires each
 * button to a broadcast PendingIntent. The playing id hands the service to NotificationHelper and
 * clears the stopped notification. The stopped id takes the service out of the foreground.
 */
package com.evletor.rfm.view.player;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.media.PlaybackMediaPlayer.PlayerState;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.ColorScheme.ColorPalette;
import com.evletor.util.DeviceUtil;
import com.evletor.util.NotificationHelper;

public class PlayNotification {
    private final String logTag;
    private final Context context;
    /**
     * May be null; each use checks it, so the class also works from a plain context.
     */
    private final Service service;

    public PlayNotification(final Context context, final Service service) {
        this.logTag = "PlayNotification@" + Integer.toHexString(hashCode());
        this.context = context;
        this.service = service;
    }

    /**
     * Removes the notification with this id and, inside a service, leaves the foreground and
     * removes the foreground notification as well.
     */
    public void cancel(final int id) {
        NotificationHelper.cancelNotification(context, id);
        if (service != null) {
            service.stopForeground(true);
        }
    }

    public void updateNotification(final NotificationInfo notificationInfo) {
        // A null state shows the stopped id but in the active look with live buttons. Media types
        // other than audio or video produce no notification in any state.
        if (notificationInfo.state == null) {
            switch (MimeTypes.getMediaType(notificationInfo.mime)) {
                case "audio":
                    showNotification(notificationInfo, R.drawable.ic_noti_audio, R.drawable.ic_icon_audio_w,
                            notificationInfo.idStopped, true);
                    break;

                case "video":
                    showNotification(notificationInfo, R.drawable.ic_noti_video, R.drawable.ic_icon_video_w,
                            notificationInfo.idStopped, true);
                    break;
            }

        } else {
            // States not listed here leave the notification as it is.
            switch (notificationInfo.state) {
                case CREATED:
                case PLAYING:
                    switch (MimeTypes.getMediaType(notificationInfo.mime)) {
                        case "audio":
                            showNotification(notificationInfo, R.drawable.ic_noti_audio, R.drawable.ic_icon_audio_w,
                                    notificationInfo.idPlaying, true);
                            break;

                        case "video":
                            showNotification(notificationInfo, R.drawable.ic_noti_video, R.drawable.ic_icon_video_w,
                                    notificationInfo.idPlaying, true);
                            break;
                    }
                    break;

                // Error, stopped and paused share one inactive look with the paused icon; only the
                // large image fallback differs by media type.
                case ERROR:
                case STOPPED:
                case PAUSED:
                    switch (MimeTypes.getMediaType(notificationInfo.mime)) {
                        case "audio":
                            showNotification(notificationInfo, R.drawable.ic_noti_paused, R.drawable.ic_icon_audio_w,
                                    notificationInfo.idStopped, false);
                            break;

                        case "video":
                            showNotification(notificationInfo, R.drawable.ic_noti_paused, R.drawable.ic_icon_video_w,
                                    notificationInfo.idStopped, false);
                            break;
                    }
                    break;
            }
        }
    }

    private void showNotification(
            final NotificationInfo info,
            final int icon,
            final int imageIcon,
            final int id,
            final boolean active) {

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(logTag, "update " + active + " " + info);
        }

        // The compact view is always built; the big view only when expanded is set and the
        // platform is Jelly Bean or later.
        final RemoteViews remoteViews = buildViews(info, R.layout.play_notification, imageIcon, active);

        RemoteViews bigView = null;
        if (info.expanded && DeviceUtil.isJellyBeanOrLater()) {
            bigView = buildViews(info, R.layout.play_notification_big, imageIcon, active);
            // image5 and image6 take caller-chosen icons. The active look wires them to the stop
            // and right broadcasts. The inactive look hides them with INVISIBLE, so the layout
            // keeps their space.
            bigView.setImageViewResource(R.id.image5, info.leftIconRes);
            bigView.setImageViewResource(R.id.image6, info.rightIconRes);
            if (active) {
                if (info.stopIntent != null) {
                    bigView.setOnClickPendingIntent(R.id.image5, PendingIntent.getBroadcast(
                            context, info.stopRequestCode, info.stopIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    ));
                }
                if (info.rightIntent != null) {
                    bigView.setOnClickPendingIntent(R.id.image6, PendingIntent.getBroadcast(
                            context, info.rightRequestCode, info.rightIntent, PendingIntent.FLAG_UPDATE_CURRENT
                    ));
                }

            } else {
                bigView.setViewVisibility(R.id.image5, View.INVISIBLE);
                bigView.setViewVisibility(R.id.image6, View.INVISIBLE);
            }
        }

        // Only the playing id hands the service on. If idPlaying equals idStopped the stopped
        // branch wins, and an id matching neither leaves the foreground untouched.
        Service service = null;
        if (id == info.idStopped) {
            if (this.service != null) {
                this.service.stopForeground(true);
            }
        } else if (id == info.idPlaying) {
            service = this.service;
            // Clearing the stopped notification keeps both from showing at once when playback
            // resumes.
            NotificationHelper.cancelNotification(context, info.idStopped);
        }

        // Without a contentIntent the notification gets no tap action.
        if (info.contentIntent == null) {
            NotificationHelper.showNotification(context,
                    id, false, active, icon, null, null,
                    info.title, info.artist, remoteViews, bigView, null, service
            );

        } else {
            NotificationHelper.showNotification(context,
                    id, false, active, icon, null, null,
                    info.title, info.artist, remoteViews, bigView,
                    PendingIntent.getActivity(
                            context, info.contentRequestCode, info.contentIntent, PendingIntent.FLAG_UPDATE_CURRENT),
                    service
            );
        }
    }

    /**
     * Fills one RemoteViews layout for either the compact or the big layout, so ids text1 to text4
     * and image1 to image4 are set on both.
     */
    private RemoteViews buildViews(
            final NotificationInfo info,
            final int layoutId,
            final int imageIcon,
            final boolean active) {

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        remoteViews.setTextViewText(R.id.text1, info.title);
        remoteViews.setTextViewText(R.id.text2, info.artist);
        // A null extra or album becomes an empty string, blanking that slot.
        remoteViews.setTextViewText(R.id.text3, info.extra == null ? "" : info.extra);
        remoteViews.setTextViewText(R.id.text4, info.album == null ? "" : info.album);

        if (info.artwork == null) {
            remoteViews.setImageViewResource(R.id.image1, imageIcon);
        } else {
            remoteViews.setImageViewBitmap(R.id.image1, info.artwork);
        }

        // The previous and next buttons are removed with GONE when their intent is missing, so the
        // row closes up.
        if (info.prevIntent == null) {
            remoteViews.setViewVisibility(R.id.image2, View.GONE);
        } else {
            // Each button has its own request code and uses FLAG_UPDATE_CURRENT. PendingIntents
            // with the same request code and an equal intent are one object, and the flag replaces
            // its extras with the newest ones.
            remoteViews.setOnClickPendingIntent(R.id.image2, PendingIntent.getBroadcast(
                    context, info.prevRequestCode, info.prevIntent, PendingIntent.FLAG_UPDATE_CURRENT
            ));
        }

        if (info.nextIntent == null) {
            remoteViews.setViewVisibility(R.id.image4, View.GONE);
        } else {
            remoteViews.setOnClickPendingIntent(R.id.image4, PendingIntent.getBroadcast(
                    context, info.nextRequestCode, info.nextIntent, PendingIntent.FLAG_UPDATE_CURRENT
            ));
        }

        if (active) {
            final ColorPalette palette = ColorScheme.getInstance().getPalette();
            // setInt calls the layout's setBackgroundColor by method name, the RemoteViews way to
            // reach an int setter.
            remoteViews.setInt(R.id.layout, "setBackgroundColor", palette.code);
            remoteViews.setTextColor(R.id.text1, palette.textPrimaryInverse);
            remoteViews.setTextColor(R.id.text2, palette.textPrimaryInverse);
            remoteViews.setTextColor(R.id.text3, palette.textPrimaryInverse);
            remoteViews.setTextColor(R.id.text4, palette.textPrimaryInverse);
            // In the active look the centre button image3 shows the pause icon and fires
            // playIntent. The inactive look shows the play arrow and fires pauseIntent. Both use
            // playRequestCode.
            remoteViews.setImageViewResource(R.id.image3, R.drawable.ic_icon_pause_w);
            if (info.playIntent != null) {
                remoteViews.setOnClickPendingIntent(R.id.image3, PendingIntent.getBroadcast(
                        context, info.playRequestCode, info.playIntent, PendingIntent.FLAG_UPDATE_CURRENT
                ));
            }

        } else {
            final ColorPalette palette = ColorScheme.getInstance().getPalette();
            // The inactive background is the fixed mercury colour rather than the palette, with
            // disabled text colours.
            remoteViews.setInt(R.id.layout, "setBackgroundColor", DeviceUtil.getColor(context, R.color.mercury));
            remoteViews.setTextColor(R.id.text1, palette.textDisabled);
            remoteViews.setTextColor(R.id.text2, palette.textDisabled);
            remoteViews.setTextColor(R.id.text3, palette.textDisabled);
            remoteViews.setTextColor(R.id.text4, palette.textDisabled);
            remoteViews.setImageViewResource(R.id.image3, R.drawable.ic_icon_play_arrow_w);
            if (info.pauseIntent != null) {
                remoteViews.setOnClickPendingIntent(R.id.image3, PendingIntent.getBroadcast(
                        context, info.playRequestCode, info.pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT
                ));
            }
        }

        return remoteViews;
    }

    /**
     * Plain mutable holder filled by the caller; toString lists only state, mime and uri for
     * logging.
     */
    public static class NotificationInfo {
        /**
         * showNotification compares the chosen id with these two to decide foreground handling.
         */
        public int idPlaying;
        public int idStopped;
        /**
         * Null is a case of its own in updateNotification.
         */
        public PlayerState state;
        public String mime;
        public Uri uri;
        public String title;
        public String artist;
        public String extra;
        public String album;
        public Bitmap artwork;
        public boolean expanded;
        /**
         * Request codes keep the PendingIntents apart; playRequestCode serves both playIntent and
         * pauseIntent.
         */
        public int contentRequestCode;
        public Intent contentIntent;
        public int playRequestCode;
        public Intent playIntent;
        public Intent pauseIntent;
        public int prevRequestCode;
        public Intent prevIntent;
        public int nextRequestCode;
        public Intent nextIntent;
        public int stopRequestCode;
        public Intent stopIntent;
        /**
         * Drawable resources shown on image5 and image6 in the big view.
         */
        public int leftIconRes;
        public int rightRequestCode;
        public Intent rightIntent;
        public int rightIconRes;

        @Override
        public String toString() {
            return "Info{"
                    + "state=" + state
                    + ", mime='" + mime + '\''
                    + ", uri=" + uri
                    + '}';
        }
    }
}
