// Stand-in for Cling's org.fourthline.cling.model.meta.Device (Cling is not served): a UPnP device, equal to
// another when their UDNs are.
package org.fourthline.cling.model.meta;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDAServiceId;

public abstract class Device {

    private final DeviceIdentity identity;
    protected volatile DeviceType type;
    protected volatile DeviceDetails details;
    protected final List<Service> services = new CopyOnWriteArrayList<>();

    protected Device(DeviceIdentity identity) {
        this.identity = identity;
    }

    public DeviceType getType() {
        return type;
    }

    /** Null until the device is described. */
    public DeviceDetails getDetails() {
        return details;
    }

    /** Manufacturer, model name and number, or the UDN while the device is not described. */
    public String getDisplayString() {
        DeviceDetails d = details;
        if (d == null) {
            return identity.getUdn().toString();
        }
        StringBuilder text = new StringBuilder();
        if (d.getManufacturerDetails() != null && d.getManufacturerDetails().getManufacturer() != null) {
            text.append(d.getManufacturerDetails().getManufacturer());
        }
        if (d.getModelDetails() != null) {
            for (String part : new String[] {d.getModelDetails().getModelName(), d.getModelDetails().getModelNumber()}) {
                if (part != null) {
                    text.append(text.length() > 0 ? " " : "").append(part);
                }
            }
        }
        return text.length() > 0 ? text.toString() : identity.getUdn().toString();
    }

    public boolean isFullyHydrated() {
        return details != null;
    }

    /** The device's (or an embedded device's) service with this id, or null. */
    public Service findService(UDAServiceId serviceId) {
        for (Service service : services) {
            if (service.getServiceId().equals(serviceId)) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Device && identity.equals(((Device) other).identity);
    }

    @Override
    public int hashCode() {
        return identity.hashCode();
    }
}
