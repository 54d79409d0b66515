/*
 * Builds a Search call to a remote ContentDirectory by filling in its input arguments, and makes a
 * SearchResponse that reads the answer. Setters may be called in any order, because each one only
 * stores a named argument value.
 */
package com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.ControlRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.SearchResponse;
import com.dortenia.mediacenter.core.upnp.Device;

/** Search on a remote ContentDirectory. */
public class SearchRequest extends ControlRequest<SearchResponse> {
    public SearchRequest(Device device) {
        // The service type and the action name fix which action on the remote device this request
        // invokes.
        super(device, "urn:schemas-upnp-org:service:ContentDirectory:1", "Search");
    }

    public void setContainerID(String containerID) {
        setArgumentValue("ContainerID", containerID);
    }

    public void setStartingIndex(int startingIndex) {
        // Arguments are held as strings, so numbers go in as decimal text: 0 becomes "0".
        setArgumentValue("StartingIndex", String.valueOf(startingIndex));
    }

    public void setRequestedCount(int requestedCount) {
        setArgumentValue("RequestedCount", String.valueOf(requestedCount));
    }

    public void setSearchCriteria(String searchCriteria) {
        setArgumentValue("SearchCriteria", searchCriteria);
    }

    public void setFilter(String filter) {
        setArgumentValue("Filter", filter);
    }

    public void setSortCriteria(String sortCriteria) {
        setArgumentValue("SortCriteria", sortCriteria);
    }

    @Override
    public SearchResponse createResponse() {
        // The response wraps the same request, so it reads the out arguments from the action this
        // request filled in.
        return new SearchResponse(this);
    }
}
