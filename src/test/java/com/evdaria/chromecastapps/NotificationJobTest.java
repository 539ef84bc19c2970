/*
 * Runs the scheduled background job that reads the feed and posts a notification for the newest
 * post not yet handled. Tests first inspect the alarm registered when the app starts. runJob then
 * replays that alarm's saved service intent and waits for the service to stop itself. Each test
 * starts the local server with a returning user, and whether a post was handled is read from its
 * stored checked flag.
 */
package com.evdaria.chromecastapps;

import static com.evdaria.chromecastapps.AppDriver.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    static final String NEWEST = "http://localhost:8765/lumocast-photos/";

    @Before
    public void setUp() {
        AppDriver.startServer();
        AppDriver.returningUser();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class));
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /** Runs the job as its alarm would and waits until it finishes (the service stops itself). */
    static void runJob() {
        // Takes the first alarm's intent, the same one the hourly schedule fires.
        Intent intent = shadowOf(alarms().get(0).operation).getSavedIntent();
        ServiceController<MyJobService> c = Robolectric.buildService(MyJobService.class, intent).create().startCommand(0, 1);
        AppDriver.waitUntil(() -> shadowOf(c.get()).isStoppedBySelf());
    }

    static boolean checked() {
        return app().getArticlesByLink(NEWEST).get(0).checked;
    }

    @Test
    public void scheduledJobNotifiesNewestPostOnce() throws Exception {
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(MyJobService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Before the job runs, the newest post is not stored, while older posts are already
        // checked.
        assertTrue(app().getArticlesByLink(NEWEST).isEmpty());
        assertTrue(app().getArticlesByLink("http://localhost:8765/living-room-concerts/").get(0).checked);

        runJob();
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Lumocast Photos", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lumocast Photos: your holiday pictures on the TV", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        assertTrue(checked());
        assertEquals(1, alarms().size());

        app().getSystemService(NotificationManager.class).cancelAll();
        // The post is now checked, so a second run posts nothing.
        runJob();
        assertEquals(0, notifications().size());

        // Tapping the notification opens OnboardingActivity with push_notification as its source
        // extra.
        n.contentIntent.send();
        Intent open = AppDriver.nextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("push_notification", open.getStringExtra("source"));
    }

    @Test
    public void notificationsOffStillMarksChecked() {
        // With notifications off, the job posts nothing but still marks the newest post checked.
        AsyncPreferences.getInstance(app()).putBoolean("notifications", false);
        runJob();
        assertEquals(0, notifications().size());
        assertTrue(checked());
    }

    @Test
    public void failedSyncAsksReschedule() {
        AppDriver.server.fail("/feed/");
        runJob();
        assertEquals(0, notifications().size());
        // A failed feed fetch adds a second alarm beside the hourly one.
        assertEquals(2, alarms().size());
    }
}
