/*
 * A started service that mirrors the cast video in one ongoing notification. Each start either
 * loads a new video (id, icon URL, title) and begins fetching its icon, or only flips the playing
 * flag. Both paths then rebuild the notification from fields kept between starts. The icon arrives
 * later on the main thread and triggers another rebuild. That rebuild is checked against
 * is_destroyed and the current icon URL, so a stale download is dropped. onDestroy cancels the
 * notification.
 */
package com.evdaria.chromecastapps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Shows an ongoing notification of the video being cast while ChromecastManager keeps this service
 * started. Started with yt_id, post_icon_url and post_title it shows that video as playing; started
 * with "command" pause or resume it only switches the state text. Stopping it removes the
 * notification.
 */
public class PlayingChromecastService extends Service {

    // UILApplication.NOTIFICATION_ID is the sum of the package name's characters, far above this.
    private static final int CASTING_NOTIFICATION_ID = 1;

    /**
     * Kept between starts, so a pause or resume command can rebuild the notification for the video
     * set by an earlier start.
     */
    private String yt_id, post_icon_url, post_title;
    private boolean is_playing = true;
    /**
     * Null until the download finishes; meanwhile the notification shows without a large icon.
     */
    private Bitmap large_icon;
    /**
     * Set in onDestroy and read by the icon callback, which may run after the service has stopped.
     */
    private boolean is_destroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent.getStringExtra("command");
        if (command != null) {
            // Any command other than "resume", including "pause", marks the video paused.
            is_playing = command.equals("resume");
        } else {
            yt_id = intent.getStringExtra("yt_id");
            post_icon_url = intent.getStringExtra("post_icon_url");
            post_title = intent.getStringExtra("post_title");
            is_playing = true;
            // Clearing the old bitmap keeps the previous video's picture off the new notification
            // until its own arrives.
            large_icon = null;
            loadLargeIcon(this, post_icon_url);
        }

        // A pause or resume before any video was given leaves nothing to show.
        if (post_title == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        showNotification();
        // Not restarted by the system: only ChromecastManager knows what is casting.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        is_destroyed = true;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CASTING_NOTIFICATION_ID);
        super.onDestroy();
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creating a channel that already exists is allowed, so this runs on every update.
        String CHANNEL_ID = getPackageName() + "_casting_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: the notification is updated often and must not make a sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.casting_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        // Tapping the notification opens the player for the same video.
        Intent player_intent = new Intent(this, FullScreenPlayerActionBarActivity.class);
        player_intent.putExtra("yt_id", yt_id);
        player_intent.putExtra("post_icon_url", post_icon_url);
        player_intent.putExtra("post_title", post_title);
        player_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code 0, so a tap always opens the current video. FLAG_IMMUTABLE keeps other apps
        // from changing those extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, player_intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce lets later updates under the same id, such as a pause or the icon
        // arriving, replace the notification silently. setOngoing keeps the user from swiping it
        // away while the service runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cast_connected_white_24dp)
                .setLargeIcon(large_icon)
                .setContentTitle(post_title)
                .setContentText(getString(is_playing ? R.string.casting_playing : R.string.casting_paused))
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true);

        // Reusing CASTING_NOTIFICATION_ID updates the one notification instead of adding another.
        notificationManager.notify(CASTING_NOTIFICATION_ID, builder.build());
    }

    /**
     * Downloads the icon on a worker thread and shows it once loaded, unless the service was
     * stopped or another video started meanwhile.
     */
    private static void loadLargeIcon(PlayingChromecastService service, final String icon_url) {
        // The worker thread holds only a weak reference, so a pending download does not keep a
        // stopped service alive.
        final WeakReference<PlayingChromecastService> serviceRef = new WeakReference<>(service);
        final Context app_context = service.getApplicationContext();
        final Handler main_handler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = Util.getBitmapFromURL(app_context, icon_url, R.drawable.ic_family_webp);
                // Fields are read and written only on the main thread, where onStartCommand and
                // onDestroy also run, so no locking is needed.
                main_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PlayingChromecastService service = serviceRef.get();
                        // Example: video A starts, then video B starts before A's icon arrives.
                        // A's URL no longer matches post_icon_url, so A's bitmap is dropped.
                        if (service == null || service.is_destroyed || !TextUtils.equals(icon_url, service.post_icon_url)) {
                            return;
                        }
                        service.large_icon = bitmap;
                        if (service.post_title != null) service.showNotification();
                    }
                });
            }
        }).start();
    }

}
