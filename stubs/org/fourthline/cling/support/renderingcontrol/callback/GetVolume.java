// Stand-in for Cling's org.fourthline.cling.support.renderingcontrol.callback.GetVolume (Cling is not
// served): the GetVolume action (Master channel) of a renderer's RenderingControl service, sent as SOAP by
// the control point; the volume it answers reaches received().
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class GetVolume extends ActionCallback {

    public GetVolume(Service service) {
        super(new ActionInvocation(service, "GetVolume"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        int volume;
        try {
            volume = Integer.parseInt(invocation.getOutput("CurrentVolume").trim());
        } catch (RuntimeException e) {
            failure(invocation, null, "Can't read the CurrentVolume answered: " + invocation.getOutput("CurrentVolume"));
            return;
        }
        received(invocation, volume);
    }

    public abstract void received(ActionInvocation invocation, int currentVolume);
}
