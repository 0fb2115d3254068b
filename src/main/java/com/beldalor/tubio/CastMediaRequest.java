package com.beldalor.tubio;

import java.util.List;

/**
 * Represents a media that can be cast and its metadata.
 */
public class CastMediaRequest {

    private String url;

    private String contentType;

    private String title;

    private String description;

    /**
     * The Builder never sets this field, so it stays null for every request built by the code
     * here.
     */
    private List images;

    private TextTrack subtitles;

    /**
     * Returns the content ID
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the content type (MIME type).
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the title, to be used in the UI.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the description, to be used in the UI
     */
    public String getDescription() {
        return description;
    }

    public TextTrack getSubtitles() { return subtitles; }

    /**
     * Returns the list of images, for displaying in the UI.
     */
    public List getImages() {
        return images;
    }

    /**
     * Instances are only made through the Builder. Each field is copied once, so later builder
     * changes do not reach this request.
     */
    private CastMediaRequest(Builder builder) {
        url = builder.url;
        contentType = builder.contentType;
        title = builder.title;
        description = builder.description;
        subtitles = builder.subtitles;
        images = builder.images;
    }

    /**
     * A builder for {@link CastMediaRequest} objects.
     */
    public static class Builder {

        private String url;

        private String contentType;

        private String title;

        private String description;

        private List images;

        private TextTrack subtitles;

        /**
         * Creates a new builder with the given parameters.
         *
         * @param url The content URL, if any.
         * @param contentType The content type, if any.
         */
        public Builder(String url, String contentType) {
            // Both values are stored as given, null included, with no validation.
            this.url= url;
            this.contentType = contentType;
        }

        /**
         * Builds the {@link CastMediaRequest} instance.
         */
        public CastMediaRequest build() {
            // Each call creates a new request from the builder's current values, so one builder
            // can produce several requests.
            return new CastMediaRequest(this);
        }

        /**
         * Returns this for chaining. Passing null clears any earlier subtitles.
         */
        public Builder setSubtitles(TextTrack subtitles) {
            this.subtitles = subtitles;
            return this;
        }

        /**
         * Sets the original title for displaying in the UI.
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

    }

}
