package com.dortenia.mediacenter.core.dlna.service;

import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;

/**
 * The behaviour behind a hosted service.
 */
public interface IServiceControl {
    /** @return true to answer with the out arguments, false for a fault with the action's status */
    boolean actionControlReceived(ActionRequest actionRequest, Action action);

    /** Called after the response to a successful action was made. */
    boolean actionControlResponsed(ActionRequest actionRequest, Action action);

    /**
     * Called for a query on a state variable's value.
     */
    boolean queryControlReceived(StateVariable stateVar);

    /**
     * Binds the control to its service. Throws when the service description does not load.
     */
    void initialize(Service service) throws InvalidDescriptionException;

    /**
     * Called when the service starts; the result reports success.
     */
    boolean start();

    /**
     * Called when the service stops; the result reports success.
     */
    boolean stop();
}
