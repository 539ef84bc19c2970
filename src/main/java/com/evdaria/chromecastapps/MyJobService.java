/*
 * A scheduled job that syncs a blog feed and posts one notification for the newest post that has
 * not been seen. onStartJob starts BlogPostsSync with a listener. onDataFetched looks at the first
 * article, may notify, then marks the article checked and saves it. onSyncFinished reports back to
 * the dispatcher through jobFinished. generateNotification is public and static, sets up the
 * notification channel and posts a notification that opens OnboardingActivity.
 */
package com.evdaria.chromecastapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.orm.SugarContext;
import com.orm.SugarDbAccess;

import java.lang.ref.WeakReference;
import java.util.List;

public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Do work using params and perform operations
        // on a background thread.  You should perform all
        // of your work in a new thread.  This is important
        // because JobServices are not running in a
        // separate process by default.
        Log.d(TAG, "Performing long running task in scheduled job");

        // The sync callbacks hold only this weak reference, so a pending sync does not keep the
        // service alive; each callback returns early once the reference is cleared.
        final WeakReference<MyJobService> serviceRef = new WeakReference<MyJobService>(this);

        BlogPostsSync blogPostsSync = new BlogPostsSync(((UILApplication) getApplicationContext()), getString(R.string.main_notifications_feed), new BlogPostsSyncListener() {

            @Override
            public void onDataFetched(List<AppArticle> response) {
                super.onDataFetched(response);

                MyJobService myJobService = serviceRef.get();
                if(myJobService==null)
                    return;

                UILApplication uilApplication = (UILApplication) myJobService.getApplication();

                try {
                    // Only the first element is checked. An empty response throws
                    // IndexOutOfBoundsException, which the catch below logs and reports to
                    // Crashlytics.
                    AppArticle lastPost = response.get(0);

                    // The checked flag is saved to the database, so a post triggers at most one
                    // notification. It is set and saved even when notifications are off, so
                    // turning them on later does not show older posts.
                    if (!lastPost.checked) {
                        //Activate notifications & it is not disabled from server:
                        if (AsyncPreferences.getInstance(uilApplication).getBoolean("notifications", true) && UILApplication.ENABLE_PUSH_NOTIFICATIONS.equals("true")) {

                            UATracker.getInstance(uilApplication).trackAction("Notifications", "Show");

                            String notification_title;
                            String notification_text;

                            // With an empty appTitle, the post title becomes the heading and "see
                            // more" the text. Otherwise appTitle is the heading and the post title
                            // is the text, or "see more" if the post title is empty.
                            if (lastPost.appTitle.equals("")) {
                                notification_title = lastPost.title;
                                notification_text = uilApplication.getString(R.string.see_more);
                            } else {
                                notification_title = lastPost.appTitle;
                                if (!lastPost.title.equals(""))
                                    notification_text = lastPost.title;
                                else
                                    notification_text = uilApplication.getString(R.string.see_more);
                            }

                            generateNotification(uilApplication, notification_text, notification_title, lastPost.thumbnail, lastPost.thumbnail);
                        }

                        lastPost.checked = true;
                        //Check if the database is open:
                        if (!SugarDbAccess.getSugarDb().getDB().isOpen()){
                            SugarContext.init(uilApplication);
                        }
                        lastPost.save();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.e("PostsLoader", e.toString());
                }
            }

            @Override
            public void onSyncFinished(boolean success) {
                super.onSyncFinished(success);

                //Callback if the task succesfully finished to reschedule a new one or not (by param)
                MyJobService myJobService = serviceRef.get();
                if(myJobService==null)
                    return;
                // The second argument of jobFinished asks for a reschedule, so a failed sync asks
                // the dispatcher to run the job again.
                myJobService.jobFinished(params, !success);
            }
        });
        // The sync finishes after onStartJob returns; returning true keeps the job active until
        // jobFinished is called in onSyncFinished.
        blogPostsSync.execute();

        // Answers the question: "Is there still work going on?"
        return true;
    }

    public static void generateNotification(Context context, String description, String title, String icon_url_small, String icon_url_large) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent notificationIntent = new Intent(context, OnboardingActivity.class);
        notificationIntent.putExtra("source", UILApplication.PUSH_NOTIFICATION_SOURCE);
        // CLEAR_TOP together with SINGLE_TOP reuses an OnboardingActivity already at the top of
        // its task instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, and each call replaces its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        //Channel:
        String CHANNEL_ID = context.getPackageName() + "_" + UILApplication.NOTIFICATION_CHANNEL_ID_SUFFIX;// The id of the channel.
        CharSequence name = context.getString(R.string.notfications_channel_name);// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel;

        // Notification channels exist only from Android O; on older versions the channel id given
        // to the builder has no effect.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(context.getString(R.string.notfications_channel_description));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
            mChannel.enableVibration(true);

            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setVibrate(new long[]{0, 250, 250, 250})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.drawable.ic_notifications_png)
                .setLargeIcon(Util.getBitmapFromURL(context, icon_url_large, R.drawable.ic_family_webp))
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_open_in_new_png, context.getString(R.string.drawer_open) + " " + context.getString(R.string.app_name), contentIntent)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(Util.getBitmapFromURL(context, icon_url_small, R.drawable.ic_family_webp)).setBigContentTitle(title).setSummaryText(description))
                .setAutoCancel(true);

        Notification notification = builder.build();

        // This is the same auto-cancel flag setAutoCancel sets on the builder above.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The id never changes, so each new notification replaces the one already shown instead of
        // adding another.
        notificationManager.notify(((UILApplication) context).NOTIFICATION_ID, notification);
    }
    /**
     * Returning true asks the dispatcher to reschedule the job when the system stops it early.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // Return true if the job should be rescheduled:
        return true;
    }
}
