// Stand-in for Cling's org.fourthline.cling.model.meta.Service (Cling is not served): one service of a
// device, with the URL its actions are posted to.
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.UDAServiceId;

public class Service {

    private final String serviceType;
    private final UDAServiceId serviceId;
    private final URL controlURL;

    public Service(String serviceType, UDAServiceId serviceId, URL controlURL) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.controlURL = controlURL;
    }

    /** The full type, e.g. urn:schemas-upnp-org:service:AVTransport:1. */
    public String getServiceType() {
        return serviceType;
    }

    public UDAServiceId getServiceId() {
        return serviceId;
    }

    public URL getControlURL() {
        return controlURL;
    }
}
