// Stand-in for Cling's org.fourthline.cling.registry.DefaultRegistryListener (Cling is not served): told of
// the devices the registry gains and loses; each method does nothing until overridden.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener {

    /** A device answered a search; its description is being read. */
    public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
    }

    /** Its description could not be read or understood. */
    public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
    }

    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }

    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    }

    public void localDeviceAdded(Registry registry, LocalDevice device) {
    }

    public void localDeviceRemoved(Registry registry, LocalDevice device) {
    }
}
