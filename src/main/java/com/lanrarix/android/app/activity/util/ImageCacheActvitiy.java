/*
 * Lets views reach the image fetcher of the activity that holds them.
 */
package com.lanrarix.android.app.activity.util;

import com.lanrarix.android.app.images.ui.LanrarixImageFetcher;

/**
 * An activity that hands its image fetcher to the views it holds.
 */
public interface ImageCacheActvitiy {
    LanrarixImageFetcher getImageFetcher();
}
