/*
 * Handles DestroyObject by finding the node by ID, refusing restricted objects and restricted or
 * missing container parents, and then detaching it from its parent container. A file item keeps
 * its file on disk. For a directory node it also asks the file system to delete the folder.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.DestroyObjectRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.DestroyObjectResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileDirectoryNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.xml.Node;

import java.io.File;

public class DestroyObjectAction extends DestroyObjectRequest
{
    private Log log = LogFactory.getLog(DestroyObjectRequest.class);
    
    public DestroyObjectAction(Action action)
    {
        super(action);
    }

    @Override
    public boolean actionControlReceived(ActionRequest actionRequest,
            IServiceControl serviceControl)
    {
        DestroyObjectResponse response = new DestroyObjectResponse(this);
        ContentDirectory contentDirectory = (ContentDirectory)serviceControl;
        
        // getObjectID is the ObjectID argument of the incoming request, read through the
        // DestroyObjectRequest parent.
        ContentNode removeNode = contentDirectory.findContentNodeByID(getObjectID());
        if(removeNode == null)
        {
            return response.returnNoSuchObject();
        }
        
        if(removeNode.getRestricted() != 0)
        {
            return response.returnRestrictedObject();
        }
        
        Node parentNode = removeNode.getParentNode();
        // A node whose parent is missing or not a container, such as the root, falls through to
        // the restricted-object reply at the end.
        if (parentNode != null && ContainerNode.isContainerNode(parentNode))
        {
            ContainerNode containerNode = (ContainerNode) parentNode;
            
            if(containerNode.getRestricted() != 0)
            {
                return response.returnRestrictedParentObject();
            }
            
            if(removeNode instanceof FileItemNode)
            {
                FileItemNode fileItemNode = (FileItemNode)removeNode;
                File file = fileItemNode.getFile();
                if(file != null && file.exists())
                {
                    // 文件本身不删除
                }
            }
            else if(removeNode instanceof FileDirectoryNode)
            {
                FileDirectoryNode fileDirectoryNode = (FileDirectoryNode)removeNode;
                String savePath = fileDirectoryNode.getPath();
                if(!StringUtils.isEmptyObj(savePath))
                {   
                    // java.io.File.delete removes only an empty directory. Its result is not used,
                    // and the node is detached from the tree either way.
                    new File(savePath).delete();
                }
            }
            
            // Only the parent's child list is changed; this runs for every node type that reaches
            // here.
            containerNode.removeContentNode(removeNode);
            
            log.debug("Destroy object successed. id: "+removeNode.getID());
            
            return true;
        }
        
        return response.returnRestrictedObject();
    }

}
