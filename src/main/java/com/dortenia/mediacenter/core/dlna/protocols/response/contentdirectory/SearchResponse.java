/*
 * A Search answer read with Browse's getters; no user data is kept, so getRequestUserData gives
 * null.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.SearchRequest;

public class SearchResponse extends BrowseResponse {
    public SearchResponse(SearchRequest request) {
        super(request, null);
    }
}
