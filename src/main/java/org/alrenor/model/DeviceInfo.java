/*
 * Gathers device and app details once, in the constructor, through Utils helpers, and exposes them
 * through getters only. The constructor is package-private, so only code in org.alrenor.model can
 * create one.
 */
package org.alrenor.model;

import android.content.Context;

import org.alrenor.utils.Utils;

public class DeviceInfo {

	private String deviceId ;

	private String deviceName;

	private String deviceImei;

	private String deviceOsVersion;

	private String appVersion;

	DeviceInfo(Context ctx) {
		// deviceId is taken from Utils.getMacAddress, and deviceImei from Utils.getImsi.
		this.deviceId = Utils.getMacAddress();
		this.deviceName = Utils.getDeviceModel();
		this.deviceImei =Utils.getImsi(ctx);
		this.deviceOsVersion =Utils.getAndroidVersion();
		this.appVersion =Utils.getAppVersion();
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceImei() {
		return deviceImei;
	}

	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}
}
