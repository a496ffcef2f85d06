// Stand-in for the IMA SDK's VideoAdPlayer (not served by any registry): the ad player the app's video player implements, and its callbacks.
package com.google.ads.interactivemedia.api.player;

/**
 * Declares only stopAd and removeCallback here. The SDK's VideoAdPlayer also declares loadAd,
 * playAd, pauseAd and addCallback, so implementations compile against fewer methods.
 */
public interface VideoAdPlayer {

    void stopAd();

    void removeCallback(VideoAdPlayerCallback callback);

    interface VideoAdPlayerCallback {

        void onPlay();

        void onPause();

        void onResume();

        void onComplete();

        void onError();

        void onProgress(int currentTime, int duration);
    }
}
