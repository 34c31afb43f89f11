package app.log;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import app.mce.SdkManager;
import app.sdk.support.PreferenceHelper;
import attribute.Attribute;
import attribute.StringAttribute;
import app.event.LocationEvent;

/**
 * Remembers the last availability per name in preferences and sends an event only when it changes.
 */
public abstract class AvailabilityTracker extends PreferenceHelper
{
    private boolean sendInitial; //is it necessary to send the initial state when the state is unknown?
    private String name; //descriptive name used to discriminate availability states
    
    public AvailabilityTracker(String name, boolean sendInitial)
    {
        this.name = name;
        this.sendInitial = sendInitial;
    }
    
    /**
     * Updates availability state and generates an event message if the new state differs from the previous state
     */
    public void updateAvailability(Context context, boolean isAvailable, String unavailableReason)
    {
        List<Attribute> attributes = null;
        if (unavailableReason != null)
        {
            attributes = new LinkedList<Attribute>();
            attributes.add(new StringAttribute("reason", unavailableReason));
        }
        
        // Stored as "true" or "false"; null means no state has been recorded yet.
        String lastState = PreferenceHelper.getString(context, "ibm.mce.sdk.availability." + this.name, null);
        if (lastState == null)
        {
            // The first state is always stored, but only sent when sendInitial is set.
            if (this.sendInitial)
            {
                Logger.debug("AvailabilityTracker", "Sending initial availability for " + this.name + ": " + isAvailable);
                LocationEvent message = buildMessage(isAvailable, attributes);
                SdkManager.getEventSender().send(context, message);
            }
            
            PreferenceHelper.putString(context, "ibm.mce.sdk.availability." + this.name, String.valueOf(isAvailable));
        }
        else if (Boolean.parseBoolean(lastState) != isAvailable)
        {
            Logger.debug("AvailabilityTracker", "Sending availability for " + this.name + ": " + isAvailable);
            LocationEvent message = buildMessage(isAvailable, attributes);
            SdkManager.getEventSender().send(context, message);
            
            // Stored after sending, so if send throws the state is not recorded and the change is
            // retried on the next call.
            PreferenceHelper.putString(context, "ibm.mce.sdk.availability." + this.name, String.valueOf(isAvailable));
        }
    }
    
    //creates an event message for the given availability state and optional attributes
    protected abstract LocationEvent buildMessage(boolean isAvailable, List<Attribute> attributes);
}
