package com.dortenia.mediacenter.dlna.model;

/** A device as the UI keeps it: by its UDN. */
public class DeviceItem {
	/**
	 * The only state kept: lookups resolve this UDN to the live Device.
	 */
	private final String udn;

	public DeviceItem(String udn) {
		this.udn = udn;
	}

	public String getUdn() {
		return udn;
	}
}
