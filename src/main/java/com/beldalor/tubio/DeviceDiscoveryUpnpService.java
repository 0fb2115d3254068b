package com.beldalor.tubio;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;

/**
 * The UPnP service LocalPlayer and UpnpPlayer bind for device discovery and control.
 */
public class DeviceDiscoveryUpnpService extends AndroidUpnpServiceImpl {
}
