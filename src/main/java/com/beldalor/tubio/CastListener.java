package com.beldalor.tubio;

import airplay.DeviceInfo;

/**
 * Callbacks for a device appearing, resolving or disappearing, discovery ending, and no receiver
 * answering.
 */
public interface CastListener  {
	public void onDeviceAdded(DeviceInfo device);
	
	public void onCastDeviceRemoved(DeviceInfo device);
	
	public void onDiscoveryStopped();

	public void onDeviceConnected(DeviceInfo device);

	public void showFireTvReceiverAlert();
}
