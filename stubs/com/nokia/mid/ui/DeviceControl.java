// Stand-in for the Nokia UI API's device control (com.nokia.mid.ui), a device API that no
// registry serves: there is no vibrator or backlight here, so both calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	/**
	 * Does nothing here; the Nokia class vibrates the phone.
	 */
	public static void startVibra(int freq, long duration) {
	}

	public static void flashLights(long duration) {
	}
}
