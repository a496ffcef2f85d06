// Stand-in for Play services' cast MediaMetadata (play-services-cast is not served): a media item's typed strings and images.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    /**
     * These keys are short plain words here, while the SDK's key constants are longer namespaced
     * strings, so only the constants, not their text, match between the two.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_SUBTITLE = "subtitle";
    public static final String KEY_STUDIO = "studio";

    private final int mediaType;
    private final Map<String, String> strings = new HashMap<String, String>();
    private final List<WebImage> images = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Stores anything here. The SDK's putString throws IllegalArgumentException for a null or
     * empty key, or for a predefined key whose field is not a string.
     */
    public void putString(String key, String value) {
        strings.put(key, value);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

    @Override
    public String toString() {
        return "MediaMetadata{type=" + mediaType + ", " + strings + ", images=" + images + "}";
    }
}
