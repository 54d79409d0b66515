/*
 * Accepts the Press action by returning true, without reading its arguments or changing any state;
 * every other action name returns false, and the service sets up no state variables of its own.
 */
package com.dortenia.mediacenter.core.dlna.service.remotecontrol;

import com.dortenia.mediacenter.core.dlna.service.AbstractService;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;

public class RemoteControl extends AbstractService{
    @Override
    public void initializeStateVariables() {
    }
    
    public boolean actionControlReceived(ActionRequest actionRequest, Action action) {
        String actionName = action.getName();
        
        if ("Press".equals(actionName) == true) {
            return true;
        }

        return false;
    }
}
