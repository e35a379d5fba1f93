/*
 * Shows one download as a low-importance notification. The constructor ensures the channel exists
 * and prepares a builder titled with the file name. downloadProgress posts an ongoing progress
 * bar, and done or failed repost under the same id as a dismissible final text with no bar. Each
 * instance takes its own id from a static counter, so downloads running together get separate
 * notifications.
 */
package com.selrirex.browserdownloader.BDVideoDownloader;

import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selrirex.browserdownloader.R;

/** The progress notification of one video download, ending as done or failed. */
public class VideoDownloaderNotification {
    private static final String CHANNEL_ID = "video_download";
    private static int nextId = 1;

    private final Context context;
    private final int id = nextId++;
    private final NotificationCompat.Builder builder;

    public VideoDownloaderNotification(Context context, String title) {
        this.context = context;
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(R.string.video_download_channel)).build());
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_video_download)
                .setContentTitle(title)
                .setOnlyAlertOnce(true);
    }

    public void downloadProgress(int max, int progress) {
        // Ongoing while in progress, so it cannot be swiped away mid-download; setOnlyAlertOnce
        // keeps repeated posts silent.
        builder.setOngoing(true).setProgress(max, progress, false)
                .setContentText(context.getString(R.string.video_downloading));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public void done() {
        finish(R.string.video_download_done);
    }

    public void failed() {
        finish(R.string.video_download_failed);
    }

    private void finish(int textId) {
        // A max of 0 removes the progress bar, and reposting under the same id replaces the
        // progress notification.
        builder.setOngoing(false).setProgress(0, 0, false).setContentText(context.getString(textId));
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
