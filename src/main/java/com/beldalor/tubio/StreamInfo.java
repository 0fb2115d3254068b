/*
 * Read-only description of a stream to send to a player. The builder takes the url and MIME type,
 * plus an optional title and subtitle track, and build copies its fields into a new StreamInfo
 * through the private constructor. The builder has no setter for description or tracks, so
 * instances built this way carry null for both, and FlingMediaController.buildMetadata then omits
 * the description. Getters return the stored references as they are.
 */
package com.beldalor.tubio;

import java.util.List;

public class StreamInfo {
   private String url;
   private String mimeType;
   private String title;
   private String description;
   private TextTrack subtitles;
   private List tracks;

   private StreamInfo(StreamInfo.StreamInfoBuilder builder) {
      this.url = builder.url;
      this.mimeType = builder.mimeType;
      this.title = builder.title;
      this.description = builder.description;
      this.subtitles = builder.subtitles;
      this.tracks = builder.tracks;
   }

   public String getDescription() {
      return this.description;
   }

   public String getMimeType() {
      return this.mimeType;
   }

   public List getTracks() {
      return this.tracks;
   }

   public TextTrack getSubtitles() {
      return this.subtitles;
   }

   public String getTitle() {
      return this.title;
   }

   public String getUrl() {
      return this.url;
   }

   public static class StreamInfoBuilder {
      private String title;
      private String description;
      private List tracks;
      private TextTrack subtitles;
      private String url;
      private String mimeType;

      /**
       * Neither argument is checked here; FlingMediaController supplies a default type when it has
       * none.
       */
      public StreamInfoBuilder(String url, String mimeType) {
         this.url = url;
         this.mimeType = mimeType;
      }

      public StreamInfo build() {
         return new StreamInfo(this);
      }

      public StreamInfoBuilder withSubtitles(TextTrack subtitles) {
         this.subtitles = subtitles;
         return this;
      }

      public StreamInfoBuilder withTitle(String title) {
         this.title = title;
         return this;
      }
   }
}
