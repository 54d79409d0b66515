package com.dortenia.mediacenter.core.dlna.protocols.request;

import com.dortenia.mediacenter.core.upnp.Device;

/** An action of a remote device's service, sent by the control point and answered as T. */
public abstract class ControlRequest<T> extends AbstractRequest {
    /**
     * The service and action are looked up once, here; the device must offer both.
     */
    public ControlRequest(Device device, String serviceType, String actionName) {
        super(device.getService(serviceType).getAction(actionName));
    }

    /**
     * Arguments are set on the action that post sends.
     */
    protected void setArgumentValue(String name, String value) {
        getAction().setArgumentValue(name, value);
    }

    public abstract T createResponse();
}
