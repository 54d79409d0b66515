/*
 * Declares the player-side operations on remote media servers: finding devices, browsing and
 * searching their content directories, and subscribing to their services. Browse and search calls
 * return nothing directly and deliver their response through an AsyncTaskCallback. Most operations
 * come in pairs, one taking a resolved Device and one taking a DeviceItem that implementations
 * look up by UDN first.
 */
package com.dortenia.mediacenter.dlna.dmp;

import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAControlpoint;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.dlna.IDigitalMediaService;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

public interface DigitalMediaPlayer extends IDigitalMediaService {

	/*******************************************************************************
	// 
	//  DigitalMediaServer 利用ObjectIdentity来标识DIDL资源. 对于DMS来说,所有资源都是被统一管理的,
	//  但是对于DMP,则认为同一个资源在不同的ContentDirectory中代表的是不同的资源,即使数据是
	//  完全相同的, 具体表现在不同的Device下的同一个路径的资源拥有不同的ObjectIdentity.
	// 
	*******************************************************************************/
	
	Device getDevice(String udn);
	
	/**
	 * Resolves a DeviceItem to a Device; the shown implementation returns null for a null item or
	 * unknown UDN.
	 */
	Device getDevice(DeviceItem deviceItem);
	
	/**
	 * Browses the children of the server's root container.
	 */
	void browseRootChildren(
			Device device, 
			AsyncTaskCallback<BrowseResponse> callback);
	
	void browseRootChildren(
			DeviceItem deviceItem,
			AsyncTaskCallback<BrowseResponse> callback);
	
	void browseDirectChildren(
			Device device, 
			ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback);
	
	void browseDirectChildren(
			DeviceItem deviceItem,
			ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback);
	
	/**
	 * startIndex and requestCount page the results and must not be negative; a null filter or sort
	 * criteria is replaced with a default in the shown implementation.
	 */
	void browseDirectChildren(
			Device device, 
			ObjectIdentity id,
			int startIndex,
			int requestCount,
			String filter, 
			String sortCriteria,
			AsyncTaskCallback<BrowseResponse> callback);
	
	void browseDirectChildren(
			DeviceItem deviceItem, 
			ObjectIdentity id,
			int startIndex,
			int requestCount,
			String filter, 
			String sortCriteria,
			AsyncTaskCallback<BrowseResponse> callback);
	
	/**
	 * Fetches the metadata of the object itself rather than its children.
	 */
	void browseMetaData(
			Device device,
			ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback);
	
	void browseMetaData(
			DeviceItem deviceItem,
			ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback);
	
	/**
	 * Runs a ContentDirectory search under the container named by id.
	 */
	void queryMediaContent(
			Device device, 
			ObjectIdentity id,
			int startIndex, 
			int requestCount, 
			String searchCriteria,
			String filter, 
			String sortCriteria,
			AsyncTaskCallback<SearchResponse> callback);
	
	void subscribe(Service service, long timeout);
	
	boolean isSubscribed(Service service);
	
	void unsubscribe(Service service);
	
	/**
	 * Starts a discovery search; the no-argument and timeout forms fill in defaults.
	 */
	void search();
	
	void search(int timeout);
	
	void search(String serviceType, int timeout);
	
	/**
	 * Clears the cache of known devices.
	 */
	void removeAllDevice();
	
	void addDeviceChangeListener(DeviceChangeListener listener);
	
	void removeDeviceChangeListener(DeviceChangeListener listener);
	
	void addEventListener(EventListener listener);
	
	void removeEventListener(EventListener listener);
	
	DLNAControlpoint getControlpoint();
	
}
