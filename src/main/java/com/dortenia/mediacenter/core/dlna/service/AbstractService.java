/*
 * Runs a hosted UPnP service. initialize stores the service and its device, loads the SCPD from a
 * template named after the concrete class, then asks the subclass to set its state variables.
 * Helpers read and write those variables by name and put all non-argument variables into a
 * LastChange event document. The action, query and lifecycle hooks have defaults for subclasses to
 * override.
 */
package com.dortenia.mediacenter.core.dlna.service;

import com.dortenia.mediacenter.core.config.TemplateApplicator;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.Device;
import com.dortenia.mediacenter.core.upnp.Service;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.device.InvalidDescriptionException;
import com.dortenia.mediacenter.core.xml.XML;

/**
 * A hosted service whose SCPD is the template serviceDescription-(class name).ftl.
 */
public abstract class AbstractService implements IServiceControl {
    /**
     * Both fields stay null until initialize runs, so the state variable helpers must not be
     * called before then.
     */
    protected Device device;

    protected Service service;

    public abstract void initializeStateVariables();

    /**
     * The service is stored before the SCPD is loaded and before initializeStateVariables, because
     * the subclass's setup reads and writes variables through it.
     */
    public void initialize(Service service) throws InvalidDescriptionException {
        this.service = service;
        this.device = service.getDevice();
        // For ContentDirectory the path is CONFIG_PATH +
        // "serviceDescription-ContentDirectory.ftl", with a null model; renaming a subclass means
        // renaming its template.
        service.loadSCPD(TemplateApplicator.applyTemplate(
                TemplateApplicator.CONFIG_PATH + "serviceDescription-" + getClass().getSimpleName() + ".ftl", null));
        initializeStateVariables();
    }

    public StateVariable getStateVariable(String name) {
        return service.getStateVariable(name);
    }

    public String getStateVariableValue(String name) {
        StateVariable stateVariable = getStateVariable(name);
        return stateVariable == null ? null : stateVariable.getValue();
    }

    public void setStateVariable(String name, String value) {
        // An unknown name does nothing, so a misspelt variable fails silently.
        StateVariable stateVariable = getStateVariable(name);
        if (stateVariable != null) {
            stateVariable.setValue(value);
        }
    }

    public void setStateVariable(String name, int value) {
        // Converts the number to decimal text, e.g. 7 becomes "7".
        setStateVariable(name, String.valueOf(value));
    }

    public String getServiceMetaXmlns() {
        return "urn:schemas-upnp-org:metadata-1-0/";
    }

    protected String getStateVariableXml(StateVariable stateVariable) {
        // The value is XML-escaped, so a value containing a quote or an angle bracket cannot break
        // the event markup, e.g. Volume "5" gives <Volume val="5"/>.
        return "<" + stateVariable.getName() + " val=\"" + XML.escapeXMLChars(stateVariable.getValue()) + "\"/>\n";
    }

    /** Writes LastChange from every variable but LastChange and the A_ARG_TYPE ones. */
    public void refreshLastChangeStateVariable() {
        StateVariable lastChange = getStateVariable("LastChange");
        // A service without a LastChange variable has nothing to refresh.
        if (lastChange == null) {
            return;
        }
        // Every variable is reported under InstanceID 0.
        StringBuilder xml = new StringBuilder("<Event xmlns=\"").append(getServiceMetaXmlns())
                .append("\"><InstanceID val=\"0\">");
        for (StateVariable stateVariable : service.getStateVariables()) {
            // LastChange is matched by identity so it never nests itself; names starting with
            // A_ARG_TYPE are skipped.
            if (stateVariable != lastChange && !stateVariable.getName().startsWith("A_ARG_TYPE")) {
                xml.append(getStateVariableXml(stateVariable));
            }
        }
        // The variables appear in the order service.getStateVariables returns them.
        lastChange.setValue(xml.append("</InstanceID></Event>").toString());
    }

    /** Refreshes LastChange; its subscribers hear of the change. */
    public void updateLastChangeStateVariable() {
        refreshLastChangeStateVariable();
    }

    /**
     * With the default false, every action is answered as a fault unless a subclass handles it.
     */
    public boolean actionControlReceived(ActionRequest actionRequest, Action action) {
        return false;
    }

    public boolean actionControlResponsed(ActionRequest actionRequest, Action action) {
        return true;
    }

    /**
     * The default false means no state variable query is answered here.
     */
    public boolean queryControlReceived(StateVariable stateVar) {
        return false;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }
}
