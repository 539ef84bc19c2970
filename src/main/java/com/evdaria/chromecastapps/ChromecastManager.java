/*
 * Wraps the Google Cast framework as one app-wide instance. getInstance(Application) creates it
 * once, checks Play Services and registers a session listener; later code uses getInstance() or
 * the static senders. Commands go to the receiver as pipe-separated text on a namespace built from
 * the package name. Replies arrive through CustomCommunicationChannel, are parsed, stored in the
 * playing fields and passed to one ChromecastManagerListener. In step with these messages it
 * starts, updates and stops PlayingChromecastService by intents carrying the pending video id,
 * icon URL and title. The static methods dereference instance, so they need
 * getInstance(Application) first and fail after terminate().
 */
package com.evdaria.chromecastapps;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.List;

/**
 * ChromecastManager
 *
 * Unique instance of Chromecast service
 */
class ChromecastManager {
    /**
     * Flag to know if chromecast its available in this device
     */
    public static boolean chromecast_available = false;

    /**
     * Set only by getInstance(Application) and cleared by terminate().
     */
    private static ChromecastManager instance;

    /**
     * Returns the unique instance. getInstance(Application) must have been called before
     * (recommended in the Application.onCreate)
     * @return Its the way to get its instance
     * @throws RuntimeException if context was not defined in a previous call of getInstance(Application)
     */
    public static ChromecastManager getInstance() {
        if (instance == null) throw new RuntimeException("Must define application context in the first getinstance request (recommended in the application onCreate)");
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls ignore the argument and return the
     * existing one. Any exception from startCastBehaviour is logged and turns chromecast_available
     * back to false, but the half-set-up instance is still kept and returned.
     */
    public static ChromecastManager getInstance(Application context) {
        if (instance == null) {
            instance = new ChromecastManager(context);
            chromecast_available = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
            if (chromecast_available) {
                try {
                    instance.startCastBehaviour();
                } catch (Exception e) {
                    Log.d("apps_guides", e.toString());
                    chromecast_available = false;
                }
            }
        }
        return instance;
    }

    public static final int CAST_NULL = -1;
    public static final int CAST_CONNECTED = 1;
    public static final int CAST_DISCONNECTED = 2;
    /**
     * CONNECTING counts as connected. CAST_NULL means mCastContext was never assigned, because
     * Play Services was missing or setup threw first.
     */
    public int getConnectionStatus() {
        if (mCastContext != null) {
            return (mCastContext.getCastState() == CastState.CONNECTED || mCastContext.getCastState() == CastState.CONNECTING) ? CAST_CONNECTED : CAST_DISCONNECTED;
        } else {
            return CAST_NULL;
        }
    }

    public String getCurrentYoutubeId() {
        return current_youtube_id;
    }

    public static final int CONTENT_NULL = -1;
    public static final int CONTENT_PLAYING = 3;
    public static final int CONTENT_PAUSED = 4;
    public static final int CONTENT_ENDED = 5;
    /**
     * Written only by notifyNewPlayingStatus. It stays CONTENT_NULL until the receiver reports a
     * state.
     */
    private int playing_status = CONTENT_NULL;
    private int duration = 0;
    public int getPlayingDuration() { return duration; }
    public int getPlayingStatus() { return playing_status; }

    public static final int SESSION_NULL = -1;
    public static final int SESSION_ENDED = 6;
    public static final int SESSION_STARTED = 7;
    private int session_status = SESSION_NULL;
    private int getSessionStatus() { return session_status; }

    /**
     * The progress from the last status message, replayed to a new listener by setListener.
     */
    private int last_playing_progress = 0;
    private int getPlayingLastProgess() { return last_playing_progress; }

    private Application context;

    private ChromecastManagerListener listener;

    private CastContext mCastContext;
    private SessionManagerListener mSessionManagerListener;
    private SessionManager mSessionManager;
    /**
     * Assigned when a session starts or resumes. While it is null, sendMessage drops every command
     * after logging it.
     */
    private CastSession mCastSession;

    public static final String NEW_STATUS = "new_status";
    public static final String NEW_PROGRESS = "progress";
    public static final String CHECK_CHROMECAST_TAG = "check_chromecast";

    /**
     * The next_* fields are the pending player data from setChromecastPlayerData. They feed the
     * playing service and the full-screen player, and a null next_title is what triggers article
     * recovery in notifyNewPlayingStatus.
     */
    private String next_youtube_id;
    private String next_icon_url;
    private String next_title;
    private String current_youtube_id;

    private String cast_name_space;

    private ChromecastManager(Application context) {
        this.context = context;
    }

    private void startCastBehaviour() {
        // For example, package com.evdaria.chromecastapps gives
        // "urn:x-cast:com.evdaria.chromecastapps". The receiver must use the same namespace for
        // messages to flow both ways.
        cast_name_space = "urn:x-cast:"+context.getPackageName();

        mCastContext = CastContext.getSharedInstance(context);

        mSessionManager = mCastContext.getSessionManager();
        mSessionManagerListener =
                new SessionManagerListener<Session>() {
                    @Override
                    public void onSessionEnded(Session session, int error) {
                        notifyNewSessionStatus(SESSION_ENDED);
                        stopPlayingService();
                    }
                    @Override
                    public void onSessionResumed(Session session, boolean wasSuspended) {
                        mCastSession = getCastCustomChannelSession();
                        notifyNewSessionStatus(SESSION_STARTED);
                    }
                    @Override
                    public void onSessionResumeFailed(Session session, int error) {
                        notifyNewSessionStatus(SESSION_ENDED);
                        stopPlayingService();
                    }
                    @Override
                    public void onSessionStarted(Session session, String sessionId) {
                        mCastSession = getCastCustomChannelSession();
                        notifyNewSessionStatus(SESSION_STARTED);
                    }
                    @Override
                    public void onSessionStartFailed(Session session, int error) {
                        notifyNewSessionStatus(SESSION_ENDED);
                        stopPlayingService();
                    }
                    @Override
                    public void onSessionEnding(Session session) {
                        // STOP is sent while the session is still ending, so the receiver still
                        // gets it.
                        ChromecastManager.sendCastStop();
                    }
                    @Override
                    public void onSessionResuming(Session session, String sessionId) {
                    }
                    @Override
                    public void onSessionSuspended(Session session, int error) {
                        notifyNewSessionStatus(SESSION_ENDED);
                        stopPlayingService();
                    }
                    @Override
                    public void onSessionStarting(Session session) {
                    }
                };

        mSessionManager.addSessionManagerListener(mSessionManagerListener);
    }

    private void notifyNewSessionStatus(int new_status) {
        // The status is stored even with no listener. Only when a listener is set does
        // SESSION_ENDED also force playing_status to CONTENT_ENDED.
        session_status = new_status;

        if (listener == null) return;

        switch (session_status) {
            case SESSION_STARTED:
                listener.onSessionStarted();
                break;
            case SESSION_ENDED:
                playing_status = CONTENT_ENDED;
                listener.onSessionEnded();
                break;
        }
    }

    private void notifyNewPlayingStatus(int new_status, int progress, int duration, String youtubeId) {
        // The state is stored before any listener check, so setListener can replay it later.
        playing_status = new_status;
        last_playing_progress = progress;
        this.duration = duration;

        // Recovery runs when no title was set locally but the receiver names a video. The first
        // article matching that id fills the player data and current id, and the playing service
        // is started with them. If nothing matches, the method returns here and the listener is
        // not told.
        if (next_title == null && youtubeId != null) {
            // This cast requires the Application given to getInstance to be a UILApplication.
            List<AppArticle> recovered_articles = ((UILApplication) context).getArticlesByYoutubeId(youtubeId);
            if (recovered_articles.size() == 0) return;
            AppArticle recover_article = recovered_articles.get(0);
            setChromecastPlayerData(recover_article.youtubeId, recover_article.thumbnail, recover_article.title);
            current_youtube_id = recover_article.youtubeId;
            Intent i = new Intent(context, PlayingChromecastService.class);
            i.putExtra("yt_id", next_youtube_id);
            i.putExtra("post_icon_url", next_icon_url);
            i.putExtra("post_title", next_title);
            context.startService(i);
        }

        if (listener == null) return;

        switch (playing_status) {
            case CONTENT_ENDED:
                // The service is stopped before the listener hears the content ended.
                stopPlayingService();
                listener.onContentEnded();
                break;
            case CONTENT_PAUSED:
                listener.onContentPaused(progress, duration);
                break;
            case CONTENT_PLAYING:
                listener.onContentPlaying(progress, duration);
                break;
        }
    }

    public void setListener(ChromecastManagerListener listener) {
        this.listener = listener;
        // Replays the stored state to the new listener at once; the null id skips recovery. It
        // then asks the receiver for a fresh status, which arrives later through the channel.
        notifyNewPlayingStatus(getPlayingStatus(), getPlayingLastProgess(), getPlayingDuration(), null);
        requestCurrentPlayingStatus();
    }

    public static void removeListener() {
        // Static, and it throws a NullPointerException if terminate() already ran.
        instance.listener = null;
    }

    /**
     * Must be called to release resources from onDestroy / finish activity method
     */
    public void terminate() {
        try {
            // With no session there is no channel to remove, and with no cast setup no manager.
            if (mSessionManager != null && mSessionManager.getCurrentCastSession() != null)
                mSessionManager.getCurrentCastSession().removeMessageReceivedCallbacks(cast_name_space);
        } catch (IOException e) {
            Log.e("apps_guides", "Exception while removing channel", e);
        }
        if (mSessionManager != null)
            mSessionManager.removeSessionManagerListener(mSessionManagerListener);
        mCastSession = null;
        listener = null;
        // With instance cleared, the next getInstance(Application) builds a fresh manager. The
        // static chromecast_available keeps its last value.
        instance = null;
    }

    /**
     * Custom communication channel to send and receive messages between the Chromecast receiver
     */
    class CustomCommunicationChannel implements Cast.MessageReceivedCallback {
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            // Expected form is STATE|progress|duration|youtubeId. For example,
            // "PAUSED|120|600|abc" gives CONTENT_PAUSED, progress 120, duration 600 and id "abc".
            // ENDED needs only its first field, and unknown first fields are ignored.
            String[] parts = message.split("\\|");

            Log.d("apps_guides", "onMessageReceived: " + message);
            switch (parts[0]) {
                case "PAUSED":
                    notifyNewPlayingStatus(CONTENT_PAUSED, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), parts[3]);
                    break;
                case "PLAYING":
                    notifyNewPlayingStatus(CONTENT_PLAYING, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), parts[3]);
                    break;
                case "ENDED":
                    notifyNewPlayingStatus(CONTENT_ENDED, 0, 0, null);
                    break;
            }
        }
    }

    /**
     * Creates the instance of the custom communication object
     *
     * @return The Session object
     */
    private CastSession getCastCustomChannelSession() {

        // Registers a new channel object on the current cast session and returns that session for
        // mCastSession.
        CastSession session = mSessionManager.getCurrentCastSession();

        try {
            session.setMessageReceivedCallbacks(
                    cast_name_space,
                    new CustomCommunicationChannel());
        } catch (IOException e) {
            Log.e("apps_guides", "Exception while creating channel", e);
        }

        return session;
    }

    /**
     * Sends a message to the receiver
     *
     * @param message The message to send
     */
    private void sendMessage(String message) {
        Log.d("apps_guides", "Sending message: " + message);

        if (mCastSession != null) {
            try {
                // The send is asynchronous; the result callback only logs a failure, and nothing
                // is retried.
                mCastSession.sendMessage(cast_name_space, message)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status result) {
                                if (!result.isSuccess()) {
                                    Log.e("apps_guides", "Sending message failed");
                                }
                            }
                        });
            } catch (Exception e) {
                Log.e("apps_guides", "Exception while sending message", e);

            }
        }
    }

    private void stopPlayingService() {
        Intent intent = new Intent(instance.context, PlayingChromecastService.class);
        instance.context.stopService(intent);
    }

    public static void sendCastStop() {
        instance.sendMessage("STOP");
        instance.stopPlayingService();
    }

    public static void sendCastPause() {
        // Pause and resume tell both the receiver and the playing service, the latter through the
        // "command" extra.
        instance.sendMessage("PAUSE");
        Intent i = new Intent(instance.context, PlayingChromecastService.class);
        i.putExtra("command", "pause");
        instance.context.startService(i);
    }

    public static void sendCastResume() {
        instance.sendMessage("RESUME");
        Intent i = new Intent(instance.context, PlayingChromecastService.class);
        i.putExtra("command", "resume");
        instance.context.startService(i);
    }

    public static void sendCastPlay(String youtubeid, int progress) {
        instance.current_youtube_id = youtubeid;
        // For example, sendCastPlay("abc", 30) sends "PLAY|abc|30". The service intent carries the
        // next_* values from setChromecastPlayerData, not the youtubeid argument.
        instance.sendMessage("PLAY|"+youtubeid+"|"+Integer.toString(progress));
        Intent i = new Intent(instance.context, PlayingChromecastService.class);
        i.putExtra("yt_id", instance.next_youtube_id);
        i.putExtra("post_icon_url", instance.next_icon_url);
        i.putExtra("post_title", instance.next_title);
        instance.context.startService(i);
    }

    public static void sendCastBack(int progress) {
        // Same format as SEEK, with a different command word for the receiver.
        instance.sendMessage("BACK|"+Integer.toString(progress));
    }

    public static void sendCastSeek(int progress) {
        instance.sendMessage("SEEK|"+Integer.toString(progress));
    }

    public void requestCurrentPlayingStatus() {
        // Though an instance method, it sends through the static instance.
        instance.sendMessage("CURRENTPLAYINGSTATUS");
    }

    public static String getTitle() {
        return instance.next_title;
    }

    public static void setChromecastPlayerData(String youtubeid, String icon_url, String title) {
        instance.next_youtube_id = youtubeid;
        instance.next_icon_url = icon_url;
        instance.next_title = title;
    }

    public static void startBigPlayer(Activity activity) {
        // All three player values must be set, or this throws before any intent is built.
        if (instance.next_youtube_id == null || instance.next_title == null || instance.next_icon_url == null)
            throw new RuntimeException("Please be sure you have requested setChromecastPlayerData method before try to start big player");
        Intent i = new Intent(activity, FullScreenPlayerActionBarActivity.class);
        i.putExtra("yt_id", instance.next_youtube_id);
        i.putExtra("post_icon_url", instance.next_icon_url);
        i.putExtra("post_title", instance.next_title);
        activity.startActivity(i);
        // Any failure setting the transition animation is ignored; the activity has already been
        // started.
        try { activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up); }
        catch (Exception e) {}
    }
}
