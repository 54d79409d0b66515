package com.dortenia.mediacenter.core.upnp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The remote devices that the control point has found, by UDN. */
public class DeviceCache {
    private static final DeviceCache instance = new DeviceCache();

    private final Map<String, Device> devices = new ConcurrentHashMap<String, Device>();

    public static DeviceCache getInstance() {
        return instance;
    }

    /**
     * ConcurrentHashMap rejects null keys, so a null UDN is answered here instead of throwing.
     */
    public Device getDeviceByUDN(String udn) {
        return udn == null ? null : devices.get(udn);
    }

    /** @return false where a device with the UDN is already cached */
    public boolean addDevice(Device device) {
        // Keeps the first device cached for a UDN; a device with a null UDN throws.
        return devices.putIfAbsent(device.getUDN(), device) == null;
    }

    public Device removeDevice(String udn) {
        return devices.remove(udn);
    }

    public void clearCache() {
        devices.clear();
    }
}
