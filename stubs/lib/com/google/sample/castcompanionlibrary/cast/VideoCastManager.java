// Stand-in for the cast companion library's VideoCastManager (not served by any registry): no cast device is ever found, so nothing connects and loading media does nothing.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.util.ArrayList;
import java.util.List;

public class VideoCastManager {

    private static VideoCastManager instance;

    private final List<IVideoCastConsumer> consumers = new ArrayList<IVideoCastConsumer>();
    private final List<MiniController> miniControllers = new ArrayList<MiniController>();
    private int uiCounter;
    private int features;
    private boolean stopOnDisconnect;
    private Context context;

    public static VideoCastManager initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
        if (instance == null) {
            instance = new VideoCastManager();
        }
        instance.context = context;
        return instance;
    }

    /**
     * Only stored here; the library turns on the flagged features, such as notifications.
     */
    public void enableFeatures(int features) {
        this.features = features;
    }

    public void setStopOnDisconnect(boolean stopOnDisconnect) {
        this.stopOnDisconnect = stopOnDisconnect;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void clearContext(Context context) {
        if (this.context == context) {
            this.context = null;
        }
    }

    /**
     * Kept but never called, where the library calls its consumers on cast events.
     */
    public void addVideoCastConsumer(IVideoCastConsumer consumer) {
        consumers.add(consumer);
    }

    public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    /**
     * Only counted; the library uses this count to start and stop scanning for devices.
     */
    public void incrementUiCounter() {
        uiCounter++;
    }

    public void decrementUiCounter() {
        uiCounter--;
    }

    public void addMiniController(MiniController miniController) {
        miniControllers.add(miniController);
    }

    public void removeMiniController(MiniController miniController) {
        miniControllers.remove(miniController);
    }

    public boolean isConnected() {
        return false;
    }

    // Never reached: without a connected device there is nothing to load the media on.
    public void loadMedia(MediaInfo media, boolean autoPlay, int position) {
    }

    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
        // No session was ever made, so there is none to resume.
    }

    // The route button stays hidden: no route is ever found.
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        item.setVisible(false);
        return item;
    }
}
