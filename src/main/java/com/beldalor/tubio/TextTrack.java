package com.beldalor.tubio;

/**
 * A subtitle track sent with a media request: its URL, MIME type, label and language.
 */
public class TextTrack {
    private final String url;
    private final String contentType;
    private final String label;
    private final String language;

    private TextTrack(Builder builder) {
        url = builder.url;
        contentType = builder.contentType;
        label = builder.label;
        language = builder.language;
    }

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    public String getLanguage() {
        return language;
    }

    public static class Builder {
        private final String url;
        private String contentType;
        private String label;
        private String language;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public TextTrack build() {
            return new TextTrack(this);
        }
    }
}
