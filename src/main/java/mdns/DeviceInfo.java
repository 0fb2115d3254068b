package mdns;

import javax.jmdns.ServiceInfo;

/** A discovered mDNS service (JmDNS's ServiceInfo): its TXT properties, address and port. */
public class DeviceInfo {
    protected final ServiceInfo info;

    public DeviceInfo(ServiceInfo info) {
        this.info = info;
    }

    public String getPropertyString(String key) {
        return info.getPropertyString(key);
    }

    /** The first address; null while the service is not resolved. */
    public String getHostAddress() {
        String[] addresses = info.getHostAddresses();
        return addresses.length > 0 ? addresses[0] : null;
    }

    public int getPort() {
        return info.getPort();
    }
}
