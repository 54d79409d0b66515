package com.dortenia.mediacenter.core.upnp.control;

import com.dortenia.mediacenter.core.upnp.StateVariable;

/**
 * Service.subscribe ignores the returned value.
 */
public interface StateVariableEventListener {
    /** Called when a control point subscribes, before the initial event is sent. */
    boolean eventNewSubscriptionRecieved(StateVariable stateVar);
}
