/*
 * Handles a ContentDirectory CreateObject call by checking the target container and the single
 * DIDL-Lite object in the request. For an item, it registers a new file node whose content the
 * client uploads later; for a container, it makes a real directory on disk. Items have their date,
 * duration, size, resource count and profile validated. Their file name is the title plus an
 * extension taken from the title, an extension element or the MIME type, and the path must stay
 * inside the container's save folder. Both branches use getSavePath and isInsideFolder, add the
 * new node to the container tree and return it as a DIDL-Lite result. Failed checks return through
 * the response's error helpers such as returnBadMetaData.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.logging.Log;
import com.dortenia.mediacenter.common.logging.LogFactory;
import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.dao.TempNewFileDao;
import com.dortenia.mediacenter.core.dlna.enumeration.MediaClassType;
import com.dortenia.mediacenter.core.dlna.media.MimeTypeMap;
import com.dortenia.mediacenter.core.dlna.model.ProtocolInfo;
import com.dortenia.mediacenter.core.dlna.profile.ProfileManager;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.CreateObjectRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.CreateObjectResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.Directory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.directory.file.FileDirectoryNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.format.Header;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentProperty;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.DIDLLite;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.xml.Attribute;
import com.dortenia.mediacenter.core.xml.Node;

import java.io.File;
import java.io.IOException;

/**
 * Server-side handler for CreateObject; the request arguments read through getContainerID and
 * getElements come from the CreateObjectRequest parent.
 */
public class CreateObjectAction extends CreateObjectRequest
{
    private Log log = LogFactory.getLog(CreateObjectAction.class);
    
    public CreateObjectAction(Action action)
    {
        super(action);
    }

    /**
     * Checks run in a fixed order: the container must exist and be writable, then the DIDL-Lite
     * must hold exactly one object, then the per-object checks. Nothing in the tree is changed
     * until all of them pass. Returns true on success, otherwise whatever the response helper
     * returns.
     */
    @Override
    public boolean actionControlReceived(ActionRequest actionRequest,
            IServiceControl serviceControl)
    {
        CreateObjectResponse response = new CreateObjectResponse(this);
        ContentDirectory contentDirectory = (ContentDirectory) serviceControl;
        
        // 输入验证
        String containerID = getContainerID();
        
        // 特殊容器ID
        if ("DLNA.ORG_AnyContainer".equals(containerID))
        {
            // The reserved ID -99 is what getSavePath maps to the configured upload save path
            // instead of a directory's own path.
            containerID = "-99";
        }
        
        ContentNode contentNode = contentDirectory.findContentNodeByID(containerID);
        // A missing ID and an ID that names an item both get No Such Container.
        if(contentNode == null || !contentNode.isContainerNode())
        {
            return response.returnNoSuchContainer();
        }
        
        // 容器节点必须是可写的
        if(contentNode.getRestricted() != 0)
        {
            // Any non-zero restricted flag on the parent blocks new children.
            return response.returnRestrictedParent();
        }

        String elements = getElements();
        DIDLLite didlLite = new DIDLLite(elements);
        // Zero objects and more than one are both rejected. The same DIDLLite instance is reused
        // later to build the result, where its single object is replaced by the new node.
        if (didlLite.getNContentNodes() != 1)
        {
            return response.returnBadMetaData();
        }

        ContentNode requestedNode = didlLite.getContentNode(0);
        // isValidNode checks title, restricted flag, dlnaManaged and UPnP class before the item or
        // container branch is chosen.
        if (!isValidNode(requestedNode))
        {
            return response.returnBadMetaData();
        }
        
        if (requestedNode.isItemNode())
        {
            // Items from the parsed DIDL-Lite are expected to be FileItemNode instances; the cast
            // throws ClassCastException otherwise.
            FileItemNode itemNode = (FileItemNode)requestedNode;
            String date = itemNode.getDate();
            // A null or empty date passes; only a non-empty one has its format checked.
            if(!isValidDate(date))
            {
                log.error("Invaild date format");
                return response.returnBadMetaData(); 
            }
            
            // Duration, and below it size and resolution, are read from attributes of the res
            // element and copied to the new node only when non-empty.
            String duration = itemNode.getPropertyAttribureValue("res", "duration");
            if(!isValidDuration(duration))
            {
                log.error("Invaild duration format");
                return response.returnBadMetaData(); 
            }
            
            // Exactly one res element is required; zero or several give Bad Metadata.
            if(!hasSingleResource(itemNode))
            {
                return response.returnBadMetaData();
            }
            
            String resourceSize = itemNode.getPropertyAttribureValue("res", "size");
            // A size that is given must be all decimal digits so the Long.parseLong further down
            // sees only digits; "1048576" passes, "1.5MB" is rejected.
            if (StringUtils.hasLength(resourceSize) && !resourceSize.matches("\\d+"))
            {
                return response.returnBadMetaData();
            }
            String resolution = itemNode.getPropertyAttribureValue("res", "resolution");
            
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String suffix = null;
            String title = itemNode.getTitle();
            // True only when the title already ends in a suffix MimeTypeMap knows. In that case
            // the title is used unchanged as the file name and no suffix is looked up.
            boolean hasExtension = mimeTypeMap.hasExtension(Header.getSuffix(title));
            // 如果没有扩展名，则先从extension获取，如果没有，则再尝试根据MIME类型获取扩展名
            if (!hasExtension)
            {
                // Matches a child element whose name ends with "extension", so a namespace prefix
                // is allowed; its text becomes the suffix.
                Node extensionNode = itemNode.getNodeEndsWith("extension");
                if(extensionNode != null)
                {
                    suffix = extensionNode.getValue();
                }
            }
            
            String mime = null;
            String protocolInfoValue = itemNode.getProtocolInfo();
            if(StringUtils.hasLength(protocolInfoValue))
            {
                // The content-format field becomes mime, which is used further down to pick a
                // suffix when neither the title nor an extension element gave one.
                ProtocolInfo protocolInfo = new ProtocolInfo(protocolInfoValue);
                mime = protocolInfo.getContentFormat();
                
                // profile是否支持
                if (!isSupportedProfile(protocolInfo.getDlnaOrgPn()))
                {
                    // A DLNA.ORG_PN that ProfileManager has no MIME type for is rejected; a
                    // missing PN is allowed.
                    return response.returnBadMetaData();
                }
                
                // 添加关键的ProtocolInfo信息
                protocolInfo.setProtocol("http-get");
                // Replaces the client's additional-info parameters with the server's own set.
                // protocolInfoValue then holds the rewritten string that goes back in the
                // response.
                addDlnaAdditionInfo(protocolInfo);
                protocolInfoValue = protocolInfo.toString();
            }
            
            // Suffix fallback runs only when the title has no known extension and no extension
            // element supplied one. It tries the protocolInfo MIME first, then the default MIME
            // for the UPnP class, and rejects the request if neither exists.
            if (!hasExtension && StringUtils.isEmptyObj(suffix))
            {
                if (mime == null)
                {
                    mime = MediaClassType.getDefaultMime(itemNode.getUPnPClass());
                }
                
                if(mime == null)
                {
                    return response.returnBadMetaData();
                }
                
                // An unmapped MIME can still yield null, in which case the title stays without a
                // suffix.
                suffix = mimeTypeMap.getExtensionFromMimeType(mime);
                log.debug("Create Object File MIME: " + mime);
            }
            
            if (suffix != null)
            {
                // For example, title "clip" with suffix "mp4" becomes "clip.mp4", used both as the
                // shown title and as the file name.
                title = title + "." + suffix;
            }
            
            // 文件存放路径
            String savePath = getSavePath(contentDirectory, contentNode);
            // Null when the container is neither the reserved -99 container nor a Directory with a
            // path. Items can therefore only be created in the upload folder or a folder backed by
            // the file system.
            if(savePath == null)
            {
                log.error("Create Object item failed, savePath is null. ");
                return response.returnBadMetaData();
            }
            String folderPath = savePath;
            savePath = savePath + File.separator + title;
            // Stops titles that carry path segments. With save folder /media/up, a title
            // "../x.mp4" resolves to /media/x.mp4, which is outside, so the request fails.
            if(!isInsideFolder(folderPath, savePath))
            {
                log.error("Create Object item failed, path is outside the save folder. ");
                return response.returnBadMetaData();
            }
            
            log.debug("Create Object File Path: " + savePath); 
            
            FileItemNode newItemNode = new FileItemNode();
            newItemNode.setID(contentDirectory.getNextItemID(savePath));
            newItemNode.setParentID(contentNode.getID());
            newItemNode.setParentNode(contentNode);
            newItemNode.setRestricted(0);
            // Marks the item as dlnaManaged 00000004, a value checkDlnaManaged accepts for items.
            newItemNode.setAttribute("dlna:dlnaManaged", "00000004");
            // The File only points at the future upload target; nothing is written to disk here.
            newItemNode.setFile(new File(savePath));
            newItemNode.setTitle(title);
            newItemNode.setUPnPClass(itemNode.getUPnPClass());
            
            // Creates an empty res property first so the following setPropertyAttribure calls and
            // copyIfoFileUri have an element to put attributes on.
            newItemNode.setProperty("res", "");
            
            if(StringUtils.hasLength(date))
            {
                newItemNode.setDate(date);
            }
            
            if(StringUtils.hasLength(duration))
            {
                newItemNode.setPropertyAttribure("res", "duration", duration);
            }
            
            if(StringUtils.hasLength(resourceSize))
            {
                newItemNode.setPropertyAttribure("res", "size", resourceSize);
                // The size was checked earlier to be digits only, and it also becomes the node's
                // storage-used value.
                newItemNode.setStorageUsed(Long.parseLong(resourceSize));
            }
            
            if(StringUtils.hasLength(resolution))
            {
                newItemNode.setPropertyAttribure("res", "resolution", resolution);
            }
            
            // The import URI is built from the local address and port the request arrived on plus
            // the new ID. ExportResourceAction accepts as its source only a URI equal to this one.
            response.setImportURI(newItemNode, contentDirectory.getContentImportURL(actionRequest.getLocalAddress(), actionRequest.getLocalPort(), newItemNode.getID()));
            response.setProtocolInfo(newItemNode, protocolInfoValue);
            response.setObjectID(newItemNode.getID());
            
            // 复制IFO文件URI
            copyIfoFileUri(itemNode, newItemNode, response);
            
            // 结果集
            didlLite.setContentNode(newItemNode);
            // The result carries the new node in place of the object the client sent.
            response.setResult(didlLite.toString());
            
            // An existing entry with the same ID under this container is removed first, so a
            // repeated ID replaces the node instead of duplicating it.
            ContentNode findNode = contentNode.findContentNodeByID(newItemNode.getID());
            if(findNode != null)
            {
                contentNode.removeNode(findNode);
            }
            
            // The creation time in milliseconds is stored as the node's user data.
            newItemNode.setUserData(System.currentTimeMillis());
            contentNode.addContentNode(newItemNode);
            
            // An existing file is not an error; the response is only flagged and the node still
            // points at that file.
            if(newItemNode.getFile().exists())
            {
                response.setAlreadyExistFile();
                log.debug("The create object file is already exist. ");
            }
            
            TempNewFileDao tempNewFileDao = contentDirectory.getUploadNewFileDao();
            if(tempNewFileDao != null)
            {
                // Storing in the database is skipped when the DAO is null; the tree entry and the
                // response stay in place either way.
                boolean isSuccessful = tempNewFileDao.insert(newItemNode);
                log.debug("Save new object file info into database. successful? " + isSuccessful + ", id: " + newItemNode.getID());
            }
            else
            {
                log.warn("Upload dao had't init completed. ");
            }
            
            return true;
        }
        else if (requestedNode.isContainerNode())
        {
            return createDirectoryObject(contentDirectory, contentNode, requestedNode,
                    response);
        }
        
        // Reached when the object is neither an item nor a container; false is returned without a
        // fault being set on the response.
        return false;
    }
    
    /**
     * rootNode is the parent container and contentNode is the requested object, of which only the
     * title is used. It builds the path as save folder plus title, runs mkdirs when the folder is
     * missing, and then adds a FileDirectoryNode marked 00000003. An already existing folder
     * counts as success. When mkdirs fails it returns false with no node added.
     */
    private boolean createDirectoryObject(ContentDirectory contentDirectory, ContentNode rootNode, ContentNode contentNode, CreateObjectResponse response)
    {
        // 目录存放路径
        String savePath = getSavePath(contentDirectory, rootNode);
        if(savePath == null)
        {
            log.error("Create Object directory failed, savePath is null. ");
            return response.returnBadMetaData();
        }
        String folderPath = savePath;
        savePath = savePath + File.separator + contentNode.getTitle();
        if(!isInsideFolder(folderPath, savePath))
        {
            log.error("Create Object directory failed, path is outside the save folder. ");
            return response.returnBadMetaData();
        }
        log.debug("Create Object Directory Path: " + savePath);
        
        File newFile = new File(savePath);
        boolean mkResult = true;
        if(!newFile.exists())
        {   
            mkResult = newFile.mkdirs(); 
        }
        
        if(mkResult)
        {
            FileDirectoryNode directoryNode = new FileDirectoryNode(contentDirectory, contentNode.getTitle());
            directoryNode.setID(contentDirectory.getNextItemID(savePath));
            directoryNode.setPath(savePath);
            directoryNode.setParentID(rootNode.getID());
            directoryNode.setParentNode(rootNode);
            directoryNode.setRestricted(0);
            
            directoryNode.setAttribute("dlna:dlnaManaged", "00000003");
            
            // Unlike the item branch, a fresh DIDLLite is used here for the result.
            DIDLLite didlLite = new DIDLLite();
            response.setObjectID(directoryNode.getID());
            didlLite.setContentNode(directoryNode);
            
            // 结果集
            response.setResult(didlLite.toString());
            
            // Unlike the item branch, an existing node with the same ID is kept and the new one is
            // not added.
            if(rootNode.findContentNodeByID(directoryNode.getID()) == null)
            {
                rootNode.addNode(directoryNode);
            }
        }
        
        return mkResult;
    }
    
    /**
     * 获取存放路径
     * @param contentDirectory
     * @param contentNode
     * @return
     */
    private String getSavePath(ContentDirectory contentDirectory, ContentNode contentNode)
    {
        String savePath = null;
        
        // Only the reserved -99 container and Directory nodes have a save location; any other node
        // leaves null, which callers turn into Bad Metadata.
        if("-99".equals(contentNode.getID()))
        {
            // 已配置上传目录
            savePath = contentDirectory.getDLNAContext().getLocalResourceConfiguration().getUploadSavePath();
        }
        else if(contentNode instanceof Directory)
        {
            Directory directory = (Directory)contentNode;
            if (directory.getPath() != null)
            {
                savePath = directory.getPath();
            }
        }
        
        return savePath;
    }
    
    /**
     * 路径是否位于目录之内
     * @param folderPath 目录
     * @param filePath 路径
     * @return 位于目录之内：true
     */
    private boolean isInsideFolder(String folderPath, String filePath)
    {
        try
        {
            // Adding a separator before resolving and making sure the result ends with one makes
            // the prefix test match whole path segments. For example, /media/up/ is not a prefix
            // of /media/upload/x.
            String folder = new File(folderPath + File.separator).getCanonicalPath();
            if (!folder.endsWith(File.separator))
            {
                folder = folder + File.separator;
            }
            String file = new File(filePath).getCanonicalPath();
            // The length check rejects a path equal to the folder itself, as an empty title would
            // give.
            return file.startsWith(folder) && file.length() > folder.length();
        }
        catch (IOException e)
        {
            // A path that cannot be resolved counts as outside the folder.
            return false;
        }
    }
    
    /**
     * 节点是否符合要求
     * @param contentNode
     * @return
     */
    private boolean isValidNode(ContentNode contentNode)
    {
        if (StringUtils.isEmptyObj(contentNode.getTitle()))
        {
            return false;
        }

        // Clients may only create unrestricted objects.
        if (contentNode.getRestricted() != 0)
        {
            return false;
        }

        if (!checkDlnaManaged(contentNode))
        {
            return false;
        }
        
        // 检查对象类型
        String upnpClass = contentNode.getUPnPClass();
        // An empty class passes, and container classes pass without a lookup. Any other class must
        // be known to MediaClassType.
        if (StringUtils.hasLength(upnpClass) 
                && !(upnpClass.startsWith("object.container"))
                && MediaClassType.getMediaClassTypeByClass(upnpClass) == null)
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * 是否符合要求
     * @param date 日期
     * @return 符合格式要求：true
     */
    private boolean isValidDate(String date)
    {          
        if(!StringUtils.isEmptyObj(date))
        {
            // Only the part before "T" is checked, so the time portion is accepted as is. A null
            // or empty date is valid.
            int index = date.indexOf("T");
            if(index != -1)
            {
                date = date.substring(0, index);
            }
            
            if(!date.matches("\\d{4}\\-\\d{1,2}\\-\\d{1,2}"))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 是否符合要求
     * @param duration 视频时长
     * @return 符合格式要求:true
     */
    private boolean isValidDuration(String duration)
    {
        if(!StringUtils.isEmptyObj(duration))
        {
            // Hours take one to five digits and minutes and seconds run 00 to 59, with an optional
            // three-digit fraction. "1:05:09" and "1:05:09.250" pass, "1:5:09" fails. A null or
            // empty duration is valid.
            if(!duration.matches("\\d{1,5}:[0-5][0-9]:[0-5][0-9](.\\d{3}|)"))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 是否只含有一个资源
     * @param itemNode 文件
     * @return 只含有一个：true
     */
    private boolean hasSingleResource(FileItemNode itemNode)
    {
        int resNum = 0;
        ContentProperty resourceProperty = null;
        
        // Counts every property named res; only a count of exactly one passes.
        for (int i = 0; i < itemNode.getNProperties(); i++)
        {
            resourceProperty = itemNode.getProperty(i);
            if ("res".equals(resourceProperty.getName()))
            {
                resNum++;
            }
        }
        
        if(resNum == 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * profile是否支持上传
     * @param profile profile名称
     * @return 支持上传：true
     */
    private boolean isSupportedProfile(String profile)
    {
        // An empty profile name passes; a named one must map to a MIME type in ProfileManager.
        if (!StringUtils.isEmptyObj(profile)
                && ProfileManager.getProfilesMimeTypeByPn(profile) == null)
        {
            return false;
        }
        return true;
    }
    
    /**
     * Check ContentNode's DLNA managed value
     * @param contentNode
     * @return true:permission passed
     */
    private boolean checkDlnaManaged(ContentNode contentNode)
    {
        Attribute dlnaManagedAttribute = contentNode.getAttribute("dlna:dlnaManaged");
        if(dlnaManagedAttribute != null)
        {
            try
            {
                // The value is read as hex, so "00000004" becomes 4. Items accept only 0 or 4,
                // containers any value below 4, and other nodes nothing. A missing attribute
                // passes and a value that is not hex fails.
                long dlnaManaged = Integer.decode("0x" + dlnaManagedAttribute.getValue());
                
                if (contentNode.isItemNode())
                {
                    if (!(dlnaManaged == 4 || dlnaManaged == 0))
                    {
                        return false;
                    }
                }
                else if (contentNode.isContainerNode())
                {
                    if (!(dlnaManaged < 4))
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 移除desc无用树节点，防止出现不可访问的资源节点
     * @param fileItemNode
     */
    private void removeDescProperty(FileItemNode fileItemNode)
    {
        if (fileItemNode.getProperty("desc") != null)
        {
            fileItemNode.removeProperty("desc");
        }
    }
    
    /**
     * 增加关键的信息
     * @param protocolInfo ProtocolInfo
     */
    private void addDlnaAdditionInfo(ProtocolInfo protocolInfo)
    {
        String dlnaOrgPn = protocolInfo.getDlnaOrgPn();
        // PN is read before clearing so it survives; every other client-supplied parameter is
        // dropped.
        protocolInfo.clearAdditionInfo();

        if (StringUtils.hasLength(dlnaOrgPn))
        {
            protocolInfo.addAdditionInfo("DLNA.ORG_PN",
                    dlnaOrgPn);
        }

        // Image formats get CI and FLAGS; all other formats get OP as well.
        if (MediaClassType.isImageType(protocolInfo.getContentFormat()))
        {
            protocolInfo.addAdditionInfo("DLNA.ORG_CI",
                    "0");
            protocolInfo.addAdditionInfo("DLNA.ORG_FLAGS",
                    "00D00000000000000000000000000000");
        }
        else
        {
            protocolInfo.addAdditionInfo("DLNA.ORG_OP",
                    "01");
            protocolInfo.addAdditionInfo("DLNA.ORG_CI",
                    "0");
            protocolInfo.addAdditionInfo("DLNA.ORG_FLAGS",
                    "01700000000000000000000000000000");
        }
    }
    
    /**
     * 把ifofileuri属性拷贝到新的资源结点
     * @param oldItemNode
     * @param newItemNode
     * @param response
     */
    private void copyIfoFileUri(FileItemNode oldItemNode, FileItemNode newItemNode,
            CreateObjectResponse response)
    {
        ContentProperty resNode = oldItemNode.getProperty("res");
        if (resNode != null)
        {
            if (resNode.getAttribute("dlna:ifoFileURI") != null)
            {
                // 设置ifo文件,获取importUri
                newItemNode.setPropertyAttribure("res",
                        "dlna:ifoFileURI", "");
                // copyIfoFileUri is called after setImportURI in actionControlReceived. The IFO
                // import URI is the res importUri with "&ifo=1" appended, so "...?id=5" becomes
                // "...?id=5&ifo=1".
                String importUri = newItemNode.getPropertyAttribureValue("res",
                        "importUri");
                newItemNode.setPropertyAttribure("res",
                        "dlna:importIfoFileURI", importUri+"&ifo=1");
            }
        }
    }
    
}
