// Stand-in for the part of AndroidX media3's MediaItem that the app uses: a subtitle track's
// configuration (androidx.media3 is on Google's Maven only, which is not reachable here). It keeps
// what its builder is given.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String language;
        public final String label;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            language = builder.language;
            label = builder.label;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String language;
            private String label;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setLanguage(String language) {
                this.language = language;
                return this;
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
