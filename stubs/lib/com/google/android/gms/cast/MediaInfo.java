// Stand-in for Play services' cast MediaInfo (play-services-cast is not served): a stream's URL, type and metadata, made by its Builder.
package com.google.android.gms.cast;

public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    @Override
    public String toString() {
        return "MediaInfo{" + contentId + ", " + contentType + ", streamType=" + streamType + ", " + metadata + "}";
    }

    public static class Builder {

        private final MediaInfo info;

        /**
         * The id is accepted as given here, whereas the Cast SDK's Builder throws
         * IllegalArgumentException for a null or empty content id.
         */
        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            info.metadata = metadata;
            return this;
        }

        /**
         * Returns without checking anything, so an unset stream type stays 0 and an unset content
         * type stays null. The SDK's build throws IllegalArgumentException when such required
         * fields are missing or invalid.
         */
        public MediaInfo build() {
            return info;
        }
    }
}
