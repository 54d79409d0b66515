/*
 * Receives a device each time one is added or removed.
 */
package com.dortenia.mediacenter.core.upnp.device;

import com.dortenia.mediacenter.core.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
