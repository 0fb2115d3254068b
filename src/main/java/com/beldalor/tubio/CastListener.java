package com.beldalor.tubio;

import mdns.DeviceInfo;

/**
 * Callbacks for a device appearing, resolving or disappearing, discovery ending, and no receiver
 * answering.
 */
public interface CastListener  {
	public void onDeviceAdded(DeviceInfo device);
	
	public void onDeviceRemoved(DeviceInfo device);
	
	public void onDiscoveryStopped();

	public void onDeviceResolved(DeviceInfo device);

	public void onReceiverUnavailable();
}
