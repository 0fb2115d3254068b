/*
 * Receives discovered devices as they appear, and their ids once they vanish.
 */
package com.beldalor.tubio;

public interface DeviceListener2 {
	public  void addDevice(String address, String id, String name, double firmwareVersion);

	public  void removeDevice(String id);
}
