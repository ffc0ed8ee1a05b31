/*
 * Keeps one process-wide client for the dispatch socket. instance() returns the singleton and
 * rebinds the listener for new requests. reconnect() opens a socket authenticated with the stored
 * driver token, and sendMessage() pushes text out only while that socket is open. Incoming text is
 * parsed into a Bundle: a new_request becomes a NewRequest handed to the listener on the main
 * thread, and any other typed message is broadcast for StateListeningService. The methods that
 * touch the client are synchronized on the manager, so a send never races a reconnect that is
 * replacing the client.
 */
package com.ralnotec.android.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralnotec.android.StateListeningService;
import com.ralnotec.android.constants.Constants;
import com.ralnotec.android.data.NewRequest;
import com.ralnotec.android.proxy.PreferencesProxy;
import com.ralnotec.common.MessageParser;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The socket to the dispatch server: it carries the taxi's location out, and new requests and
 * request events in.
 */
public class WebSocketManager {

    private static final String TAG = WebSocketManager.class.getSimpleName();
    private static WebSocketManager instance;

    private final Context context;
    /**
     * Socket callbacks run on the client's own thread; this handler moves new requests onto the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RequestListener requestListener;
    private WebSocketClient client;

    private WebSocketManager(Context context) {
        // Only the application context is kept, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The one manager; new requests go to the facade given last.
     */
    public static synchronized WebSocketManager instance(Context context, LogicFacade facade) {
        if (instance == null) {
            instance = new WebSocketManager(context);
        }
        // Rebound on every call, so the facade passed last receives new requests even though the
        // manager itself is created only once.
        instance.requestListener = facade;
        return instance;
    }

    /**
     * Opens a new socket with the stored driver token, closing the one open before.
     */
    public synchronized void reconnect() {
        // Closing first keeps at most one client open, and calling reconnect again after a token
        // change picks up the new token.
        disconnect();
        String token = (String) new PreferencesProxy(context).getValue("driverToken", PreferencesProxy.TYPE_STRING);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Auth-token", token);
        // The URL is read from ExternalConfig on each call, so a config loaded later takes effect
        // on the next reconnect.
        client = new WebSocketClient(URI.create(Constants.ExternalConfig.getSocketUrl()), headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Log.d(TAG, "socket open");
            }

            @Override
            public void onMessage(String message) {
                handleMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.d(TAG, "socket closed: " + reason);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "socket error", e);
            }
        };
        // connect() returns before the handshake, so sendMessage drops text until onOpen has run.
        client.connect();
    }

    public synchronized void disconnect() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Sends the text while the socket is open; otherwise it is dropped.
     */
    public synchronized void sendMessage(String message) {
        if (client != null && client.isOpen()) {
            client.send(message);
        } else {
            Log.w(TAG, "socket not open, message dropped");
        }
    }

    private void handleMessage(String message) {
        Log.d(TAG, "socket message: " + message);
        Bundle bundle = MessageParser.parseJSONFromServerThroughSocket(message);
        String type = bundle.getString("type");
        // Missing keys read from the Bundle as null strings and 0 floats, so a request sent
        // without a point gets 0 for both coordinates.
        if ("new_request".equals(type)) {
            final NewRequest request = new NewRequest();
            request.setRequestId(bundle.getString("id"));
            request.setLatitude(bundle.getFloat("latitude"));
            request.setLongitude(bundle.getFloat("longitude"));
            request.setName(bundle.getString("name"));
            request.setPhone(bundle.getString("phone"));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    requestListener.startNewRequest(request, context);
                }
            });
        } else if (type != null) {
            Intent intent = new Intent(StateListeningService.ON_MESSAGE);
            intent.putExtra("type", type);
            context.sendBroadcast(intent);
        }
    }
}
