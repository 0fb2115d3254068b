// Stand-in for Cling's org.fourthline.cling.support.renderingcontrol.callback.SetVolume (Cling is not served): the SetVolume action
// of a renderer's RenderingControl service, sent as SOAP by the control point.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class SetVolume extends ActionCallback {

    public SetVolume(Service service, long newVolume) {
        super(new ActionInvocation(service, "SetVolume"));
        actionInvocation.setInput("InstanceID", 0);
        actionInvocation.setInput("Channel", "Master");
        actionInvocation.setInput("DesiredVolume", newVolume);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
