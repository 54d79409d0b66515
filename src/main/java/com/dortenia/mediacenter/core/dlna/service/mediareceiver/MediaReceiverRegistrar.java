/*
 * Answers registrar requests by reporting success. Any action whose name contains IsAuthorized or
 * IsValidated gets its Result argument set to "1" and returns true, without checking the request.
 * initialize renders the service description from a template. State queries go unanswered, and
 * start and stop do nothing but report success.
 */
package com.dortenia.mediacenter.core.dlna.service.mediareceiver;

import com.dortenia.mediacenter.core.config.TemplateApplicator;
import com.dortenia.mediacenter.core.dlna.service.IServiceControl;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;

public class MediaReceiverRegistrar implements IServiceControl {
    @Override
    public boolean actionControlResponsed(ActionRequest actionreq, Action action) {
        return false;
    }

    @Override
    public boolean actionControlReceived(ActionRequest actionreq, Action action) {
        // Matching uses contains, so any action name that includes the substring is handled here;
        // every other action returns false.
        if (action.getName().contains("IsAuthorized") == true) {
            return handleIsAuthorized(action);
        }

        if (action.getName().contains("IsValidated") == true) {
            return handleIsValidated(action);
        }

        return false;
    }

    private boolean handleIsValidated(Action action) {
        // Result is set to "1" whatever the request carried, and handleIsAuthorized does the same.
        action.getArgument("Result").setValue("1");
        return true;
    }

    private boolean handleIsAuthorized(Action action) {
        action.getArgument("Result").setValue("1");
        return true;
    }

    @Override
    public boolean queryControlReceived(StateVariable stateVar) {
        return false;
    }

    @Override
    public void initialize(Service service) throws InvalidDescriptionException {
        service.loadSCPD(TemplateApplicator.applyTemplate(
                "com/dortenia/mediacenter/core/config/serviceDescription-MediaReceiverRegistrar.ftl", null));
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
