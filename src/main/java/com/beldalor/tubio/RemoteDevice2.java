package com.beldalor.tubio;

import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;

import java.util.UUID;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.types.UDN;

import airplay.DeviceInfo;

/**
 * One render target. kind selects which field is populated: 0 DLNA device, 1 DeviceInfo, 2 route,
 * 3 address/id/name, 4 RemoteMediaPlayer, 5 Android Auto, 6 local device. Fields that belong to
 * other kinds stay null.
 */
public class RemoteDevice2 {
   private boolean dlna;
   private final DeviceIdentity identity;
   private int kind;
   private final UUID uuid;
   private DeviceInfo appleDevice;
   private MediaRouter.RouteInfo androidTvRoute;
   private RemoteMediaPlayer fireTvPlayer;
   private Device dlnaDevice;
   public String rokuAddress;
   private String rokuId;
   private String rokuName;
   public double rokuVersion;

   /**
    * Kind 0 has no uuid or identity; hashCode uses the DLNA device instead.
    */
   public RemoteDevice2(Device device) {
      this.dlnaDevice = device;
      this.kind = 0;
      this.uuid = null;
      this.identity = null;
   }

   /**
    * Non-null only for kind 4.
    */
   public RemoteMediaPlayer getPlayer() {
      return this.fireTvPlayer;
   }

   public Device getDlnaDevice() {
      return this.dlnaDevice;
   }

   /**
    * The dlna flag adds a type suffix. Kinds 5 and 6 read the name from BrowserActivity.instance(),
    * which must exist. For kind 0 the friendly name falls back to the display string, and " *"
    * marks a device that is not fully hydrated, e.g. "Living Room (DLNA) *".
    */
   public String getDisplayName() {
      if (this.kind == 1) {
         StringBuilder name = new StringBuilder();
         name.append(this.appleDevice.getName());
         String suffix;
         if (this.dlna) {
            suffix = " (Apple TV)";
         } else {
            suffix = "";
         }

         name.append(suffix);
         return name.toString();
      } else if (this.kind == 2) {
         StringBuilder name = new StringBuilder();
         name.append(this.androidTvRoute.getName());
         String suffix;
         if (this.dlna) {
            suffix = " (Android TV)";
         } else {
            suffix = "";
         }

         name.append(suffix);
         return name.toString();
      } else if (this.kind == 3) {
         StringBuilder name = new StringBuilder();
         name.append(this.rokuName);
         String suffix;
         if (this.dlna) {
            suffix = " (Roku)";
         } else {
            suffix = "";
         }

         name.append(suffix);
         return name.toString();
      } else if (this.kind == 4) {
         StringBuilder name = new StringBuilder();
         name.append(this.fireTvPlayer.getName());
         String suffix;
         if (this.dlna) {
            suffix = " (Fire TV)";
         } else {
            suffix = "";
         }

         name.append(suffix);
         return name.toString();
      } else if (this.kind == 5) {
         return BrowserActivity.instance().getString(R.string.android_auto);
      } else if (this.kind == 6) {
         return BrowserActivity.instance().getDeviceName();
      } else {
         String friendlyName;
         if (this.getDlnaDevice().getDetails() != null && this.getDlnaDevice().getDetails().getFriendlyName() != null) {
            friendlyName = this.getDlnaDevice().getDetails().getFriendlyName();
         } else {
            friendlyName = this.getDlnaDevice().getDisplayString();
         }

         if (this.dlna) {
            StringBuilder labelled = new StringBuilder();
            labelled.append(friendlyName);
            labelled.append(" (DLNA)");
            String withType = labelled.toString();
            String result = withType;
            if (!this.dlnaDevice.isFullyHydrated()) {
               StringBuilder partial = new StringBuilder();
               partial.append(withType);
               partial.append(" *");
               result = partial.toString();
            }

            return result;
         } else {
            if (!this.dlnaDevice.isFullyHydrated()) {
               StringBuilder partial = new StringBuilder();
               partial.append(friendlyName);
               partial.append(" *");
               friendlyName = partial.toString();
            }

            return friendlyName;
         }
      }
   }

   /**
    * Any exception, including the missing DeviceInfo on other kinds, yields null.
    */
   public String getModel() {
      try {
         return this.appleDevice.getPropertyString("model");
      } catch (Exception e) {
         return null;
      }
   }

   public MediaRouter.RouteInfo getRoute() {
      return this.androidTvRoute;
   }

   /**
    * Equality depends on kind: the DLNA device, the DeviceInfo id (or its address when either id
    * is empty), route id, the stored id, or the player's unique identifier. Two kind 5 or two kind 6
    * instances are always equal, and so are two kind 1 instances that both lack a DeviceInfo.
    */
   @Override
   public boolean equals(Object other) {
      boolean result = true;
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         RemoteDevice2 that = (RemoteDevice2) other;
         int kind = this.kind;
         if (kind != that.kind) {
            result = false;
         } else if (kind == 0) {
            result = this.dlnaDevice.equals(that.dlnaDevice);
         } else if (kind == 1) {
            DeviceInfo device = this.appleDevice;
            if (device != null && that.appleDevice != null) {
               String id = device.getId();
               String otherId = that.appleDevice.getId();
               if (!id.isEmpty() && !otherId.isEmpty()) {
                  result = id.equals(otherId);
               } else {
                  result = this.appleDevice.getAddress().equals(that.appleDevice.getAddress());
               }
            } else if (device != that.appleDevice) {
               result = false;
            }
         } else if (kind == 2) {
            result = this.androidTvRoute.getId().equals(that.androidTvRoute.getId());
         } else if (kind == 3) {
            result = this.rokuId.equals(that.rokuId);
         } else if (kind == 4) {
            result = this.fireTvPlayer.getUniqueIdentifier().equals(that.fireTvPlayer.getUniqueIdentifier());
         }

         return result;
      } else {
         return false;
      }
   }

   public DeviceInfo getAppleDevice() {
      return this.appleDevice;
   }

   public String getUuidString() {
      UUID id = this.uuid;
      // Returns the string "null", not null, for kinds 0, 5 and 6.
      return id != null ? id.toString() : "null";
   }

   public int getType() {
      return this.kind;
   }

   @Override
   public int hashCode() {
      int hash;
      // Other kinds hash the DeviceIdentity built at construction from the device id.
      if (this.kind != 0) {
         hash = this.identity.hashCode();
      } else {
         hash = this.dlnaDevice.hashCode();
      }

      return hash;
   }

   public void setDlna(boolean dlna) {
      this.dlna = dlna;
   }

   @Override
   public String toString() {
      return this.getDisplayName();
   }

   public RemoteDevice2(DeviceInfo device) {
      this.appleDevice = device;
      this.kind = 1;
      // Every non-DLNA constructor derives identity from the device id and draws a fresh random
      // uuid. The uuid therefore differs each time the same device is wrapped again.
      this.identity = new DeviceIdentity(new UDN(this.appleDevice.getId()));
      this.uuid = UUID.randomUUID();
   }

   public RemoteDevice2(MediaRouter.RouteInfo route) {
      this.androidTvRoute = route;
      this.kind = 2;
      this.identity = new DeviceIdentity(new UDN(this.androidTvRoute.getId()));
      this.uuid = UUID.randomUUID();
   }

   public RemoteDevice2(String address, String id, String name, double version) {
      this.rokuAddress = address;
      this.rokuId = id;
      this.rokuName = name;
      this.rokuVersion = version;
      this.kind = 3;
      this.identity = new DeviceIdentity(new UDN(this.rokuId));
      this.uuid = UUID.randomUUID();
   }

   public RemoteDevice2(RemoteMediaPlayer player) {
      this.fireTvPlayer = player;
      this.kind = 4;
      this.identity = new DeviceIdentity(new UDN(this.fireTvPlayer.getUniqueIdentifier()));
      this.uuid = UUID.randomUUID();
   }

   /**
    * Local device, kind 6; it has no identity or uuid.
    */
   public RemoteDevice2() {
      this.kind = 6;
      this.uuid = null;
      this.identity = null;
   }

   /**
    * Android Auto, kind 5: the connected car that the player plays in; like the local device it has
    * no identity or uuid.
    */
   public RemoteDevice2(AndroidAutoPlayer player) {
      this.kind = 5;
      this.uuid = null;
      this.identity = null;
   }
}
