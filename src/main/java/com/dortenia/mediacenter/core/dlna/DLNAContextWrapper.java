package com.dortenia.mediacenter.core.dlna;

import com.dortenia.mediacenter.core.dlna.protocols.request.ControlRequest;
import com.dortenia.mediacenter.core.http.HTTPStatus;
import com.dortenia.mediacenter.core.upnp.Action;

/**
 * A part that runs its work on the DLNA context's executor.
 */
public class DLNAContextWrapper {
    private DLNAContext context;

    public DLNAContextWrapper(DLNAContext context) {
        this.context = context;
    }

    /**
     * Tasks scheduled later run on the new context's executor.
     */
    public void attchContext(DLNAContext context) {
        this.context = context;
    }

    public void scheduleTask(Runnable task) {
        context.getExecutor().execute(task);
    }

    /** Posts the request's action; the callback gets the response (null on failure) and the status. */
    public <T> void scheduleActionRequest(final ControlRequest<T> request, final AsyncTaskCallback<T> callback) {
        // The action runs on an executor thread, so the callback runs there too.
        scheduleTask(new Runnable() {
            public void run() {
                Action action = request.getAction();
                if (action.post()) {
                    callback.onCompleted(request.createResponse(), HTTPStatus.OK);
                } else {
                    // On failure the response is null and the status is the one the action
                    // recorded.
                    callback.onCompleted(null, action.getStatusCode());
                }
            }
        });
    }
}
