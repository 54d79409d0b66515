/*
 * Writes the answer to CreateObject: a fault for a missing container, a restricted parent, or bad
 * metadata, or else the new object's ID and its DIDL-Lite Result. It also writes res attributes on
 * the item being built.
 */
package com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.CreateObjectRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.AbstractResponse;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;

public class CreateObjectResponse extends AbstractResponse {
    public CreateObjectResponse(CreateObjectRequest request) {
        super(request);
    }

    public boolean returnNoSuchContainer() {
        // The error methods set a status code on the action and return false, so the handler can
        // return them directly.
        return returnError(710, "No such container");
    }

    public boolean returnRestrictedParent() {
        return returnError(713, "Restricted parent object");
    }

    public boolean returnBadMetaData() {
        return returnError(712, "Bad metadata");
    }

    public void setImportURI(FileItemNode itemNode, String importURI) {
        // If the item has no res property yet, an empty one is created first and the attribute is
        // then set on it.
        itemNode.setPropertyAttribure("res", "importUri", importURI);
    }

    public void setProtocolInfo(FileItemNode itemNode, String protocolInfo) {
        // An empty value is skipped, so any protocolInfo already on the res property stays as it
        // was.
        if (StringUtils.hasLength(protocolInfo)) {
            itemNode.setPropertyAttribure("res", "protocolInfo", protocolInfo);
        }
    }

    public void setObjectID(String objectID) {
        setArgumentValue("ObjectID", objectID);
    }

    public void setResult(String result) {
        setArgumentValue("Result", result);
    }

    /** The upload replaces the file that is already there; the answer stays the same. */
    public void setAlreadyExistFile() {
    }
}
