/*
 * Robolectric tests of casting, in which a session from the shared CastContext exchanges text
 * messages on the app's namespace. Statuses arrive as STATE|position|duration|videoId, and
 * commands go out as PAUSE, SEEK|n, PLAY|id|position and so on. The tests cover the mini
 * controller on the posts screen, the playing service's notification, the full-screen player's
 * switch between local and cast playback, ChromecastManager's listeners, and running without
 * Google Play services. Each test starts from a returning user so that video titles come from the
 * downloaded database. The service field follows the service's life across notificationText and
 * serviceStopped.
 */
package com.evdaria.chromecastapps;

import static com.evdaria.chromecastapps.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    /**
     * The title that the stored post holds for this video id; the tests expect it wherever the
     * video is named.
     */
    static final String CONCERT = "Don't miss the living room concert series on your TV", CONCERT_ID = "Lr8cQ2vNt4E";
    /**
     * The custom message namespace, urn:x-cast: followed by the package name, set in setUp.
     */
    String ns;
    SessionManager sessions;
    /**
     * Built from the first started-service intent and cleared when the service stops.
     */
    PlayingChromecastService service;

    @BeforeClass
    public static void server() {
        startServer();
    }

    @AfterClass
    public static void noServer() {
        stopServer();
    }

    @Before
    public void setUp() {
        returningUser();
        ns = "urn:x-cast:" + app().getPackageName();
        sessions = CastContext.getSharedInstance(app()).getSessionManager();
    }

    @After
    public void tearDown() throws Exception {
        resetAds();
    }

    static void tap(Activity a, int id) {
        // performClick returns true only when a click listener ran, so the assert also proves a
        // handler is set. The click runs even on a view that is GONE.
        assertTrue(a.findViewById(id).performClick());
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Runs the service intents the app started, as the system would. */
    String notificationText() {
        // Delivers each queued start intent, with start id 1, to one service instance built from
        // the first intent, then reads notification 1. Returns null when that notification is not
        // posted, otherwise "title: text".
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            assertEquals(PlayingChromecastService.class.getName(), i.getComponent().getClassName());
            if (service == null) service = Robolectric.buildService(PlayingChromecastService.class, i).create().get();
            service.onStartCommand(i, 0, 1);
        }
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    boolean serviceStopped() {
        // Consumes one stop record and destroys the held service as the system would; returns
        // false when nothing was stopped.
        Intent i = shadowOf(app()).getNextStoppedService();
        if (i == null) return false;
        if (service != null) service.onDestroy();
        service = null;
        return true;
    }

    @Test
    public void sessionAndReceiverDriveMiniControllerServiceAndPlayer() {
        ScreenPosts posts = launch(ScreenPosts.class, null);
        Toolbar bar = posts.findViewById(R.id.my_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.media_route_menu_item).getActionView() instanceof MediaRouteButton);
        assertEquals(View.GONE, visibility(posts, R.id.minicontroller__layout));

        CastSession session = sessions.startSession();
        // no player data set: the title comes from the stored post
        session.receive(ns, "PLAYING|30|200|" + CONCERT_ID);
        assertEquals(View.VISIBLE, visibility(posts, R.id.minicontroller__layout));
        assertEquals(CONCERT, text(posts, R.id.minicontroller_title));
        // While content plays, pause is offered and resume is hidden; a PAUSED status swaps them.
        assertEquals(View.VISIBLE, visibility(posts, R.id.minicontroller_pause));
        assertEquals(View.GONE, visibility(posts, R.id.minicontroller_resume));
        assertEquals(CONCERT + ": Playing on your TV", notificationText());

        session.receive(ns, "PAUSED|40|200|" + CONCERT_ID);
        assertEquals(View.GONE, visibility(posts, R.id.minicontroller_pause));
        assertEquals(View.VISIBLE, visibility(posts, R.id.minicontroller_resume));
        // Tapping pause works even though the button is hidden now. The notification follows the
        // tapped command, not a status from the receiver.
        tap(posts, R.id.minicontroller_pause);
        assertEquals(CONCERT + ": Paused on your TV", notificationText());
        tap(posts, R.id.minicontroller_resume);
        assertEquals(CONCERT + ": Playing on your TV", notificationText());
        tap(posts, R.id.minicontroller_back_30s);
        // Each tap sends one message; BACK carries the 30 seconds to go back.
        assertEquals(Arrays.asList("PAUSE", "RESUME", "BACK|30"), session.getSentMessages());

        // ENDED hides the mini controller, stops the service and removes notification 1.
        session.receive(ns, "ENDED");
        assertEquals(View.GONE, visibility(posts, R.id.minicontroller__layout));
        assertTrue(serviceStopped());
        assertNull(notificationText());

        session.receive(ns, "PLAYING|50|200|" + CONCERT_ID);
        // Tapping the title opens the full-screen player for the video that is now playing on the
        // device.
        tap(posts, R.id.minicontroller_title);
        FullScreenPlayerActionBarActivity player = follow(FullScreenPlayerActionBarActivity.class);
        // same video as on the device: keeps playing, no new PLAY
        assertEquals(View.VISIBLE, visibility(player, R.id.controls));
        assertEquals(CONCERT, text(player, R.id.video_title));
        assertFalse(session.getSentMessages().stream().anyMatch(m -> m.startsWith("PLAY")));

        sessions.endSession();
        // Ending the session sends STOP as its last message, stops the service and returns the
        // player to landscape local mode.
        assertEquals("STOP", session.getSentMessages().get(session.getSentMessages().size() - 1));
        assertTrue(serviceStopped());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(View.GONE, visibility(player, R.id.controls));
    }

    @Test
    public void fullScreenPlayerPlaysLocallyOrCastsAndSwitches() {
        // The link points at the local blog server's post for the concert video.
        ScreenFullPost post = launch(ScreenFullPost.class, new Intent().putExtra("link", "http://localhost:8765/living-room-concerts/"));
        Toolbar bar = post.findViewById(R.id.full_post_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.full_post_media_route_menu_item).getActionView() instanceof MediaRouteButton);
        tap(post, R.id.play_cardview);
        FullScreenPlayerActionBarActivity player = follow(FullScreenPlayerActionBarActivity.class);
        // not connected: the YouTube player plays it, full screen in landscape
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(View.GONE, visibility(player, R.id.controls));
        assertFalse(player.getSupportActionBar().isShowing());

        // casting goes on from the local position, past the seek bar's first max of 100
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        CastSession session = sessions.startSession();
        assertEquals(Arrays.asList("PLAY|" + CONCERT_ID + "|150"), session.getSentMessages());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertEquals(View.VISIBLE, visibility(player, R.id.controls));
        assertEquals(CONCERT + ": Playing on your TV", notificationText());

        session.receive(ns, "PLAYING|95|300|" + CONCERT_ID);
        SeekBar seek = player.findViewById(R.id.play_seekbar);
        assertEquals(300, seek.getMax());
        assertEquals(95, seek.getProgress());
        // 95 s gives 00:01:35 played; 300 - 95 = 205 s gives 00:03:25 remaining.
        assertEquals(Arrays.asList("00:01:35", "00:03:25"), Arrays.asList(text(player, R.id.time_played), text(player, R.id.time_remaining)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds later the bar reads 97 with no new status received, so the player advances
        // the position itself while content plays.
        assertEquals(97, seek.getProgress());
        assertEquals("00:01:37", text(player, R.id.time_played));
        // a drag moves the labels; the release seeks
        player.onProgressChanged(seek, 120, true);
        // A user drag to 120 sets the remaining time to 300 - 120 = 180 s, shown as 00:03:00, and
        // sends nothing. SEEK|120 is sent only on release.
        assertEquals("00:03:00", text(player, R.id.time_remaining));
        player.onStopTrackingTouch(seek);
        tap(player, R.id.player_pause);
        tap(player, R.id.back_30s);
        tap(player, R.id.player_stop);
        // Order of the sent messages: index 0 PLAY, 1 SEEK, 2 PAUSE, 3 BACK, 4 STOP.
        assertEquals(Arrays.asList("PLAY|" + CONCERT_ID + "|150", "SEEK|120", "PAUSE", "BACK|30", "STOP"), session.getSentMessages());
        assertTrue(serviceStopped());

        session.receive(ns, "ENDED");
        // ENDED resets the bar to 0, hides the played time and offers play again.
        assertEquals(0, seek.getProgress());
        assertEquals(View.INVISIBLE, visibility(player, R.id.time_played));
        assertEquals(View.VISIBLE, visibility(player, R.id.player_play));
        tap(player, R.id.player_play);
        // The replay starts from 0 and is message index 5, after the five messages above.
        assertEquals("PLAY|" + CONCERT_ID + "|0", session.getSentMessages().get(5));

        sessions.endSession();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals(View.GONE, visibility(player, R.id.controls));
        assertEquals(View.VISIBLE, player.getFragmentManager().findFragmentById(R.id.player_fragment).getView().getVisibility());
    }

    @Test
    public void managerParsesMessagesAndReplaysStatusToNewListener() {
        List<String> heard = new ArrayList<>();
        ChromecastManager manager = ChromecastManager.getInstance();
        assertEquals(ChromecastManager.CAST_DISCONNECTED, manager.getConnectionStatus());
        manager.setListener(recorder(heard, "a "));
        CastSession session = sessions.startSession();
        assertEquals(ChromecastManager.CAST_CONNECTED, manager.getConnectionStatus());
        session.receive(ns, "PLAYING|30|200|unknownid");
        session.receive(ns, "PAUSED|40|100|Tq5mWx7Kp2D");
        session.receive(ns, "BUFFERING|1|2|Tq5mWx7Kp2D");
        assertEquals("Five tricks to cast videos from your phone", ChromecastManager.getTitle());
        // Only the start and the PAUSED status reach listener a. The PLAYING for an id the
        // database lacks and the BUFFERING status are not reported, yet the title is the one
        // stored for the known id.
        assertEquals(Arrays.asList("a started", "a paused 40/100"), heard);

        ChromecastManager.removeListener();
        session.receive(ns, "PLAYING|50|100|Tq5mWx7Kp2D");
        // Setting a new listener makes the manager send CURRENTPLAYINGSTATUS to the receiver. The
        // new listener also hears the PLAYING that arrived while no listener was set.
        manager.setListener(recorder(heard, "b "));
        assertEquals("CURRENTPLAYINGSTATUS", session.getSentMessages().get(0));
        session.receive(ns, "ENDED");
        sessions.endSession();
        assertEquals(ChromecastManager.CAST_DISCONNECTED, manager.getConnectionStatus());
        // ENDED is reported as content ended and the end of the session as ended; the status then
        // returns to disconnected.
        assertEquals(Arrays.asList("a started", "a paused 40/100", "b playing 50/100", "b content ended", "b ended"), heard);

        assertEquals("00:00:00", UILApplication.getTimeFromSeconds(0));
        // 3725 s = 1 h 2 min 5 s; 360000 s = 100 h, so hours are neither wrapped at 24 nor cut to
        // two digits.
        assertEquals("01:02:05", UILApplication.getTimeFromSeconds(3725));
        assertEquals("100:00:00", UILApplication.getTimeFromSeconds(360000));
    }

    @Test
    public void withoutPlayServicesThereIsNoCastAndTerminateStillReleases() {
        // Terminates the shared manager first so that getInstance(app) builds a new one under the
        // missing-services result.
        ChromecastManager.getInstance().terminate();
        GoogleApiAvailability.setTestResult(ConnectionResult.SERVICE_MISSING);
        try {
            ChromecastManager manager = ChromecastManager.getInstance(app());
            assertFalse(ChromecastManager.chromecast_available);
            assertEquals(ChromecastManager.CAST_NULL, manager.getConnectionStatus());
            manager.terminate();
        } finally {
            // Restores success in finally, so later tests see Play services as available even when
            // an assert fails.
            GoogleApiAvailability.setTestResult(ConnectionResult.SUCCESS);
        }
    }

    static ChromecastManagerListener recorder(List<String> heard, String who) {
        // Prefixes every callback with who, so the list shows which listener heard what and in
        // what order.
        return new ChromecastManagerListener() {
            public void onSessionStarted() { heard.add(who + "started"); }
            public void onSessionEnded() { heard.add(who + "ended"); }
            public void onContentPlaying(int time, int duration) { heard.add(who + "playing " + time + "/" + duration); }
            public void onContentPaused(int time, int duration) { heard.add(who + "paused " + time + "/" + duration); }
            public void onContentEnded() { heard.add(who + "content ended"); }
        };
    }
}
