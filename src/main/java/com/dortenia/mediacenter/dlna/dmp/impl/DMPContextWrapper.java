/*
 * Adapts a DLNA context wrapper to the DigitalMediaPlayer interface by forwarding every player
 * call to an attached DigitalMediaPlayer. The wrapper itself holds only the context and that one
 * delegate. Either the three-argument constructor or attchDigitalMediaPlayer must supply the
 * delegate before any player method is called, since each forwarding method calls it without a
 * null check. Once set, the delegate cannot be replaced.
 */
package com.dortenia.mediacenter.dlna.dmp.impl;

import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.DLNAContextWrapper;
import com.dortenia.mediacenter.core.dlna.DLNAControlpoint;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.dlna.dmp.DigitalMediaPlayer;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

public class DMPContextWrapper extends DLNAContextWrapper implements DigitalMediaPlayer {
	
	/**
	 * The delegate every player method forwards to; stays null with the first two constructors
	 * until attached.
	 */
	private DigitalMediaPlayer player;
	
	/**
	 * Creates a wrapper with no context and no player; both must be supplied later.
	 */
	public DMPContextWrapper() {
		this(null);
	}
	
	public DMPContextWrapper(DLNAContext context) {
		super(context);
	}
	
	/**
	 * Supplies the context and the delegate in one step.
	 */
	public DMPContextWrapper(DLNAContext context, DigitalMediaPlayer player) {
		super(context);
		this.player = player;
	}
	
	/**
	 * Allows only one attachment: a second call throws IllegalStateException even with the same
	 * player.
	 */
	public void attchDigitalMediaPlayer(DigitalMediaPlayer player) {
		if(this.player != null)
			throw new IllegalStateException("DigitalMediaPlayer already set");
		this.player = player;
	}
	
	/**
	 * Lets callers test whether attaching is still allowed before calling attchDigitalMediaPlayer.
	 */
	public boolean hasAttchDigitalMediaPlayer() {
		return this.player != null;
	}
	
	/**
	 * The paged browse overloads forward index, count, filter and sort criteria unchanged;
	 * defaults are applied by the delegate, not here.
	 */
	public void browseDirectChildren(Device device, ObjectIdentity id,
			int startIndex, int requestCount, String filter,
			String sortCriteria, AsyncTaskCallback<BrowseResponse> callback) {
		player.browseDirectChildren(device, id, startIndex, requestCount, filter, sortCriteria, callback);
	}

	public void browseDirectChildren(Device device, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		player.browseDirectChildren(device, id, callback);
	}

	public void browseMetaData(Device device, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		player.browseMetaData(device, id, callback);
	}

	public void browseRootChildren(Device device, AsyncTaskCallback<BrowseResponse> callback) {
		player.browseRootChildren(device, callback);
	}

	public void queryMediaContent(Device device, ObjectIdentity id,
			int startIndex, int requestCount, String searchCriteria,
			String filter, String sortCriteria,
			AsyncTaskCallback<SearchResponse> callback) {
		player.queryMediaContent(device, id, startIndex, requestCount, searchCriteria, filter, sortCriteria, callback);

	}

	/**
	 * The three search overloads forward separately, so the delegate decides the default timeout
	 * and service type.
	 */
	public void search() {
		player.search();
	}

	public void search(int timeout) {
		player.search(timeout);
	}
	
	public void search(String serviceType, int timeout) {
		player.search(serviceType, timeout);
	}

	@Override
	public void removeAllDevice() {
		player.removeAllDevice();
	}

	@Override
	public void addDeviceChangeListener(DeviceChangeListener listener) {
		player.addDeviceChangeListener(listener);
	}

	@Override
	public void removeDeviceChangeListener(DeviceChangeListener listener) {
		player.removeDeviceChangeListener(listener);
	}

	/**
	 * Returns the delegate's control point, so state changes on it affect the delegate directly.
	 */
	@Override
	public DLNAControlpoint getControlpoint() {
		return player.getControlpoint();
	}
	/**
	 * Lifecycle calls report the delegate's state and results, not any state of this wrapper.
	 */
	@Override
	public boolean isRunning() {
		return player.isRunning();
	}

	@Override
	public boolean start() {
		return player.start();
	}

	@Override
	public boolean stop() {
		return player.stop();
	}

	@Override
	public boolean restart() {
		return player.restart();
	}

	/**
	 * Whether subscription runs now or later depends on the delegate.
	 */
	@Override
	public void subscribe(Service service, long timeout) {
		player.subscribe(service, timeout);
	}

	@Override
	public boolean isSubscribed(Service service) {
		return player.isSubscribed(service);
	}

	@Override
	public void unsubscribe(Service service) {
		player.unsubscribe(service);
	}

	@Override
	public void addEventListener(EventListener listener) {
		player.addEventListener(listener);
	}

	@Override
	public void removeEventListener(EventListener listener) {
		player.removeEventListener(listener);
	}

	/**
	 * Device lookups come from the delegate, which may return null for an unknown device.
	 */
	@Override
	public Device getDevice(String udn) {
		return player.getDevice(udn);
	}

	@Override
	public Device getDevice(DeviceItem deviceItem) {
		return player.getDevice(deviceItem);
	}

	/**
	 * The DeviceItem overloads also leave resolving and the no-device case to the delegate.
	 */
	@Override
	public void browseRootChildren(DeviceItem deviceItem,
			AsyncTaskCallback<BrowseResponse> callback) {
		player.browseRootChildren(deviceItem, callback);		
	}

	@Override
	public void browseDirectChildren(DeviceItem deviceItem, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		player.browseDirectChildren(deviceItem, id, callback);		
	}

	@Override
	public void browseDirectChildren(DeviceItem deviceItem, ObjectIdentity id,
			int startIndex, int requestCount, String filter,
			String sortCriteria, AsyncTaskCallback<BrowseResponse> callback) {
		player.browseDirectChildren(deviceItem, id, startIndex, requestCount, filter, sortCriteria, callback);		
	}

	@Override
	public void browseMetaData(DeviceItem deviceItem, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		player.browseMetaData(deviceItem, id, callback);		
	}

}
