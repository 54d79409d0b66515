/*
 * Builds the renderer device: it binds to the context's address, loads a description naming two
 * services, then attaches a fresh control object to each. The constructor also creates a
 * RendererPlayController over the Android context, which callers read through getPlayController;
 * the two service controls are constructed without it.
 */
package com.dortenia.mediacenter.dlna.dmr;

import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.service.IPlayController;
import com.dortenia.mediacenter.core.dlna.service.remotecontrol.RemoteControl;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.RenderingControl;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;

/**
 * The media renderer device, hosting RenderingControl and RemoteControl over its player.
 */
public class MediaRenderer extends Device {
	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
	/**
	 * Unlike the other two types, this service type sits outside the upnp-org schema.
	 */
	public static final String REMOTE_CONTROL = "urn:schemas-dortenia-com:service:RemoteControl:1";

	private final IPlayController playController;

	public MediaRenderer(DLNAContext context) throws InvalidDescriptionException {
		this.playController = new RendererPlayController(context.getContext());
		setInterfaceAddress(context.getBindAddress());
		loadDescription(DEVICE_TYPE, "Media Center Renderer", "DMR-1.50", RENDERING_CONTROL, "RenderingControl",
				REMOTE_CONTROL, "RemoteControl");
		// getService is called only after loadDescription, which declares both service types.
		getService(RENDERING_CONTROL).setServiceControl(new RenderingControl());
		getService(REMOTE_CONTROL).setServiceControl(new RemoteControl());
	}

	public IPlayController getPlayController() {
		return playController;
	}
}
