// Stand-in for the cast companion library, which the registry does not serve: a plain stand-in of the cast device, kept in
// memory. The app's screens use the manager's side; a host or a test drives the device's side
// (a route appearing, a session connecting, the connection suspending and recovering, a load
// failing), and the consumers hear of each.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoCastManager {
    private static VideoCastManager instance;

    /** The receiver that the device would launch. */
    private final String applicationId;
    private final List<VideoCastConsumerImpl> consumers = new CopyOnWriteArrayList<>();
    private int uiCounter;
    private boolean routeAvailable;
    private boolean connected;
    private boolean suspended;
    private MediaInfo remoteMediaInformation;
    private long remoteMediaPosition;

    private VideoCastManager(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Called once, by the app's start, with the receiver's application id. */
    public static synchronized VideoCastManager initialize(Context context, String applicationId) {
        instance = new VideoCastManager(applicationId);
        return instance;
    }

    public static synchronized VideoCastManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return instance;
    }

    public synchronized void incrementUiCounter() {
        uiCounter++;
    }

    public synchronized void decrementUiCounter() {
        uiCounter--;
    }

    /** How many screens are shown that use the cast UI. */
    public synchronized int getUiCounter() {
        return uiCounter;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    /** The stand-in's device needs no route selector, so the button is left as it is. */
    public void addMediaRouterButton(MediaRouteButton button) {
    }

    public boolean isAnyRouteAvailable() {
        return routeAvailable;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
        suspended = false;
        remoteMediaInformation = null;
    }

    /** Loads the media on the device at that position; the consumers hear that it loaded. */
    public void startVideoCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        remoteMediaInformation = mediaInfo;
        remoteMediaPosition = position;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onMediaLoadResult(CastStatusCodes.SUCCESS);
        }
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaInformation != null;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaInformation;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return remoteMediaPosition;
    }

    private void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!connected) {
            throw new NoConnectionException();
        }
        if (suspended) {
            throw new TransientNetworkDisconnectionException();
        }
    }

    // The device's side.

    public void onRouteAvailabilityChanged(boolean available) {
        routeAvailable = available;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onCastAvailabilityChanged(available);
        }
    }

    public void onApplicationConnected(String sessionId) {
        connected = true;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onApplicationConnected(null, sessionId, true);
        }
    }

    public void onConnectionSuspended(int cause) {
        suspended = true;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onConnectionSuspended(cause);
        }
    }

    public void onConnectivityRecovered() {
        suspended = false;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onConnectivityRecovered();
        }
    }

    public void onMediaLoadFailed(int statusCode) {
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onMediaLoadResult(statusCode);
        }
    }
}
