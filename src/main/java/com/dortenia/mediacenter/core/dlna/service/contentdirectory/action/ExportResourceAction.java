/*
 * Handles ExportResource by copying one of this server's items to a client-given destination in
 * the background. The source URI must equal the import URL CreateObjectAction hands out for that
 * item ID. The transfer ID is then added to the TransferIDs list and progress is reset to
 * IN_PROGRESS. A ThreadCore fetches the source with Apache HttpClient and streams the body into a
 * hand-built HTTP POST over a raw socket. Status is written through GetTransferProgressResponse
 * objects built on this action, and the action returns true before any data moves.
 */
package com.dortenia.mediacenter.core.dlna.service.contentdirectory.action;

import com.dortenia.mediacenter.common.util.CSVUtils;
import com.dortenia.mediacenter.core.dlna.protocols.request.contentdirectory.ExportResourceRequest;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.ExportResourceResponse;
import com.dortenia.mediacenter.core.dlna.protocols.response.contentdirectory.GetTransferProgressResponse;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.ContentDirectory;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.ContentNode;
import com.dortenia.mediacenter.core.dlna.service.contentdirectory.object.item.file.FileItemNode;
import com.dortenia.mediacenter.core.http.HTTP;
import com.dortenia.mediacenter.core.http.HTTPRequest;
import com.dortenia.mediacenter.core.http.HTTPResponse;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.util.HttpUtil;
import com.dortenia.mediacenter.core.util.ThreadCore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ExportResourceAction extends ExportResourceRequest
{
    public ExportResourceAction(Action action)
    {
        super(action);
    }
    
    @Override
    public boolean actionControlReceived(ActionRequest actionRequest,
            IServiceControl serviceControl)
    {
        final ContentDirectory contentDirectory = (ContentDirectory)serviceControl;
        
        final int transferID = contentDirectory.getTransferID();
        
        final ExportResourceResponse response = new ExportResourceResponse(this);
        
        String sourceURI = getSourceURI();
        // The item ID is the "id" query parameter of the source URI.
        String id = HttpUtil.getParameterList(sourceURI).getValue("id");
        ContentNode contentNode = contentDirectory.findContentNodeByID(id);
        // Only this server's own item URL is fetched
        if (contentNode == null || !(contentNode instanceof FileItemNode) || !sourceURI.equals(
                contentDirectory.getContentImportURL(actionRequest.getLocalAddress(), actionRequest.getLocalPort(), id)))
        {
            return response.returnNoSuchSourceResource();
        }
        
        String destinationURI = getDestinationURI();
        if(destinationURI != null && (destinationURI.startsWith("http://1.1.1.1")))
        {
            return response.returnNoSuchDestinationResource();
        }
        
        response.setTransferID(transferID);
        // The transfer ID goes into the response argument and its state variable. It is also
        // appended to the comma-separated TransferIDs list, from which the worker removes it when
        // done.
        response.setTransferIDStateVarFromArgument();
        
        String ids = response.getTransferIDs();
        response.setTransferIDs(CSVUtils.appendIntCSV(ids, transferID, ","));
        
        final GetTransferProgressResponse transferResponse = new GetTransferProgressResponse(this);
        // Length and total start at 0 and status at IN_PROGRESS; post() later overwrites them as
        // bytes move.
        transferResponse.setTransferLengthStateVar(0L);
        transferResponse.setTransferTotalStateVar(0L);
        transferResponse.setTransferStatusStateVar("IN_PROGRESS");
        
        // The copy runs on its own thread so the reply carrying the transfer ID does not wait for
        // it.
        new ThreadCore()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void run()
            {
                HttpClient client = HttpUtil.getDefaultHttpClient();
                HttpGet httpGet = null;
                try
                {
                    httpGet = new HttpGet(getSourceURI());
                    HttpResponse httpRes = client.execute(httpGet);
                    // Only a 200 from the source is forwarded; its content length and stream
                    // become the POST body and length.
                    if(httpRes.getStatusLine().getStatusCode() == HTTPStatus.OK)
                    {
                        long contentLength = httpRes.getEntity().getContentLength();
                        InputStream is = httpRes.getEntity().getContent();
                        
                        ExportResourceHTTPRequest httpReq = new ExportResourceHTTPRequest(ExportResourceAction.this);
                        httpReq.setContentLength(contentLength);
                        httpReq.setContentInputStream(is);
                        
                        // The HTTPResponse that post returns is not used; the outcome shows only
                        // in the transfer status.
                        httpReq.post(getDestinationURI());
                    }
                    else
                    {
                        transferResponse.setTransferStatusStateVar("ERROR");
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    transferResponse.setTransferStatusStateVar("ERROR");
                }
                finally
                {
                    // Runs after success, failure and exceptions alike. It removes the ID from
                    // TransferIDs, publishes the current system update ID, aborts the GET and
                    // shuts down the client's connection manager.
                    String transferIDs = response.getTransferIDs();
                    transferIDs = CSVUtils.deleteIntCSV(transferIDs, transferID, ",");
                    response.setTransferIDs(transferIDs);
                    response.setSystemUpdateID(contentDirectory.getSystemUpdateID());
                    if (httpGet != null)
                    {
                        httpGet.abort();
                    }
                    client.getConnectionManager().shutdown();
                }
            }
        }.start();
        
        return true;
    }
    
    /**
     * Exposes readPacket so post() can parse the destination's reply straight from the socket
     * stream.
     */
    private class ExportResourceHTTPResponse extends HTTPResponse
    {
        public boolean setContentInputStream(InputStream contentIn, boolean isHeadRequest)
        {
            return super.readPacket(contentIn, isHeadRequest);
        }
    }
    
    /**
     * An HTTPRequest that writes its own body, so copied bytes can be counted for progress and the
     * copy can end early when the status is STOPPED. parentAction ties the progress response to
     * this action.
     */
    @SuppressWarnings("unused")
    private class ExportResourceHTTPRequest extends HTTPRequest
    {
        /** The parent action. */
        private ExportResourceAction parentAction;

        public ExportResourceHTTPRequest(ExportResourceAction action)
        {
            parentAction = action;
            this.setMethod("POST");
        }

        /**
         * Kept between calls: post() only connects when it is null, and the finally block clears
         * it for non-persistent connections.
         */
        private Socket httpSoc = null;

        public HTTPResponse post(String url)
        {
            return post(url, false);
        }

        public HTTPResponse post(String url, boolean isPersistentConnection)
        {
            // Host and port come from the destination URL, and setURI stores the URL for the
            // request line.
            String host = HTTP.getHost(url);
            int port = HTTP.getPort(url);
            setURI(url, true);
            return post(host, port, isPersistentConnection);
        }

        @Override
        public HTTPResponse post(String host, int port, boolean isPersistentConnection)
        {
            ExportResourceHTTPResponse httpResponse = new ExportResourceHTTPResponse();
            InputStream contentIn = null;
            GetTransferProgressResponse progressResponse = new GetTransferProgressResponse(
                    parentAction);

            setHost(host + ":" + port);
            setConnection(isPersistentConnection ? "Keep-Alive" : "close");

            boolean isHeadRequest = isHeadRequest();

            try
            {
                if (httpSoc == null)
                {
                    httpSoc = new Socket();
                    // The connect waits at most 31000 ms.
                    httpSoc.connect(new InetSocketAddress(host, port), 31000);
                }
                
                // A transfer already marked STOPPED gets an empty response before anything is
                // sent.
                if("STOPPED".equals(progressResponse.getTransferStatusStateVar()))
                {
                    return httpResponse;
                }

                // Send Header
                OutputStream ostream = httpSoc.getOutputStream();
                ostream.write(getHeader().getBytes());
                // The blank line ends the header block; the body follows raw, bounded only by the
                // content length.
                ostream.write("\r\n".getBytes());

                long contentLength = getContentLength();
                contentIn = getContentInputStream();
                byte chunk[]=null;
                
                int bytesRead = 0;
                long totalRead = 0;
                progressResponse.setTransferLengthStateVar(totalRead);
                progressResponse.setTransferTotalStateVar(contentLength);
                int chunkSize = HTTP.getChunkSize();
                
                chunk = new byte[chunkSize];
                // Each read asks for at most one chunk and never more than the bytes left. With a
                // chunk size of 4 and a length of 10 the reads ask for 4, 4 and then 2, and the
                // loop ends when totalRead reaches 10. A length of 0 sends the headers only.
                bytesRead = contentIn.read(chunk, 0,
                        (int) (chunkSize < contentLength ? chunkSize
                        : contentLength));
                while (0 < bytesRead && totalRead < contentLength)
                {
                    ostream.write(chunk, 0, bytesRead);
                    
                    totalRead += bytesRead;
                    progressResponse.setTransferLengthStateVar(totalRead);
                    
                    long readLength = chunkSize < contentLength - totalRead ? chunkSize
                            : contentLength - totalRead;
                    // The stop flag is checked after each written chunk, so a chunk already read
                    // is always sent before the loop breaks.
                    if ("STOPPED"
                            .equals(progressResponse.getTransferStatusStateVar()))
                    {
                        break;
                    }
                    bytesRead = contentIn.read(chunk, 0, (int) readLength);
                }
                ostream.flush();

                // Get Header
                contentIn = httpSoc.getInputStream();
                // The reply is read only after the body has been flushed, with the HEAD flag
                // passed through to readPacket.
                httpResponse.setContentInputStream(contentIn, isHeadRequest);

                // COMPLETED is set once the reply has been read. An exception instead sets ERROR
                // and a 500 status on the returned response.
                progressResponse.setTransferStatusStateVar("COMPLETED");
                return httpResponse;
            }
            catch (Exception e)
            {
                httpResponse.setStatusCode(HTTPStatus.INTERNAL_SERVER_ERROR);
                progressResponse.setTransferStatusStateVar("ERROR");
                
                return httpResponse;
            }
            finally
            {
                // A persistent connection keeps the socket for the next post. Otherwise the input
                // stream and socket are closed and httpSoc is reset so the next call reconnects.
                if (isPersistentConnection == false)
                {
                    if (contentIn != null)
                    {
                        try
                        {
                            contentIn.close();
                        }
                        catch (Exception e)
                        {}
                    }
                    try
                    {
                        httpSoc.close();
                    }
                    catch (Exception e)
                    {
                    }
                    httpSoc = null;
                }
            }
        }
    }
}
