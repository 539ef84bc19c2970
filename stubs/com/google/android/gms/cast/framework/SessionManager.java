// Stand-in for the Cast framework: one device, no session until a test calls startSession().
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private CastSession current;
    private int session_count = 0;
    /**
     * Starts at NOT_CONNECTED, as if a device were always found; with no device the real state is
     * NO_DEVICES_AVAILABLE.
     */
    int state = CastState.NOT_CONNECTED;

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Test hook: the user picks the device; returns the new, connected session. */
    public CastSession startSession() {
        CastSession session = new CastSession(new CastDevice("Cast device"));
        current = session;
        state = CastState.CONNECTING;
        // Listeners are called at once on the calling thread, not posted as the real framework
        // does.
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionStarting(session);
        session.connected = true;
        state = CastState.CONNECTED;
        String id = "session-" + (++session_count);
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionStarted(session, id);
        return session;
    }

    /** Test hook: the user disconnects the current session, if any. */
    public void endSession() {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionEnding(session);
        session.connected = false;
        current = null;
        state = CastState.NOT_CONNECTED;
        for (SessionManagerListener<Session> l : new ArrayList<>(listeners)) l.onSessionEnded(session, 0);
    }
}
