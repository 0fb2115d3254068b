/*
 * Holds one detected video stream with its request headers, metadata and ad classification, and
 * compares URLs while ignoring the per-playback cpn parameter of googlevideo playback links.
 */
package com.beldalor.tubio;

import java.util.Map;

public class VideoEntry {
   public String url;
   public Map headers;
   public String videoId;
   public long duration;
   public String quality;
   public boolean isLive;
   public boolean isSelected;
   public AdLikelihood adLikelihood;
   public long timestamp;

   /**
    * Only the "&cpn=" form is removed: ".../videoplayback?id=1&cpn=ab&x=2" becomes
    * ".../videoplayback?id=1&x=2".
    */
   private String stripCpnParam(String value) {
      return value.contains("googlevideo.com/videoplayback") && value.contains("&cpn=") ? value.replaceAll("&cpn=[^&]*", "") : value;
   }

   public boolean isSameUrl(String other) {
      if (this.url != null && other != null) {
         String own = this.stripCpnParam(this.url);
         other = this.stripCpnParam(other);
         return own.equals(other);
      } else {
         return false;
      }
   }

   public enum AdLikelihood {
      EAd,
      ELikelyAd,
      ENotAd
   }
}
