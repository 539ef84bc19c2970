// Stand-in for the Cast framework: a session's message channels; records what is sent,
// and a test delivers receiver messages with receive().
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastSession extends Session {
    private final CastDevice device;
    private final Map<String, Cast.MessageReceivedCallback> callbacks = new HashMap<>();
    private final List<String> sent_messages = new ArrayList<>();

    CastSession(CastDevice device) {
        this.device = device;
    }

    /**
     * Any namespace is accepted here; the real session rejects a namespace that does not start
     * with urn:x-cast:.
     */
    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        callbacks.put(namespace, callback);
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException {
        callbacks.remove(namespace);
    }

    public PendingResult<Status> sendMessage(String namespace, String message) {
        if (!isConnected()) return new PendingResult<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        sent_messages.add(message);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** Test hook: the receiver app sends message on namespace. */
    public void receive(String namespace, String message) {
        Cast.MessageReceivedCallback callback = callbacks.get(namespace);
        if (callback != null) callback.onMessageReceived(device, namespace, message);
    }

    /** Test hook: the messages sent while connected, oldest first. */
    public List<String> getSentMessages() {
        return sent_messages;
    }
}
