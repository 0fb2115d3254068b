package airplay;

import java.net.InetAddress;

import javax.jmdns.ServiceInfo;

/** An AirPlay-family receiver found over mDNS; its id is the "deviceid" TXT property, empty when it has none. */
public class DeviceInfo {
    private final ServiceInfo info;

    public DeviceInfo(ServiceInfo info) {
        this.info = info;
    }

    public String getName() {
        return info.getName();
    }

    public String getPropertyString(String key) {
        return info.getPropertyString(key);
    }

    public byte[] getPropertyBytes(String key) {
        return info.getPropertyBytes(key);
    }

    public String getId() {
        String id = info.getPropertyString("deviceid");
        return id != null ? id : "";
    }

    /** The first address; null while the service is not resolved. */
    public String getHostAddress() {
        String[] addresses = info.getHostAddresses();
        return addresses.length > 0 ? addresses[0] : null;
    }

    public int getPort() {
        return info.getPort();
    }

    public InetAddress getAddress() {
        InetAddress[] addresses = info.getInetAddresses();
        return addresses.length > 0 ? addresses[0] : null;
    }
}
