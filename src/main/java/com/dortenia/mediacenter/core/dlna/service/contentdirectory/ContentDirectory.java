/*
 * Hosts the media server's ContentDirectory. The constructor builds a fixed tree: restricted root
 * "0" holding the writable "-99" upload container. actionControlReceived sends CreateObject,
 * DestroyObject and ExportResource to their action classes with this service, and answers
 * GetTransferProgress and StopTransferResource from state variables. The upload DAO exists only
 * between start and stop. Item IDs per path and transfer IDs are handed out by counters.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory;

import com.dortenia.mediacenter.common.database.impl.AndroidDaoImpl;
import com.dortenia.mediacenter.core.dlna.DLNAContext;
import com.dortenia.mediacenter.core.dlna.dao.TempNewFileDao;
import com.dortenia.mediacenter.core.dlna.service.AbstractService;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.CreateObjectAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.DestroyObjectAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.action.ExportResourceAction;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.container.ContainerNode;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The media server's ContentDirectory: a restricted root "0" holding the writable upload
 * container "-99", objects created in it by CreateObject, and the file transfers of
 * ExportResource.
 */
public class ContentDirectory extends AbstractService {
    /**
     * The path of the content URL built by getContentImportURL.
     */
    public static final String CONTENT_PATH = "/content";
    public static final String DATABASE_NAME = "ContentDirectory.db";

    private final DLNAContext context;
    /**
     * The single tree that findContentNodeByID searches; objects created later hang below it.
     */
    private final ContainerNode rootNode = new ContainerNode();
    /**
     * Maps a path to its item id; entries are only ever added.
     */
    private final Map<String, String> itemIDs = new HashMap<String, String>();
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private final AtomicInteger transferID = new AtomicInteger();
    /**
     * Null before start and after stop; getUploadNewFileDao then also gives null.
     */
    private AndroidDaoImpl dao;
    private TempNewFileDao uploadNewFileDao;

    public ContentDirectory(DLNAContext context) {
        this.context = context;
        rootNode.setID("0");
        rootNode.setParentID("-1");
        rootNode.setRestricted(1);
        rootNode.setTitle("root");
        rootNode.setUPnPClass("object.container");
        // The upload container is the only non-restricted object set up here.
        ContainerNode uploadNode = new ContainerNode();
        uploadNode.setID("-99");
        uploadNode.setParentID("0");
        uploadNode.setRestricted(0);
        uploadNode.setTitle("Upload");
        uploadNode.setUPnPClass("object.container.storageFolder");
        rootNode.addContentNode(uploadNode);
    }

    public void initializeStateVariables() {
    }

    @Override
    public boolean start() {
        // A new DAO is opened on each start and closed by stop.
        dao = new AndroidDaoImpl(context.getContext(), DATABASE_NAME, false);
        uploadNewFileDao = new TempNewFileDao(dao);
        return true;
    }

    @Override
    public boolean stop() {
        // stop works even if start never ran.
        if (dao != null) {
            dao.close();
        }
        dao = null;
        uploadNewFileDao = null;
        return true;
    }

    @Override
    public boolean actionControlReceived(ActionRequest actionRequest, Action action) {
        String name = action.getName();
        if ("CreateObject".equals(name)) {
            return new CreateObjectAction(action).actionControlReceived(actionRequest, this);
        }
        if ("DestroyObject".equals(name)) {
            return new DestroyObjectAction(action).actionControlReceived(actionRequest, this);
        }
        if ("ExportResource".equals(name)) {
            return new ExportResourceAction(action).actionControlReceived(actionRequest, this);
        }
        if ("GetTransferProgress".equals(name)) {
            // The && short-circuits: if TransferStatus cannot be set, the other two are left alone
            // and the action faults.
            return action.setArgumentValueFromRelatedStateVariable("TransferStatus")
                    && action.setArgumentValueFromRelatedStateVariable("TransferLength")
                    && action.setArgumentValueFromRelatedStateVariable("TransferTotal");
        }
        if ("StopTransferResource".equals(name)) {
            // Only the status variable changes; the transfer ID argument is not read.
            setStateVariable("A_ARG_TYPE_TransferStatus", "STOPPED");
            return true;
        }
        // Any other action name becomes a fault.
        return false;
    }

    public ContentNode findContentNodeByID(String id) {
        // A null id returns null at once without searching the tree.
        return id == null ? null : rootNode.findContentNodeByID(id);
    }

    /** The same id for the same path. */
    public synchronized String getNextItemID(String path) {
        // Synchronized, so two threads asking for new paths cannot both take the same size + 1;
        // e.g. paths a, b, a give "1", "2", "1".
        String id = itemIDs.get(path);
        if (id == null) {
            id = String.valueOf(itemIDs.size() + 1);
            itemIDs.put(path, id);
        }
        return id;
    }

    /** The item's URL on this server: POST stores its file, GET reads it. */
    public String getContentImportURL(String address, int port, String id) {
        return "http://" + address + ":" + port + CONTENT_PATH + "?id=" + id;
    }

    public int getTransferID() {
        // Atomic, so concurrent exports get distinct ids 1, 2, 3 and so on.
        return transferID.incrementAndGet();
    }

    public int getSystemUpdateID() {
        // Throws NumberFormatException when SystemUpdateID is missing or not numeric, since
        // initializeStateVariables sets nothing.
        return Integer.parseInt(getStateVariableValue("SystemUpdateID"));
    }

    public TempNewFileDao getUploadNewFileDao() {
        return uploadNewFileDao;
    }

    public DLNAContext getDLNAContext() {
        return context;
    }
}
