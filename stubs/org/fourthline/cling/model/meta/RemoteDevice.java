// Stand-in for Cling's org.fourthline.cling.model.meta.RemoteDevice (Cling is not served): a device found on
// the network. It answers an SSDP search with its description URL; the control point then reads that
// description and describes the device with it.
package org.fourthline.cling.model.meta;

import java.net.URL;
import java.util.List;

import org.fourthline.cling.model.types.DeviceType;

public class RemoteDevice extends Device {

    private final URL descriptorURL;

    /** type is what the search answer named, until the description gives the device's own. */
    public RemoteDevice(DeviceIdentity identity, DeviceType type, URL descriptorURL) {
        super(identity);
        this.type = type;
        this.descriptorURL = descriptorURL;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    public void describe(DeviceType type, DeviceDetails details, List<Service> services) {
        this.type = type;
        this.services.addAll(services);
        this.details = details;
    }
}
