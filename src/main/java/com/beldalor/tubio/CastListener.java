package com.beldalor.tubio;

/**
 * Callbacks for a device appearing, a device disappearing, and discovery ending.
 */
public interface CastListener  {
	public void onDeviceAdded(N1.d_2 device);
	
	public void onDeviceRemoved(N1.d_2 device);
	
	public void onDiscoveryStopped();
}
