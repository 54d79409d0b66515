/*
 * Fills the arguments of a device's ContentDirectory Browse action through typed setters, then
 * builds the BrowseResponse once the action has been posted, as
 * DLNAContextWrapper.scheduleActionRequest does after a successful post.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.ControlRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.BrowseResponse;
import com.dortenia.mediacenter.core.upnp.Device;

/** Browse on a remote ContentDirectory. */
public class BrowseRequest extends ControlRequest<BrowseResponse> {
    private Object requestUserData;
    private long requestTimestamp;

    public BrowseRequest(Device device) {
        // The device must offer ContentDirectory:1 with a Browse action, since the constructor
        // looks both up.
        super(device, "urn:schemas-upnp-org:service:ContentDirectory:1", "Browse");
    }

    public void setObjectID(String objectID) {
        setArgumentValue("ObjectID", objectID);
    }

    public void setBrowseFlag(String browseFlag) {
        setArgumentValue("BrowseFlag", browseFlag);
    }

    public void setStartingIndex(int startingIndex) {
        // Numbers go out as decimal text, so 0 becomes "0".
        setArgumentValue("StartingIndex", String.valueOf(startingIndex));
    }

    public void setRequestedCount(int requestedCount) {
        setArgumentValue("RequestedCount", String.valueOf(requestedCount));
    }

    public void setFilter(String filter) {
        setArgumentValue("Filter", filter);
    }

    public void setSortCriteria(String sortCriteria) {
        setArgumentValue("SortCriteria", sortCriteria);
    }

    /** Travels to the response, so that it can be matched with what asked for it. */
    public void setRequestUserData(Object requestUserData) {
        this.requestUserData = requestUserData;
    }

    public void setRequestTimestamp(long requestTimestamp) {
        this.requestTimestamp = requestTimestamp;
    }

    @Override
    public BrowseResponse createResponse() {
        // Passes this request and the user data set earlier, which is null if none was set.
        return new BrowseResponse(this, requestUserData);
    }
}
