// Stand-in for Cling's org.fourthline.cling.model.meta.LocalDevice (Cling is not served): a device this app
// describes. The stand-in keeps its description only; it does not announce it on the network.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device {

    private final Icon icon;
    private final LocalService<?>[] services;

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon icon,
            LocalService<?>... services) throws ValidationException {
        super(identity);
        if (details == null || details.getFriendlyName() == null || details.getFriendlyName().isEmpty()) {
            throw new ValidationException("A device needs a friendly name");
        }
        this.type = type;
        this.details = details;
        this.icon = icon;
        this.services = services;
    }
}
