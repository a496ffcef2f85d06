// Stand-in for the cast companion library's IVideoCastConsumer (not served by any registry): the cast events the app listens to.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

/**
 * Declares only four of the library's many callbacks.
 */
public interface IVideoCastConsumer {

    void onFailed(int resourceId, int statusCode);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastDeviceDetected(MediaRouter.RouteInfo info);
}
