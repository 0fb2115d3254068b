package airplay;

import java.net.InetAddress;

import javax.jmdns.ServiceInfo;

/** An AirPlay-family receiver found over mDNS; its id is the "deviceid" TXT property, empty when it has none. */
public class DeviceInfo extends mdns.DeviceInfo {
    public DeviceInfo(ServiceInfo info) {
        super(info);
    }

    public String getName() {
        return info.getName();
    }

    public String getProperty(String key) {
        return info.getPropertyString(key);
    }

    public byte[] getPropertyBytes(String key) {
        return info.getPropertyBytes(key);
    }

    public String getId() {
        String id = info.getPropertyString("deviceid");
        return id != null ? id : "";
    }

    public InetAddress getAddress() {
        InetAddress[] addresses = info.getInetAddresses();
        return addresses.length > 0 ? addresses[0] : null;
    }
}
