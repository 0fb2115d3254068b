/*
 * Callbacks for UPnP device discovery: a device found, a device lost, or an error message.
 */
package com.beldalor.tubio;

import org.fourthline.cling.model.meta.Device;

public interface UpnpDeviceListener {

    void onDeviceFound(Device device);

    void onDeviceLost(Device device);

    void onDeviceError(String message);
}
