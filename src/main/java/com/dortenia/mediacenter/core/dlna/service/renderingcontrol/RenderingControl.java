/*
 * Exposes a renderer's volume, mute, preset and transform controls as a UPnP rendering-control
 * service backed by the device's IPlayController. initializeStateVariables seeds fixed values,
 * hooks the LastChange subscription to pull the current mute and volume from the player, and
 * builds the predefined transform list used for validation. start then creates the live transform
 * settings that X_SetTransforms updates. actionControlReceived checks InstanceID and dispatches by
 * action name, and the volume handlers convert between the state variable's range and the player's
 * by the factor maxVolume / 15. After a successful SetMute or SetVolume response, LastChange is
 * updated.
 */
package com.dortenia.mediacenter.core.dlna.service.renderingcontrol;

import com.dortenia.mediacenter.common.util.StringUtils;
import com.dortenia.mediacenter.core.dlna.service.AbstractService;
import com.dortenia.mediacenter.core.dlna.service.IPlayController;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.Transform;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformAllowedValueRange;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformItem;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformList;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformSettings;
import com.dortenia.mediacenter.core.dlna.service.renderingcontrol.object.TransformValue;
import com.dortenia.mediacenter.core.upnp.Action;
import com.dortenia.mediacenter.core.upnp.StateVariable;
import com.dortenia.mediacenter.core.upnp.UPnP;
import com.dortenia.mediacenter.core.upnp.control.ActionRequest;
import com.dortenia.mediacenter.core.upnp.control.StateVariableEventListener;
import com.dortenia.mediacenter.core.xml.Node;
import com.dortenia.mediacenter.core.xml.Parser;
import com.dortenia.mediacenter.core.xml.ParserException;
import com.dortenia.mediacenter.core.xml.XML;
import com.dortenia.mediacenter.dlna.dmr.MediaRenderer;

import java.util.List;

public class RenderingControl extends AbstractService {
    /**
     * Transform Settings
     */
    private TransformSettings settings;

    /**
     * Transform List
     */
    private TransformList transforms;

    public RenderingControl() {
        super();
    }

    /**
     * Initialize state variables
     */
    public void initializeStateVariables() {
        /* InstanceID */
        setStateVariable("A_ARG_TYPE_InstanceID", "0");

        /* A_ARG_TYPE_Channel */
        setStateVariable("A_ARG_TYPE_Channel", "Master");

        /* PresetNameList */
        setStateVariable("PresetNameList", "FactoryDefaults");

        /* LastChange */
        StateVariable stateVar = getStateVariable("LastChange");
        // LastChange may be absent from the loaded description, in which case no subscription hook
        // is installed.
        if (stateVar != null) {
            stateVar.setEventListener(new StateVariableEventListener() {
                // Runs when a new subscriber arrives, so the initial event built by
                // refreshLastChangeStateVariable carries the player's current mute and volume
                // rather than older stored values.
                public boolean eventNewSubscriptionRecieved(StateVariable stateVar) {
                    /* Mute */
                    IPlayController playController = RenderingControl.this.getPlayController();
                    if (playController != null) {
                        int mute = playController.isMute() == true ? 1 : 0;
                        RenderingControl.this.setStateVariable("Mute", mute);

                        int volume = playController.getVolume();
                        // The Volume maximum comes from its allowed value range; for example,
                        // maximum 100 and player volume 7 give (int)(7 * 6.667 + 0.5) = 47.
                        int maxVolume = Integer.parseInt(RenderingControl.this.getStateVariable("Volume")
                                .getAllowedValueRange().getMaximum());
                        // Ranges of 15 or less are stored unscaled, and the clamps keep a scaled
                        // value inside 0..maxVolume.
                        if (maxVolume > 15) {
                            volume = (int) ((volume * (maxVolume / 15.0)) + 0.5);
                            if (volume > maxVolume) {
                                volume = maxVolume;
                            }
                            if (volume < 0) {
                                volume = 0;
                            }
                            RenderingControl.this.setStateVariable("Volume", volume);
                        } else {
                            RenderingControl.this.setStateVariable("Volume", volume);
                        }
                    }

                    /* set LastChange */
                    RenderingControl.this.refreshLastChangeStateVariable();

                    return true;
                }
            });
        }

        /* transforms */
        transforms = createTransforms();
        // The predefined list is published as X_AllowedTransformSettings and kept in transforms
        // for isValidTransformValue.
        setStateVariable("X_AllowedTransformSettings", transforms.toString());
    }

    public String getServiceMetaXmlns() {
        return "urn:schemas-upnp-org:metadata-1-0/RCS/";
    }

    /**
     * start must run before X_SetTransforms, because actionSetTransforms writes into the settings
     * object created here.
     */
    public boolean start() {
        super.start();

        settings = createSettings();

        // The empty settings are published so that X_TransformSettings has a value before any
        // transform is set.
        setStateVariable("X_TransformSettings", settings.toString());

        return true;
    }

    public boolean stop() {
        boolean ret = super.stop();

        // Dropping the settings means a later start begins again from empty settings.
        settings = null;

        return ret;
    }

    /**
     * Create string represent the specified state variable
     * 
     * @param stateVariable state variable object
     * @return XML fragment for the state variable
     */
    protected String getStateVariableXml(StateVariable stateVariable) {
        /*
         * <Mute channel="Master" val="0"/> Mute and Volume are
         * represented in this format
         */
        if ("Mute".equals(stateVariable.getName()) == true || "Volume".equals(stateVariable.getName()) == true) {
            // Mute and Volume carry the channel attribute, with the value escaped; for example,
            // Volume holding 47 yields <Volume channel="Master" val="47"/>. Other variables use
            // the inherited format.
            return "<" + stateVariable.getName() + " channel=\"Master\" val=\""
                    + XML.escapeXMLChars(stateVariable.getValue()) + "\"/>\n";
        }

        return super.getStateVariableXml(stateVariable);
    }

    /**
     * Create the predefined transforms.
     */
    private TransformList createTransforms() {
        // Zoom accepts 1 to 400 percent in steps of 20, with 100 when inactive; Volume accepts 0
        // to 100 in steps of 1, with 50 when inactive. isValidTransformValue checks
        // X_SetTransforms values against these ranges through isValidValue.
        TransformList transformList = new TransformList();
        /* Zoom */
        {
            Transform transform = new Transform("Zoom");
            transform.setFriendlyName("Zoom");
            transform.setShared(false);
            /* allowed value */
            {
                TransformAllowedValueRange valueRange = new TransformAllowedValueRange();
                valueRange.setInactiveValue("100");
                valueRange.setUnit("pct");
                valueRange.setMinimum("1");
                valueRange.setMaximum("400");
                valueRange.setStep("20");

                transform.setAllowedValueRange(valueRange);
            }
            transformList.addTransform(transform);
        }

        /* Volume */
        {
            Transform transform = new Transform("Volume");
            transform.setFriendlyName("Volume");
            transform.setShared(false);
            /* allowed value */
            {
                TransformAllowedValueRange valueRange = new TransformAllowedValueRange();
                valueRange.setInactiveValue("50");
                valueRange.setMinimum("0");
                valueRange.setMaximum("100");
                valueRange.setStep("1");

                transform.setAllowedValueRange(valueRange);
            }
            transformList.addTransform(transform);
        }

        return transformList;
    }

    /**
     * Create Transform settings
     */
    private TransformSettings createSettings() {
        return new TransformSettings();
    }

    /**
     * Action Request
     * 
     * @param actionReq action request
     * @param action action object
     * @return If this method returns <strong>true</strong>, event handler
     *         completed the processing successfully, otherwise if it returns
     *         <strong>false</strong>, an error occurs during the processing.
     */
    public boolean actionControlReceived(ActionRequest actionReq, Action action) {
        String actionName = action.getName();

        // InstanceID is checked only when the action declares that argument. A non-empty value
        // that is not all digits gets 402, and an empty value or any number other than 0 gets 702.
        // For example, "abc" gives 402, "" and "3" give 702, and "0" passes.
        String instanceID = action.getArgumentValue("InstanceID");
        if (action.getArgument("InstanceID") != null) {
            if (StringUtils.isEmptyObj(instanceID) == false) {
                if (instanceID.matches("\\d+") == false) {
                    return rejectInvalidArgs(action);
                }
            }

            if (StringUtils.isEmptyObj(instanceID) == true || "0".equals(instanceID) == false) {
                action.setStatus(702, "Invalid InstanceID");
                return false;
            }
        }

        // Only the FactoryDefaults preset exists, so listing returns that name and selecting any
        // other name fails with 701.
        if ("ListPresets".equals(actionName) == true) {
            action.setArgumentValue("CurrentPresetNameList", "FactoryDefaults");
            return true;
        }

        if ("SelectPreset".equals(actionName) == true) {
            String presetName = action.getArgumentValue("PresetName");
            if ("FactoryDefaults".equals(presetName) == true) {
                return true;
            } else {
                action.setStatus(701, "Invalid Name");
                return false;
            }
        }

        if ("GetVolume".equals(actionName) == true) {
            return actionGetVolume(action);
        }

        if ("SetVolume".equals(actionName) == true) {
            return actionSetVolume(action);
        }

        if ("GetMute".equals(actionName) == true) {
            return actionGetMute(action);
        }

        if ("SetMute".equals(actionName) == true) {
            return actionSetMute(action);
        }

        if ("X_GetAllowedTransforms".equals(actionName)) {
            return actionGetAllowedTransforms(action);
        }

        if ("X_GetAllAvailableTransforms".equals(actionName)) {
            return actionGetAllAvailableTransforms(action);
        }

        if ("X_GetTransforms".equals(actionName)) {
            return actionGetTransforms(action);
        }

        if ("X_SetTransforms".equals(actionName)) {
            return actionSetTransforms(action);
        }

        // Names not matched above are handed to the base class.
        return super.actionControlReceived(actionReq, action);
    }

    /**
     * @param actionReq action request
     * @param action action object
     * @return If this method returns <strong>true</strong>, event handler
     *         completed the processing successfully, otherwise if it returns
     *         <strong>false</strong>, an error occurs during the processing.
     */
    public boolean actionControlResponsed(ActionRequest actionReq, Action action) {
        String actionName = action.getName();
        // LastChange is refreshed only after the response to a volume or mute change, and these
        // two actions do not reach the base class handler.
        if ("SetMute".equals(actionName) || "SetVolume".equals(actionName)) {
            updateLastChangeStateVariable();
            return true;
        }

        return super.actionControlResponsed(actionReq, action);
    }

    public IPlayController getPlayController() {
        // The cast requires this service to belong to a MediaRenderer; any other device type
        // throws ClassCastException here.
        MediaRenderer renderer = (MediaRenderer) device;

        return renderer.getPlayController();
    }

    public boolean actionGetVolume(Action action) {
        String channel = action.getArgumentValue("Channel");
        // Only the Master channel exists, so any other channel, or a missing one, is rejected with
        // 402.
        if ("Master".equals(channel) == false) {
            return rejectInvalidArgs(action);
        }

        // The maximum is read from the Volume allowed range on each call. With maximum 100 and
        // player volume 15, the result is (int)(15 * 6.667 + 0.5) = 100, and the clamps keep the
        // rounded value inside 0..maxVolume.
        int maxVolume = Integer.parseInt(getStateVariable("Volume").getAllowedValueRange().getMaximum());
        if (maxVolume > 15) {
            // scale the player's 0..15 volume to the state variable's range
            int volume = (int) ((getPlayController().getVolume() * (maxVolume / 15.0)) + 0.5);
            if (volume > maxVolume) {
                volume = maxVolume;
            }
            if (volume < 0) {
                volume = 0;
            }
            action.setArgumentValue("CurrentVolume", volume);
        } else {
            action.setArgumentValue("CurrentVolume", getPlayController().getVolume());
        }

        return true;
    }

    public boolean actionSetVolume(Action action) {
        boolean ret = false;

        try {
            String channel = action.getArgumentValue("Channel");
            if ("Master".equals(channel) == false) {
                return rejectInvalidArgs(action);
            }

            // An empty or missing DesiredVolume is rejected before parsing. A non-numeric value
            // such as "loud" falls to the NumberFormatException handler, and both cases give 402.
            String desiredVol = action.getArgumentValue("DesiredVolume");
            if (StringUtils.isEmptyObj(desiredVol) == true) {
                return rejectInvalidArgs(action);
            }

            int maxVolume = Integer.parseInt(getStateVariable("Volume").getAllowedValueRange().getMaximum());
            // scale stays 1.0 when the range is 15 or less, so the requested value goes to the
            // player unchanged.
            double scale = 1.0;
            if (maxVolume > 15) {
                scale = maxVolume / 15.0;
            }

            int volume = Integer.parseInt(desiredVol);
            // The range is checked in state-variable units before scaling, so 0..maxVolume is the
            // accepted input.
            if (volume < 0 || volume > maxVolume) {
                return rejectInvalidArgs(action);
            }

            // Converts back to player units with rounding. With maximum 100, DesiredVolume 47
            // becomes (int)(47 / 6.667 + 0.5) = 7, which matches what actionGetVolume reports for
            // player volume 7.
            ret = getPlayController().adjustVolume((int) ((volume / scale) + 0.5));
            // The Volume state variable keeps the requested value, not the rounded player value,
            // and changes only when the player accepts the adjustment.
            if (ret == true) {
                /* update state variable */
                setStateVariable("Volume", volume);
            }
        } catch (NumberFormatException e) {
            return rejectInvalidArgs(action);
        } catch (Exception e) {
            // Other failures return false without setting an error status.
            return false;
        }

        return ret;
    }

    public boolean actionGetMute(Action action) {
        boolean mute;

        String channel = action.getArgumentValue("Channel");
        if ("Master".equals(channel) == false) {
            return rejectInvalidArgs(action);
        }

        // The stored Mute value is the one written by actionSetMute after a successful player
        // call, or copied from the player by the subscription hook.
        if (getPlayController().getVolume() == 0) {
            // at volume 0 report the stored Mute state
            mute = "1".equals(getStateVariableValue("Mute"));
        } else
            mute = getPlayController().isMute();

        action.setArgumentValue("CurrentMute", mute == true ? 1 : 0);

        return true;
    }

    public boolean actionSetMute(Action action) {
        String channel = action.getArgumentValue("Channel");
        if ("Master".equals(channel) == false) {
            return rejectInvalidArgs(action);
        }

        String desiredMute = action.getArgumentValue("DesiredMute");
        boolean bMute = false;
        // Accepts "1", "0" and the words yes, no, true and false in any letter case. So "TRUE"
        // mutes, while "Off" or a missing value gives 402.
        if ("1".equals(desiredMute) || "yes".equalsIgnoreCase(desiredMute) || "true".equalsIgnoreCase(desiredMute)) {
            bMute = true;
        } else if ("0".equals(desiredMute) || "no".equalsIgnoreCase(desiredMute) || "false".equalsIgnoreCase(desiredMute)) {
            bMute = false;
        } else {
            // invalid input string
            return rejectInvalidArgs(action);
        }

        // The Mute state variable changes only if the player reports success, and the player's
        // result becomes the action's outcome.
        boolean ret = getPlayController().setMute(bMute);
        if (ret == true) {
            setStateVariable("Mute", bMute == true ? 1 : 0);
        }

        return ret;
    }

    public boolean actionGetAllowedTransforms(Action action) {
        return action.setArgumentValueFromRelatedStateVariable("CurrentAllowedTransformSettings");
    }

    public boolean actionGetAllAvailableTransforms(Action action) {
        return action.setArgumentValueFromRelatedStateVariable("AllAllowedTransformSettings");
    }

    public boolean actionGetTransforms(Action action) {
        return action.setArgumentValueFromRelatedStateVariable("CurrentTransformValues");
    }

    public boolean actionSetTransforms(Action action) {
        String s = action.getArgumentValue("DesiredTransformValues");
        // A missing DesiredTransformValues argument returns false without setting an error status.
        if (s == null) {
            return false;
        }

        Parser parser = UPnP.getXMLParser();
        try {
            Node n = parser.parse(s);
            // The parsed root must be a transform-settings node holding at least one transform;
            // otherwise false is returned.
            if (TransformSettings.isTransformSettingsNode(n) == false) {
                return false;
            }

            // only the first transform is applied
            TransformSettings settings = new TransformSettings(n);
            if (settings.getTransformNNodes() <= 0) {
                return false;
            }

            Transform transform = settings.getTransform(0);
            // The first transform must name a predefined transform, and every one of its values
            // must fit that transform's allowed range.
            if (isValidTransformValue(transform) == false) {
                return false;
            }

            // The transform is merged into the settings created by start, and the whole set is
            // republished as X_TransformSettings before the player executes it.
            this.settings.addOrUpdateTransform(transform);
            setStateVariable("X_TransformSettings", this.settings.toString());

            // apply to the player
            getPlayController().execTransform(new TransformItem(transform));
        } catch (ParserException e) {
            // Malformed XML returns false with no status set.
            return false;
        }

        return true;
    }

    /**
     * Is valid transform
     */
    private boolean isValidTransformValue(Transform transform) {
        // transforms is built in initializeStateVariables, so validation fails until that method
        // has run.
        if (transforms == null) {
            return false;
        }

        Transform predefinedTransform = transforms.getTransform(transform.getTransformName());
        if (predefinedTransform == null) {
            return false;
        }

        List<TransformValue> transformValueList = transform.getTransformValueList();
        // A transform with no values is rejected, and a single out-of-range value rejects the
        // whole transform.
        if (transformValueList == null || transformValueList.isEmpty()) {
            return false;
        }

        for (int i = 0; i < transformValueList.size(); i++) {
            TransformValue transformValue = transformValueList.get(i);
            if (predefinedTransform.isValidValue(transformValue.getValue()) == false) {
                return false;
            }
        }

        return true;
    }

    private boolean rejectInvalidArgs(Action action) {
        // Sets UPnP error 402 and returns false, so each handler can reject with a single return
        // statement.
        action.setStatus(402, "Invalid Args");
        return false;
    }
}
