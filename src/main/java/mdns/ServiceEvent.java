package mdns;

import airplay.DeviceInfo;

/** A service that appeared, resolved or went away. */
public class ServiceEvent {
    private final DeviceInfo info;

    public ServiceEvent(javax.jmdns.ServiceEvent event) {
        info = new DeviceInfo(event.getInfo());
    }

    public DeviceInfo getInfo() {
        return info;
    }
}
