/*
 * Implements the player operations on one DLNAControlpoint created in the constructor. Browse and
 * search build BrowseRequest or SearchRequest objects and pass them with the caller's callback to
 * scheduleActionRequest. Discovery, subscribe and unsubscribe run as tasks given to scheduleTask.
 * Devices are looked up by UDN in the shared DeviceCache singleton. The DeviceItem overloads
 * resolve a Device first and report onCompleted(null, -1) when none is found. start, stop and
 * restart are synchronized and add a multipart request interceptor after each successful start.
 */
package com.dortenia.mediacenter.dlna.dmp.impl;

import com.dortenia.mediacenter.common.util.Assert;
import com.dortenia.mediacenter.core.dlna.AsyncTaskCallback;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.DLNAContextWrapper;
import com.dortenia.mediacenter.core.dlna.DLNAControlpoint;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.BrowseRequest;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.SearchRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.http.HttpRequestHandlerResolver;
import com.dortenia.mediacenter.core.http.interceptor.MultiPartRequestInterceptor;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.DeviceCache;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.device.DeviceChangeListener;
import com.dortenia.mediacenter.core.upnp.event.EventListener;
import com.dortenia.mediacenter.dlna.dmp.DigitalMediaPlayer;
import com.dortenia.mediacenter.dlna.dmp.model.ObjectIdentity;
import com.dortenia.mediacenter.dlna.dmp.model.RootIdentity;
import com.dortenia.mediacenter.dlna.model.DeviceItem;

public class DigitalMediaPlayerImpl extends DLNAContextWrapper 
	implements DigitalMediaPlayer {
	
	private DLNAControlpoint controlpoint;
	
	public DigitalMediaPlayerImpl() {
		this(null);
	}
	
	
	/**
	 * The control point is created with NMPR mode off and given the context, which is null when
	 * the no-argument constructor is used.
	 */
	public DigitalMediaPlayerImpl(DLNAContext context) {
		super(context);
		this.controlpoint = new DLNAControlpoint();
		this.controlpoint.setNMPRMode(false);
		this.controlpoint.setDLNAContext(context);
	}

	
	/**
	 * Keeps the control point's context in step with the wrapper's, so attach a context here
	 * rather than only on the control point.
	 */
	@Override
	public void attchContext(DLNAContext context) {
		super.attchContext(context);
		this.controlpoint.setDLNAContext(context);
	}
	

	/**
	 * Root browsing is a direct-children browse of RootIdentity with the default paging.
	 */
	public void browseRootChildren(Device device, AsyncTaskCallback<BrowseResponse> callback) {
		browseDirectChildren(device, new RootIdentity(), callback);
	}

	/**
	 * A request count of 0 asks the server for all children; a friendly name containing the
	 * checked marker gets 1000 instead, and every other device, including one with a null name,
	 * gets 0.
	 */
	public void browseDirectChildren(Device device, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		String friendlyName = device.getFriendlyName();
		int requestCount = 0;
		// Serviio servers get an explicit request count instead of 0 (all)
		if (friendlyName != null && friendlyName.indexOf("Serviio") != -1) {
			requestCount = 1000;
		}
		browseDirectChildren(device, id, 0, requestCount, null, null, callback);
	}
	
	public void browseDirectChildren(final Device device, 
			final ObjectIdentity id,
			final int startIndex,
			final int requestCount, 
			String filter, 
			String sortCriteria, 
			final AsyncTaskCallback<BrowseResponse> callback) {
		
		// Arguments are checked on the caller's thread before scheduling, so bad input fails
		// immediately rather than inside the task.
		Assert.notNull(device, "device can not be null. ");
		Assert.notNull(id, "id can not be null. ");
		Assert.isTrue(startIndex >= 0, "startIndex can not be negative. ");
		Assert.isTrue(requestCount >= 0, "requestCount can not be negative. ");
		
		// A null filter becomes "*" for all properties and a null sort criteria becomes "" for no
		// sorting.
		if (filter == null) {
			filter = "*";
		}
		
		if (sortCriteria == null) {
			sortCriteria = "";
		}
		
		// The anonymous Runnable can only capture final locals, and filter and sortCriteria were
		// reassigned above, so final copies are taken.
		final String filter2 = filter;
		final String sortCriteria2 = sortCriteria;
		
		scheduleTask(new Runnable() {
			
			// The request is built on the task thread; the ObjectIdentity is attached as user data
			// and a timestamp records when the request was built.
			public void run() {
				final BrowseRequest request = new BrowseRequest(device);
				
				request.setObjectID(id.getId());
				request.setBrowseFlag("BrowseDirectChildren");
				request.setStartingIndex(startIndex);
				request.setRequestedCount(requestCount);
				request.setFilter(filter2);
				request.setSortCriteria(sortCriteria2);
				request.setRequestUserData(id);
				request.setRequestTimestamp(System.currentTimeMillis());
				
				scheduleActionRequest(request, callback);
			}
		});
		
	}


	/**
	 * Metadata asks for exactly one result at index 0 with all properties. It is built and
	 * scheduled on the caller's thread, without scheduleTask, user data or timestamp.
	 */
	public void browseMetaData(Device device, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		Assert.notNull(device, "device can not be null. ");
		Assert.notNull(id, "id can not be null. ");
		
		final BrowseRequest request = new BrowseRequest(device);
		request.setObjectID(id.getId());
		request.setBrowseFlag("BrowseMetadata");
		request.setStartingIndex(0);
		request.setRequestedCount(1);
		request.setFilter("*");
		
		scheduleActionRequest(request, callback);
	}


	/**
	 * Only the filter gets a default; searchCriteria and sortCriteria pass through as given,
	 * including null.
	 */
	public void queryMediaContent(Device device, ObjectIdentity id,
			int startIndex, int requestCount, String searchCriteria,
			String filter, String sortCriteria,
			AsyncTaskCallback<SearchResponse> callback) {
		Assert.notNull(device, "device can not be null. ");
		Assert.notNull(id, "id can not be null. ");
		Assert.isTrue(startIndex >= 0, "startIndex can not be negative. ");
		Assert.isTrue(requestCount >= 0, "requestCount can not be negative. ");
		
		if (filter == null) {
			filter = "*";
		}
		
		
		final SearchRequest request = new SearchRequest(device);
		request.setContainerID(id.getId());
		request.setStartingIndex(startIndex);
		request.setRequestedCount(requestCount);
		request.setSearchCriteria(searchCriteria);
		request.setFilter(filter);
		request.setSortCriteria(sortCriteria);
		
		scheduleActionRequest(request, callback);
	}


	/**
	 * Delegates to search(3), which searches for "upnp:rootdevice" with a timeout of 3.
	 */
	public void search() {
		search(3);
	}
	
	public void search(int timeout) {
		search("upnp:rootdevice", timeout);
	}

	/**
	 * The control point check runs inside the task, so a missing control point fails on the task
	 * thread, not in the caller.
	 */
	public void search(final String serviceType, final int timeout) {
		scheduleTask(new Runnable() {
			
			public void run() {
				checkControlpoint();
				getControlpoint().search(serviceType, timeout);
				
			}
		});
	}

	
	/**
	 * Clears the process-wide cache, so every user of DeviceCache loses its devices, not just this
	 * player.
	 */
	public void removeAllDevice() {
		DeviceCache.getInstance().clearCache();
	}


	@Override
	public void addDeviceChangeListener(DeviceChangeListener listener) {
		checkControlpoint();
		getControlpoint().addDeviceChangeListener(listener);
	}



	@Override
	public void removeDeviceChangeListener(DeviceChangeListener listener) {
		checkControlpoint();
		getControlpoint().removeDeviceChangeListener(listener);
	}
	
	/**
	 * Guards the listener and search methods.
	 */
	private void checkControlpoint() {
		if(this.controlpoint == null)
			throw new IllegalStateException("you must first specify the value of the controlpoint object");
	}
	
	public DLNAControlpoint getControlpoint() {
		return this.controlpoint;
	}


	public void setHandlerResolver(HttpRequestHandlerResolver resolver) {
		this.controlpoint.setHandlerResolver(resolver);
	}
	
	public boolean isRunning() {
		return this.controlpoint.isRunning();
	}
	
	/**
	 * When already running it returns true without adding another interceptor; a fresh successful
	 * start adds one interceptor.
	 */
	public synchronized boolean start() {
		if(!isRunning()) {
			boolean started = this.controlpoint.start();
			if(started)
				this.controlpoint.addRequestInterceptor(new MultiPartRequestInterceptor());
			return started;
		}
		return true;
	}

	/**
	 * Stopping an idle control point is reported as success.
	 */
	public synchronized boolean stop() {
		if(isRunning()) {
			return this.controlpoint.stop();
		}
		return true;
	}

	/**
	 * Stops without checking state or the stop result, then starts and adds an interceptor only if
	 * the start succeeded.
	 */
	public synchronized boolean restart() {
		this.controlpoint.stop();
		boolean started = this.controlpoint.start();
		if(started)
			this.controlpoint.addRequestInterceptor(new MultiPartRequestInterceptor());
		return started;
	}


	/**
	 * Subscription runs later on a scheduled task, so isSubscribed can still return false right
	 * after this returns.
	 */
	@Override
	public void subscribe(final Service service, final long timeout) {
		scheduleTask(new Runnable() {
			
			public void run() {
				DigitalMediaPlayerImpl.this.controlpoint.subscribe(service, timeout);
			}
		});
	}


	@Override
	public boolean isSubscribed(final Service service) {
		return this.controlpoint.isSubscribed(service);
	}


	/**
	 * Unsubscription is scheduled the same way and may not have happened yet when this returns.
	 */
	@Override
	public void unsubscribe(final Service service) {
		scheduleTask(new Runnable() {
			
			public void run() {
				DigitalMediaPlayerImpl.this.controlpoint.unsubscribe(service);
			}
		});
	}



	@Override
	public void addEventListener(EventListener listener) {
		this.controlpoint.addEventListener(listener);
	}
	
	@Override
	public void removeEventListener(EventListener listener) {
		this.controlpoint.removeEventListener(listener);
	}



	/**
	 * Reads the shared DeviceCache, so devices found by any control point using that cache are
	 * visible here.
	 */
	@Override
	public Device getDevice(String udn) {
		return DeviceCache.getInstance().getDeviceByUDN(udn);
	}
	
	/**
	 * A null item yields null, which the DeviceItem browse overloads treat as an unknown device.
	 */
	@Override
	public Device getDevice(DeviceItem deviceItem) {
		if(deviceItem == null)
			return null;
		
		return getDevice(deviceItem.getUdn());
	}

	/**
	 * When the device is not cached, the callback receives (null, -1) at once on the caller's
	 * thread, so callback must not be null; otherwise this forwards to the Device overload.
	 */
	@Override
	public void browseRootChildren(DeviceItem deviceItem,
			AsyncTaskCallback<BrowseResponse> callback) {

		Device device = getDevice(deviceItem);
		
		if(device == null) {
			callback.onCompleted(null, -1);
		} else {
			browseRootChildren(device, callback);
		}

	}

	/**
	 * Same lookup and (null, -1) report as the root browse; a found device gets the default paging
	 * of the Device overload.
	 */
	@Override
	public void browseDirectChildren(DeviceItem deviceItem, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		
		Device device = getDevice(deviceItem);
		
		if(device == null) {
			callback.onCompleted(null, -1);
		} else {
			browseDirectChildren(device, id, callback);
		}
	}

	/**
	 * Paging and filter arguments are checked only after the device is found, so a missing device
	 * reports (null, -1) even for invalid arguments.
	 */
	@Override
	public void browseDirectChildren(DeviceItem deviceItem, ObjectIdentity id,
			int startIndex, int requestCount, String filter,
			String sortCriteria, AsyncTaskCallback<BrowseResponse> callback) {

		Device device = getDevice(deviceItem);
		
		if(device == null) {
			callback.onCompleted(null, -1);
		} else {
			browseDirectChildren(device, id, startIndex, requestCount, filter, sortCriteria, callback);
		}
	}

	/**
	 * Resolves the device, then browses its metadata or reports (null, -1) when it is not cached.
	 */
	@Override
	public void browseMetaData(DeviceItem deviceItem, ObjectIdentity id,
			AsyncTaskCallback<BrowseResponse> callback) {
		
		Device device = getDevice(deviceItem);
		
		if(device == null) {
			callback.onCompleted(null, -1);
		} else {
			browseMetaData(device, id, callback);
		}

	}
}
