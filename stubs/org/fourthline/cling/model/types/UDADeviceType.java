// Stand-in for Cling's org.fourthline.cling.model.types.UDADeviceType (Cling is not served): a device type of
// the UPnP forum's schemas-upnp-org namespace.
package org.fourthline.cling.model.types;

public class UDADeviceType extends DeviceType {

    public UDADeviceType(String type, int version) {
        super("schemas-upnp-org", type, version);
    }
}
