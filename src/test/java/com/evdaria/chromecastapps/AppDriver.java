/*
 * Static helpers shared by the Robolectric tests. They start one local blog server and prepare a
 * returning user whose database is already downloaded. They run the main looper until a condition
 * holds, and turn the activity starts the app queues into real Robolectric activities. The server
 * field is shared by every test class in the JVM, and the test classes call resetAds in tearDown
 * to clear ad state that survives a test.
 */
package com.evdaria.chromecastapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.InterstitialAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.BlogServer;

/** Drives the app in Robolectric as the host does: runs the main looper, follows started activities. */
public class AppDriver {

    static BlogServer server;

    static void startServer() {
        // Starting a second time does nothing, so several test classes can call this.
        if (server == null) server = BlogServer.start(BlogServer.PORT);
    }

    static void stopServer() {
        if (server != null) server.stop();
        // Cleared so that a later startServer starts a new server.
        server = null;
    }

    static UILApplication app() {
        return (UILApplication) RuntimeEnvironment.getApplication();
    }

    /** A returning user: tutorial seen, and the server's database downloaded into place (no sync yet). */
    static void returningUser() {
        UILApplication app = app();
        AsyncPreferences prefs = AsyncPreferences.getInstance(app);
        prefs.putBoolean(OnboardingActivity.TUTORIAL_WAS_SHOWED, true);
        prefs.putBoolean(OnboardingActivity.NEW_DB_VERSION_DOWNLOADED, true);
        prefs.putString("downloaded_db", app.getString(R.string.downloadable_remote_db));
        // A one-element array lets the listener report completion, because a lambda or anonymous
        // class can only capture effectively final variables.
        final boolean[] done = new boolean[1];
        // Downloads the remote database named in the preferences into the app's blog.db path, so
        // the app finds it in place without syncing.
        DownloadFile download = new DownloadFile(app.getString(R.string.downloadable_remote_db), app.getDatabasePath("blog.db").toString());
        download.setListener(new DownloadFile.DownloadFileListener() {
            public void onSuccessDownload() { done[0] = true; }
            public void onFailDownload() { throw new AssertionError("database download failed"); }
        });
        download.startDownload();
        waitUntil(() -> done[0]);
    }

    /** Runs the main looper (background tasks post their results there) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // A 20-second wall-clock limit. Each pass idles the looper, checks the condition, then
        // sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling before each check delivers the results that background threads have posted
            // since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Clears the ad state that outlives a test: the house-ad pool and the stand-ins' fill flags. */
    static void resetAds() throws ReflectiveOperationException {
        // Reflection nulls the private LocalAds singleton, so the next getInstance builds a fresh
        // house-ad pool.
        Field local_ads = LocalAds.class.getDeclaredField("instance");
        local_ads.setAccessible(true);
        local_ads.set(null, null);
        AdLoader.setTestFill(false);
        InterstitialAd.setTestFill(false);
    }

    static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of this class, then starts it as the host would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Class<T> cls) {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent i;
            // Drains the queue of started activities. Intents for other classes, and those with no
            // component such as an ACTION_VIEW, are consumed and lost, so read any of those with
            // nextStartedActivity before calling follow.
            while ((i = nextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The found intent is passed on, so the launched activity sees the extras the app put in
        // it.
        return launch(cls, found[0]);
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup drives create, start and resume and makes the window visible; the idle afterwards
        // runs the work those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The texts a person sees on the activity's window. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Sets the device's wifi connection on or off and sends the connectivity broadcast. */
    static void network(boolean on) {
        // The network info is of wifi type, carries the connected or disconnected state and is
        // marked available.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast lets registered receivers react, and the idle runs them before this method
        // returns.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
